package com.evvelix.jvmti;

import java.util.ArrayList;

/**
 * Converts JVM type descriptors to Java type names.
 */
public class Nameconverter {

	/**
	 * @param jvmParameters
	 *            a parenthesised parameter descriptor, e.g. (IILjava/awt/geom/Rectangle2D;)
	 * @return the Java names of its types in order, e.g. int, int, java.awt.geom.Rectangle2D
	 */
	public static String[] convertToJavaFormat(String jvmParameters) {
		ArrayList names = new ArrayList();
		int index = jvmParameters.indexOf('(') + 1;
		int end = jvmParameters.lastIndexOf(')');
		while (index < end) {
			String arrayBraces = "";
			while (jvmParameters.charAt(index) == '[') {
				arrayBraces += "[]";
				index++;
			}
			char type = jvmParameters.charAt(index);
			String name;
			if (type == 'L') {
				int semicolon = jvmParameters.indexOf(';', index);
				name = jvmParameters.substring(index + 1, semicolon).replace('/', '.');
				index = semicolon;
			} else {
				name = getPrimitiveName(type);
			}
			names.add(name + arrayBraces);
			index++;
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	private static String getPrimitiveName(char type) {
		switch (type) {
		case 'Z':
			return "boolean";
		case 'B':
			return "byte";
		case 'C':
			return "char";
		case 'S':
			return "short";
		case 'I':
			return "int";
		case 'J':
			return "long";
		case 'F':
			return "float";
		case 'D':
			return "double";
		default:
			return "void";
		}
	}
}
