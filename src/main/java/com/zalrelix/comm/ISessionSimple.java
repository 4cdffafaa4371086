package com.zalrelix.comm;

import org.apache.mina.common.TrafficMask;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * A client session that sends and receives complete packets over the connection described by an IPropertiesConnection.
 */
public interface ISessionSimple
{

	/*--------------------------------------------------------------------------------
	  	Send Handling
	  --------------------------------------------------------------------------------*/

	/*
		* asynchronous-
		* bufferred write
		*/
	public void write( final IPacketOut packet ) throws IOException;

	public void writeBlock( final IPacketOut packet ) throws IOException;

	/**
	 * @return true- if the write completed within the timeout
	 */
	public boolean writeBlock( final IPacketOut packet, final long timeoutMs ) throws IOException;

	/*--------------------------------------------------------------------------------
		 Session Management
		--------------------------------------------------------------------------------*/

	/**
	 * starts a connect request without waiting for it to complete.<br>
	 */
	void connectNonBlock() throws UnknownHostException;
	void connect() throws IOException;
	

	/**
	 * @return the current state of the network connection.<br>
	 *         true- currently connected
	 */
	public boolean isConnected();

	/**
	 * request the session close<br>
	 */
	public void close();

	public void closeBlock() ;
	/**
	 * store an attribute on the session
	 *
	 * @param key
	 * @param val
	 * @return
	 */
	public Object setAttribute( final String key, final Object val );

	public Object removeAttribute( final String key );

	/**
	 * obtain an attribute from the session
	 *
	 * @param key
	 * @return null or not null
	 */
	public Object getAttribute( final String key );

	public void setReadTimeOut( int timeoutMillis );

	public TrafficMask getTrafficMask();

	void setTrafficMask( TrafficMask trafficMask );

	void setWriteTimeOut( int timeoutMillis ); // in milliseconds
}
