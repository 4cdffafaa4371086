package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HttpContentOutFile extends HttpContentBase implements IHttpContentOut
{
	public HttpContentOutFile ( File file, IListenerTransfer transfer, int preferredChunkSize )
	{
		super ( transfer, preferredChunkSize );
		if ( null == file )
			throw new NullPointerException ( "file" );
		this.file = file;
	}
	
	/**
	 * Always throws; callers get the stream from createInStream so that dispose can close it.
	 */
	public InputStream getInStream ()
	{	// You must create stream explicitly by createInStream
		throw new IllegalStateException ( );
	}

	/***
	 * Create ( open ) stream to file. The stream is closed in {@link #dispose()}
	 * @return input stream
	 * @throws IOException failed to create stream
	 */
	@Override
	public InputStream createInStream () throws IOException
	{
		// Only one open stream per instance; dispose must close it before another can be created.
		if ( null != inStream )
		{
			throw new IOException ( "File stream already exist " + file.getName () );
		}
		inStream = new java.io.FileInputStream ( file );
		return inStream;
	}

	@Override
	public long getContentLength ()
	{
		// Read from the file on every call, so it follows size changes; a missing file gives 0.
		return file.length ();
	}

	@Override
	public void dispose () throws IOException
	{
		if ( null != inStream )
		{
			inStream.close ();
			inStream = null;
		}
	}
	
	@Override
	public String toString ()
	{
		return "HttpContentOutFile" + DbgEx.toString ( this ) + ", file='" + file + '\'';
	}
	
	private final File file;
	private InputStream inStream = null;
}
