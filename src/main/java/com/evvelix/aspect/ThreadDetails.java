/*
 * Identifies a traced thread by its numeric id alone; hashCode and equals ignore the name, so it
 * can serve as a map key.
 */
package com.evvelix.aspect;

class ThreadDetails {
	private int threadId;

	private String threadName;

	ThreadDetails(int threadId, String threadName) {
		this.threadId = threadId;
		this.threadName = threadName;

	}

	public int hashCode() {
		return threadId;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ThreadDetails) {
			ThreadDetails other = (ThreadDetails) obj;
			if (threadId == other.getThreadId())
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public int getThreadId() {
		return threadId;
	}

	/**
	 * An empty or missing name falls back to the id, for example 7 gives "7", and is kept for
	 * later calls.
	 */
	public String getThreadName() {
		if (threadName == null || threadName.length() == 0)
			threadName = "" + threadId;
		return threadName;
	}

}
