/*
 * Runs the fixture in headless mode under the headless aspect, with Shop.order and Shop.refund as
 * entry calls, and compares each trace file's summary. The constants are shared with other tests:
 * ORDER is the order trace in which the three add calls of a loop are folded into one entry
 * counted x3.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class HeadlessTracingTest {
	static final String SHOP = "execution(* fixture.Shop.*(..))";

	static final String ENTRIES = "execution(* fixture.Shop.order(..)) || execution(* fixture.Shop.refund(..))";

	static final String ORDER = "order 0 x1\nadd 1 x3\nprice 2 x1\nret add 1 x1\nret order 0 x1\n";

	@Test
	public void eachEntryCallIsOneTraceWithLoopsFolded() throws Exception {
		Traced traced = new Traced("headless").aop("HeadlessExecutionAspect", "anyExecution", SHOP,
				"entryCall", ENTRIES);
		String output = traced.run("fixture.Main", "headless");

		assertEquals(ORDER, Traced.summary(traced.load("traceFile1_main.ser")));
		// the exception thrown in check reaches the program, and the throwing entry call's
		// trace is its own: neither between() nor the next entry call lands in it
		assertTrue(output, output.contains("caught negative"));
		assertEquals("refund 0 x1\ncheck 1 x1\nret refund 0 x1\n",
				Traced.summary(traced.load("traceFile2_main.ser")));
		assertEquals(ORDER, Traced.summary(traced.load("traceFile3_main.ser")));
		// Only three entry calls run, so no fourth file may exist.
		assertTrue(!new File(traced.dir, "traceFile4_main.ser").exists());
	}

	@Test
	public void loopCallsStayApartWhenRemovalIsOff() throws Exception {
		Traced traced = new Traced("noloops").aop("HeadlessExecutionAspect", "anyExecution", SHOP,
				"entryCall", ENTRIES);
		// With loop removal turned off by this system property, each of the three add calls keeps
		// its own forward, price and return entries.
		traced.run("-Dcom.evvelix.remove.loop.calls=false", "fixture.Main", "headless");

		String add = "add 1 x1\nprice 2 x1\nret add 1 x1\n";
		assertEquals("order 0 x1\n" + add + add + add + "ret order 0 x1\n",
				Traced.summary(traced.load("traceFile1_main.ser")));
	}
}
