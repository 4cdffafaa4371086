package com.zalrelix.comm;

import com.zalrelix.comm.handler.proxy.negotiate.SocksHandshaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Socket that connects to its target through the SOCKS proxy described by a ProxyEx, with the
 * SocksHandshaker that the NIO path uses.
 */
public class ProxySocket extends Socket
{
	private final ProxyEx proxy;

	public ProxySocket( ProxyEx proxy )
	{
		this.proxy = proxy;
	}

	/**
	 * Connects to the proxy within timeout ms and asks it for the target; the handshake replies are
	 * read with the same timeout.
	 */
	@Override
	public void connect( SocketAddress endpoint, int timeout ) throws IOException
	{
		InetSocketAddress target = ( InetSocketAddress ) endpoint;
		super.connect( new InetSocketAddress( proxy.getHostProxy(), proxy.getPortProxy() ), timeout );
		int savedTimeout = getSoTimeout();
		setSoTimeout( timeout );
		SocksHandshaker handshaker = new SocksHandshaker( new PropertiesConnection( target.getHostString(), target.getPort(), timeout, proxy ) );
		OutputStream out = getOutputStream();
		ByteArrayOutputStream request = handshaker.createRequest();
		while( null != request )
		{
			request.writeTo( out );
			out.flush();
			request = handshaker.readResponse( getInputStream() );
		}
		if( handshaker.getState() != SocksHandshaker.SocksState.eNegotiateOk )
			throw new IOException( "SOCKS negotiation with " + proxy.getHostProxy() + " failed" );
		setSoTimeout( savedTimeout );
	}
}
