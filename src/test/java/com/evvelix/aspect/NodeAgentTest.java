/*
 * Starts the fixture with the node agent on a free port and drives it over TCP the way another
 * process would: start, let the program run refund, stop under a name, and check the reply and the
 * written trace. reply reads one answer up to its empty line. readUpTo keeps step with the
 * program's output, so each command is sent at a known point of the run.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.evvelix.aspect.multinodes.EvveLixNodeAgent;

public class NodeAgentTest {

	static String reply(BufferedReader in) throws Exception {
		StringBuffer lines = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null && line.length() > 0) {
			lines.append(line).append("\n");
		}
		return lines.toString();
	}

	/** Reads the program's output up to the line it prints once the step has happened. */
	static void readUpTo(BufferedReader in, String event) throws Exception {
		String line;
		do {
			line = in.readLine();
		} while (line != null && !event.equals(line));
	}

	@Test
	public void anotherProcessStartsAndStopsTheRecording() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed again so that the
		// agent can bind the same number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Traced traced = new Traced("node").aop("J2SEExecutionAspect", "anyExecution",
				HeadlessTracingTest.SHOP, "beforeMain", "execution(* fixture.Main.main(..))");
		Process program = traced.start("-Dcom.evvelix.agent.port=" + port, "fixture.Main", "node");
		try {
			// start only after order(2) has returned, so that it is not recorded
			BufferedReader programOut = new BufferedReader(new InputStreamReader(program.getInputStream()));
			readUpTo(programOut, "ordered");
			Socket socket = null;
			// The agent may not be listening yet when the program prints, so connecting is retried
			// every 100 ms and the test fails after 100 tries.
			for (int i = 0; socket == null; i++) {
				try {
					socket = new Socket("localhost", port);
				} catch (java.io.IOException e) {
					assertTrue("agent not listening", i < 100);
					Thread.sleep(100);
				}
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println("start");
			assertEquals("Recording started\n", reply(in));

			OutputStream programIn = program.getOutputStream();
			programIn.write("refund\n".getBytes());
			programIn.flush();
			readUpTo(programOut, "refunded");

			out.println("stop run1");
			// The file name starts with the local host name, and the reply line is that name
			// followed by the call count, here 4 entries.
			String file = InetAddress.getLocalHost().getHostName() + "_run1_main.ser";
			assertEquals(file + " 4\n", reply(in));
			assertEquals("refund 0 x1\ncheck 1 x1\nbetween 1 x1\nret refund 0 x1\n",
					Traced.summary(traced.load(file)));

			out.println("pause");
			assertTrue(reply(in).startsWith("Unknown command: pause"));
			socket.close();
		} finally {
			program.destroy();
		}
	}

	@Test(expected = java.net.BindException.class, timeout = 10000)
	public void aPortInUseIsRefused() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		try {
			new EvveLixNodeAgent(taken.getLocalPort());
		} finally {
			taken.close();
		}
	}
}
