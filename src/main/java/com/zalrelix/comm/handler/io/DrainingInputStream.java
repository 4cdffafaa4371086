package com.zalrelix.comm.handler.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what the wrapped stream already holds and then reports its end: a read returns -1 as
 * soon as available() is 0, so draining a kept-alive connection never waits for more data.
 */
public class DrainingInputStream extends FilterInputStream
{
	public DrainingInputStream( InputStream in )
	{
		super( in );
	}

	@Override
	public int read() throws IOException
	{
		return in.available() <= 0 ? -1 : in.read();
	}

	@Override
	public int read( byte[] b, int off, int len ) throws IOException
	{
		int available = in.available();
		if( available <= 0 )
			return -1;
		return in.read( b, off, Math.min( len, available ) );
	}
}
