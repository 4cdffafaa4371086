package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import org.apache.mina.common.IoConnectorConfig;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.support.DefaultConnectFuture;
import com.zalrelix.comm.common.support.ProxyConnectorBase;
import org.apache.mina.transport.socket.nio.SocketConnector;
import com.zalrelix.comm.handler.proxy.ProxyNegotiationHandler;
import com.zalrelix.comm.handler.proxy.negotiate.ByteStreamNegotiator;
import com.zalrelix.comm.handler.proxy.negotiate.HttpProxyHandler;
import com.zalrelix.comm.handler.proxy.negotiate.ProxyNegotiator;
import com.zalrelix.comm.util.CommLogger;

import java.net.InetSocketAddress;

/**
 * NIO based connector with target through SOCKS or HTTP proxy server
 */
public class ProxyConnector extends ProxyConnectorBase
{

	public ProxyConnector(SocketConnector connector)
	{
		super();
		super.setConnector(connector);
	}
	
	/**
	 * Connects to the address of the connection, through its proxy server if one is set.
	 */
	public ConnectFuture connect(IPropertiesConnection connection, IoHandler handler)
	{
		ProxyEx proxy = connection.getProxy();
		IoServiceConfig iconfig = super.getDefaultConfig();
		// Stays null when the default config is not a IoConnectorConfig, and is still passed to the
		// connects below.
		IoConnectorConfig config = null;
		if (iconfig instanceof IoConnectorConfig){
			config = (IoConnectorConfig)iconfig;
			// Connection timeout scaled by ConnectTimeOutCoef, e.g. 10000 ms with 1.5 gives 15000
			// ms, set in whole seconds (rounded up) as MINA counts them.
			config.setConnectTimeout((int) Math.ceil(connection.getTimeOutMs() * connectTimeoutCoef / 1000));
		}
		if (null == proxy) {
			// Without a proxy the caller's handler connects straight to the target host and port.
			return super.connect(new InetSocketAddress(connection.getHostName(), connection.getPort()), handler, config);
		}
		ProxyNegotiator negotiationHandler;
		switch (proxy.getType()) {
		case HTTP:
			negotiationHandler = new HttpProxyHandler(connection);
			break;
		case SOCKS:
			negotiationHandler = new ByteStreamNegotiator(connection);
			break;
		default:
			throw new IllegalArgumentException("No proxy type defined ");
		}
		
		DefaultConnectFuture future = new DefaultConnectFuture();
		ProxyNegotiationHandler proxyHandler = new ProxyNegotiationHandler(handler, future, negotiationHandler, this);
		// The socket goes to the proxy host, not the target. The returned future is separate from
		// this connect's future, and the listener only passes connect failures on to it.
		super.connect(new InetSocketAddress(proxy.getHostProxy(), proxy.getPortProxy()), proxyHandler, config).addListener(new ConnectFutureListener(future));
		return future;
	}
	
	private class ConnectFutureListener implements IoFutureListener
	{

		private final DefaultConnectFuture connectFuture;

		private ConnectFutureListener( DefaultConnectFuture future) {
			this.connectFuture = future;
		}
		
		@Override
		public void operationComplete(IoFuture future)
		{
			try
			{
				// A failed connect surfaces here as an exception, and its cause is set on the
				// caller's future.
				future.getSession();
			} catch (Exception e)
			{
				connectFuture.setException(e.getCause());
			}
			
		}
		
	}
	
	/**
	 * Read once when the class loads. The default of 1 uses the connection timeout unchanged.
	 */
	private static final double connectTimeoutCoef = CommLogger.getLogger().getTag("ConnectTimeOutCoef", 1d);

}
