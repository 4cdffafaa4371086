/*
 * HTTP request packet whose constructors take an HttpRequest and pass their arguments unchanged to
 * the matching HttpMessagePacket constructor. It extends the raw type, so getMessage returns
 * IHttpMessage.
 */
package com.zalrelix.comm.http.content;

import org.apache.mina.common.ByteBuffer;
import com.zalrelix.comm.http.HttpRequest;

public class HttpRequestPacket extends HttpMessagePacket
{
	public HttpRequestPacket ( HttpRequest msg, int bodySize, org.apache.mina.common.ByteBuffer buffer )
	{
		super ( msg, bodySize, buffer );
	}

	public HttpRequestPacket ( HttpRequest msg, int bodySize, org.apache.mina.common.ByteBuffer buffer, int chunkSize, boolean chunked )
	{
		super ( msg, bodySize, buffer , chunkSize, chunked );
	}

	public HttpRequestPacket ( HttpRequest msg, int bodySize, int chunkSize, ByteBuffer buffer )
	{
		super ( msg, bodySize,  chunkSize, buffer );
	}

	/**
	 * No body, so isBodyEmpty returns true.
	 */
	public HttpRequestPacket ( HttpRequest message, int chunkSize )
	{
		super(message, chunkSize);
	}
}
