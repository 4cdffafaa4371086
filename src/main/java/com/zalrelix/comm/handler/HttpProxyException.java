/*
 * IOException for failures of an HTTP proxy, carrying only a message.
 */
package com.zalrelix.comm.handler;

import java.io.IOException;

public class HttpProxyException extends IOException
{
	public HttpProxyException( String message )
	{
		super( message );
	}
}
