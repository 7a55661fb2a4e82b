/*
 * Wraps each test matched by the abstract junitTest pointcut, outside com.evvelix's own code, so
 * join points are recorded only while that test runs and are then saved to a trace file named for
 * it.
 */
package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.ProceedingJoinPoint;

@Aspect
public abstract class JUnitExecutionDataAspect extends ExecutionDataAspect {

	@Pointcut("")
	public abstract void junitTest();

	@Around("junitTest() && "
			+ "(!execution(* com.evvelix..*(..)) &&  !execution(com.evvelix..*.new(..)))")
	public Object aroundJUnitTest(ProceedingJoinPoint closure, JoinPoint thisJoinPoint) throws Throwable {

		JoinPointMap.clear();
		JoinPointMap.setAddJoinPoint(true);
		Object result = null;
		try {
			result = closure.proceed();
		} finally {
			// This runs in finally, so a failing test still writes its trace and recording is
			// still switched off.
			JoinPointMap.writeToFile(JUnitAspectUtil
					.getTraceFileNameForTest(thisJoinPoint));
			JoinPointMap.clear();
			JoinPointMap.setAddJoinPoint(false);
		}

		return result;
	}

}
