package com.zalrelix.comm.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the date formats found in HTTP headers and cookies.
 */
public final class DateUtil
{
	/** RFC 1123, RFC 1036, the cookie form of RFC 1123 and ANSI C asctime */
	private static final String[] patterns = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

	private DateUtil()
	{
	}

	public static Date parseDate( String value ) throws ParseException
	{
		if( null == value )
			throw new ParseException( "No date", 0 );
		String text = value.trim();
		// Some servers quote the date
		if( text.length() > 1 && text.startsWith( "'" ) && text.endsWith( "'" ) )
			text = text.substring( 1, text.length() - 1 );
		for( String pattern : patterns )
		{
			SimpleDateFormat format = new SimpleDateFormat( pattern, Locale.US );
			format.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			format.setLenient( false );
			try
			{
				return format.parse( text );
			}
			catch( ParseException e )
			{
				// next pattern
			}
		}
		throw new ParseException( "Unknown date format: " + value, 0 );
	}
}
