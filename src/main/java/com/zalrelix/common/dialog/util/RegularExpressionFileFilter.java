package com.zalrelix.common.dialog.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files whose name matches a regular expression (case insensitive); folders are
 * always accepted, so they can be browsed.
 */
public class RegularExpressionFileFilter implements FileFilter
{
	private Pattern pattern;
	private String description;

	public RegularExpressionFileFilter(String regularExpression, String description)
	{
		this.pattern = Pattern.compile(regularExpression, Pattern.CASE_INSENSITIVE);
		this.description = description;
	}

	public boolean accept(File file)
	{
		return file.isDirectory() || pattern.matcher(file.getName()).matches();
	}

	public String getDescription()
	{
		return description;
	}
}
