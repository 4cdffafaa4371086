package com.zalrelix.skin.theme;

import com.zalrelix.skin.BackgroundImageSettings;

import java.util.Hashtable;

/**
 * A StaticLibrary contains the static images of a theme.  Static images reference these via a qname.
 *
 */

public final class StaticLibrary
{
	private Hashtable<String, BackgroundImageSettings> settings = new Hashtable<String, BackgroundImageSettings>();
	
	protected StaticLibrary(){
	}
	
	/**
	 * Each method locks the library, and Hashtable rejects null names and settings.
	 */
	public synchronized BackgroundImageSettings get( String qname ){
		return settings.get( qname );
	}
	
	public synchronized void remove( String qname ){
		settings.remove( qname );
	}
	
	public synchronized void put( String qname, BackgroundImageSettings setting ){
		settings.put( qname, setting );
	}
}
