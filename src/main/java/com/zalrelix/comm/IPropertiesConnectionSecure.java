package com.zalrelix.comm;

import javax.net.ssl.SSLContext;

/**
 * Connection properties that also provide the SSL context for a secure connection.
 */
public interface IPropertiesConnectionSecure extends IPropertiesConnection
{
	public SSLContext getSslContext();
}
