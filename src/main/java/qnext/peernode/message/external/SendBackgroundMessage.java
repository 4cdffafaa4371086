/*
 * The constructor reads the recipient's name and the message type up front; performTask, run later
 * by BackgroundTask, builds an EIMMessage with no text, stamped with the EIM clock's current time,
 * and sends it through the client.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.utility.BackgroundTask;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * Sends a message without text, such as typing (10, 11) or a nudge (12), to a contact on its own
 * thread.
 */
public final class SendBackgroundMessage extends BackgroundTask {
	private IClient client;
	private String recipient;
	private int type;

	protected SendBackgroundMessage(IClient client, PeerNodeWrapper node, int type) {
		super(ExternalClientManager.getThreadGroup(), "EIM background message", false);
		this.client = client;
		// The node must already wrap an ExternalFriend, or the cast fails here, before the task is
		// ever started.
		this.recipient = ((ExternalFriend) node.getPeerNodeSubscriber()).getName();
		this.type = type;
	}

	public void performTask() {
		try {
			client.sendMessage(new EIMMessage(type, client.getName(), recipient, null, EIMManagerDate.getInstance().getNow()));
		} catch (Exception e) {
			// A failed send is only printed, and the caller is not told.
			e.printStackTrace();
		}
	}
}
