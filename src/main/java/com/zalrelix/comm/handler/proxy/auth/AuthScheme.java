package com.zalrelix.comm.handler.proxy.auth;

import java.io.IOException;

/**
 * An HTTP proxy authentication scheme, built from the proxy's Proxy-Authenticate challenge and the
 * user's credentials.
 */
public interface AuthScheme
{
	/**
	 * The value of the Proxy-Authorization header. For Basic and Digest the two arguments are the
	 * request method and URI; for NTLM they are the host (workstation) and the domain.
	 */
	String authorize( String a, String b ) throws IOException;
}
