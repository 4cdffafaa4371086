package com.zalrelix.comm.handler;

import java.io.IOException;

/**
 * The proxy answered a request with a status that ends the negotiation; the message names the
 * status code and its text.
 */
public class ProxyHttpResponseException extends IOException
{
	public ProxyHttpResponseException( String message, int statusCode, String statusMessage )
	{
		super( message );
	}
}
