package com.evvelix.aspect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs a fixture program in a JVM of its own under the AspectJ weaver agent, in a folder of its
 * own, with an aop.xml that declares one concrete aspect.
 */
class Traced {
	final File dir;

	Traced(String name) {
		dir = new File("traces", name);
		delete(dir);
		dir.mkdirs();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/**
	 * Writes the aop.xml: a concrete aspect extending com.evvelix.aspect.ASPECT, whose pointcuts
	 * are given as name, expression pairs; the weaver includes the fixture and H2 packages.
	 */
	Traced aop(String aspect, String... pointcuts) throws Exception {
		StringBuffer xml = new StringBuffer("<aspectj><aspects><concrete-aspect name=\"tracing.Concrete\" extends=\"com.evvelix.aspect.")
				.append(aspect).append("\">");
		for (int i = 0; i < pointcuts.length; i += 2) {
			xml.append("<pointcut name=\"").append(pointcuts[i]).append("\" expression=\"")
					.append(pointcuts[i + 1].replace("&", "&amp;")).append("\"/>");
		}
		xml.append("</concrete-aspect></aspects><weaver><include within=\"fixture..*\"/>"
				+ "<include within=\"org.h2..*\"/></weaver></aspectj>");
		FileWriter writer = new FileWriter(new File(dir, "aop.xml"));
		writer.write(xml.toString());
		writer.close();
		return this;
	}

	/** Starts java with the agent; args are system properties, the main class and its arguments. */
	Process start(String... args) throws Exception {
		ArrayList command = new ArrayList(Arrays.asList(new String[] { "java",
				"-javaagent:" + System.getProperty("aspectj.weaver"),
				"-Dorg.aspectj.weaver.loadtime.configuration=file:" + new File(dir, "aop.xml").getAbsolutePath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")) }));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	}

	/** Runs the program to its end; returns what it printed. */
	String run(String... args) throws Exception {
		Process process = start(args);
		String output = read(process.getInputStream());
		process.waitFor(60, TimeUnit.SECONDS);
		return output;
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toString();
	}

	ArrayList load(String traceFile) {
		return JoinPointMap.loadTraceFile(new File(dir, traceFile).getPath());
	}

	/** The trace as lines: index order kept, each entry's kind, method name, nesting and loop count. */
	static String summary(ArrayList trace) {
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < trace.size(); i++) {
			StackJoinPoint jp = (StackJoinPoint) trace.get(i);
			lines.append(jp.isReturnCall() ? "ret " : "").append(jp.getCallSignature().getName())
					.append(" ").append(jp.getNestedLevel()).append(" x").append(jp.getNumberOfTimesCalledInLoop())
					.append("\n");
		}
		return lines.toString();
	}
}
