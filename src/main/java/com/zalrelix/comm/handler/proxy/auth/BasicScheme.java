/*
 * Answers a proxy's Basic challenge with the stored user name and password.
 */
package com.zalrelix.comm.handler.proxy.auth;

import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic authentication: the user name and password in base 64.
 */
public class BasicScheme implements AuthScheme
{
	private final PasswordAuthentication auth;

	public BasicScheme( String challenge, PasswordAuthentication auth )
	{
		this.auth = auth;
	}

	public String authorize( String method, String uri )
	{
		String credentials = auth.getUserName() + ':' + new String( auth.getPassword() );
		// user:password is encoded as UTF-8 before base 64, so alice:pw gives Basic YWxpY2U6cHc=.
		return "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) );
	}
}
