package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class DataTracingTest {

	@Test
	public void entriesCarryArgumentsReturnValuesAndTarget() throws Exception {
		Traced traced = new Traced("data").aop("HeadlessExecutionDataAspect", "anyExecution",
				HeadlessTracingTest.SHOP, "entryCall", HeadlessTracingTest.ENTRIES);
		traced.run("fixture.Main", "headless");

		ArrayList trace = traced.load("traceFile1_main.ser");
		assertEquals(HeadlessTracingTest.ORDER, Traced.summary(trace));
		SequenceDataJoinPoint order = (SequenceDataJoinPoint) trace.get(0);
		CallData call = (CallData) order.getCallSignature();
		assertEquals("3", call.getArgumentValues()[0]);
		assertEquals("6", call.getReturnValue());
		assertTrue(((SerializedMap) order.getTargetInstance()).containsValue("fixture.Shop"));
	}

	@Test
	public void chunksGoThroughTempFilesAndEveryCallIsWritten() throws Exception {
		Traced traced = new Traced("chunks").aop("HeadlessExecutionDataAspect", "anyExecution",
				HeadlessTracingTest.SHOP, "entryCall", HeadlessTracingTest.ENTRIES);
		// 5 calls: chunks of 3 and 2; 3 calls: exactly one chunk
		traced.run("-Dcom.evvelix.max.calls.in.memory=3", "fixture.Main", "headless");

		// order and add were still running when the first chunk was written: their return value
		// and the loop count that add gains later come from memory
		ArrayList trace = traced.load("traceFile1_main.ser");
		assertEquals(HeadlessTracingTest.ORDER, Traced.summary(trace));
		assertEquals("6", ((CallData) ((StackJoinPoint) trace.get(0)).getCallSignature()).getReturnValue());
		assertEquals("refund 0 x1\ncheck 1 x1\nret refund 0 x1\n",
				Traced.summary(traced.load("traceFile2_main.ser")));
	}
}
