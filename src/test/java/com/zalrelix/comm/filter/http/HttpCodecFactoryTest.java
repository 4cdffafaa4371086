/*
 * Round-trips an HTTP response through the codec: the factory's encoder writes it into a byte
 * buffer, and HttpResponseDecoder parses those bytes into a second response. The decoder finds its
 * target through a session attribute holding an EncodeState, so a dynamic proxy stands in for the
 * IoSession.
 */
package com.zalrelix.comm.filter.http;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.Test;

import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.HttpResponsePacket;

public class HttpCodecFactoryTest {

	/** The factory's encoder writes a response that the client's decoder reads back. */
	@Test
	public void encodedResponseDecodesBack() throws Exception {
		// The request body is the five ASCII bytes of "hello", which the content length assertion
		// below expects back.
		HttpRequest request = new HttpRequest(new URL("http://localhost/"), null,
				new HttpContentOutSimple("hello".getBytes("US-ASCII")));
		HttpResponse response = new HttpResponse(request);
		response.setStatusCode(200);
		response.setStatusMessage("OK");
		response.resetStartTime();
		// Auto-expanding, so encoder output longer than 64 bytes still fits.
		final ByteBuffer wire = ByteBuffer.allocate(64).setAutoExpand(true);
		// The encoder gets a null session; each buffer it writes is appended to wire.
		new HttpCodecFactory().getEncoder().encode(null, response, new ProtocolEncoderOutput() {
			public void write(ByteBuffer buf) { wire.put(buf); }
			public void mergeAll() { }
			public WriteFuture flush() { return null; }
		});
		// Flip sets the limit to the written length and the position to zero, so the decoder reads
		// from the start.
		wire.flip();

		// A fresh response on the same request receives the decoded status and length.
		HttpResponse decoded = new HttpResponse(request);
		final EncodeState state = new EncodeState(decoded);
		// Any proxied call whose first argument is that key string returns the state; every other
		// call, including ones with no arguments, returns null.
		IoSession session = (IoSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IoSession.class },
				(proxy, method, args) -> "PrefNotPersCURRENT_RESPONSE".equals(args == null ? null : args[0]) ? state : null);
		final List<Object> out = new ArrayList<Object>();
		new HttpResponseDecoder().doDecode(session, wire, new ProtocolDecoderOutput() {
			public void write(Object message) { out.add(message); }
			public void flush() { }
		});
		assertEquals(200, decoded.getStatusCode());
		// Five is the length of "hello", carried over from the encoded response.
		assertEquals(5, decoded.getContentLength());
		// The second written message is read as the body packet; its body size sets how many bytes
		// are copied out.
		byte[] body = new byte[((HttpResponsePacket) out.get(1)).getBodySize()];
		((HttpResponsePacket) out.get(1)).getBuffer().get(body);
		assertEquals("hello", new String(body, "US-ASCII"));
	}
}
