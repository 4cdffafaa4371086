package qnext.peernode.message.external;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.eim.IMessage;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import qnext.client.user.NodeEvent;
import qnext.peernode.message.InstantMessageCenter;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageWrapper;
import qnext.peernode.message.MessageWrapperAPI;

/**
 * Instant Message Node Message
 *
 */
public final class ExternalClientMessage {
	/**
	 * Authorization sound
	 */
	protected static final String AUTH_SOUND = "Authorization Request";
	/**
	 * Client callback
	 */
	private ExternalClient owner;

	/**
	 * Constructor
	 */
	protected ExternalClientMessage(ExternalClient client) {
		// Every message is handled on behalf of this one client.
		owner = client;
	}

	/**
	 * Process the incoming authorization request
	 */
	private void processAuthorizationRequest(IMessage msg) {
		// The second argument is always empty here.
		AuthorizationReceived auth = new AuthorizationReceived(owner.getSender(msg.getSender()), "", msg.getMessage());

		// Add to the received list
		owner.authorizationReceivedList.add(auth);

		// Play the sound
		SoundEffects.play(AUTH_SOUND);

		// Update the authorization
		if (ToolEventHandler.authorization != null) {
			// If the authorization window is visible and already showing this client, no server
			// message is queued.
			ToolEventHandler.authorization.updateReceivedClient();

			// Select if appropriate
			ToolEventHandler.authorization.select(owner);

			// Already shown for this client
			if (ToolEventHandler.authorization.getClient() == owner) {
				if (ToolEventHandler.authorization.isVisible())
					return;
			}
		}

		// Add an authorization message
		owner.serverMessageList.add(new AuthorizeMessage(owner, "", auth));
	}

	/**
	 * Process a nudge message
	 */
	private void processNudge(String user) {
		ExternalFriend friend = owner.getFriendsList().find(user);

		if (friend != null) {
			// Process instant message.
			MessageNode menu = (MessageNode) owner.getAPI().getPeerNodeMenu("Instant Message");

			// Nudge the message center
			menu.nudgeCenter(friend.getNode());
		}
	}

	/**
	 * Process a standard message, action, or response
	 */
	private boolean processMessage(IMessage msg) {
		ExternalFriend friend;
		InstantMessageCenter center;
		NodeEvent event;
		boolean play;

		// Ensure executing on GUI thread.
		Skin.validateThread();

		// Stop typing
		owner.processTyping(owner.getSender(msg.getSender()), false);

		// Process instant message.
		MessageNode menu = (MessageNode) owner.getAPI().getPeerNodeMenu("Instant Message");

		// Process message
		MessageWrapper wrapper = new MessageWrapper(owner.preprocessIncomingMessage(msg.getMessage().trim()), 1, 0, 0L,
				false, 0, null);

		// Log the event
		if (owner.getAPI().hasDebugToken("protocol")) {
			System.out.println("Standard Msg (" + msg.getType() + "): " + owner.getClientName() + " : "
					+ msg.getMessage());
			System.out.println("From '" + owner.getSender(msg.getSender()) + "' to '" + msg.getRecipient() + "'");
		}

		// Get the message time
		wrapper.messageTime = msg.getTimeStamp();
		// The sender's timestamp is kept when present; otherwise the time is set locally.
		if (wrapper.messageTime == null)
			MessageWrapperAPI.setMessageTime(wrapper);

		// Get the friend from the list
		friend = owner.convertNameToFriend(msg.getSender());
		// Senders that do not resolve to a friend are dropped after typing is cleared, and false
		// is returned.
		if (friend == null)
			return false;

		// Get the instant message center
		center = menu.processInstantMessage(friend.getNode(), false);

		// Detect URLs
		if (wrapper.message.indexOf("<a") < 0) {
			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("URL Detection In: " + wrapper.message);
			wrapper.message = center.detectURLs(wrapper.message);
			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("URL Detection Out: " + wrapper.message);
		}

		// Create event
		event = new NodeEvent(menu, wrapper, friend.getNode().getUID());

		// Process the incoming message
		menu.processIncoming(friend.getNode());

		// Play the sound
		play = menu.getPlaySound();
		// The sound plays only when sounds are enabled and this node requires one.
		if (play)
			play = menu.isSoundRequired(friend.getNode().getUID());
		if (play)
			SoundEffects.play("Instant Message");

		// Prepare the event node
		menu.prepareEventNode(wrapper, event);

		// Add the event to the PeerNode
		owner.getAPI().addEvent(event);

		// Update the listener
		menu.nodeUpdate(friend.getNode().getUID(), true);

		return true;
	}

	/**
	 * Check for incoming responses
	 */
	protected void incomingMessage(IMessage message) {
		Runnable onSwing = new Runnable() {
			public void run() {
				// Dispatch on the message type
				switch (message.getType()) {
				// Types 0, 1 and 2 are handled identically.
				case 0:
				case 1:
				case 2:
					processMessage(message);
					break;
				case 6:
					// Update the contact's authorization
					owner.getContactHandler().setAuthorization(owner.getSender(message.getSender()), false);
					// Now Remove them from your contacts
					owner.getContactHandler().removeContact(owner.getSender(message.getSender()));
					break;
				case 5:
					// Update the contact's authorization
					owner.getContactHandler().setAuthorization(owner.getSender(message.getSender()), true);
					break;
				case 7:
					// Process the authorization request
					processAuthorizationRequest(message);
					break;
				case 10:
				case 11:
					// 10 starts typing, 11 stops it
					owner.processTyping(owner.getSender(message.getSender()),
							message.getType() == 10);
					break;
				case 12:
					processNudge(owner.getSender(message.getSender()));
					break;
				default:
					if (owner.getAPI().hasDebugToken("protocol")) {
						System.out.println("Standard Msg (" + message.getType() + "): " + owner.getClientName() + " : "
								+ message.getMessage());
						System.out.println(
								"From '" + owner.getSender(message.getSender()) + "' to '" + message.getRecipient() + "'");
					}
					break;
				}
			}
		};
		// Posted to the GUI thread, which processMessage's thread check requires. Messages are
		// handled in arrival order, after this call returns.
		Toolbox.invokeLater(onSwing);
	}
}
