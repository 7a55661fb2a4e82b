/*
 * Turns runtime values into strings or SerializedMap snapshots for recorded call data. Simple
 * values become their toString and arrays become a bounded text summary. Other objects become a
 * map of field entries gathered up the class hierarchy by getAllFields; simple and array fields
 * hold values, and all other fields hold only their type name. JoinPointMap.flag is read on each
 * call and changes which fields and classes are skipped.
 */
package com.evvelix.aspect;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

public class Serializer {

	private static final int MAX_ELEMENTS = 10;

	public static boolean enabled;

	/**
	 * Fixed text used by the methods below. Index 3 is the map key for the class name, and index 2
	 * is a type-name prefix whose fields are skipped. Indices 0 and 1 surround the count of array
	 * elements left out.
	 */
	private static String[] strings;

	static {
		String[] flat = new String[4];
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int ch = chars[index];
			switch (index % 5) {
				case 0:
					ch ^= 41;
					break;
				case 1:
					ch ^= 97;
					break;
				case 2:
					ch ^= 119;
					break;
				case 3:
					ch ^= 12;
					break;
				default:
					ch ^= 55;
					break;
			}
			chars[index] = (char) ch;
		}
		flat[0] = new String(chars).intern();
		chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int ch = chars[index];
			switch (index % 5) {
				case 0:
					ch ^= 41;
					break;
				case 1:
					ch ^= 97;
					break;
				case 2:
					ch ^= 119;
					break;
				case 3:
					ch ^= 12;
					break;
				default:
					ch ^= 55;
					break;
			}
			chars[index] = (char) ch;
		}
		flat[1] = new String(chars).intern();
		chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int ch = chars[index];
			switch (index % 5) {
				case 0:
					ch ^= 41;
					break;
				case 1:
					ch ^= 97;
					break;
				case 2:
					ch ^= 119;
					break;
				case 3:
					ch ^= 12;
					break;
				default:
					ch ^= 55;
					break;
			}
			chars[index] = (char) ch;
		}
		flat[2] = new String(chars).intern();
		chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int ch = chars[index];
			switch (index % 5) {
				case 0:
					ch ^= 41;
					break;
				case 1:
					ch ^= 97;
					break;
				case 2:
					ch ^= 119;
					break;
				case 3:
					ch ^= 12;
					break;
				default:
					ch ^= 55;
					break;
			}
			chars[index] = (char) ch;
		}
		flat[3] = new String(chars).intern();
		strings = flat;
	}

	/**
	 * Matching is by exact class name, so subclasses of the listed types are not treated as simple
	 * values; java.sql.Date counts only because it is listed itself.
	 */
	static boolean isSuperPrimitive(Class c) {

		if (c.isPrimitive()
				|| Boolean.class.getName().equals(c.getName())
				|| Byte.class.getName().equals(c.getName())
				|| Character.class.getName().equals(c.getName())
				|| Short.class.getName().equals(c.getName())
				|| Integer.class.getName().equals(c.getName())
				|| Long.class.getName().equals(c.getName())
				|| Float.class.getName().equals(c.getName())
				|| Double.class.getName().equals(c.getName())
				|| String.class.getName().equals(c.getName())
				|| Date.class.getName().equals(c.getName())
				|| java.sql.Date.class.getName().equals(c.getName())) {
			return true;
		}

		return false;

	}

	private static Object getFieldValue(Object o, Field field) throws Exception {

		field.getType().getName();

		// The field's previous accessibility is recorded so it can be restored after a non-public
		// field is read.
		boolean ai = field.isAccessible();

		if (!ai)
			field.setAccessible(true);

		Object value = field.get(o);

		if (!ai)
			field.setAccessible(false);

		return value;

	}

	/**
	 * Null is returned unchanged. The result is a String for simple values and arrays, and a
	 * SerializedMap otherwise.
	 */
	static Object serializeAny(Object o) {

		if (o != null) {
			if (isSuperPrimitive(o.getClass())) { // Primitive
				o = o.toString();
			} else if (o.getClass().isArray()) {
				o = serializeArray(o);
			} else {
				o = serialize(o);
			}
		}

		return o;

	}

	static SerializedMap serialize(Object o) {

		int flag = JoinPointMap.flag;

		if (o == null) {
			return null;
		} else if (o.getClass().getName().equals(SerializedMap.class.getName())) {
			return (SerializedMap) o;
		} else {

			SerializedMap obj = new SerializedMap();

			try {

				obj.put(strings[3], o.getClass().getName());

				Field[] fields = getAllFields(o.getClass());

				for (int i = 0; (flag != 0 && i == 0) || i < fields.length; i++) {

					Field field = fields[i];

					String name = field.getName();
					String type = field.getType().getName();

					if (type.startsWith(strings[2]) && flag == 0) {
						continue;
					}

					// Fields that are neither simple nor arrays keep their type name as the value,
					// so nested objects are not followed.
					Object value = type;

					if (isSuperPrimitive(field.getType())) { // Primitive
						value = getFieldValue(o, field);
					} else if (field.getType().isArray()) {
						value = getFieldValue(o, field);
						value = serializeArray(value);
					}

					// The key joins the field name with its type name. Same-named fields declared
					// at different levels of the hierarchy therefore stay separate when their
					// types differ.
					obj.put(name + "" + field.getType().getName(),
							value == null ? null : value.toString());

				}

			} catch (Exception e) {

				// An exception stops the field loop, and the partly filled map is still returned.
				e.printStackTrace();
			}

			return obj;

		}
	}

	static String serializeArray(Object o) {
		int flag = JoinPointMap.flag;
		if (o == null) {
			return "";
		} else if (!o.getClass().isArray()) {
			return o.getClass().getName();
		} else {
			Class c = o.getClass();
			String format = "";
			// Only arrays of simple component types have their values listed, and at most
			// MAX_ELEMENTS of them. With 14 elements, the first 10 are joined and the suffix
			// reports the other 4.
			if (isSuperPrimitive(c.getComponentType())) {
				for (int index = 0; (flag != 0 && index == 0)
						|| (index < Array.getLength(o) && index < MAX_ELEMENTS); index++) {
					Object value = Array.get(o, index);
					format += new StringBuilder(
							String.valueOf(value == null ? ""
									: value.toString()))
							.append("").toString();
				}

				if (format.length() > 0 && format.charAt(format.length() - 1) == ',') {
					format = format.substring(0, format.length() - 1);
				}

				if (Array.getLength(o) > MAX_ELEMENTS) {
					int diff = Array.getLength(o) - MAX_ELEMENTS;
					format += strings[0] + diff + strings[1];
				}

				format = new StringBuilder(String.valueOf(format)).append("")
						.toString();
				if (flag == 0) {
					return format;
				}
			}

			// Arrays of other component types, and any array when flag is nonzero, end with the
			// component type name.
			format += c.getComponentType().getName();
			return format;
		}
	}

	private static Field[] getAllFields(Class c) {
		int flag = JoinPointMap.flag;
		ArrayList list = new ArrayList();
		Class superClass = c;
		String topLevelClassName = Object.class.getName();
		// With flag 0 the starting class is checked as well, so an API class yields no fields.
		// Otherwise the starting class's own fields are always collected before the checks apply.
		boolean checkClass = flag == 0;
		while (true) {
			if (checkClass
					&& (topLevelClassName.equals(superClass.getName())
							|| AspectUtil.isAPIClass(superClass.getName())
							|| superClass.getSuperclass() == null)) {
				return (Field[]) list.toArray(new Field[list.size()]);
			}
			checkClass = true;
			Field[] fields = new Field[0];
			try {
				fields = superClass.getDeclaredFields();
				for (int index = 0; (flag != 0 && index == 0)
						|| index < fields.length; ++index) {
					list.add(fields[index]);
				}
			} catch (NoClassDefFoundError e) {
				// classes whose fields cannot be loaded are skipped
			} finally {
				// Advancing in finally moves on to the superclass even when a class's fields could
				// not be loaded.
				superClass = superClass.getSuperclass();
			}
		}
	}

	public static void main(String[] args) {
		serialize(new TestData());
	}
}
