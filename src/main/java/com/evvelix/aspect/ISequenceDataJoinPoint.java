package com.evvelix.aspect;

/**
 * A trace entry that also carries the call data: the serialized this and target instances.
 */
public interface ISequenceDataJoinPoint extends ISequenceJoinPoint {

	Object getThisInstance();

	Object getTargetInstance();

}
