package com.zalrelix.filescan;

import java.io.File;

/**
 * Facade through which other classes hand files to a scanner's collection.
 */
public class FileScannerAPI {

	/** collection of the scanner */
	private FileCollection collection;

	public FileScannerAPI(FileCollection collection) {
		this.collection = collection;
	}

	/**
	 * Adds a file to the collection.
	 * 
	 * @param file
	 *            file
	 * @param type
	 *            type of the file, null when not known
	 * @param data
	 *            meta data kept with the file, null for none
	 */
	public void add(File file, String type, Object data) {
		collection.add(file, type, data, false, null);
	}
}
