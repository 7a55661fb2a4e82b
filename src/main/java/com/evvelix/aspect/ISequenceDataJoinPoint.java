package com.evvelix.aspect;

/**
 * A trace entry that also carries the call data: the serialized target instance.
 */
public interface ISequenceDataJoinPoint extends ISequenceJoinPoint {

	Object getTargetInstance();

}
