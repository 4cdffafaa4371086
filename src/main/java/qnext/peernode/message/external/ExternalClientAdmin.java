/*
 * Handles admin traffic for one external client: it turns string-table keys into displayed admin
 * messages, records when the last error happened, and ends reconnecting on error. Incoming
 * protocol messages and owner notifications are deferred through Toolbox.invokeLater before they
 * are handled. setDisplayErrors can turn off the popups, but the error time and the end of
 * reconnecting still apply.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IMessage;
import com.zalrelix.utility.Toolbox;

public final class ExternalClientAdmin {

	private ExternalClient owner;
	private boolean displayErrors = true;
	private long lastAdminError = 0;

	protected ExternalClientAdmin(ExternalClient client) {
		super();
		owner = client;
	}

	private void displayAdminMessage(boolean isError, String message) {
		new AdminMessage(owner.getAPI()).show(owner, isError, message);
	}

	protected void setDisplayErrors(boolean status) {
		displayErrors = status;
	}

	protected void adminMessage(boolean error, String msg) {
		String str = owner.getAPI().skin.getSkin().findStringTableEntry(
				msg);
		// When the string table has no entry, the key itself is shown.
		String result = (str != null) ? str : msg;
		if (error) {
			lastAdminError = System.currentTimeMillis();
			owner.getConnectHandler().endReconnect();
		}
		if (displayErrors)
			displayAdminMessage(error, result);
	}

	protected long getLastAdminError() {
		return lastAdminError;
	}

	protected void adminMessage(final IMessage msg) {
		Runnable onSwing = new Runnable() {
			public void run() {
				switch (msg.getType()) {
				// typing started (10) or stopped (11)
				case 10:
				case 11:
					// The second argument is true for typing started (10) and false for stopped
					// (11).
					owner.processTyping(owner.getSender(msg.getSender()),
							msg.getType() == 10);
					break;
				// 99 is shown as an error, 98 as a notice
				case 98:
				case 99:
					adminMessage(msg.getType() == 99, msg
							.getReason().getUid());
					break;

				default:
					// Other types are only printed, and only when the "protocol" debug token is
					// set.
					if (owner.getAPI().hasDebugToken("protocol"))
						System.out.println("Admin Msg: "
								+ owner.getClientName() + " : "
								+ msg.getMessage() + " : " + msg.getType());
					break;
				}
			}
		};
		Toolbox.invokeLater(onSwing);
	}

	/**
	 * Type 1 registers this client's connection with the manager; type 2 copies a non-empty avatar
	 * checksum into the description; other types are ignored.
	 */
	protected void incomingOwnerNotification(int type) {
		Runnable onSwing = new Runnable() {

			public void run() {
				switch (type) {
				// connected
				case 1:
					owner.getManager().setClientConnection(owner);
					break;

				// own picture updated
				case 2: {
					try {
						if (owner.getClient().getPictureData(false)
								.getChecksum() != null) {
							String cs = owner.getClient().getPictureData(
									false).getChecksum().getChecksum();
							// A null or empty checksum keeps the previous avatar checksum.
							if (cs != null && cs.length() > 0)
								owner.getDescription().avatarChecksum = cs;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;
				}
			}
		};
		Toolbox.invokeLater(onSwing);
	}

}
