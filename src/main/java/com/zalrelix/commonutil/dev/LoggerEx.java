/*
 * Each trace call goes to a java.util.logging Logger taken from a per-instance cache. Loggers for
 * the constructor's locations are made up front, and any other location gets its logger on first
 * use. Each tag lookup reads the system property again, so a property changed at run time is seen
 * at the next lookup.
 */
package com.zalrelix.commonutil.dev;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ILogger over java.util.logging: each location logs to the logger named "module.location"; info
 * traces go out at FINE, warnings at WARNING and errors at SEVERE. A tag is read from the system
 * property "module.name", e.g. -DComm.TypeHttpClientDef=2.
 */
public class LoggerEx implements ILogger
{
	private final String module;
	/**
	 * Keyed by location; after construction every read and write goes through the synchronized
	 * logger method, so concurrent trace calls never update the map at the same time.
	 */
	private final Map<String, Logger> loggers = new HashMap<String, Logger>();

	public LoggerEx( String module, String[] locations )
	{
		this.module = module;
		for( String location : locations )
			loggers.put( location, Logger.getLogger( module + '.' + location ) );
	}

	/**
	 * Logger.getLogger returns the same logger for the same name, so a logger made here for a
	 * location and one the constructor stored for it are one and the same.
	 */
	private synchronized Logger logger( String location )
	{
		Logger logger = loggers.get( location );
		if( null == logger )
		{
			logger = Logger.getLogger( module + '.' + location );
			loggers.put( location, logger );
		}
		return logger;
	}

	private String tag( String name )
	{
		// For module "Comm" and name "TypeHttpClientDef" this reads the property
		// "Comm.TypeHttpClientDef"; blanks are trimmed, so " 2 " parses as 2.
		String value = System.getProperty( module + '.' + name );
		return null == value ? null : value.trim();
	}

	public String getTag( String name, String defaultValue )
	{
		String value = tag( name );
		return null == value ? defaultValue : value;
	}

	public boolean getTag( String name, boolean defaultValue )
	{
		String value = tag( name );
		// A set value other than "true" in any letter case, such as "yes" or "1", gives false, not
		// the default.
		return null == value ? defaultValue : Boolean.parseBoolean( value );
	}

	public int getTag( String name, int defaultValue )
	{
		String value = tag( name );
		try
		{
			// A value that is not a whole number, such as "2.5", gives the default instead of
			// throwing.
			return null == value ? defaultValue : Integer.parseInt( value );
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	public double getTag( String name, double defaultValue )
	{
		String value = tag( name );
		try
		{
			return null == value ? defaultValue : Double.parseDouble( value );
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	public boolean canLogInfo( String location )
	{
		return logger( location ).isLoggable( Level.FINE );
	}

	public boolean canLogWarn( String location )
	{
		return logger( location ).isLoggable( Level.WARNING );
	}

	public void traceInfo( String location, String message )
	{
		logger( location ).log( Level.FINE, message );
	}

	public void traceWarn( String location, String message )
	{
		logger( location ).log( Level.WARNING, message );
	}

	public void traceWarn( String location, Throwable cause )
	{
		logger( location ).log( Level.WARNING, String.valueOf( cause ), cause );
	}

	public void traceWarn( String location, String message, Throwable cause )
	{
		logger( location ).log( Level.WARNING, message, cause );
	}

	public void traceWarn( String location, String message, boolean withStack )
	{
		// This Throwable is made only to carry the calling thread's stack into the log record;
		// without withStack no throwable is attached.
		logger( location ).log( Level.WARNING, message, withStack ? new Throwable( "Stack" ) : null );
	}

	public void traceErr( String location, String message )
	{
		logger( location ).log( Level.SEVERE, message );
	}

	public void traceErr( String location, Throwable cause )
	{
		logger( location ).log( Level.SEVERE, String.valueOf( cause ), cause );
	}

	public void traceErr( String location, String message, Throwable cause )
	{
		logger( location ).log( Level.SEVERE, message, cause );
	}

	public void traceErr( String location, String message, boolean withStack )
	{
		logger( location ).log( Level.SEVERE, message, withStack ? new Throwable( "Stack" ) : null );
	}
}
