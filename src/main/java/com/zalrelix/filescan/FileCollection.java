package com.zalrelix.filescan;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The files found by a scanner. Each pass marks the collection; the files
 * that were not found again between the mark and the end of the pass are
 * dropped.
 */
public class FileCollection {

	/** scanner that fills the collection */
	private BackgroundFileScanner scanner;
	/** number of the pass each file was last found in */
	private HashMap<File, Integer> files = new HashMap<File, Integer>();
	/** current pass */
	private int pass = 0;

	public FileCollection(BackgroundFileScanner scanner) {
		this.scanner = scanner;
	}

	/**
	 * Adds a file, or marks it as found again in the current pass.
	 * 
	 * @param file
	 *            file
	 * @param type
	 *            type of the file, null when not known
	 * @param data
	 *            meta data kept with the file, null for none
	 * @param scanned
	 *            true when the scanner found the file, false when it was added
	 *            through the API
	 * @param source
	 *            what added the file, null for the scanner
	 */
	public synchronized void add(File file, String type, Object data, boolean scanned, String source) {
		files.put(file, Integer.valueOf(pass));
		if (data != null) {
			scanner.getMetaBank().put(file, data);
		}
	}

	/**
	 * Starts a new pass: the files found before it must be found again.
	 */
	public synchronized void markPass() {
		pass++;
	}

	/**
	 * Ends the pass: drops the files that were not found since the mark.
	 */
	public synchronized void endPass() {
		for (Iterator<Map.Entry<File, Integer>> it = files.entrySet().iterator(); it.hasNext();) {
			Map.Entry<File, Integer> entry = it.next();
			if (entry.getValue().intValue() < pass) {
				scanner.getMetaBank().put(entry.getKey(), null);
				it.remove();
			}
		}
	}

	/**
	 * Drops all files.
	 */
	public synchronized void destroy() {
		files.clear();
	}
}
