package com.zalrelix.comm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list of name=value items, such as the parameters of an authentication challenge.
 */
public class ListSplitter
{
	/**
	 * 'realm="a, b", qop=auth' split at ',' gives (realm, a, b) and (qop, auth): a separator inside
	 * double quotes does not split, the quotes are removed and a backslash keeps the next character.
	 * An item without '=' gets a null value; empty items are skipped.
	 */
	public List<NameValuePair> split( String text, char separator )
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		StringBuilder name = new StringBuilder();
		StringBuilder value = null;
		boolean quoted = false;
		for( int i = 0; i <= text.length(); i++ )
		{
			char c = i < text.length() ? text.charAt( i ) : separator;
			if( quoted )
			{
				if( c == '\\' && i + 1 < text.length() )
					value.append( text.charAt( ++i ) );
				else if( c == '"' )
					quoted = false;
				else
					value.append( c );
			}
			else if( c == separator || i == text.length() )
			{
				String n = name.toString().trim();
				if( n.length() > 0 )
					pairs.add( new NameValuePair( n, null == value ? null : value.toString().trim() ) );
				name.setLength( 0 );
				value = null;
			}
			else if( null == value && c == '=' )
				value = new StringBuilder();
			else if( null != value && c == '"' )
				quoted = true;
			else if( null != value )
				value.append( c );
			else
				name.append( c );
		}
		return pairs;
	}
}
