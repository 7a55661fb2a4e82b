/*
 * Abstract aspect that builds signatures only from the join point's static part, serializes
 * neither instances nor return values, and makes StackJoinPoint records that drop the this and
 * target instances.
 */
package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public abstract class ExecutionAspect extends SuperExecutionAspect{
	

	public CallSignature getCallSignature(JoinPoint joinpoint){
		return AspectUtil.getCallSignature(joinpoint.getStaticPart());
	}

	/**
	 * Always returns null, so no instance state is captured.
	 */
	public Object serializeObject(Object instance){
		return null;
	}
	
	public Object serializeReturnObject(Object instance){
		return null;
	}

	public StackJoinPoint createJoinPoint(long jpIndex, boolean isReturnCall, CallSignature callSignature,
			String thisClass, String targetClass, String kind, int hashCode,
			long uniqueCallCode, int stackHashcode, String threadId, int lineNumber, String withinType,Object thisInstance,Object targetInstance){
		// thisInstance and targetInstance are accepted but not passed to StackJoinPoint.
		return new StackJoinPoint( jpIndex, isReturnCall, callSignature,
				 thisClass, targetClass,  kind,
				 hashCode, uniqueCallCode, stackHashcode, 
				 threadId, lineNumber, withinType);
	}
	
}
