package com.evvelix.aspect;

import java.io.Serializable;

/**
 * One entry of a trace: a forward or return call. Trace files are serialized lists of these.
 */
public interface ISequenceJoinPoint extends Serializable {

	long getIndex();

	boolean isReturnCall();

	long getUniqueCallCode();

	String getThisClass();

	String getTargetClass();

	CallSignature getCallSignature();

	String getThreadId();

	int getLineNumber();

	String getWithinType();

	long getEndTime();

	ISequenceJoinPoint getMatchingJoinPoint();

}
