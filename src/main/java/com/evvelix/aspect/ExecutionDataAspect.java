/*
 * Traces JDBC activity on each thread. When a Connection method returns a PreparedStatement, its
 * SQL is stored against the statement. Values passed to the statement's setter methods are stored
 * by parameter index. Each execute call on a Statement is added to the thread's join-point list as
 * a call whose source is the innermost call still open on UnReturnedCallStack. While the statement
 * runs, its own list index is pushed onto that stack and then popped in a finally block. Every
 * execute path calls removePreparedStatementParams before proceeding, whether or not the call is
 * recorded.
 */
package com.evvelix.aspect;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Used by AspectJ for runtime compile weaving.
 *
 */

@SuppressWarnings("rawtypes")
@Aspect
public abstract class ExecutionDataAspect extends SuperExecutionAspect {
  /**
   * Compared with the name from getTargetClass to decide two things: whether empty SQL makes the
   * call run untraced, and which JDBC interfaces must declare the executed method.
   */
  private static final String PREPAREDSTATEMENT_CLASS_NAME = "java.sql.PreparedStatement";
  

  public CallSignature getCallSignature(JoinPoint joinpoint) {
    return AspectUtil.getCallSignature(joinpoint);
  }

  public Object serializeObject(Object instance) {
    return Serializer.serialize(instance);
  }

  public Object serializeReturnObject(Object instance) {
    return Serializer.serializeAny(instance);
  }

  /**
   * statementExecAround passes the same index as jpIndex and uniqueCallCode, passes zero for
   * hashCode, stackHashcode and lineNumber, and passes null for both instances.
   */
  public StackJoinPoint createJoinPoint(long jpIndex, boolean isReturnCall,
      CallSignature signature, String thisClass, String targetClass,
      String kind, int hashCode, long uniqueCallCode, int stackHashcode,
      String threadId, int lineNumber, String withinType, Object thisInstance,
      Object targetInstance) {
    return new SequenceDataJoinPoint(jpIndex, isReturnCall, signature,
        thisClass, targetClass, kind, hashCode, uniqueCallCode, stackHashcode,
        threadId, lineNumber, withinType, thisInstance, targetInstance);
  }

  /**
   * Matches the execution of any Connection method that takes a String first and returns a
   * PreparedStatement or a subtype. It binds the connection and that first String, which is the
   * SQL.
   */
  @Pointcut(value="(execution(java.sql.PreparedStatement+ java.sql.Connection.*(java.lang.String, ..)) && (this(connection) && args(prepareSql, ..)))"
  ,argNames="connection,prepareSql"
  )public void execCreatePreparedStatement(Connection connection, String prepareSql){}

  /**
   * The statement is recorded only after proceed returns, so a prepare that throws records nothing
   * and its exception reaches the caller unchanged. The cast holds because the pointcut only
   * matches methods returning PreparedStatement types.
   */
  @Around(value="execCreatePreparedStatement(connection, prepareSql)"
  ,argNames="connection,prepareSql,aroundClosure"
  )public Object createPreparedStatementAround(Connection connection, String prepareSql, ProceedingJoinPoint aroundClosure){
    try{
        PreparedStatement curStatement = (PreparedStatement)createPreparedStatementProceed(connection,prepareSql,aroundClosure);
        JoinPointMap.setStatementSQLPair(curStatement, prepareSql);
        return curStatement;
    } catch (Throwable e){
        throw rethrow(e);
    }
    }
    static Object createPreparedStatementProceed(Connection connection, String s, ProceedingJoinPoint closure)
            throws Throwable{    return closure.proceed();
    }    

  /**
   * Matches public void set* methods of PreparedStatement implementations whose first parameter is
   * an int, and binds that int as the parameter index.
   */
  @Pointcut(value="(execution(public void java.sql.PreparedStatement+.set*(int, ..)) && (this(statement) && args(index, ..)))"
  ,argNames="statement,index"
  )public void preparedStatementSet(PreparedStatement statement, int index){}

  @Before(value="preparedStatementSet(statement, index)"
  ,argNames="statement,index"
  )public void setPreparedStatementParamBefore(PreparedStatement statement, int index, JoinPoint thisJoinPoint){
    // When tracing is off, no parameter value is stored.
    if (!ExecutionDataAspectHelper.isTracingOn()) {
        return;
    }
    CodeSignature signature = (CodeSignature)thisJoinPoint.getSignature();
    String methodName = signature.getName();
    // A value is recorded only if checkIfMethodExists accepts this name and these parameter types
    // for PreparedStatement.
    if (!ExecutionDataAspectHelper.checkIfMethodExists(PreparedStatement.class, methodName, signature.getParameterTypes())) {
        return;
    }
    // Argument 0 is the index and argument 1 is the bound value. For setString(2, "x"), "x" is
    // stringified and stored under index 2 for the current thread.
    Object paramValue = thisJoinPoint.getArgs()[1];
    String paramValueString = ExecutionDataAspectHelper.stringifyParamObject(paramValue);
    JoinPointMap.setPreparedStatementParamsPair(statement, JoinPointMap.getCurrentThreadId(), index, paramValueString);
    }

  /**
   * java.sql.*+ covers implementations of any java.sql type, and this(statement) narrows the
   * matches to Statement instances.
   */
  @Pointcut(value="(execution(public * java.sql.*+.execute*(..)) && this(statement))"
  ,argNames="statement"
  )public void statementExec(Statement statement){}

  @Around(value="statementExec(statement)"
  ,argNames="statement,aroundClosure"
  )public Object statementExecAround(Statement statement, ProceedingJoinPoint aroundClosure, JoinPoint thisJoinPoint){
    try{
        JoinPointList jpList = JoinPointMap.getJoinPointList();
        // When tracing is off, the stored parameters are still removed before the statement runs.
        if (!ExecutionDataAspectHelper.isTracingOn()) {
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            return statementExecProceed(statement,aroundClosure);
        }
        String sql = ExecutionDataAspectHelper.getStatementSql(statement, thisJoinPoint.getArgs());
        String targetClassName = ExecutionDataAspectHelper.getTargetClass(statement);
        // A prepared statement whose SQL comes back null or empty runs without being recorded.
        if (PREPAREDSTATEMENT_CLASS_NAME.equals(targetClassName) && (sql == null||sql.length() == 0)) {
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            return statementExecProceed(statement,aroundClosure);
        }
        CodeSignature signature = (CodeSignature)thisJoinPoint.getSignature();
        String methodName = signature.getName();
        // Plain statements are checked against Statement only. Prepared ones must pass the check
        // for both PreparedStatement and CallableStatement.
        Class[] statementClass = {
                Statement.class
        };
        if (PREPAREDSTATEMENT_CLASS_NAME.equals(targetClassName)) {
            statementClass = new Class[]{
                    PreparedStatement.class,
                    CallableStatement.class
            };
        }
        // The first interface that fails the check sends the call straight to proceed, unrecorded.
        // Reaching the code after the loop means every interface passed.
        for (int i = 0; i < statementClass.length; i++) {
            if (ExecutionDataAspectHelper.checkIfMethodExists(statementClass[i], methodName, signature.getParameterTypes())) continue;
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            return statementExecProceed(statement,aroundClosure);
        }
        String sourceClassName = targetClassName;
        String threadIdStr = JoinPointMap.getCurrentThreadIdName();
        // -1 means no call is open on this thread, and the statement's own class is then kept as
        // the source.
        int enclosingJpIndex = UnReturnedCallStack.peek(threadIdStr);
        if (enclosingJpIndex != -1) {
            // The enclosing call's target class becomes the source of this execute call.
            StackJoinPoint sjp = (StackJoinPoint)jpList.get(enclosingJpIndex);
            sourceClassName = sjp.getTargetClass();
        }
        CallSignature callSignature = AspectUtil.getCallSignature(targetClassName, methodName, sql);
        // The scan runs from the newest entry down to the entry just above the enclosing call.
        // With the enclosing call at 5 and a list size of 9, it checks 8, 7 and 6. With no
        // enclosing call, it does not run.
        int i = jpList.getSize() - 1;
        // If the same call is already recorded inside the enclosing call, proceed without recording it again
        while (enclosingJpIndex >= 0 && i > enclosingJpIndex) {
            StackJoinPoint sjp = (StackJoinPoint)jpList.get(i);
            // Only a call entry, not a return, with the same source class, target class and medium
            // name counts as already recorded.
            if (sjp.isReturnCall() || !sourceClassName.equals(sjp.getThisClass()) || !targetClassName.equals(sjp.getTargetClass()) || !callSignature.getMediumName().equals(sjp.getCallSignature().getMediumName())) {
                --i;
                continue;
            }
            // Adding is switched off while the repeated execution runs, and the finally block sets
            // it back to true even if the execution throws.
            jpList.setAddJoinPoint(false);
            Object retObj = null;
            try {
                ExecutionDataAspectHelper.removePreparedStatementParams(statement);
                retObj = statementExecProceed(statement,aroundClosure);
            }
            finally {
                jpList.setAddJoinPoint(true);
            }
            return retObj;
        }
        long callIndex = JoinPointMap.getJPIndex();
        StackJoinPoint currentJoinPoint = this.createJoinPoint(callIndex, false, callSignature, sourceClassName, targetClassName, thisJoinPoint.getKind(), 0, callIndex, 0, threadIdStr, 0, sourceClassName, null, null);
        // The start time is taken before the entry is added. The end time is set in the finally
        // block, so an execution that throws is still timed.
        currentJoinPoint.setStartTime(System.currentTimeMillis());
        jpList.add(currentJoinPoint);
        // The pushed value is the entry's position in the list, which is what peek returns and
        // jpList.get expects.
        UnReturnedCallStack.push(threadIdStr, jpList.getSize() - 1);
        Object retObj = null;
        try {
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            retObj = statementExecProceed(statement,aroundClosure);
        }
        finally {
            // Popping before the end time keeps later calls on this thread from nesting under this
            // finished one.
            UnReturnedCallStack.pop(threadIdStr);
            currentJoinPoint.setEndTime(System.currentTimeMillis());
        }
        return retObj;
    } catch (Throwable e){
        throw rethrow(e);
    }
    }
    static Object statementExecProceed(Statement statement, ProceedingJoinPoint closure)
            throws Throwable{    return closure.proceed();
    }    

    /**
     * At each call site T is inferred as RuntimeException, so any Throwable, even a checked one,
     * is thrown on unchanged without being declared. The RuntimeException return type lets callers
     * write "throw rethrow(e)" as an ending statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
          throw (T)thrown;
        }
}
