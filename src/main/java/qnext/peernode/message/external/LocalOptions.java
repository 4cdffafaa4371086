package qnext.peernode.message.external;

import java.io.Serializable;

/**
 * The IM window options kept for one contact of one external account: whether its conversations
 * are logged and whether message times are shown. Saved with the manager's LocalOptionList.
 */
public class LocalOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int protocol;
	protected String account;
	protected String friend;
	protected boolean log = false;
	protected boolean time = false;

	protected LocalOptions(int protocol, String account, String friend) {
		this.protocol = protocol;
		this.account = account;
		this.friend = friend;
	}

	protected boolean matches(int protocol, String account) {
		return this.protocol == protocol && this.account.equalsIgnoreCase(account);
	}
}
