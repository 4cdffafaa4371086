/*
 * Stand-in for the outside com.zalrelix.eim library (see com.zalrelix.eim.IClient). Every protocol
 * gets the same client, which speaks to the stand-in IM network.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;

public class EIMFactoryClient {
	private static EIMFactoryClient instance = new EIMFactoryClient();

	public static EIMFactoryClient getInstance() {
		return instance;
	}

	public IClient createClient(int protocol, EIMPropertiesIdent ident, IClientListener listener) {
		return new StandinClient(protocol, ident, listener);
	}
}
