/*
 * Runs a fixture JUnit class under both JUnit aspects, with every @Test method as the trace
 * boundary. It checks that each test method gets a file named after it in the class's folder,
 * including the one test that fails.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JUnitTracingTest {

	@Test
	public void eachTestMethodHasItsFileAlsoWhenItFails() throws Exception {
		String[] aspects = { "JUnitExecutionAspect", "JUnitExecutionDataAspect" };
		for (int i = 0; i < aspects.length; i++) {
			Traced traced = new Traced("junit" + i).aop(aspects[i], "anyExecution",
					"execution(* fixture..*(..))", "junitTest", "execution(@org.junit.Test * *(..))");
			String output = traced.run("org.junit.runner.JUnitCore", "fixture.ShopChecks");

			// Two tests ran and one failed, as reported by JUnitCore.
			assertTrue(output, output.contains("Tests run: 2,  Failures: 1"));
			String folder = "evvelix/JUnitTraceFiles/ShopChecks/";
			assertEquals("orders 0 x1\norder 1 x1\nadd 2 x2\nprice 3 x1\nret add 2 x1\nret order 1 x1\nret orders 0 x1\n",
					Traced.summary(traced.load(folder + "orders_main.ser")));
			assertEquals("fails 0 x1\nrefund 1 x1\ncheck 2 x1\nbetween 2 x1\nret refund 1 x1\nret fails 0 x1\n",
					Traced.summary(traced.load(folder + "fails_main.ser")));
		}
	}
}
