package com.zalrelix.comm.common.support;

import org.apache.mina.common.support.DelegatedIoConnector;
import org.apache.mina.transport.socket.nio.SocketConnector;

/**
 * Connector that hands its connects, configuration and filter chain to a socket connector set
 * once by the subclass.
 */
public class ProxyConnectorBase extends DelegatedIoConnector
{
	protected void setConnector( SocketConnector connector )
	{
		init( connector );
	}
}
