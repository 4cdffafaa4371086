package qnext.peernode.message.external;

/**
 * A contact waiting to be added once its group exists on the network.
 */
public final class ExternalGroupPending {
	private String group;
	private String user;

	protected ExternalGroupPending(String group, String user) {
		this.group = group;
		this.user = user;
	}

	protected String getGroup() {
		return group;
	}

	protected String getUser() {
		return user;
	}
}
