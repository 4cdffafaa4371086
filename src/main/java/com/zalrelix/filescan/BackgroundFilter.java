package com.zalrelix.filescan;

/**
 * Tells a background file scanner where to look and which files to accept.
 */
public class BackgroundFilter {

	/** directory to scan */
	private String path;
	/** wildcards of the accepted file names, null for all */
	private String[] filter;
	/** scan sub-directories too */
	private boolean recursive;
	/** 0: the path is not added, 1: the path is added, other: the path and its parents are added */
	private int includePath;

	/**
	 * Creates a filter.
	 * 
	 * @param path
	 *            directory to scan
	 * @param filter
	 *            wildcards (* and ?) of the accepted file names, null for all
	 * @param recursive
	 *            scan sub-directories too
	 * @param includePath
	 *            0 to leave the path out of the collection, 1 to add the path,
	 *            other values to add the path and all its parents
	 */
	public BackgroundFilter(String path, String[] filter, boolean recursive, int includePath) {
		this.path = path;
		this.filter = filter;
		this.recursive = recursive;
		this.includePath = includePath;
	}

	public String getPath() {
		return path;
	}

	public String[] getFilter() {
		return filter;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public int getIncludePath() {
		return includePath;
	}
}
