package com.zalrelix.comm.common;

import java.io.IOException;

public final class IOExceptionEx
{
	private IOExceptionEx()
	{
	}

	/**
	 * The error itself when it is an IOException, else an IOException that carries it as its cause.
	 */
	public static IOException createIOException( Throwable error )
	{
		if( error instanceof IOException )
			return ( IOException ) error;
		return new IOException( String.valueOf( error.getMessage() ), error );
	}
}
