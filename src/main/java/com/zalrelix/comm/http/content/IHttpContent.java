package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.IOException;

/**
 * PREFERRED_CHUNK_SIZE is the fallback chunk size the content classes use when given a
 * non-positive size.
 */
public interface IHttpContent
{
	/**
	 * @return listener of content's transfer
	 */
	IListenerTransfer getListenerTransfer ();

	/**The necessary content size for IO buffer - it would be used during content transferring */
	int PREFERRED_CHUNK_SIZE = 8196;

	/**The necessary content size for IO buffer - it would be used during content transferring*/
	int getPreferredChunkSize ();

    /**Dispose content*/
	void dispose ( ) throws IOException;
}
