package qnext.peernode.message.external;

/**
 * Registered with the account's IM client to receive its file transfer invitations.
 */
public final class ExternalClientFileSessionInvitation {
	private ExternalClient client;

	protected ExternalClientFileSessionInvitation(ExternalClient client) {
		this.client = client;
	}
}
