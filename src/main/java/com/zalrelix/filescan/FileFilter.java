package com.zalrelix.filescan;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Accepts the files whose name matches one of a list of wildcards (* and ?,
 * case insensitive); directories are accepted too when the scan is recursive.
 */
public class FileFilter implements java.io.FileFilter {

	/** patterns made from the wildcards, null to accept every file */
	private Pattern[] patterns = null;
	/** accept directories */
	private boolean recursive = false;

	/**
	 * Sets the wildcards of the accepted file names.
	 * 
	 * @param wildcards
	 *            wildcards, null or empty for all files
	 * @param recursive
	 *            accept directories too
	 */
	public void setFilter(String[] wildcards, boolean recursive) {
		this.recursive = recursive;
		if ((wildcards == null) || (wildcards.length == 0)) {
			patterns = null;
			return;
		}
		patterns = new Pattern[wildcards.length];
		for (int i = 0; i < wildcards.length; i++) {
			StringBuilder regex = new StringBuilder();
			for (char c : wildcards[i].toCharArray()) {
				if (c == '*') {
					regex.append(".*");
				} else if (c == '?') {
					regex.append('.');
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			patterns[i] = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
		}
	}

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return recursive;
		}
		if (patterns == null) {
			return true;
		}
		for (Pattern pattern : patterns) {
			if (pattern.matcher(file.getName()).matches()) {
				return true;
			}
		}
		return false;
	}
}
