package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.util.CommLogger;

/**
 * Counts the HTTP requests and their durations when the log tag "RequestStatistics" is above 0;
 * at level 2 and more, each request is traced under the "Statistic" location.
 */
public final class RequestStatistics
{
	public static int level = CommLogger.getLogger().getTag( "RequestStatistics", 0 );

	private static long count;
	private static long failed;
	private static long totalMs;

	private RequestStatistics()
	{
	}

	public static synchronized void addRequest( HttpRequest request, boolean failure, long durationMs )
	{
		count++;
		if( failure )
			failed++;
		totalMs += durationMs;
		if( level > 1 )
			CommLogger.getLogger().traceInfo( CommLogger.Loc.STATISTIC, request.getMethod() + ' ' + request.getUrl() + ( failure ? " failed" : " done" ) + " in " + durationMs + " ms; " + count
					+ " requests, " + failed + " failed, " + totalMs + " ms in all" );
	}
}
