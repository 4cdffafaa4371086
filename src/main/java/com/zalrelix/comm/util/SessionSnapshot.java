package com.zalrelix.comm.util;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the attributes, idle times and write timeout of a session that closes, so that the
 * session which replaces it on a reconnect starts with the same state. MINA's own filter state
 * (codec, decoder output, executor buffer) belongs to the closed session and keys marked
 * "PrefNotPers" are not persistent, so neither is kept.
 */
public class SessionSnapshot
{
	private static final IdleStatus[] idleStatuses = { IdleStatus.READER_IDLE, IdleStatus.WRITER_IDLE, IdleStatus.BOTH_IDLE };

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final int[] idleTimes = new int[ idleStatuses.length ];
	private int writeTimeout;

	public void save( IoSession session )
	{
		attributes.clear();
		for( String key : session.getAttributeKeys() )
			if( !key.startsWith( "org.apache.mina." ) && !key.startsWith( "PrefNotPers" ) )
				attributes.put( key, session.getAttribute( key ) );
		for( int i = 0; i < idleStatuses.length; i++ )
			idleTimes[ i ] = session.getIdleTime( idleStatuses[ i ] );
		writeTimeout = session.getWriteTimeout();
	}

	public void restore( IoSession session )
	{
		for( Map.Entry<String, Object> e : attributes.entrySet() )
			session.setAttribute( e.getKey(), e.getValue() );
		for( int i = 0; i < idleStatuses.length; i++ )
			session.setIdleTime( idleStatuses[ i ], idleTimes[ i ] );
		session.setWriteTimeout( writeTimeout );
	}
}
