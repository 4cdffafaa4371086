package com.zalrelix.filescan;

import java.io.File;

/**
 * The files of one directory that a scanner still has to read.
 */
public class FileSet {

	/** directory of the files */
	private File directory;
	/** files of the directory */
	private File[] files;
	/** index of the next file */
	private int index = 0;

	public FileSet(File directory, File[] files) {
		this.directory = directory;
		this.files = files;
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * Gets the number of files already read.
	 * 
	 * @return index of the next file
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Gets the next file.
	 * 
	 * @return next file, or null at the end of the set
	 */
	public File next() {
		if ((files == null) || (index >= files.length)) {
			return null;
		}
		return files[index++];
	}

	/**
	 * Releases the file list.
	 */
	public void dispose() {
		files = null;
	}
}
