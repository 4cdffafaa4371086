/*
 * HTTP response packet whose constructors take an HttpResponse and pass their arguments unchanged
 * to the matching HttpMessagePacket constructor. It extends the raw type, so getMessage returns
 * IHttpMessage.
 */
package com.zalrelix.comm.http.content;

import org.apache.mina.common.ByteBuffer;
import com.zalrelix.comm.http.HttpResponse;

public class HttpResponsePacket extends HttpMessagePacket
{
	public HttpResponsePacket ( HttpResponse message, int bodySize, org.apache.mina.common.ByteBuffer buffer )
	{
		super ( message, bodySize, buffer );
	}

	public HttpResponsePacket ( HttpResponse message, int bodySize, org.apache.mina.common.ByteBuffer buffer, int chunkSize, boolean chunked )
	{
		super ( message, bodySize, buffer, chunkSize, chunked );
	}

	/**
	 * Chunk size comes before the buffer, as in the matching superclass constructor; the packet is
	 * not chunked.
	 */
	public HttpResponsePacket ( HttpResponse response, int bodySize, int chunkSize, ByteBuffer buffer )
	{
		super ( response, bodySize, chunkSize, buffer );
	}

	/**
	 * Leaves bodySize 0 and no buffer, so isBodyEmpty returns true.
	 */
	public HttpResponsePacket(HttpResponse response, int chunkSize)
	{
		super(response, chunkSize);
	}
}
