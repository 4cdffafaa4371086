/*
 * Receives incoming HTTP content into a file. createOutStream opens a FileOutputStream on the
 * file, the caller writes the body into it, and dispose closes it. Only one stream is open at a
 * time. After dispose, a new stream can be created, and it truncates the file again.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class HttpContentInFile extends HttpContentBase implements IHttpContentIn
{
	public HttpContentInFile ( File file, IListenerTransfer transfer )
	{
		// Passing -1 makes the base class use the default chunk size.
		this ( file, transfer, -1);
	}
	
	public HttpContentInFile ( File file, IListenerTransfer transfer, int preferredChunkSize )
	{
		super ( transfer, preferredChunkSize );
		if ( null == file )
			throw new NullPointerException ( "file" );
		this.file = file;
	}
	
	@Override
	public void dispose () throws IOException
	{
		// outStream is null when no stream is open, so calling dispose twice does nothing the
		// second time.
		if ( null != outStream )
		{
			outStream.close ();
			outStream = null;
		}
	}

	@Override
	public OutputStream createOutStream ( long contentLength ) throws IOException
	{
		if ( null != outStream )
		{
			// A second call before dispose fails instead of opening another stream over the same
			// file.
			throw new IOException ( "File stream already exist " + file.getName () );
		}
		outStream = new java.io.FileOutputStream ( file );
		return outStream;
	}

	public File getFile ()
	{
		return file;
	}

	@Override
	public String toString ()
	{
		return "HttpContentInFile" + DbgEx.toString ( this ) + ", file='" + file + '\'';
	}
	
	private final File file;
	private OutputStream outStream;
}
