/*
 * Shows a window with Start and Stop buttons that switch the global JoinPointMap recording on and
 * off. The window opens with Start disabled and the "Recording calls..." text. Stop turns
 * recording off and writes the captured calls to files named traceFile plus a counter that grows
 * on each stop. It then lists each file with its call count and clears the map. Start clears the
 * map before recording again, and each action swaps which of the two buttons is enabled, so only
 * one is enabled at a time.
 */
package com.evvelix.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.evvelix.aspect.JoinPointMap;

/**
 * The window with which the user stops and starts the recording of calls.
 */
public class SwingStartStop {
	private static final String RECORDING = "Recording calls...";

	private JButton startButton = new JButton("Start");

	private JButton stopButton = new JButton("Stop");

	private JTextArea messageArea = new JTextArea(RECORDING, 4, 40);

	/**
	 * Returns at once; the window is shown on the Swing event thread.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new SwingStartStop().showWindow();
			}
		});
	}

	private void showWindow() {
		startButton.setEnabled(false);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		});
		messageArea.setEditable(false);
		JPanel buttons = new JPanel();
		buttons.add(startButton);
		buttons.add(stopButton);
		JFrame frame = new JFrame("Call recording");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(buttons, BorderLayout.NORTH);
		frame.getContentPane().add(messageArea, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
	}

	private void stop() {
		// Recording is switched off before writing, so calls made while the files are written are
		// not added to the trace.
		JoinPointMap.setAddJoinPoint(false);
		String[][] files = JoinPointMap.writeToFile("traceFile"
				+ JoinPointMap.traceFileCounter++);
		StringBuffer message = new StringBuffer();
		if (files == null) {
			message.append("No calls were captured.");
		} else {
			for (int i = 0; i < files.length; i++) {
				message.append(files[i][0]).append(": ").append(files[i][1])
						.append(" calls\n");
			}
		}
		messageArea.setText(message.toString());
		JoinPointMap.clear();
		stopButton.setEnabled(false);
		startButton.setEnabled(true);
	}

	private void start() {
		// Clearing first means a new recording never holds calls left from the previous one.
		JoinPointMap.clear();
		JoinPointMap.setAddJoinPoint(true);
		messageArea.setText(RECORDING);
		startButton.setEnabled(false);
		stopButton.setEnabled(true);
	}
}
