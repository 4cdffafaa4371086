package com.zalrelix.commonutil.dev;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Text descriptions of objects for trace messages.
 */
public final class DbgEx
{
	private DbgEx()
	{
	}

	public static String toString( Object object )
	{
		return toString( object, 0 );
	}

	/**
	 * The short class name and the fields of the object, declared ones and inherited ones, each
	 * shown with String.valueOf; level is the indentation of the field lines.
	 */
	public static String toString( Object object, int level )
	{
		if( null == object )
			return "null";
		StringBuilder sb = new StringBuilder( 128 );
		sb.append( toStringShortest( object.getClass() ) ).append( " {" );
		for( Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass() )
		{
			for( Field f : c.getDeclaredFields() )
			{
				if( Modifier.isStatic( f.getModifiers() ) )
					continue;
				sb.append( '\n' ).append( toStringIndent( level + 1 ) ).append( f.getName() ).append( '=' );
				try
				{
					f.setAccessible( true );
					Object value = f.get( object );
					sb.append( value == object ? "this" : String.valueOf( value ) );
				}
				catch( Exception e )
				{
					sb.append( '?' );
				}
			}
		}
		return sb.append( '\n' ).append( toStringIndent( level ) ).append( '}' ).toString();
	}

	/**
	 * Hex dump, 16 bytes a line; with text, each line ends with the printable characters.
	 */
	public static String toString( String header, byte[] bytes, boolean text )
	{
		StringBuilder sb = new StringBuilder();
		if( null != header )
			sb.append( header );
		if( null == bytes )
			return sb.append( "null" ).toString();
		for( int line = 0; line < bytes.length; line += 16 )
		{
			sb.append( '\n' ).append( String.format( "%08x ", line ) );
			int end = Math.min( line + 16, bytes.length );
			for( int i = line; i < line + 16; i++ )
				sb.append( i < end ? String.format( " %02x", bytes[i] & 0xff ) : "   " );
			if( text )
			{
				sb.append( "  " );
				for( int i = line; i < end; i++ )
					sb.append( bytes[i] >= 0x20 && bytes[i] < 0x7f ? ( char ) bytes[i] : '.' );
			}
		}
		return sb.toString();
	}

	public static String toString( String header, Collection<?> items, int level )
	{
		StringBuilder sb = new StringBuilder();
		if( null != header )
			sb.append( toStringIndent( level ) ).append( header );
		sb.append( '[' );
		if( null != items )
			for( Object item : items )
				sb.append( '\n' ).append( toStringIndent( level + 1 ) ).append( item );
		return sb.append( ']' ).toString();
	}

	/**
	 * One tab per level.
	 */
	public static String toStringIndent( int level )
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < level; i++ )
			sb.append( '\t' );
		return sb.toString();
	}

	/**
	 * The class name without its package, e.g. "Integer" or "Map.Entry".
	 */
	public static String toStringShortest( Class<?> type )
	{
		String name = type.getName();
		return name.substring( name.lastIndexOf( '.' ) + 1 ).replace( '$', '.' );
	}
}
