package com.zalrelix.comm.http;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;

/**
 * Connection properties of HTTP connection
 * 
 * This class should not have state, so that clone could be used
 **/
public final class HttpConnection extends PropertiesConnection {

	public HttpConnection(String hostName, int port) {
		super(hostName, port);
	}

	public HttpConnection(String hostName, int port, int timeOutMs) {
		super(hostName, port, timeOutMs);
	}

	public HttpConnection(String hostName, int port, int timeOutMs,
			ProxyEx proxy) {
		super(hostName, port, timeOutMs, proxy);
	}

	public HttpConnection(String hostName, int port, ProxyEx proxy) {
		super(hostName, port, proxy);
	}

	@Override
	public PropertiesConnection clone() {
		// Builds a fresh instance from the getters and clones the proxy when one is set, so the
		// copy never shares that proxy object; a null proxy stays null.
		return new HttpConnection(getHostName(), getPort(), getTimeOutMs(), (null != getProxy()) ? getProxy().clone() : null);
		
	}

}
