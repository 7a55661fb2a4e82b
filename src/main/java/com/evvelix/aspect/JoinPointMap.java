package com.evvelix.aspect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the JoinPointList of each thread. Hashmap key is a ThreadDetails
 * object and value is the JoinPointList of that thread.
 */
public class JoinPointMap {
	public static int MAX_JPS_IN_MEMORY = 500;

	public static final String NODE_AGENT_PORT_VM_ARG = "com.evvelix.agent.port";

	public static final String REMOVE_LOOP_CALLS_VM_ARG = "com.evvelix.remove.loop.calls";

	public static final String MAX_CALLS_IN_MEMORY_VM_ARG = "com.evvelix.max.calls.in.memory";

	public static final String TRACE_FILE_EXTENSION = "ser";

	public static final String MODEL_FILE_EXTENSION = "mnj";

	/**
	 * key: ThreadDetails; value: JoinPointList
	 */
	private static HashMap joinPointMap = new HashMap();

	private static Map statementSqlMap = new WeakIdentityHashMap();

	/**
	 * key: PreparedStatement, value: Map(key: thread id; value: TreeMap) 
	 * The TreeMap maps the parameter index to the parameter set to the PreparedStatement object in that thread
	 */
	private static Map preparedStatementParametersMap = new WeakIdentityHashMap();

	private static boolean addJoinPoint = false;

	private static boolean removeLoopCalls = true;

	private static boolean syncNodes = false;

	private static long syncTime = 0;

	private static long jpIndex = 1;

	public static long traceFileCounter = 1;

	static int flag;

	/**
	 * joinpoint list to hold list of returned join points from multiple traces
	 */
	private static ArrayList mergedJoinPointList = new ArrayList();

	private static boolean jre1_5OrAbove = true;

	static {
		try {
			System.class.getMethod("nanoTime", new Class[0]);
		} catch (Exception e) {
			jre1_5OrAbove = false;
		}

		String removeLoopCallsStr = System
				.getProperty(REMOVE_LOOP_CALLS_VM_ARG);
		if (removeLoopCallsStr != null && removeLoopCallsStr.length() > 0) {
			try {
				if ("false".equals(removeLoopCallsStr)) {
					removeLoopCalls = false;
				}
			} catch (Exception e) {
				// ignore exception
			}
		}

		String maxCallsInMemoryStr = System
				.getProperty(MAX_CALLS_IN_MEMORY_VM_ARG);
		if (maxCallsInMemoryStr != null && maxCallsInMemoryStr.length() > 0) {
			int maxCallsInMemory = -1;
			try {
				maxCallsInMemory = Integer.parseInt(maxCallsInMemoryStr);
			} catch (Exception e) {
				// ignore exception
			}
			if (maxCallsInMemory > 0) {
				MAX_JPS_IN_MEMORY = maxCallsInMemory;
			}
		}
	}

	private static long getCurrentTime() {
		if (jre1_5OrAbove) {
			return System.nanoTime();
		} else {
			return System.currentTimeMillis();
		}
	}

	public synchronized static long getJPIndex() {
		if (syncNodes) {
			long diff = getCurrentTime() - syncTime;
			// wait until the time since sync has passed the last index
			while (diff <= jpIndex) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// ignore Interrupted exception
				}

				diff = getCurrentTime() - syncTime;
			}
			jpIndex = diff;
		} else {
			++jpIndex;
		}
		return jpIndex;
	}

	public static void initSyncTime() {
		syncNodes = true;
		syncTime = getCurrentTime();
	}

	final static String getCurrentThreadIdName() {
		Thread currentThread = Thread.currentThread();
		int tId = System.identityHashCode(currentThread);
		return tId + "::" + currentThread.getName();
	}

	static String getCurrentThreadId() {
		int tId = System.identityHashCode(Thread.currentThread());
		return tId + "";
	}

	public synchronized static void addToMergedJPList(ISequenceJoinPoint sjp) {
		// another thread may have added entries with later indexes since this one took its index
		int position = mergedJoinPointList.size();
		while (position > 0
				&& ((ISequenceJoinPoint) mergedJoinPointList.get(position - 1)).getIndex() > sjp.getIndex()) {
			position--;
		}
		mergedJoinPointList.add(position, sjp);
	}

	static JoinPointList getJoinPointList() {
		Thread currentThread = Thread.currentThread();
		return getJoinPointList(System.identityHashCode(currentThread),
				currentThread.getName());
	}

	static JoinPointList getJoinPointList(int threadId, String threadName) {
		ThreadDetails threadDetails = new ThreadDetails(threadId, threadName);
		Object obj = joinPointMap.get(threadDetails);
		JoinPointList jpList = null;
		if (obj == null) {
			jpList = new JoinPointList(threadDetails);
			joinPointMap.put(threadDetails, jpList);
		} else {
			jpList = (JoinPointList) obj;
		}
		return jpList;
	}

	public static boolean getAddJoinPoint() {
		return addJoinPoint;
	}

	public static void setAddJoinPoint(boolean addJoinPt) {
		addJoinPoint = addJoinPt;
	}

	public static boolean getRemoveLoopCalls() {
		return removeLoopCalls;
	}

	public static void setRemoveLoopCalls(boolean removeLoops) {
		removeLoopCalls = removeLoops;
	}

	/**
	 * 
	 * @param fileName
	 * @return the names of the trace files written with the number of calls
	 *         in each, or null if no calls are captured
	 */
	public static String[][] writeToFile(String fileName) {
		Set keySet = joinPointMap.keySet();

		if (keySet.isEmpty()) {
			System.out
					.println("No calls were captured. Check if the application was properly instrumented.");
			return null;
		}

		// set once sequence diagram data was found in any thread
		boolean sequenceJPs = false;
		// array to hold the name of the trace files generated
		// and the size of each.
		ArrayList writtenFiles = new ArrayList();
		SequenceDataJoinPoint sjp;
		for (Iterator iter = keySet.iterator(); iter.hasNext();) {

			ThreadDetails td = (ThreadDetails) iter.next();
			Object obj = joinPointMap.get(td);

			// do not write if the list is empty
			if (obj == null) {
				continue;
			}

			JoinPointList jpListObj = (JoinPointList) obj;
			// do not write if the list is empty
			ArrayList list = jpListObj.getJpList();
			if (list.size() == 0) {
				continue;
			}

			if (list.get(0) instanceof ISequenceDataJoinPoint) {
				sequenceJPs = true;
			}
			if (sequenceJPs) {
				jpListObj.writeLastChunk();
			}

			String fName = fileName + "_"
					+ makeValidFileName(td.getThreadName());

			if (syncNodes) {
				fName = getLocalHostName() + fName;
			}

			String updatedFileName = fName + "." + TRACE_FILE_EXTENSION;

			// generate a unique file name which has not been already taken
			while (true) {
				File baseFile = new File(updatedFileName);
				if (!baseFile.exists()) {
					// file does not exist, so this file name can be used
					break;
				}
				// generate next file name
				updatedFileName = updatedFileName.substring(0, fName.length())
						+ "_1" + "." + TRACE_FILE_EXTENSION;
				fName = fName + "_1";
			}

			if (sequenceJPs) {
				File tmpFile = TempFileWriter.getTempFile(td);

				// write the temp file to the destination file
				ObjectOutputStream oos = null;
				ObjectInputStream ois = null;
				try {
					oos = new ObjectOutputStream(
							new BufferedOutputStream(new FileOutputStream(
									updatedFileName)));

					ois = new ObjectInputStream(
							new BufferedInputStream(new FileInputStream(tmpFile)));

					int chunkStart = 0; 
					// keep reading chunks until all calls of the list are written
					while (chunkStart < list.size()) {
						ArrayList chunk = (ArrayList) ois
								.readObject();
						
						for (int counter = 0; counter < chunk.size(); counter++) {
							sjp = (SequenceDataJoinPoint) chunk.get(counter);
							// check if end time and return value need to be set in this join point object
							if (!sjp.isReturnCall() && sjp.getEndTime() == 0) {
								ISequenceJoinPoint firstSjp = jpListObj.get(chunkStart+counter);
								if (firstSjp.getEndTime() != 0) {
									sjp.setEndTime(firstSjp.getEndTime());
								}
								if (firstSjp.getCallSignature() instanceof CallData) {
									((CallData) sjp.getCallSignature()).setReturnValue(((CallData) firstSjp
											.getCallSignature()).getReturnValue());
								}
								if (sjp.getMatchingJoinPoint() == null) {
									if (firstSjp.getMatchingJoinPoint() != null) {
										sjp.setMatchingJoinPoint(firstSjp.getMatchingJoinPoint());
									}
								}
							}
							// loop calls folded into this entry after its chunk was written
							if (!sjp.isReturnCall()) {
								StackJoinPoint inMemorySjp = (StackJoinPoint) jpListObj.get(chunkStart + counter);
								while (sjp.getNumberOfTimesCalledInLoop() < inMemorySjp.getNumberOfTimesCalledInLoop()) {
									sjp.incrementLoopCallCount();
								}
							}
						}

						chunkStart += chunk.size();
						// write the entire data;
						oos.writeObject(chunk);
					} // end of while loop

					ois.close();
					oos.close();
					
					// delete the temp file
					tmpFile.delete();

				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (ois != null) {
							ois.close();
						}
						if (oos != null) {
							oos.close();
						}
					} catch (Exception ee) {
						// ignore exception while closing the streams
					}
					// the file is incomplete, so it is not reported as written
					continue;
				}
			} else {
				writeToFile(updatedFileName, list);
			} // end of else

			System.out.println("*** Wrote " + list.size() + " calls to "
					+ updatedFileName);
			writtenFiles.add(new String[] { updatedFileName, list.size() + "" });
		}// end of for

		String allThreadsFile = fileName + "_" + "AllThreads";
		while (true) {
			File allThreadsFileObj = new File(allThreadsFile + "." + TRACE_FILE_EXTENSION);
			if (!allThreadsFileObj.exists()) {
				allThreadsFile = allThreadsFile + "." + TRACE_FILE_EXTENSION;
				break;
			}
			allThreadsFile = allThreadsFile + "_1";
		}

		// if there are more than 1 join point list,
		// then write a merged file
		if (keySet.size() > 1 && mergedJoinPointList.size() > 0) {
			writeToFile(allThreadsFile, mergedJoinPointList);
			writtenFiles.add(new String[] { allThreadsFile,
					mergedJoinPointList.size() + "" });
		} else if (sequenceJPs && keySet.size() > 1) {
			// merge the trace files written for each thread
			String[] traceFiles = new String[writtenFiles.size()];
			int fileCount = 0;
			int callCount = 0;
			for (Iterator iter = writtenFiles.iterator(); iter.hasNext();) {
				String[] val = (String[]) iter.next();
				traceFiles[fileCount] = val[0];
				fileCount++;
				try {
					callCount += Integer.parseInt(val[1]);
				} catch (NumberFormatException e) {
					// ignore invalid call count
				}
			}
			try {
				mergeFiles(traceFiles, allThreadsFile);
			} catch (Throwable e) {
				System.out.println("Exception while merging the trace files");
				e.printStackTrace();
			}
			writtenFiles.add(new String[] { allThreadsFile, callCount + "" });
		}
		String writtenFilesArr[][] = new String[writtenFiles.size()][2];

		int counter = 0;
		for (Iterator iter = writtenFiles.iterator(); iter.hasNext();) {
			String[] val = (String[]) iter.next();
			writtenFilesArr[counter][0] = val[0];
			writtenFilesArr[counter][1] = val[1];
			counter++;
		}

		return writtenFilesArr;
	}// end of function

	private static String getLocalHostName() {
		String hostName = "";
		try {
			hostName = InetAddress.getLocalHost().getHostName() + "_";
		} catch (UnknownHostException e) {
			// ignore unknown host
		}
		return hostName;
	}

	/**
	 * @param fileName
	 * @param list
	 */
	static void writeToFile(String fileName, ArrayList list) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(fileName)));
			oos.writeObject(list);
			oos.flush();
		} catch (Exception e) {
			System.out.println("Exception while writing file " + fileName
					+ " with " + list.size() + " calls.");
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception ee) {
				// ignore exception while closing the stream
			}
		}
	}

	public static ArrayList loadTraceFile(String traceFile) {
		ArrayList traceList = new ArrayList();

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(
					new FileInputStream(traceFile)));
			while (true) {
				try {
					traceList.addAll((ArrayList) ois.readObject());
				} catch (EOFException e) {
					// end of input reached.
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
				// ignore io exception while closing stream
			}
		}
		return traceList;
	}

	public static boolean isEmpty() {
		boolean result = true;
		Set keySet = joinPointMap.keySet();
		if (!keySet.isEmpty()) {
			for (Iterator iter = keySet.iterator(); iter.hasNext();) {
				ThreadDetails td = (ThreadDetails) iter.next();
				Object obj = joinPointMap.get(td);
				if (obj != null) {
					JoinPointList list = (JoinPointList) obj;
					if (!list.isEmpty()) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	public static void clear() {
		Set keySet = joinPointMap.keySet();
		ThreadDetails td = null;

		for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			td = (ThreadDetails) iter.next();
			JoinPointList jpList = (JoinPointList) joinPointMap.get(td);
			jpList.clear();

			for (Iterator iter2 = preparedStatementParametersMap.values()
					.iterator(); iter2.hasNext();) {
				HashMap threadWiseParams = (HashMap) iter2.next();
				threadWiseParams.remove(td.getThreadId() + "");
			}
		}

		joinPointMap.clear();

		mergedJoinPointList.clear();
		UnReturnedCallStack.clear();
		// clear the temp files which were written
		TempFileWriter.clear();
	}

	/**
	 * @param sb
	 *            string buffer containing everything
	 * @param ch
	 *            character to remove
	 * @return string buffer containing everything but invalid character
	 */
	private static StringBuffer removeInvalidChar(StringBuffer sb, char ch) {
		int index = -1;
		while (true) {
			String str = new String(sb);
			if ((index = str.indexOf(ch)) == -1) {
				break;
			}
			sb.deleteCharAt(index);
		}
		return sb;
	}

	static String makeValidFileName(String fileName) {
		StringBuffer sbFName = new StringBuffer(fileName);

		char[] invalidChars = new char[] { '/', '\\', ':', '*', '?', '"', '<',
				'>', '|', ' ' };
		for (int i = 0; i < invalidChars.length; i++) {
			sbFName = removeInvalidChar(sbFName, invalidChars[i]);
		}
		if (sbFName.length() > 200) {
			return sbFName.substring(0, 200);
		}
		return sbFName.toString();
	}

	private static ArrayList[] breakList(ArrayList list, int size) {
		int remainder = 0;
		if (list.size() % size != 0) {
			remainder = 1;
		}
		int fullLists = list.size() / size;
		int subLists = fullLists;
		if (remainder != 0) {
			subLists++;
		}

		ArrayList[] theSubLists = new ArrayList[subLists];
		ArrayList subList = null;
		int count = 0;

		for (int i = 0; i < fullLists; i++) {
			subList = new ArrayList();

			while (count < size + i * size) {
				subList.add(list.get(count));
				count += 1;
			} // end of while loop
			theSubLists[i] = subList;

		} // end of for loop

		// the remaining calls go to the last list
		if (remainder != 0) {
			subList = new ArrayList();
			while (count < list.size()) {
				subList.add(list.get(count));
				count += 1;
			} // end of while loop
			theSubLists[subLists - 1] = subList;
		}
		return theSubLists;
	}

	/**
	 * The second argument is not used.
	 * @param subLists
	 * @param list
	 * @param size
	 */
	private static ArrayList[] getNiceChunks(ArrayList[] subLists,
			ArrayList list, int size) {

		ArrayList[] chunks = new ArrayList[subLists.length];

		// list to hold calls whose matching join point is not in the
		// current chunk; these are carried over to the next chunk
		ArrayList currentList = null;
		ArrayList postSubList = new ArrayList();
		ArrayList preSubList = new ArrayList();

		StackJoinPoint sjp = null;
		for (int i = 0; i < chunks.length; i++) {
			// get the current list
			currentList = subLists[i];

			ArrayList newChunk = new ArrayList();

			// put the carried over calls at the start of the current list
			if (postSubList.size() > 0) {
				for (int j = 0; j < postSubList.size(); j++) {
					currentList.add(j, postSubList.get(j));
				}
				postSubList.clear();
			}

			for (int j = 0; j < currentList.size(); j++) {

				sjp = (StackJoinPoint) currentList.get(j);

				if (sjp.getMatchingJoinPoint() != null && !sjp.isReturnCall()) {
					ISequenceJoinPoint lastSjp = sjp.getMatchingJoinPoint();

					// if matching joinpoint found in current chunk then add the call and the matching joinpoint in between
					int pos = currentList.subList(j+1, currentList.size()).indexOf(lastSjp);
					if (pos != -1) {
						pos = pos + j + 1;
						for (int i1 = j; i1 <= pos; i1++) {
							newChunk.add(currentList.get(i1));
						}
						j = pos;
						continue;
					} else {
						postSubList.add(sjp);
					}
				}

				// add all other calls 
				newChunk.add(sjp);

			} // end of inner for loop

			// close the carried over calls with their matching join points
			if (postSubList.size() > 0) {
				for (int i1=postSubList.size()-1;i1>=0;i1--) {
					StackJoinPoint sjp1 = (StackJoinPoint) postSubList.get(i1);
					newChunk.add(sjp1.getMatchingJoinPoint());
					System.out.println(sjp1.getMatchingJoinPoint().isReturnCall());
					
				}
			}
			chunks[i] = newChunk;
		}
		return chunks;
	}

	/**
	 * Split JoinPoint file into chunks of the size specified
	 * 
	 * @param fileName
	 * @param size
	 */
	public static void splitJPFile(String fileName, int size) {
		ArrayList list = loadTraceFile(fileName);

		ArrayList[] subLists = breakList(list, size);

		ArrayList[] chunks = getNiceChunks(subLists, list, size);

		for (int i = 0; i < chunks.length; i++) {
			writeToFile((i + 1) + "_" + fileName, chunks[i]);
		}
	}

	/**
	 * get the classes in given scenario file
	 * @param fileName
	 */
	public static String[] getClassesInScenario(String fileName) {
		ArrayList traceList = loadTraceFile(fileName);

		ArrayList list = new ArrayList();
		ISequenceJoinPoint jp = null;
		for (int i = 0; i < traceList.size(); i++) {
			jp = (ISequenceJoinPoint) traceList.get(i);
			if (!list.contains(jp.getThisClass())) {
				list.add(jp.getThisClass());
			}
			if (!list.contains(jp.getTargetClass())) {
				list.add(jp.getTargetClass());
			}
		}
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * get the methods in given scenario file
	 * and the key is class name and value is ArrayList of full method names
	 * @param fileName
	 */
	public static HashMap getClassesAndMethodsInScenario(String fileName) {
		ArrayList traceList = loadTraceFile(fileName);
		return getClassesAndMethodsInScenario(traceList);
	}

	public static HashMap getClassesAndMethodsInScenario(ArrayList traceList) {
		HashMap methods = new HashMap();
		ISequenceJoinPoint jp = null;
		String className = null;
		ArrayList list = null;
		CallSignature cs = null;
		for (int i = 0; i < traceList.size(); i++) {
			jp = (ISequenceJoinPoint) traceList.get(i);
			className = jp.getTargetClass();
			if (methods.get(className) == null) {
				methods.put(className, new ArrayList());
			}
			list = (ArrayList) methods.get(className);
			cs = jp.getCallSignature();

			if (!list.contains(cs.getLongName())) {
				list.add(cs.getLongName());
			}
		}
		return methods;
	}

	/**
	 * Adds a sql (Statement object, sql string) pair to Map
	 * 
	 * @param stmt
	 *            a Statement object
	 * @param sql
	 *            the SQL string
	 */
	public static void setStatementSQLPair(Statement stmt, String sql) {
		if (!statementSqlMap.containsKey(stmt) || statementSqlMap.get(stmt) == null) {
			statementSqlMap.put(stmt, sql);
		}
	}

	/**
	 * Retrieves the sql string for a Statement object
	 * 
	 * @param stmt
	 *            the Statement object
	 * @return sql for the argument Statement object
	 */
	public static String getStatementSQL(Statement stmt) {
		return (String) statementSqlMap.get(stmt);
	}
	
	public static void setPreparedStatementParamsPair(PreparedStatement ps, String threadId,
			int index, String param) {
		if (ps == null || threadId == null || index < 1) {
			return;
		}
		HashMap threadWiseParams = (HashMap) preparedStatementParametersMap
				.get(ps);
		if (threadWiseParams == null) {
			threadWiseParams = new HashMap();
			preparedStatementParametersMap.put(ps, threadWiseParams);
		}
		TreeMap tm = (TreeMap) threadWiseParams.get(threadId);
		if (tm == null) {
			tm = new TreeMap();
			threadWiseParams.put(threadId, tm);
		}
		if (!tm.containsKey(Integer.valueOf(index))) {
			tm.put(Integer.valueOf(index), param);
		}
	}

	public static TreeMap removePreparedStatementParamsForThread(PreparedStatement ps,
			String threadId) {
		TreeMap map = new TreeMap();
		HashMap threadWiseParams = (HashMap) preparedStatementParametersMap.get(ps);
		if (threadWiseParams != null && threadWiseParams.containsKey(threadId)) {
			map = (TreeMap) threadWiseParams.remove(threadId);
		}
		return map;
	}

	public static void mergeFiles(String[] fileNames,
			String destinationFile) throws IOException,
			ClassNotFoundException {

		ArrayList list = null;
		ArrayList allList = new ArrayList();
		for (int i = 0; i < fileNames.length; i++) {
			list = loadTraceFile(fileNames[i]);

			if (list.size() == 0) {
				throw new RuntimeException(
						"Trace file merge failed. Trace file cannot be read or is empty.\n"
								+ fileNames[i]);
			}
			allList.addAll(list);
		}

		// order all list as per their index number
		Collections.sort(allList, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				ISequenceJoinPoint s1 = (ISequenceJoinPoint) arg0;
				ISequenceJoinPoint s2 = (ISequenceJoinPoint) arg1;
				if (s1.getIndex() == s2.getIndex()) {
					throw new RuntimeException(
							"Trace file merge failed. Two joinpoints have same index.\n"
									+ getPrintableJoinpoint(s1) + "\n"
									+ getPrintableJoinpoint(s2));
				} else if (s1.getIndex() > s2.getIndex()) {
					return 1;
				} else {
					return -1;
				}
			}
		});

		// write this list
		writeToFile(destinationFile, allList);
	}

	private static String getPrintableJoinpoint(ISequenceJoinPoint sj) {
		return sj.getThisClass() + "->" + sj.getTargetClass() + "."
				+ sj.getCallSignature().getMediumName() + "--Index:"
				+ sj.getIndex();
	}

	/**
	 * This is a post processing operation which generates the return join point
	 * calls for each method call in a list of ISequenceJoinPoints that has no
	 * return call.
	 * @param list
	 */
	public static ArrayList rebuildJPsWithReturnCalls(ArrayList list) {
		
		ArrayList newList = new ArrayList();
		
		if (list.isEmpty()) return newList;
		
		// generated return calls get indexes after the last joinpoint in list
		ISequenceJoinPoint lastJp = (ISequenceJoinPoint) list.get(list.size()-1);
		long index = lastJp.getIndex();

		for (int i=0;i<list.size();i++) {
			ISequenceJoinPoint jp = (ISequenceJoinPoint) list.get(i);
			newList.add(jp);
			// return calls need no generated return call
			if(jp.isReturnCall()) {
				continue;
			}
			// search for return call with same ucc
			boolean found = false;
			for (int j=i+1;j<list.size();j++) {
				ISequenceJoinPoint jp1 = (ISequenceJoinPoint) list.get(j);
				if (jp1.isReturnCall() && jp.getUniqueCallCode() == jp1.getUniqueCallCode()) {
					found = true;
					break;
				}
			}
			// generate a return call which has the same unique call code
			// as this call.
			if (!found) {
				newList.add(new StackJoinPoint(++index, // index 
						true, // return call 
						jp.getCallSignature(), // call signature
						jp.getThisClass(), // this class
						jp.getTargetClass(), // target class 
						"", // kind, not set
						0,
						jp.getUniqueCallCode(), // unique call code 
						0, // stack hash code, not set
						jp.getThreadId(), // thread Id
						jp.getLineNumber(),  // line number
						jp.getWithinType()) // within type
				);
			}
		}
		return newList;
	}
	
	public static void main(String[] str) throws Exception {
	}
}
