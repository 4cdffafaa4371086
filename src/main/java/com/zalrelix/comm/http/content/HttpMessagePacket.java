/*
 * Immutable carrier that pairs an HTTP message with its body buffer, body size and chunking
 * details, handed on as an IPacketIn. The shorter constructors fill in defaults through the full
 * one. A message with no body gets no buffer and size 0; the others get chunk size -1 and chunked
 * set to false.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IPacketIn;
import org.apache.mina.common.ByteBuffer;
import com.zalrelix.comm.http.IHttpMessage;

public class HttpMessagePacket<E extends IHttpMessage> implements IPacketIn
{
	public HttpMessagePacket(E message, int bodySize, ByteBuffer buffer, int chunkSize, boolean isChunked)
	{
		this.bodySize = bodySize;
		this.chunked = isChunked;
		this.buffer = buffer;
		this.message = message;
		this.chunkSize = chunkSize;
	}
	
	public HttpMessagePacket(E message, int chunkSize)
	{
		// No body: bodySize 0 and a null buffer, so isBodyEmpty returns true.
		this(message, 0, null, chunkSize, false);
	}

	/**
	 * Same as the full constructor with chunked set to false. Note that here the chunk size comes
	 * before the buffer.
	 */
	public HttpMessagePacket ( E message, int bodySize,  int chunkSize, ByteBuffer buffer )
	{
		this ( message, bodySize, buffer, chunkSize, false );
	}

	/**
	 * Chunk size -1 and not chunked.
	 */
	public HttpMessagePacket(E message, int bodySize, ByteBuffer buffer)
	{
		this(message, bodySize, buffer, -1, false);
	}

	//------------------------------------------------------
	/**Get buffer with 1) send -  content of message
	 * 					2) receive -  arrived message body
	 */
	public final ByteBuffer getBuffer ()
	{
		return buffer;
	}

	public final E getMessage ()
	{
		return message;
	}

	public boolean isBodyEmpty ( )
	{
		// Only the buffer decides this, not bodySize. A packet built with a buffer and size 0 is
		// not empty.
		return buffer == null;
	}

	public boolean isChunked ( )
	{
		return chunked;
	}

	public int getChunkSize ()
	{
		return chunkSize;
	}


	public final int getBodySize()
	{
		return bodySize;
	}

	private final E message;
	private final int bodySize;
	private final ByteBuffer buffer;
	private final boolean chunked;
	private final int chunkSize;
}
