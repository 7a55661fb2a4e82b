package com.evvelix.aspect;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.TreeMap;

/**
 * The checks and texts that ExecutionDataAspect needs to record JDBC statements.
 */
class ExecutionDataAspectHelper {

	/**
	 * Recording is on globally and for the current thread's list.
	 */
	static boolean isTracingOn() {
		return JoinPointMap.getAddJoinPoint()
				&& JoinPointMap.getJoinPointList().getAddJoinPoint();
	}

	static boolean checkIfMethodExists(Class clazz, String methodName,
			Class[] parameterTypes) {
		try {
			clazz.getMethod(methodName, parameterTypes);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	static String stringifyParamObject(Object param) {
		return String.valueOf(Serializer.serializeAny(param));
	}

	/**
	 * The SQL argument of an execute call, else for a PreparedStatement the SQL it was prepared
	 * with followed by the parameter values set on it in this thread; null when unknown.
	 */
	static String getStatementSql(Statement statement, Object[] args) {
		if (args != null && args.length > 0 && args[0] instanceof String) {
			return (String) args[0];
		}
		if (!(statement instanceof PreparedStatement)) {
			return null;
		}
		String sql = JoinPointMap.getStatementSQL(statement);
		TreeMap params = removePreparedStatementParams(statement);
		if (sql == null || params.isEmpty()) {
			return sql;
		}
		return sql + " " + params;
	}

	static String getTargetClass(Statement statement) {
		if (statement instanceof PreparedStatement) {
			return PreparedStatement.class.getName();
		}
		return Statement.class.getName();
	}

	/**
	 * @return the parameter values, index to value, that were set on the statement in this thread
	 */
	static TreeMap removePreparedStatementParams(Statement statement) {
		if (!(statement instanceof PreparedStatement)) {
			return new TreeMap();
		}
		return JoinPointMap.removePreparedStatementParamsForThread(
				(PreparedStatement) statement, JoinPointMap.getCurrentThreadId());
	}
}
