/*
 * Base for HTTP content holders that keeps the transfer listener and the preferred IO chunk size
 * exposed through IHttpContent.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

public abstract class HttpContentBase implements IHttpContent
{
	public HttpContentBase ( IListenerTransfer listenerTransfer, int preferredChunkSize )
	{
		this.listenerTransfer = listenerTransfer;
		// Zero or a negative value, such as the -1 passed by the shorter subclass constructors,
		// falls back to PREFERRED_CHUNK_SIZE (8196).
		this.preferredChunkSize = preferredChunkSize > 0 ? preferredChunkSize : PREFERRED_CHUNK_SIZE;
	}

	@Override
	public IListenerTransfer getListenerTransfer ()
	{
		return listenerTransfer;
	}

	@Override
	public int getPreferredChunkSize ( )
	{
		return preferredChunkSize;
	}

	private final IListenerTransfer listenerTransfer;
	private final int               preferredChunkSize;
}
