/*
 * Formats an IoSession into a bracketed trace line ending in a space. The line holds its identity,
 * remote address, connection state, traffic mask, byte counts and attribute keys; a null session
 * gives a fixed text.
 */
package com.zalrelix.comm.util;

import org.apache.mina.common.IoSession;

/**
 * One-line description of a session for trace messages.
 */
public final class SessionDumper
{
	private SessionDumper()
	{
	}

	/**
	 * E.g. "[Session 12ab34 /10.0.0.2:80 connected mask=rw read=120 written=80 attrs=[a, b]] ".
	 */
	public static String dump( IoSession session )
	{
		if( null == session )
			return "[Session null] ";
		StringBuilder sb = new StringBuilder( 128 );
		// The identity hash tells sessions apart even when they share a remote address.
		sb.append( "[Session " ).append( Integer.toHexString( System.identityHashCode( session ) ) );
		sb.append( ' ' ).append( session.getRemoteAddress() );
		sb.append( session.isConnected() ? " connected" : " disconnected" );
		if( session.isClosing() )
			sb.append( " closing" );
		sb.append( " mask=" ).append( session.getTrafficMask().getName() );
		sb.append( " read=" ).append( session.getReadBytes() );
		sb.append( " written=" ).append( session.getWrittenBytes() );
		sb.append( " attrs=" ).append( session.getAttributeKeys() );
		return sb.append( "] " ).toString();
	}
}
