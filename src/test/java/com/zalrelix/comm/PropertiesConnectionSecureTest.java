package com.zalrelix.comm;

import static org.junit.Assert.assertEquals;

import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * Secure connection properties, as FactorySession clones them before it connects.
 */
public class PropertiesConnectionSecureTest
{
	@Test
	public void cloneKeepsTheConnectTimeout() throws Exception
	{
		PropertiesConnectionSecure properties = new PropertiesConnectionSecure( "127.0.0.1", 443, 5000, null, SSLContext.getDefault() );
		assertEquals( 5000, properties.clone().getTimeOutMs() );
	}
}
