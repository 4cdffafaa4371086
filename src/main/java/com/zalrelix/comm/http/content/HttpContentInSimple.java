/*
 * Collects incoming HTTP content in memory. createOutStream makes a new ByteArrayOutputStream, and
 * the caller writes the body into it. getAsBytes and writeTo then read what arrived. Before the
 * first createOutStream there is no buffer, so getAsBytes returns null and writeTo writes nothing.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpContentInSimple extends HttpContentBase implements IHttpContentInSimple
{
	public HttpContentInSimple ()
	{
		// No listener, and -1 so the base class uses PREFERRED_CHUNK_SIZE.
		this ( null, -1 );
	}

	public HttpContentInSimple ( IListenerTransfer listenerTransfer )
	{
		this ( listenerTransfer, -1 );
	}

	public HttpContentInSimple ( IListenerTransfer listenerTransfer, int preferredChunkSize )
	{
		super ( listenerTransfer, preferredChunkSize );
	}

	@Override
	public byte[] getAsBytes ()
	{
		// Each call returns a new copy of the bytes written so far.
		if ( null != buffer )
			return buffer.toByteArray ();
		return null;
	}

	@Override
	public void writeTo ( OutputStream outputStream ) throws IOException
	{
		if ( null != buffer )
			outputStream.write ( buffer.toByteArray () );
	}


	@Override
	public void dispose () throws IOException
	{
		// Nothing special
	}


	@Override
	public OutputStream createOutStream ( long _contentLength ) 
	{
		// A ByteArrayOutputStream's capacity is an int, so longer content is refused.
		if ( _contentLength > Integer.MAX_VALUE ) 
		{
			throw new IllegalStateException("Content Length is too big");
		}
		// -1 means the content length is undefined
		if ( _contentLength == -1L )
			_contentLength = HttpContentInSimple.PREFERRED_CHUNK_SIZE;
		
		// The buffer grows as the content arrives, so start with at most one chunk
		buffer = new ByteArrayOutputStream ( (int)Math.min ( _contentLength, HttpContentInSimple.PREFERRED_CHUNK_SIZE ) );
		// Example starting capacities: a length of 100 gives 100, and either 1,000,000 or -1 gives
		// 8196. A later call replaces the buffer and drops the earlier content.
		return buffer;
	}

	@Override
	public String toString()
	{
		// The size part appears only after createOutStream has made a buffer.
		return "HttpContentInSimple"+ DbgEx.toString (this) + ( null != buffer ? ", size=" + buffer.size() : "" );
	}

	private ByteArrayOutputStream buffer;
}
