/*
 * Wraps the abstract beforeMain pointcut, leaving out methods and constructors under com.evvelix.
 * Before the advised code runs, it either turns on join-point recording and starts SwingStartStop,
 * or starts the node agent. It then proceeds, and anything thrown passes on unchanged.
 */
package com.evvelix.aspect;

import com.evvelix.swing.SwingStartStop;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.ProceedingJoinPoint;

@SuppressWarnings("rawtypes")
@Aspect
public abstract class J2SEExecutionAspect extends ExecutionAspect {
  @Pointcut(value="",argNames="")
  public abstract void beforeMain();

  @Around(value="(beforeMain() && (!execution(* com.evvelix..*(..)) && !execution(com.evvelix..*.new(..))))",argNames="aroundClosure")
  public Object beforeMainAround( ProceedingJoinPoint aroundClosure){
    try{
        // A port of -1 selects the Swing path. Any other value starts the node agent without
        // enabling recording here.
        if (AspectUtil.getNodeAgentPort() == -1) {
            JoinPointMap.setAddJoinPoint(true);
            SwingStartStop.main(new String[0]);
        }
        else {
            AspectUtil.startNodeAgent();
        }
        return beforeMainProceed(aroundClosure);
    } catch (Throwable e){
        throw rethrow(e);
    }
    }
    static Object beforeMainProceed(ProceedingJoinPoint closure)
            throws Throwable{    return closure.proceed();
    }    

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
          throw (T)thrown;
        }
}
