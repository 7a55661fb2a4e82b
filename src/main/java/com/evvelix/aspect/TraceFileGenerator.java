/*
 * Builds a StackJoinPoint from a call reported in JVM descriptor form and appends it to that
 * thread's join-point list. The method descriptor is split at ')' into its parameter and return
 * parts, and class names are converted to Java form through Nameconverter.
 */
package com.evvelix.aspect;

import java.lang.reflect.Modifier;

import com.evvelix.jvmti.Nameconverter;

public class TraceFileGenerator {
	public static void addCall(int threadId, String threadName,
			long uniqueCallCode,String thisClassName, String methodName,
			String methodSignature, String sourceClassName, int lineNumber,
			int returnCall) {
		JoinPointList jpList = JoinPointMap.getJoinPointList(threadId,
				threadName);
		String methodParametersJVMFormat = methodSignature.substring(0,
				methodSignature.indexOf(')') + 1);

		String[] paramTypes = Nameconverter
				.convertToJavaFormat(methodParametersJVMFormat);
		String methodReturnTypeJVMFormat = methodSignature
				.substring(methodSignature.indexOf(')') + 1);
		String returnType = "void";
		// "V" is the JVM descriptor for void. Any other return type is wrapped in parentheses so
		// the parameter-list converter can parse it, and its single element is taken.
		if (!"V".equals(methodReturnTypeJVMFormat)) {
			returnType = Nameconverter
					.convertToJavaFormat("("+methodReturnTypeJVMFormat+")")[0];
		}

		StringBuffer params = new StringBuffer("(");
		if (paramTypes != null) {
			for (int i = 0; i < paramTypes.length; i++) {
				if (i != 0)
					params.append(',');
				params.append(CallSignature.getSimpleName(paramTypes[i]));
			}
		}
		params.append(')');
		String thisClassNameInJavaFormat = getJavaName(thisClassName);
		CallSignature callSignature = new CallSignature(methodName,
				thisClassNameInJavaFormat, Modifier.PUBLIC, returnType == null ? ""
						: returnType, paramTypes, paramTypes, new String[0]);
		long forwardCallIndex = JoinPointMap.getJPIndex();
		// Any nonzero returnCall marks a return entry rather than a forward one.
		boolean isReturnCall = returnCall != 0;
		StackJoinPoint currentJoinPoint = new StackJoinPoint(forwardCallIndex,
				isReturnCall, callSignature, getJavaName(sourceClassName),
				thisClassNameInJavaFormat, "",
				0, uniqueCallCode, 0, ""+threadId, lineNumber,
				thisClassName);

		jpList.add(currentJoinPoint);
	}
	/**
	 * Converts one JVM class descriptor by parsing it as a one-element parameter list.
	 */
	private static String getJavaName(String jvmName){
		return Nameconverter.convertToJavaFormat("(" + jvmName + ")")[0];

	}

	public static void main(String[] args) {
		addCall(1, "aaa",0, "Lorg/jfree/chart/ChartPanel;", "mouseEntered", "(IILjava/awt/geom/Rectangle2D;)Ljava/awt/geom/Point2D;", "Lorg/jfree/chart/ChartPanel;", 0, 0);

	}

}
