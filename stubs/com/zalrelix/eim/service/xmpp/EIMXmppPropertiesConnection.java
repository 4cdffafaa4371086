/*
 * Stand-in for the outside com.zalrelix.eim library (see com.zalrelix.eim.IClient): the connection
 * settings of an XMPP (Jabber) account.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.comm.PropertiesConnection;

public class EIMXmppPropertiesConnection extends PropertiesConnection {
	private boolean secure;
	private boolean secureRequired;
	private boolean useXmpp;

	public EIMXmppPropertiesConnection(String host, int port) {
		super(host, port);
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setSecureRequired(boolean secureRequired) {
		this.secureRequired = secureRequired;
	}

	public void setUseXmpp(boolean useXmpp) {
		this.useXmpp = useXmpp;
	}
}
