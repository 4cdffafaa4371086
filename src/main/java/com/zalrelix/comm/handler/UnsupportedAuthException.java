/*
 * IOException for a proxy authentication scheme that cannot be handled.
 */
package com.zalrelix.comm.handler;

import java.io.IOException;

public class UnsupportedAuthException extends IOException
{
	public UnsupportedAuthException( String message )
	{
		super( message );
	}
}
