/*
 * Runs order and refund on two worker threads under both headless aspects. It checks that each
 * thread gets its own file, named after the thread, plus an AllThreads file that merges them.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ThreadsTest {

	@Test
	public void eachThreadHasItsFileAndAllThreadsAreMergedInIndexOrder() throws Exception {
		String[] aspects = { "HeadlessExecutionAspect", "HeadlessExecutionDataAspect" };
		for (int i = 0; i < aspects.length; i++) {
			Traced traced = new Traced("threads" + i).aop(aspects[i], "anyExecution",
					HeadlessTracingTest.SHOP, "entryCall", "execution(* fixture.Shop.parallel(..))");
			traced.run("fixture.Main", "threads");

			ArrayList w1 = traced.load("traceFile1_w1.ser");
			ArrayList w2 = traced.load("traceFile1_w2.ser");
			assertEquals("order 0 x1\nadd 1 x2\nprice 2 x1\nret add 1 x1\nret order 0 x1\n",
					Traced.summary(w1));
			assertEquals("refund 0 x1\ncheck 1 x1\nbetween 1 x1\nret refund 0 x1\n",
					Traced.summary(w2));
			ArrayList all = traced.load("traceFile1_AllThreads.ser");
			// The merged file holds one entry more than the two workers together, and its indexes
			// rise strictly, so entries from both threads are interleaved by global index.
			assertEquals(1 + w1.size() + w2.size(), all.size());
			for (int j = 1; j < all.size(); j++) {
				assertTrue(((ISequenceJoinPoint) all.get(j - 1)).getIndex() < ((ISequenceJoinPoint) all.get(j)).getIndex());
			}
		}
	}
}
