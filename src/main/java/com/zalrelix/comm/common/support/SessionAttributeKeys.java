package com.zalrelix.comm.common.support;

/**
 * Names of the session attributes shared by the connectors and the handlers.
 */
public final class SessionAttributeKeys
{
	public static final String CONNECT_PENDING = SessionAttributeKeys.class.getName() + ".connectPending";
	public static final String NEGOTIATION_ATTRIBUTE = SessionAttributeKeys.class.getName() + ".negotiation";

	private SessionAttributeKeys()
	{
	}
}
