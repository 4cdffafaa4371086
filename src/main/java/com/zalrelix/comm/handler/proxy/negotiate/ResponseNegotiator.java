package com.zalrelix.comm.handler.proxy.negotiate;

import org.apache.mina.common.IoSession;

/** Used when requires handling of each response. */
public interface ResponseNegotiator extends ProxyNegotiator {
	/**
	 * Called with each response during negotiation. Returns what should be passed on next.
	 */
	Object processResponse(IoSession session, Object res) throws Exception;
}
