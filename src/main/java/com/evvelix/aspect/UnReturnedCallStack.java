package com.evvelix.aspect;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Per thread, the indexes in that thread's JoinPointList of the calls that have not returned yet.
 * The key is JoinPointMap.getCurrentThreadIdName().
 */
class UnReturnedCallStack {
	private static Hashtable threadStacks = new Hashtable();

	private static Stack getStack(String threadIdName) {
		Stack stack = (Stack) threadStacks.get(threadIdName);
		if (stack == null) {
			stack = new Stack();
			threadStacks.put(threadIdName, stack);
		}
		return stack;
	}

	static void push(String threadIdName, int index) {
		getStack(threadIdName).push(Integer.valueOf(index));
	}

	/**
	 * @return the index of the innermost call not yet returned, or -1 when there is none
	 */
	static int peek(String threadIdName) {
		Stack stack = getStack(threadIdName);
		return stack.isEmpty() ? -1 : ((Integer) stack.peek()).intValue();
	}

	static void pop(String threadIdName) {
		Stack stack = getStack(threadIdName);
		if (!stack.isEmpty()) {
			stack.pop();
		}
	}

	static void clear() {
		threadStacks.clear();
	}
}
