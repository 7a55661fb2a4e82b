/*
 * Gives each matched test its own trace. It clears the join-point data, enables recording, and
 * runs the test. In a finally block it writes the trace to the per-test path from JUnitAspectUtil,
 * then clears the data and disables recording.
 */
package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.ProceedingJoinPoint;

@SuppressWarnings("rawtypes")
@Aspect
public abstract class JUnitExecutionAspect extends ExecutionAspect {
  @Pointcut(value="",argNames="")
  public abstract void junitTest();

  @Around(value="(junitTest() && (!execution(* com.evvelix..*(..)) && !execution(com.evvelix..*.new(..))))",argNames="aroundClosure")
  public Object junitTestAround( ProceedingJoinPoint aroundClosure, JoinPoint thisJoinPoint){
    try{
        // Clearing first keeps anything recorded before the test out of its file.
        JoinPointMap.clear();
        JoinPointMap.setAddJoinPoint(true);
        Object result = null;
        try {
            result = junitTestProceed(aroundClosure);
        }
        finally {
            // The file is written even when the test throws. Writing must come before clear, or
            // the file would be empty.
            JoinPointMap.writeToFile(JUnitAspectUtil.getTraceFileNameForTest(thisJoinPoint));
            JoinPointMap.clear();
            JoinPointMap.setAddJoinPoint(false);
        }
        return result;
    } catch (Throwable e){
        throw rethrow(e);
    }
    }
    static Object junitTestProceed(ProceedingJoinPoint closure)
            throws Throwable{    return closure.proceed();
    }    

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
          throw (T)thrown;
        }
}
