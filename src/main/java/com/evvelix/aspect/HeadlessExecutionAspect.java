package com.evvelix.aspect;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Used by AspectJ for runtime compile weaving.
 *
 */
@SuppressWarnings("rawtypes")
@Aspect
public abstract class HeadlessExecutionAspect extends ExecutionAspect {
  @Pointcut(value="",argNames="")
  public abstract void entryCall();

  @Around(value="(entryCall() && (!execution(* com.evvelix..*(..)) && !execution(com.evvelix..*.new(..))))",argNames="aroundClosure")
  public Object entryCallAround( ProceedingJoinPoint aroundClosure){
    try{
        // Recording is on only while the entry call runs, so each entry call yields one trace.
        JoinPointMap.setAddJoinPoint(true);
        Object obj = null;
        try {
            obj = entryCallProceed(aroundClosure);
        }
        finally {
            JoinPointMap.setAddJoinPoint(false);
            // The counter increments after use, giving traceFile1, traceFile2 and so on; it is
            // not synchronized, and the trace is written also when the entry call throws.
            JoinPointMap.writeToFile("traceFile"+(JoinPointMap.traceFileCounter++));
            // Clearing after the write keeps the next entry call's trace separate.
            JoinPointMap.clear();
        }
        return obj;
    } catch (Throwable e){
        throw rethrow(e);
    }
    }
    static Object entryCallProceed(ProceedingJoinPoint closure)
            throws Throwable{    return closure.proceed();
    }    

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
          throw (T)thrown;
        }
}
