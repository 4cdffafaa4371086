package qnext.client.portmapping;

/**
 * A port mapping this client made on the router: the external port and whether it is TCP or UDP.
 */
public final class OwnedPort {
	private final int port;
	private final boolean tcp;

	public OwnedPort(int port, boolean tcp) {
		this.port = port;
		this.tcp = tcp;
	}

	public int getPort() {
		return port;
	}

	public boolean isTcp() {
		return tcp;
	}

	public String toString() {
		return port + (tcp ? "/TCP" : "/UDP");
	}
}
