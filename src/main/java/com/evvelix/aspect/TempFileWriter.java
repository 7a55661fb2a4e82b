/*
 * Writes a thread's join-point chunks, one serialized list per call, to a temp file of its own.
 * The stream and file for each thread are kept in two maps keyed by ThreadDetails, so threads with
 * the same id share them.
 */
package com.evvelix.aspect;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class TempFileWriter {
	private static Hashtable threadObjectStreamMap = new Hashtable();
	private static Hashtable threadTempFileMap = new Hashtable();

	/**
	 * Closes every stream, deletes every temp file and forgets all streams and files.
	 */
	static void clear() {
		Iterator streamsIte = threadObjectStreamMap.values().iterator();
		while (streamsIte.hasNext()) {
			try {
				((ObjectOutputStream) streamsIte.next()).close();
			} catch (Exception e) {
				// ignore exception while closing the stream
			}
		}
		Iterator keysIte = threadTempFileMap.keySet().iterator();
		while (keysIte.hasNext()) {
			ThreadDetails threadDetails = (ThreadDetails) keysIte.next();
			File tempFile = (File) threadTempFileMap.get(threadDetails);
			tempFile.delete();
		}
		threadTempFileMap.clear();
		threadObjectStreamMap.clear();
	}

	static File getTempFile(ThreadDetails threadDetails) {
		return (File) threadTempFileMap.get(threadDetails);
	}

	/**
	 * Opens the stream lazily on the first chunk and appends each chunk as one list object.
	 * Returns false, after printing the stack trace, if anything fails.
	 */
	static boolean writeToTempFile(ThreadDetails threadDetails,
			ArrayList joinpoints, boolean isLastChunk) {
		boolean success = true;
		try {
			ObjectOutputStream oos = (ObjectOutputStream) threadObjectStreamMap
					.get(threadDetails);

			if (oos == null) {
				String tempFileName = JoinPointMap.makeValidFileName(threadDetails
						.getThreadName());
				// The check looks in the working directory, while createTempFile uses the name
				// only as a prefix in the temp directory.
				while (new File(tempFileName).exists()) {
					tempFileName += "_1";
				}
				// A prefix needs at least three characters; thread names can be shorter.
				File tempFile = File.createTempFile(tempFileName + "_jp", null);
				tempFile.deleteOnExit();

				oos = new ObjectOutputStream(new BufferedOutputStream(
						new FileOutputStream(tempFile, true)));
				threadObjectStreamMap.put(threadDetails, oos);
				threadTempFileMap.put(threadDetails, tempFile);
			}
			oos.writeObject(joinpoints);
			// Clears the stream's shared-object table, so the next chunk writes objects afresh
			// instead of as back-references to their state in earlier chunks.
			oos.reset();
			if(isLastChunk){
				oos.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * Reads two chunks back from a file named newFileName and prints how many calls each holds.
	 */
	public static void main(String[] args)throws Exception{
	    try {
	      FileInputStream fis = new FileInputStream("newFileName");
	      System.err.println("Mark supported:"+fis.markSupported());
	      ObjectInputStream ois = new ObjectInputStream(fis);
	      ArrayList allJpList = (ArrayList) ois.readObject();
	      System.err.println( "Number of calls:" + allJpList.size()); 
	      allJpList = (ArrayList) ois.readObject();
	      System.err.println( "Number of calls:" + allJpList.size()); 
	      ois.close();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }

	    
	}
}
