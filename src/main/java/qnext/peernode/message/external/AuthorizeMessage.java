/*
 * Wraps a received authorization request as a server message: the request is the object that gets
 * persisted, restoring rebuilds the message from it (null for any other type), and processing
 * opens the authorization view.
 */
package qnext.peernode.message.external;

public class AuthorizeMessage extends ServerMessage {

	private AuthorizationReceived authMsg;

	public AuthorizeMessage(ExternalClient client, String message,
			AuthorizationReceived authMsg) {
		super(client, message);
		this.authMsg = authMsg;
	}

	protected Object getPersistentObject() {
		return authMsg;
	}

	protected static ServerMessage restorePersistentObject(
			ExternalClient client, Object obj) {
		if (obj instanceof AuthorizationReceived)
			return new AuthorizeMessage(client, "", (AuthorizationReceived) obj);
		return null;
	}

	protected void process() {
		ToolEventHandler.showAuthorizationView(getClient(), authMsg);
	}

}
