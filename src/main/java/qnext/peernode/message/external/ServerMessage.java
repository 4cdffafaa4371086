package qnext.peernode.message.external;

/**
 * A notice from the network that waits for the user, such as an authorization request: the
 * account's icon flashes until the user opens it. Subclasses say what opening it does and what
 * of it is kept across sessions.
 */
public abstract class ServerMessage {
	private ExternalClient client;
	private String message;

	protected ServerMessage(ExternalClient client, String message) {
		this.client = client;
		this.message = message;
	}

	protected ExternalClient getClient() {
		return client;
	}

	protected String getMessage() {
		return message;
	}

	/**
	 * The Serializable part kept with the account's saved data.
	 */
	protected abstract Object getPersistentObject();

	/**
	 * Shows the notice to the user.
	 */
	protected abstract void process();
}
