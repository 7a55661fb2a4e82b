/*
 * Runs the fixture's main under each of three aspects with the same anyExecution and beforeMain
 * pointcuts, then checks the printed report and both trace files it names.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Needs a display: run under xvfb-run. */
public class WindowTest {

	@Test
	public void stopWritesTheTraceAndStartRecordsAgain() throws Exception {
		String[] aspects = { "J2SEExecutionAspect", "J2SEExecutionDataAspect", "PluginExecutionAspect" };
		// Each aspect gets its own Traced instance named by its index, so no two runs share a
		// name.
		for (int i = 0; i < aspects.length; i++) {
			Traced traced = new Traced("window" + i).aop(aspects[i], "anyExecution",
					HeadlessTracingTest.SHOP, "beforeMain", "execution(* fixture.Main.main(..))");
			String output = traced.run("fixture.Main", "window");

			assertTrue(output, output.contains("traceFile1_main.ser: 5 calls\n")
					&& output.contains("traceFile2_main.ser: 4 calls\n")
					&& output.contains("No calls were captured.\n"));
			// Loading each file back checks the recorded entries themselves, not just the call
			// totals the output reports.
			assertEquals("order 0 x1\nadd 1 x2\nprice 2 x1\nret add 1 x1\nret order 0 x1\n",
					Traced.summary(traced.load("traceFile1_main.ser")));
			assertEquals("refund 0 x1\ncheck 1 x1\nbetween 1 x1\nret refund 0 x1\n",
					Traced.summary(traced.load("traceFile2_main.ser")));
		}
	}
}
