/*
 * Records a call trace by wrapping every method execution matched by the abstract anyExecution
 * pointcut, except those in this aspect's own package. Each traced call adds a forward
 * StackJoinPoint to the current thread's JoinPointList and pushes its index on
 * UnReturnedCallStack. When the call ends, the entry is popped, and a matching return entry is
 * added only if nested calls were recorded in between. Subclasses supply the pointcut, signature
 * extraction, serialization and entry construction. When loop-call removal is on, repeats of the
 * same call are folded into one entry, which keeps a loop count.
 */
package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.SourceLocation;
import org.aspectj.lang.ProceedingJoinPoint;

@Aspect
public abstract class SuperExecutionAspect {
	public SuperExecutionAspect() {
	}
	public abstract CallSignature getCallSignature(JoinPoint jp);

	public abstract Object serializeObject(Object obj);

	public abstract Object serializeReturnObject(Object obj);

	public abstract StackJoinPoint createJoinPoint(long jpIndex,
			boolean isReturnCall, CallSignature callSignature,
			String sourceClassName, String targetClassName, String kind,
			int hashCode, long uniqueCallCode, int stackHashcode, String threadId,
			int lineNo, String withinTypeName, Object sourceObject,
			Object targetObject);

	@Pointcut("")
	public abstract void anyExecution();

	@Pointcut("execution(* com.evvelix.aspect..*(..))")
	public void excludedPointcut() {
	}

	@Around("(anyExecution() && !excludedPointcut())")
	public Object aroundAnyExecution(ProceedingJoinPoint closure, JoinPoint jp) {
		if (!JoinPointMap.getAddJoinPoint()) {
			return proceed(closure);
		}
		JoinPointList jpList = JoinPointMap.getJoinPointList();
		if (!jpList.getAddJoinPoint()) {
			return proceed(closure);
		}
		SourceLocation sl = jp.getSourceLocation();
		String targetClassName = null;
		Object targetInstance = jp.getThis();
		// getThis is null for static methods, so the declaring (within) type names the target
		// instead.
		if (targetInstance == null) {
			targetClassName = sl.getWithinType().getName();
		} else {
			targetClassName = targetInstance.getClass().getName();
		}
		String threadIdStr = JoinPointMap.getCurrentThreadIdName();
		int enclosingJpIndex = 0;
		String sourceClassName = null;
		Object sourceInstance = null;
		if (jpList.getSize() == 0) { // First call
			sourceClassName = targetClassName;
		} else {
			// The caller is the innermost call on this thread that has not yet returned; -1 means
			// there is none.
			enclosingJpIndex = UnReturnedCallStack.peek(threadIdStr);
			if (enclosingJpIndex == -1) {
				sourceClassName = targetClassName;
			} else {
				StackJoinPoint sjp = (StackJoinPoint) jpList
						.get(enclosingJpIndex);
				sourceClassName = sjp.getTargetClass();
			}
		}
		CallSignature callSignature = getCallSignature(jp);
	    if (callSignature == null) {
	      return proceed(closure);
	    }
		StackJoinPoint currentJoinPoint = null;

		enclosingJpIndex = UnReturnedCallStack.peek(threadIdStr);
		if (JoinPointMap.getRemoveLoopCalls()) {
			if (enclosingJpIndex >= 0 && enclosingJpIndex < jpList.getSize()) {
				StackJoinPoint sjp = (StackJoinPoint) jpList
						.get(enclosingJpIndex);
				// The enclosing call has the same source, target and signature, as in direct
				// recursion. Its count is bumped, and adding is switched off so that nothing
				// beneath it is recorded either; the finally block restores adding even if the
				// method throws.
				if (sourceClassName.equals(sjp.getThisClass())
						&& targetClassName.equals(sjp.getTargetClass())

						&& callSignature.getLongName().equals(
								sjp.getCallSignature().getLongName())) {
					jpList.setAddJoinPoint(false);
					Object retObj = null;
					try {
						sjp.incrementLoopCallCount();
						retObj = proceed(closure);
					} finally {
						jpList.setAddJoinPoint(true);
					}
					return retObj;
				}
			}

			// Walks back from the newest entry to just after the enclosing call, looking for an
			// earlier sibling forward call with the same keys. For example, a loop calling the
			// same method three times keeps one entry with two extra loop counts.
			int i = jpList.getSize() - 1;
			while (enclosingJpIndex >= 0 && i > enclosingJpIndex) {
				StackJoinPoint sjp = (StackJoinPoint) jpList.get(i);
				if (!sjp.isReturnCall()
						&& sourceClassName.equals(sjp.getThisClass())
						&& targetClassName.equals(sjp.getTargetClass())
						&& callSignature.getLongName().equals(
								sjp.getCallSignature().getLongName())) {
					jpList.setAddJoinPoint(false);
					Object retObj = null;
					try {
						sjp.incrementLoopCallCount();
						retObj = proceed(closure);
					} finally {
						jpList.setAddJoinPoint(true);
					}
					return retObj;
				}
				i--;
			}
		}

		targetInstance = serializeObject(targetInstance);
		long forwardCallIndex = JoinPointMap.getJPIndex();
		currentJoinPoint = createJoinPoint(forwardCallIndex, false,
				callSignature, sourceClassName, targetClassName, jp.getKind(),
				0, forwardCallIndex, 0, threadIdStr, sl.getLine(), sl
						.getWithinType().getName(), sourceInstance,
				targetInstance);
		currentJoinPoint.setStartTime(System.currentTimeMillis());
		// Post-increment: this entry takes the current depth, and calls nested inside it see depth
		// plus one until the decrement in the finally block.
		currentJoinPoint.setNestedLevel(jpList.nestedLevel++);

		jpList.add(currentJoinPoint);
		// Entries whose signature is exactly CallData are kept out of the merged list.
		if (!hasContextData(callSignature)) {
			JoinPointMap.addToMergedJPList(currentJoinPoint);
		}
		// Pushes the index this entry just received, so nested calls can find it as their caller.
		UnReturnedCallStack.push(threadIdStr, jpList.getSize() - 1);
		Object retObj = null;
		try {
			retObj = proceed(closure);
		} finally {
			currentJoinPoint.setEndTime(System.currentTimeMillis());
			Object serializedRetObj = serializeReturnObject(retObj);
			if (serializedRetObj != null) {
				((CallData) callSignature).setReturnValue(serializedRetObj);
			}
			UnReturnedCallStack.pop(threadIdStr);
			jpList.nestedLevel--;
			// If this call's own forward entry is still last, nothing nested was recorded, so the
			// call stays a single entry.
			if (jpList.getSize() == 0
					|| jpList.get(jpList.getSize() - 1)
							.getUniqueCallCode() != currentJoinPoint
							.getUniqueCallCode()) {
				// The return entry reuses forwardCallIndex as its unique call code, which pairs it
				// with the forward entry, and both entries are also linked directly.
				StackJoinPoint returnJoinPoint = createJoinPoint(JoinPointMap
						.getJPIndex(), true, callSignature, sourceClassName,
						targetClassName, jp.getKind(), 0, forwardCallIndex, 0,
						threadIdStr, sl.getLine(), sl.getWithinType().getName(),
						sourceInstance, targetInstance);

				currentJoinPoint.setMatchingJoinPoint(returnJoinPoint);
				returnJoinPoint.setMatchingJoinPoint(currentJoinPoint);
				returnJoinPoint.setNestedLevel(currentJoinPoint.getNestedLevel());
				jpList.add(returnJoinPoint);
				if (!hasContextData(callSignature)) {
					JoinPointMap.addToMergedJPList(returnJoinPoint);
				}
			}
		}
		return retObj;

	}

	/**
	 * Runs the intercepted method with no argument changes; any Throwable leaves unwrapped through
	 * rethrow.
	 */
	static Object proceed(ProceedingJoinPoint closure) {
		try {
			return closure.proceed();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	private boolean hasContextData(CallSignature callSignature) {
	  // Compares class names, so subclasses of CallData do not count.
	  return CallData.class.getName().equals(callSignature.getClass().getName());
	}
	/**
	 * T is erased, so the cast does no checking and the original Throwable, checked or not, is
	 * thrown as is. The RuntimeException return type only lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(
		     Throwable throwable) throws T {

		    throw (T) throwable;
		  }

}
