/*
 * Stand-in for the outside com.zalrelix.eim library (see com.zalrelix.eim.IClient).
 */
package com.zalrelix.eim.model;

/** An account's log-on identity: user, password and the client's name. */
public class EIMPropertiesIdent {
	private String user;
	private String password;
	private String clientName;

	public EIMPropertiesIdent(String user, String password, String clientName) {
		this.user = user;
		this.password = password;
		this.clientName = clientName;
	}

	String getUser() {
		return user;
	}

	String getPassword() {
		return password;
	}

	String getClientName() {
		return clientName;
	}
}
