package com.zalrelix.comm.common.support;

import java.io.IOException;

/**
 * Failure while connecting through a proxy server.
 */
public class ProxyIoException extends IOException
{
	public ProxyIoException( String message )
	{
		super( message );
	}

	public ProxyIoException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
