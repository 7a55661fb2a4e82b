package com.evvelix.aspect.multinodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import com.evvelix.aspect.JoinPointMap;

/**
 * Lets another process control the recording of this JVM over TCP. Plain text, one command a
 * line: "start", or "stop NAME". Each reply is one or more lines ended by an empty line.
 */
public class EvveLixNodeAgent {

	/**
	 * Serves the connections on the port one after another; does not return while the server
	 * socket is open.
	 */
	public EvveLixNodeAgent(int port) throws IOException {
		ServerSocket serverSocket = new ServerSocket(port);
		while (true) {
			Socket socket = serverSocket.accept();
			try {
				serve(socket);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				socket.close();
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket
				.getInputStream(), "UTF-8"));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		String command;
		while ((command = in.readLine()) != null) {
			command = command.trim();
			if ("start".equals(command)) {
				JoinPointMap.clear();
				JoinPointMap.initSyncTime();
				JoinPointMap.setAddJoinPoint(true);
				out.println("Recording started");
			} else if (command.startsWith("stop ")) {
				stop(command.substring(5).trim(), out);
			} else {
				out.println("Unknown command: " + command
						+ " (expected start or stop NAME)");
			}
			out.println();
		}
	}

	private void stop(String name, PrintWriter out) {
		JoinPointMap.setAddJoinPoint(false);
		String[][] files = JoinPointMap.writeToFile(name);
		if (files == null) {
			out.println("No calls were captured.");
		} else {
			for (int i = 0; i < files.length; i++) {
				out.println(files[i][0] + " " + files[i][1]);
			}
		}
		JoinPointMap.clear();
	}
}
