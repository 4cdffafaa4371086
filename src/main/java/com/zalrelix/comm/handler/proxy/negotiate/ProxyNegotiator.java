package com.zalrelix.comm.handler.proxy.negotiate;

import org.apache.mina.common.IoSession;

import java.io.IOException;

/**
 * Provides a generic interface for proxy protocol negotiation.
 * 
 */
public interface ProxyNegotiator {

	enum NegotiateState {
		eUnknown,// state unknown
		eStillNegotiate, // In the middle of negotiating.
		eNeedReconnect, // Reconnect is required for next phase. (HttpProxy)
		eNegotiateFinish, // We have completed negotiating.
		eNegotiateLataer,// We will finish negotiation later, reply with
							// HttpClient Request and continue after
							// client response
		eDone;// all completed (HttpProxy)
		/**
		 * Each caller gets its own array, so changing it leaves the enum untouched.
		 */
		public static NegotiateState[] copyValues()
		{
			return values().clone();
		}
	}

	/**
	 * Returns the first message to send, or null when sending must wait.
	 */
	Object start(IoSession session) throws IOException;

	// In onReply, we tell that we have finished negotiating. Upon return from
	// onReply the
	// negotiation process will then be terminated
	Object onReply(IoSession session, Object message) throws Exception;

	/**
	 * Callers poll this after start and onReply to decide whether negotiation continues.
	 */
	NegotiateState getState();

}
