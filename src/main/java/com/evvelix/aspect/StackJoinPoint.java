/*
 * Records one call or return event of a traced sequence. It holds the signature, caller and target
 * class names, thread, source position and index, plus mutable timing, loop count, nesting level
 * and a link to its matching join point. Identity rests on the unique call code alone. The caller
 * and target names can be rewritten after creation, for example to turn an entry into a self call.
 */
package com.evvelix.aspect;

public class StackJoinPoint implements ISequenceJoinPoint {

	private static final long serialVersionUID = 1L;

	private boolean isReturnCall;

	private CallSignature signature;

	private String thisClass;

	private String targetClass;

	private long uniqueCallCode;

	String threadId;

	private int lineNumber;

	private String withinType;

	private ISequenceJoinPoint matchingJoinPoint;

	private long jpIndex;

	private long startTime;

	private long endTime;

	/**
	 * The count starts at 1 so this call itself is counted, and incrementLoopCallCount adds one
	 * for each repeat.
	 */
	private int numberOfTimesCalledInLoop = 1;

	private int nestedLevel = 0;

	/**
	 * The kind, hashCode and stackHashcode arguments are accepted but not stored. The timing
	 * fields stay at 0 until their setters are called.
	 */
	public StackJoinPoint(final long jpIndex, final boolean isReturnCall,
			final CallSignature signature, final String thisClass,
			final String targetClass, final String kind,
			final int hashCode, final long uniqueCallCode,
			final int stackHashcode, final String threadId,
			final int lineNumber, final String withinType) {
		this.jpIndex = jpIndex;
		this.isReturnCall = isReturnCall;
		this.signature = signature;
		this.thisClass = thisClass;
		this.targetClass = targetClass;
		this.uniqueCallCode = uniqueCallCode;
		this.threadId = threadId;
		this.lineNumber = lineNumber;
		this.withinType = withinType;
	}

	public final long getUniqueCallCode() {
		return uniqueCallCode;
	}

	public final String getThisClass() {
		return thisClass;
	}

	public final String getTargetClass() {
		return targetClass;
	}

	public final boolean isSelfCall() {
		return thisClass.equals(targetClass);
	}

	/**
	 * Two join points are equal when their unique call codes match, whatever their other fields
	 * hold. Only objects whose class is exactly StackJoinPoint or SequenceDataJoinPoint can
	 * compare equal.
	 */
	public final boolean equals(Object o) {
		if (o != null) {
			String clzName = o.getClass().getName();
			if (clzName.equals(StackJoinPoint.class.getName())
					|| clzName.equals(SequenceDataJoinPoint.class
							.getName())) {
				return uniqueCallCode == ((StackJoinPoint) o).uniqueCallCode;
			}
		}
		return false;
	}

	public String getSourceLocation() {
		return withinType + ":" + lineNumber;
	}

	public final CallSignature getCallSignature() {
		return signature;
	}

	public final String getWithinType() {
		return this.withinType;
	}

	public final boolean isReturnCall() {
		return isReturnCall;
	}

	public final void setReturnCall(boolean isReturnCall) {
		this.isReturnCall = isReturnCall;
	}

	public ISequenceJoinPoint getMatchingJoinPoint() {
		return this.matchingJoinPoint;
	}

	public void setMatchingJoinPoint(ISequenceJoinPoint match) {
		this.matchingJoinPoint = match;
	}

	public int getLineNumber() {
		return this.lineNumber;
	}

	public long getIndex() {
		return this.jpIndex;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public void setEndTime(long endTime) {

		this.endTime = endTime;

	}

	public long getStartTime() {
		return this.startTime;
	}

	public void setStartTime(long startTime) {

		this.startTime = startTime;

	}

	/**
	 * Both times start at 0, so the result is 0 before either setter is called and has meaning
	 * only once both are set.
	 */
	public long getResponseTime() {
		return this.endTime - this.startTime;
	}

	/**
	 * @return the threadId
	 */
	public String getThreadId() {
		return threadId;
	}

	/**
	 * After this, isSelfCall returns true because both names are the same.
	 */
	public void changeToSelfCall() {

		thisClass = targetClass;

	}

	public void resetTarget(String target) {

		targetClass = target;

	}

	public void resetSource(String source) {

		thisClass = source;

	}

	public void incrementLoopCallCount() {

		numberOfTimesCalledInLoop++;

	}

	public int getNumberOfTimesCalledInLoop() {

		return numberOfTimesCalledInLoop;

	}

	public final int getNestedLevel() {
		return nestedLevel;
	}

	public final void setNestedLevel(int nestedLevel) {
		this.nestedLevel = nestedLevel;
	}

}
