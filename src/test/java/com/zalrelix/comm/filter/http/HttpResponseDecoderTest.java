/*
 * Feeds a status line to HttpResponseDecoder in two pieces and checks that the full reason phrase
 * lands on the response held by the session's EncodeState.
 */
package com.zalrelix.comm.filter.http;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

import com.zalrelix.comm.http.HttpResponse;

public class HttpResponseDecoderTest {

	/** A status line split over two reads is waited for and then read whole. */
	@Test
	public void statusLineSplitAcrossReadsIsWaitedFor() throws Exception {
		HttpResponse response = new HttpResponse(null);
		final EncodeState state = new EncodeState(response);
		IoSession session = (IoSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IoSession.class }, (proxy, method, args) -> method.getName().equals("getAttribute") ? state : null);
		HttpResponseDecoder decoder = new HttpResponseDecoder();
		// The first read ends without CRLF, so the decoder must keep the partial line; the output
		// is null, so neither call may write a message.
		decoder.doDecode(session, ByteBuffer.wrap("HTTP/1.1 404 Not".getBytes("US-ASCII")), null);
		decoder.doDecode(session, ByteBuffer.wrap(" Found\r\n".getBytes("US-ASCII")), null);
		// "Not" and " Found" must be joined into one phrase, the text after the status code.
		assertEquals("Not Found", response.getStatusMessage());
	}
}
