/*
 * Holds the join points recorded for one thread, tied to its ThreadDetails, in the order they were
 * added. As data-carrying join points build up, each full chunk of JoinPointMap.MAX_JPS_IN_MEMORY
 * entries is written to a temp file through TempFileWriter and its call data is freed, while the
 * entries themselves stay in the list. writeLastChunk then writes whatever follows the last full
 * chunk, flagged as the final chunk.
 */
package com.evvelix.aspect;

import java.util.ArrayList;
import java.util.Iterator;

class JoinPointList {

	private boolean addJoinPoint = true;

	private ArrayList joinPointList = new ArrayList();

	int nestedLevel = 0;

	private ThreadDetails threadDetails;

	JoinPointList(ThreadDetails threadDetails) {
		this.threadDetails = threadDetails;
	}

	public boolean getAddJoinPoint() {
		return addJoinPoint;
	}

	public void setAddJoinPoint(boolean addJp) {
		this.addJoinPoint = addJp;
	}

	/**
	 * Only an entry whose class is exactly SequenceDataJoinPoint can trigger a write; other
	 * entries are appended without the size check.
	 */
	public void add(ISequenceJoinPoint jp) {
		joinPointList.add(jp);
		boolean withData = false;
		if ((jp != null)
				&& (jp.getClass().getName()
						.equals(SequenceDataJoinPoint.class.getName()))) {
			withData = true;
		}

		if (withData) {
			// When the size reaches a multiple of the limit, the most recent full chunk is
			// written. With a limit of 100, the 200th add writes indices 100 to 199. Those entries
			// stay in the list with their call data freed.
			if ((joinPointList.size() % JoinPointMap.MAX_JPS_IN_MEMORY) == 0) {
				int noOfChunks = joinPointList.size()
						/ JoinPointMap.MAX_JPS_IN_MEMORY;
				ArrayList nextChunk = getSubList(joinPointList,
						(noOfChunks - 1) * JoinPointMap.MAX_JPS_IN_MEMORY,
						joinPointList.size());
				backupList(nextChunk, false);
			}
		}

	}

	@SuppressWarnings("unchecked")
	private ArrayList getSubList(ArrayList list, int start, int end) {
		ArrayList newList = new ArrayList();
		for (int i = start; i < end; i++) {
			newList.add(list.get(i));
		}
		return newList;
	}

	@SuppressWarnings("unchecked")
	private synchronized void backupList(ArrayList subList, boolean isLastChunk) {
		TempFileWriter.writeToTempFile(this.threadDetails, subList,
				isLastChunk);
		// clear the serialized variables
		Iterator subListIte = subList.iterator();
		while (subListIte.hasNext()) {
			SequenceDataJoinPoint sdjp = (SequenceDataJoinPoint) subListIte
					.next();
			sdjp.freeCallData();
		}

	}

	void writeLastChunk() {
		// Takes what follows the last full chunk. With a limit of 100 and 250 entries that is
		// indices 200 to 249. With fewer than 100 entries the list itself is passed rather than a
		// copy.
		int noOfChunks = joinPointList.size() / JoinPointMap.MAX_JPS_IN_MEMORY;
		ArrayList lastChunk = null;
		if (noOfChunks == 0) {
			lastChunk = joinPointList;
		} else {
			lastChunk = getSubList(joinPointList, noOfChunks
					* JoinPointMap.MAX_JPS_IN_MEMORY, joinPointList.size());
		}
		backupList(lastChunk, true);
	}

	ArrayList getJpList() {
		return joinPointList;
	}

	boolean isEmpty() {
		return joinPointList.isEmpty();
	}

	public ISequenceJoinPoint[] getJoinPoints() {
		return (ISequenceJoinPoint[]) this.joinPointList
				.toArray(new ISequenceJoinPoint[0]);
	}

	public void clear() {
		this.joinPointList.clear();
	}

	public int getSize() {
		return this.joinPointList.size();
	}

	public ISequenceJoinPoint get(int index) {
		return (ISequenceJoinPoint) this.joinPointList.get(index);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(3);
	}

}
