package com.zalrelix.commonutil.dev;

/**
 * Logger of one module. Messages are traced per location (a short name such as "HTTPCln"), and
 * tags are named settings that the module reads once, with a default when the tag is not set.
 */
public interface ILogger
{
	String getTag( String name, String defaultValue );

	boolean getTag( String name, boolean defaultValue );

	int getTag( String name, int defaultValue );

	double getTag( String name, double defaultValue );

	boolean canLogInfo( String location );

	boolean canLogWarn( String location );

	void traceInfo( String location, String message );

	void traceWarn( String location, String message );

	void traceWarn( String location, Throwable cause );

	void traceWarn( String location, String message, Throwable cause );

	/**
	 * @param withStack
	 *            also logs the stack of the calling thread
	 */
	void traceWarn( String location, String message, boolean withStack );

	void traceErr( String location, String message );

	void traceErr( String location, Throwable cause );

	void traceErr( String location, String message, Throwable cause );

	void traceErr( String location, String message, boolean withStack );
}
