/*
 * A stack trace entry that also keeps objects for the calling and the target instance. The
 * constructor passes every other field up to StackJoinPoint unchanged and stores the two instances
 * as given. freeCallData clears both, so getTargetInstance returns null from then on.
 */
package com.evvelix.aspect;

public class SequenceDataJoinPoint extends StackJoinPoint implements
		ISequenceDataJoinPoint {

	private static final long serialVersionUID = 1L;

	private Object thisInstance;

	private Object targetInstance;

	public SequenceDataJoinPoint(final long jpIndex,
			final boolean isReturnCall, final CallSignature signature,
			final String thisClass, final String targetClass,
			final String kind, final int hashCode, final long uniqueCallCode,
			final int stackHashcode, final String threadId,
			final int lineNumber, final String withinType,
			final Object thisInstance, final Object targetInstance) {
		super(jpIndex, isReturnCall, signature, thisClass, targetClass, kind,
				hashCode, uniqueCallCode, stackHashcode, threadId, lineNumber,
				withinType);
		this.thisInstance = thisInstance;
		this.targetInstance = targetInstance;
	}

	public Object getTargetInstance() {
		return targetInstance;
	}

	/**
	 * Drops the serialized instances held in memory once the entry is in its temp file.
	 */
	void freeCallData() {
		thisInstance = null;
		targetInstance = null;
	}

}
