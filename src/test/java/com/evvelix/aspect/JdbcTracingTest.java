/*
 * Records a fixture Store's database calls under the data aspect, with each public Store method as
 * an entry call. It checks the statement entries as text: caller class, Statement or
 * PreparedStatement as target, method name, and the SQL held in the first argument slot.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class JdbcTracingTest {

	static String statement(ArrayList trace, int index) {
		StackJoinPoint jp = (StackJoinPoint) trace.get(index);
		return jp.getThisClass() + " -> " + jp.getTargetClass() + "." + jp.getCallSignature().getName()
				+ ": " + ((CallData) jp.getCallSignature()).getArgumentValues()[0];
	}

	@Test
	public void statementsAreRecordedWithTheirSqlAndParameters() throws Exception {
		Traced traced = new Traced("jdbc").aop("HeadlessExecutionDataAspect", "anyExecution",
				"execution(* fixture.Store.*(..))", "entryCall", "execution(public * fixture.Store.*(..))");
		traced.run("fixture.Main", "db");

		ArrayList create = traced.load("traceFile1_main.ser");
		assertEquals(3, create.size());
		assertEquals("fixture.Store -> java.sql.Statement.execute: CREATE TABLE ITEM(NAME VARCHAR(20))",
				statement(create, 1));
		// executed twice in save: recorded once, with the value set on it
		ArrayList save = traced.load("traceFile2_main.ser");
		assertEquals(3, save.size());
		assertEquals("fixture.Store -> java.sql.PreparedStatement.executeUpdate: INSERT INTO ITEM VALUES(?) {1=apple}",
				statement(save, 1));
		// "pear" was set in prepare, then the statement ran while recording was off
		ArrayList again = traced.load("traceFile4_main.ser");
		// getStatementSql appends the parameter map only when it is not empty, so an empty map
		// leaves the bare SQL.
		assertEquals("fixture.Store -> java.sql.PreparedStatement.executeUpdate: INSERT INTO ITEM VALUES(?)",
				statement(again, 1));
	}
}
