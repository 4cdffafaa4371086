/*
 * Feeds raw request bytes to HttpRequestParser and checks what it parses: the cookies from a
 * Cookie header, and the body of one chunk in a chunked POST. Successive parse calls on one buffer
 * continue from where the previous call stopped.
 */
package com.zalrelix.comm.filter.http;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.content.HttpRequestPacket;

public class HttpRequestParserTest {

	/** A request's Cookie header gives one cookie per name=value pair. */
	@Test
	public void requestCookieHeaderGivesEachCookie() throws Exception {
		HttpRequestParser parser = new HttpRequestParser();
		// The header "a=1; b=2" is expected to split into two name and value pairs.
		parser.parse(ByteBuffer.wrap("GET /x HTTP/1.1\r\nHost: h\r\nCookie: a=1; b=2\r\n\r\n".getBytes("US-ASCII")));
		HttpRequest request = parser.getRequest();
		assertEquals(2, request.getCookies().size());
		Iterator<Cookie> it = request.getCookies().iterator();
		// The assertions rely on iteration giving the cookies in header order.
		Cookie a = it.next();
		Cookie b = it.next();
		assertEquals("a", a.getName());
		assertEquals("1", a.getValue());
		assertEquals("b", b.getName());
		assertEquals("2", b.getValue());
	}

	/** The packet of a chunk in a chunked POST carries the chunk's bytes, not its CRLF. */
	@Test
	public void chunkPacketCarriesTheChunkData() throws Exception {
		HttpRequestParser parser = new HttpRequestParser();
		ByteBuffer in = ByteBuffer.wrap(("POST /f HTTP/1.1\r\nHost: h\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "5\r\nhello\r\n0\r\n\r\n").getBytes("US-ASCII"));
		// The first call stops after the head; the same buffer's position then sits at the chunk
		// size line.
		assertEquals(HttpRequestParser.ParseResult.HEAD_PARSED, parser.parse(in));
		// The chunk size "5" is hex for five bytes, so the next call yields "hello" and leaves the
		// trailing CRLF and the zero chunk unread in the packet.
		assertEquals(HttpRequestParser.ParseResult.NEXT_CHUNK_PARSED, parser.parse(in));
		HttpRequestPacket packet = parser.getContent();
		// The packet's body size bounds the copy, so the CRLF after the data must not be counted.
		byte[] body = new byte[packet.getBodySize()];
		packet.getBuffer().get(body);
		assertEquals("hello", new String(body, "US-ASCII"));
	}
}
