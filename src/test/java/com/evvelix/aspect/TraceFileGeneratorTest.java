/*
 * Feeds calls in JVM descriptor form to TraceFileGenerator and checks that the written trace uses
 * Java names; arrayNames checks how descriptors of arrays and empty parameter lists are converted.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import com.evvelix.jvmti.Nameconverter;

public class TraceFileGeneratorTest {

	@Test
	public void callsInDescriptorFormAreWrittenInJavaForm() throws Exception {
		JoinPointMap.clear();
		// main with no arguments must leave exactly one call in the list of thread 1 named aaa;
		// clearing before and after keeps it out of the rest of the test.
		TraceFileGenerator.main(new String[0]);
		assertEquals(1, JoinPointMap.getJoinPointList(1, "aaa").getSize());
		JoinPointMap.clear();

		String descriptor = "(IILjava/awt/geom/Rectangle2D;)Ljava/awt/geom/Point2D;";
		// The two calls differ only in their last argument and become one forward and one return
		// entry, as the summary below confirms.
		TraceFileGenerator.addCall(7, "agent", 100, "Lorg/jfree/chart/ChartPanel;", "mouseEntered", descriptor,
				"Lorg/jfree/chart/JFreeChart;", 12, 0);
		TraceFileGenerator.addCall(7, "agent", 100, "Lorg/jfree/chart/ChartPanel;", "mouseEntered", descriptor,
				"Lorg/jfree/chart/JFreeChart;", 12, 1);
		String prefix = new File(new Traced("jvmti").dir, "trace").getPath();
		String[][] files = JoinPointMap.writeToFile(prefix);
		JoinPointMap.clear();

		assertArrayEquals(new String[][] { { prefix + "_agent.ser", "2" } }, files);
		ArrayList trace = JoinPointMap.loadTraceFile(prefix + "_agent.ser");
		assertEquals("mouseEntered 0 x1\nret mouseEntered 0 x1\n", Traced.summary(trace));
		ISequenceJoinPoint call = (ISequenceJoinPoint) trace.get(0);
		assertEquals("org.jfree.chart.JFreeChart", call.getThisClass());
		assertEquals("org.jfree.chart.ChartPanel", call.getTargetClass());
		// Class descriptors lose their L and ; and take dots, and each parameter appears as its
		// simple name followed by its full name, so a primitive shows twice.
		assertEquals("Point2D mouseEntered(int int,int int,Rectangle2D java.awt.geom.Rectangle2D)",
				call.getCallSignature().getMediumName());
	}

	@Test
	public void arrayNames() {
		assertArrayEquals(new String[] { "int[]", "java.lang.String[][]", "boolean" },
				Nameconverter.convertToJavaFormat("([I[[Ljava/lang/String;Z)"));
		assertArrayEquals(new String[0], Nameconverter.convertToJavaFormat("()"));
		assertEquals("Foo[][]", CallSignature.getSimpleName("[[LFoo;"));
		assertEquals("Thread[][]", CallSignature.getSimpleName("[[Ljava.lang.Thread;"));
	}
}
