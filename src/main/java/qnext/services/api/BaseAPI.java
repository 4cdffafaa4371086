package qnext.services.api;

import qnext.client.server.QnextServerCore;

/**
 * Base of the API objects handed to plug-ins: holds the server they act on.
 */
public class BaseAPI {
	/** The server this API acts on; set by setServer. */
	protected QnextServerCore server = null;

	public BaseAPI() {
	}

	public final void setServer(QnextServerCore server) {
		this.server = server;
	}

	/**
	 * Returns the uid of the local user, the thread id under which plug-in data is stored.
	 */
	public int getClientThreadID() {
		return server.getActiveUid();
	}

	/** Writes the configuration file. */
	public void writeConfiguration() {
		server.writeConfigFile();
	}

	/** Tells whether a debug token is present. */
	public boolean hasDebugToken(String token) {
		return server.hasDebugToken(token);
	}
}
