/*
 * Extends a call signature with run-time values: the argument values, fixed when the object is
 * built, and the return value, which stays null until setReturnValue is called.
 */
package com.evvelix.aspect;

/**
 * A CallSignature that also holds the argument values of the call and its return value.
 */
public class CallData extends CallSignature {
	private static final long serialVersionUID = 1L;

	private Object[] argumentValues;

	private Object returnValue;

	public CallData(String name, String declaringTypeName, int modifiers,
			String returnTypeName, String[] paramTypeNames,
			String[] paramNames, String[] exceptionTypeNames,
			Object[] argumentValues) {
		super(name, declaringTypeName, modifiers, returnTypeName,
				paramTypeNames, paramNames, exceptionTypeNames);
		// The array is kept as given, not copied, so later changes to it show through
		// getArgumentValues.
		this.argumentValues = argumentValues;
	}

	public Object[] getArgumentValues() {
		return argumentValues;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
}
