package com.zalrelix.filescan;

/**
 * Informed by a background file scanner about the file sets (directories) it
 * processes.
 */
public interface BackgroundFileListener {

	/**
	 * The filters changed, so the scan starts again from the first filter.
	 */
	public void scanReset();

	/**
	 * The scanner starts reading the files of a directory.
	 * 
	 * @param path
	 *            absolute path of the directory
	 */
	public void fileSetStarting(String path);

	/**
	 * The scanner has read all files of a directory.
	 * 
	 * @param path
	 *            absolute path of the directory
	 */
	public void fileSetEnding(String path);
}
