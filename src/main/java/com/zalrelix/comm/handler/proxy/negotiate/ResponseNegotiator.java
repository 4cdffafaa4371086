package com.zalrelix.comm.handler.proxy.negotiate;

import com.zalrelix.comm.common.ISession;

/** Used when requires handling of each response. */
public interface ResponseNegotiator extends ProxyNegotiator {
	/**
	 * Called with each response during negotiation. Returns what should be passed on next.
	 */
	Object processResponse(ISession session, Object res) throws Exception;
}
