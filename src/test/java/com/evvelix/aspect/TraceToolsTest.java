/*
 * Records the headless fixture once before all tests and runs the offline trace tools on the first
 * and third trace files, both order traces. The tools list classes and methods, split, merge and
 * rebuild return calls. Split and merge write into the working directory, so the fixed names used
 * here overwrite files from earlier runs.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class TraceToolsTest {
	static String first;

	static String third;

	@BeforeClass
	public static void trace() throws Exception {
		Traced traced = new Traced("tools").aop("HeadlessExecutionAspect", "anyExecution",
				HeadlessTracingTest.SHOP, "entryCall", HeadlessTracingTest.ENTRIES);
		traced.run("fixture.Main", "headless");
		first = new File(traced.dir, "traceFile1_main.ser").getPath();
		third = new File(traced.dir, "traceFile3_main.ser").getPath();
	}

	@Test
	public void classesAndMethodsInScenario() {
		assertArrayEquals(new String[] { "fixture.Shop" }, JoinPointMap.getClassesInScenario(first));
		// Methods keep the order of first appearance, and each text holds modifiers, return type,
		// name with parameter and declaring type; a package-private method starts with a space for
		// its empty modifier.
		HashMap methods = JoinPointMap.getClassesAndMethodsInScenario(first);
		assertEquals(Arrays.asList(new String[] { "public int order(int items) declared in Shop",
				" void add(int item) declared in Shop", " int price(int item) declared in Shop" }),
				methods.get("fixture.Shop"));
	}

	@Test
	public void splitGivesChunksThatCloseTheirOpenCalls() throws Exception {
		Files.copy(new File(first).toPath(), new File("split.ser").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// ORDER has five entries, so a size of 2 gives the chunks [order, add], [price, ret add]
		// and [ret order], and each chunk gains the opening or closing entries of the calls it
		// cuts through.
		JoinPointMap.splitJPFile("split.ser", 2);

		assertEquals("order 0 x1\nadd 1 x3\nret add 1 x1\nret order 0 x1\n",
				Traced.summary(JoinPointMap.loadTraceFile("1_split.ser")));
		assertEquals("order 0 x1\nadd 1 x3\nprice 2 x1\nret add 1 x1\nret order 0 x1\n",
				Traced.summary(JoinPointMap.loadTraceFile("2_split.ser")));
		assertEquals("order 0 x1\nret order 0 x1\n", Traced.summary(JoinPointMap.loadTraceFile("3_split.ser")));
	}

	@Test
	public void mergeOrdersByIndexAndRefusesTheSameIndexTwice() throws Exception {
		JoinPointMap.mergeFiles(new String[] { third, first }, "merged.ser");
		ArrayList merged = JoinPointMap.loadTraceFile("merged.ser");
		assertEquals(HeadlessTracingTest.ORDER + HeadlessTracingTest.ORDER, Traced.summary(merged));
		// Entries 0 to 4 come from one file and 5 onward from the other, and their indexes still
		// rise across that boundary.
		assertTrue(((ISequenceJoinPoint) merged.get(4)).getIndex() < ((ISequenceJoinPoint) merged.get(5)).getIndex());
		try {
			JoinPointMap.mergeFiles(new String[] { first, first }, "twice.ser");
			fail("merged one trace with itself");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Trace file merge failed. Two joinpoints have same index."));
		}
	}

	@Test
	public void rebuildAddsTheMissingReturnCalls() {
		ArrayList trace = JoinPointMap.loadTraceFile(first);
		// The stored trace has no return for price; rebuilding inserts one right after it, with
		// the same call code and an index one above the trace's last entry.
		ArrayList rebuilt = JoinPointMap.rebuildJPsWithReturnCalls(trace);
		assertEquals("order 0 x1\nadd 1 x3\nprice 2 x1\nret price 0 x1\nret add 1 x1\nret order 0 x1\n",
				Traced.summary(rebuilt));
		ISequenceJoinPoint price = (ISequenceJoinPoint) rebuilt.get(2);
		ISequenceJoinPoint priceReturn = (ISequenceJoinPoint) rebuilt.get(3);
		assertEquals(price.getUniqueCallCode(), priceReturn.getUniqueCallCode());
		assertEquals(((ISequenceJoinPoint) trace.get(4)).getIndex() + 1, priceReturn.getIndex());
	}
}
