/*
 * Supplies outgoing HTTP content from a byte array kept by reference. Each createInStream returns
 * a new ByteArrayInputStream over that same array, so the content can be read any number of times.
 * getContentLength is the array's length. dispose has nothing to release.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpContentOutSimple extends HttpContentBase implements IHttpContentOut
{
	public HttpContentOutSimple ( byte[] data ) throws NullPointerException
	{
		this(data,null);
	}

	public HttpContentOutSimple ( byte[] data, IListenerTransfer listenerTransfer ) throws NullPointerException
	{
		this(data,listenerTransfer,-1);
	}

	public HttpContentOutSimple ( byte[] data, IListenerTransfer listenerTransfer, int preferredChunkSize ) throws NullPointerException
	{
		super(listenerTransfer, preferredChunkSize);
		// Null data is rejected here, because getContentLength, createInStream and toString all
		// read the array.
		if ( null == data )
			throw new NullPointerException("data");
		this.data = data;
	}

	@Override
	public void dispose () throws IOException
	{
		// Nothing to do
	}

	@Override
	public InputStream createInStream ( ) throws IOException
	{
		return new ByteArrayInputStream(data);
	}

	@Override
	public long getContentLength ()
	{
		return data.length;
	}

	@Override
	public String toString ()
	{
		return "HttpContentOutSimple" + DbgEx.toString ( this ) + ", size=" + data.length;
	}

	private final byte[] data;
}
