package com.zalrelix.filescan;

import java.io.File;
import java.util.HashMap;

/**
 * Holds the meta data that is kept with the files of a collection.
 */
public class MetaBankManager {

	/** meta data by file */
	private HashMap<File, Object> bank = new HashMap<File, Object>();

	/**
	 * Keeps meta data for a file; null data drops it.
	 */
	public synchronized void put(File file, Object data) {
		if (data == null) {
			bank.remove(file);
		} else {
			bank.put(file, data);
		}
	}

	/**
	 * Releases all meta data.
	 */
	public synchronized void close() {
		bank.clear();
	}
}
