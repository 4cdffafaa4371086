/*
 * Runs a SOCKS handshake over a MINA session and converts between MINA buffers and the
 * handshaker's byte streams. start gets the first request bytes and lengthens the reader-idle
 * timeout for the handshake. onReply passes each reply to the handshaker and returns any next
 * request. Once the handshaker reports eNegotiateOk, onReply restores the idle time that start
 * saved, so start must run first.
 */
package com.zalrelix.comm.handler.proxy.negotiate;

import com.zalrelix.comm.IPropertiesConnection;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Protocol for negotiation of proxy connections over a raw byte stream.
 * 
 * 
 */
public class ByteStreamNegotiator implements ProxyNegotiator {

	private final SocksHandshaker negotiator;
	private final int timeoutMs;
	private long savedIdleTime;

	public ByteStreamNegotiator(IPropertiesConnection conn) {
		negotiator = new SocksHandshaker(conn);
		timeoutMs = conn.getTimeOutMs();
	}

	public Object start(IoSession session) throws IOException {
		ByteArrayOutputStream response = negotiator.createRequest();
		// Saved in milliseconds and restored in onReply as whole seconds. For timeoutMs 5000, the
		// new idle time is (5000 + 10 + 999) / 1000 = 6 seconds.
		savedIdleTime = session.getIdleTimeInMillis(IdleStatus.READER_IDLE);
		// MINA counts idle time in whole seconds, so the value is rounded up.
		session.setIdleTime(IdleStatus.READER_IDLE, (timeoutMs + 10 + 999) / 1000);
		return wrapBytes(response.toByteArray());
	}

	public Object onReply(IoSession session, Object message) throws Exception {
		ByteArrayOutputStream response = negotiator
				.readResponse(((ByteBuffer) message).asInputStream());
		if (negotiator.getState() == SocksHandshaker.SocksState.eNegotiateOk) {
			// Integer division drops any fraction, so 2500 ms restores as 2 seconds.
			session.setIdleTime(IdleStatus.READER_IDLE, (int) (savedIdleTime / 1000));
		}
		if (response != null)
			return wrapBytes(response.toByteArray());
		return null;
	}

	private ByteBuffer wrapBytes(final byte[] b) {
		// Cloning keeps the returned buffer independent of the caller's array.
		return ByteBuffer.wrap(b.clone(), 0, b.length);
	}

	public NegotiateState getState() {
		if (negotiator.getState() == SocksHandshaker.SocksState.eNegotiateOk) {
			return NegotiateState.eNegotiateFinish;
		} else {
			return NegotiateState.eStillNegotiate;
		}
	}

}
