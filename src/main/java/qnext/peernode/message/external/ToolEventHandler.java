/*
 * Each build method fills a skin popup with items made through client.constructMenuItem, each item
 * carrying one of the ITEM ids below. actionPerformed later reads the item's "ExternalClient" and
 * "PeerNode" client properties and the skin's item id, and then calls the client, its handlers or
 * the manager. Mouse events find their account from the tool icon's protocol and user name
 * properties. The dragging flag is shared by press, drag and click, so a press must come before
 * the drag and click it governs. The two authorization dialogs are static and are created on first
 * use.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import qnext.peernode.message.MessageNode;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The menus of the external IM accounts and the mouse handler of their tool icons. The account
 * menu (tool icon, account node) connects, sets the state, adds friends and groups, opens the
 * authorizations, edits and removes the account; the group and contact menus of the contact list
 * act on one group or contact. A click on a tool icon opens the account's oldest waiting server
 * message, or else its menu; dragging it reorders the accounts. The authorization dialogs are
 * shared by every account.
 */
public class ToolEventHandler implements ActionListener, MouseListener, MouseMotionListener {
	/**
	 * Account items lie below 10, group items at 11 and 12, and contact items from 20 to 24. Every
	 * id must stay at or below ITEM_STATE, or actionPerformed treats it as a state.
	 */
	private static final int ITEM_CONNECT = 1;
	private static final int ITEM_DISCONNECT = 2;
	private static final int ITEM_ADD_FRIEND = 3;
	private static final int ITEM_ADD_GROUP = 4;
	private static final int ITEM_AUTHORIZATIONS = 5;
	private static final int ITEM_PROPERTIES = 6;
	private static final int ITEM_REMOVE_ACCOUNT = 7;
	private static final int ITEM_RENAME_GROUP = 11;
	private static final int ITEM_REMOVE_GROUP = 12;
	private static final int ITEM_RENAME_CONTACT = 20;
	private static final int ITEM_REMOVE_CONTACT = 21;
	private static final int ITEM_BLOCK = 22;
	private static final int ITEM_UNBLOCK = 23;
	private static final int ITEM_AUTHORIZE = 24;
	/** State items carry the protocol's status number plus this (ExternalClient.constructStateMenuItem). */
	private static final int ITEM_STATE = 1000;

	/**
	 * Both dialogs are built on first use from the API of the account that first needs them, and
	 * are then reused for every account.
	 */
	protected static Authorization authorization = null;
	protected static AuthorizationView authorizationView = null;

	private ExternalClientManager manager;
	/**
	 * mouseDragged sets this once a drag has started, and each press clears it; while it is set,
	 * clicks are ignored and the drag is not exported again.
	 */
	private boolean dragging = false;

	public ToolEventHandler(ExternalClientManager manager) {
		this.manager = manager;
	}

	/**
	 * group is the name of the group whose menu was used, or null when Add Friend comes from the
	 * account menu.
	 */
	public static void showAddFriend(JFrame frame, ExternalClientManager manager, ExternalClient client, String group) {
		new AddFriend(manager, frame).show(client, group);
	}

	public static void showAuthorizationView(ExternalClient client, AuthorizationReceived auth) {
		if (authorizationView == null) {
			authorizationView = new AuthorizationView(client.getAPI().skin);
		}
		authorizationView.show(client, auth);
	}

	protected static void showAuthorization(ExternalClient client) {
		if (authorization == null) {
			authorization = new Authorization(client.getAPI());
		}
		authorization.show(client);
	}

	/**
	 * Opens the account dialog on the account.
	 */
	public void showProperties(JFrame frame, ExternalClient client) {
		new Account(manager, frame, client, false).show();
	}

	private Skin getSkin() {
		return manager.getAPI().skin.getSkin();
	}

	private SkinPopupMenu createPopup() {
		SkinPopupMenu popup = new SkinPopupMenu();
		getSkin().skinMenu.initializePopup(popup);
		return popup;
	}

	/**
	 * The template is both the key for the skin's string table and the template handed on. With a
	 * node, the item is also tied to that group or contact; without one, only to the account.
	 */
	private InstanceMenuItem addItem(ExternalClient client, JComponent popup, String template, int id, PeerNodeWrapper node) {
		String text = getSkin().findStringTableEntry(template);
		return node == null ? client.constructMenuItem(template, text, popup, id) : client.constructMenuItem(template, text, popup, id, node);
	}

	public SkinPopupMenu buildAccountMenu(ExternalClient client) {
		SkinPopupMenu popup = createPopup();
		// Only NOT_CONNECTED offers Connect; any other value of isConnected offers Disconnect.
		if (client.getConnectHandler().isConnected() == ExternalClientConnect.NOT_CONNECTED) {
			addItem(client, popup, "Menu.Protocol.Connect", ITEM_CONNECT, null);
		} else {
			addItem(client, popup, "Menu.Protocol.Disconnect", ITEM_DISCONNECT, null);
		}
		// State, add and authorization items need the account to be online. Properties and removal
		// are offered in every state.
		if (client.isOnline()) {
			InstanceMenu states = getSkin().skinMenu.constructMenu("Menu.Protocol.State", getSkin().findStringTableEntry("Menu.Protocol.State"));
			client.attachStateMenu(states);
			popup.add(states);
			getSkin().skinMenu.addSeparator(popup);
			if (client.hasUserAdd()) {
				addItem(client, popup, "Menu.Protocol.Add.Friend", ITEM_ADD_FRIEND, null);
			}
			if (client.hasGroupAdd()) {
				addItem(client, popup, "Menu.Protocol.Add.Group", ITEM_ADD_GROUP, null);
			}
			addItem(client, popup, "Menu.Protocol.Authorizations", ITEM_AUTHORIZATIONS, null);
		}
		getSkin().skinMenu.addSeparator(popup);
		addItem(client, popup, "Menu.Protocol.Properties", ITEM_PROPERTIES, null);
		addItem(client, popup, "Menu.Protocol.Remove", ITEM_REMOVE_ACCOUNT, null);
		return popup;
	}

	public SkinPopupMenu buildGroupMenu(ExternalClient client, PeerNodeWrapper group) {
		// Offline accounts get no group menu, so callers must check for null before showing it.
		if (!client.isOnline()) {
			return null;
		}
		SkinPopupMenu popup = createPopup();
		if (client.hasUserAdd()) {
			addItem(client, popup, "Menu.Protocol.Add.Friend", ITEM_ADD_FRIEND, group);
		}
		if (client.hasGroupAdd()) {
			addItem(client, popup, "Menu.Protocol.Add.Group", ITEM_ADD_GROUP, group);
		}
		// The default group is never offered for rename or removal, whatever the protocol
		// supports.
		if (!client.isDefaultGroup(group.getName())) {
			if (client.hasGroupRename()) {
				addItem(client, popup, "Menu.Protocol.Rename.Group", ITEM_RENAME_GROUP, group);
			}
			if (client.hasGroupRemove()) {
				addItem(client, popup, "Menu.Protocol.Remove.Group", ITEM_REMOVE_GROUP, group);
			}
		}
		return popup;
	}

	public SkinPopupMenu buildContactMenu(ExternalClient client, PeerNodeWrapper contact) {
		SkinPopupMenu popup = createPopup();
		ExternalFriend friend = (ExternalFriend) contact.getPeerNodeSubscriber();
		// When the Instant Message plug-in is present, its node items come first in the menu.
		MessageNode im = (MessageNode) manager.getAPI().getPeerNodeMenu("Instant Message");
		if (im != null) {
			im.createNodeMenu(popup, contact.getUID());
		}
		if (client.isOnline()) {
			getSkin().skinMenu.addSeparator(popup);
			if (client.hasUserRename()) {
				addItem(client, popup, "Menu.Protocol.Rename.Friend", ITEM_RENAME_CONTACT, contact);
			}
			if (client.hasUserRemove()) {
				addItem(client, popup, "Menu.Protocol.Remove.Friend", ITEM_REMOVE_CONTACT, contact);
			}
			if (client.hasPrivacy()) {
				if (client.isBlocked(friend.getName())) {
					addItem(client, popup, "Menu.Protocol.Unblock", ITEM_UNBLOCK, contact);
				} else {
					addItem(client, popup, "Menu.Protocol.Block", ITEM_BLOCK, contact);
				}
			}
			// Authorize appears when the contact is not known or not online.
			if (!friend.isKnown() || !friend.isOnline()) {
				addItem(client, popup, "Menu.Protocol.Authorize", ITEM_AUTHORIZE, contact);
			}
		}
		return popup;
	}

	public void actionPerformed(ActionEvent e) {
		InstanceMenuItem item = (InstanceMenuItem) e.getSource();
		ExternalClient client = (ExternalClient) item.getClientProperty("ExternalClient");
		PeerNodeWrapper node = (PeerNodeWrapper) item.getClientProperty("PeerNode");
		int id = getSkin().skinMenu.getMenuItemID(item);
		// An item without an owning account does nothing.
		if (client == null) {
			return;
		}
		// Ids above 1000 are state items. For example, id 1003 sets status 3 and keeps the last
		// state message, and then the account is handed to manager.setClientConnection.
		if (id > ITEM_STATE) {
			client.setState(id - ITEM_STATE, client.getDescription().lastStateMessage);
			manager.setClientConnection(client);
			return;
		}
		switch (id) {
		case ITEM_CONNECT:
			client.getConnectHandler().connect(null);
			break;
		case ITEM_DISCONNECT:
			// Ending the reconnect before disconnecting keeps a user's disconnect from being
			// followed by a reconnect attempt.
			client.getConnectHandler().endReconnect();
			client.getConnectHandler().disconnect(null);
			break;
		case ITEM_ADD_FRIEND:
			// From the account menu the node is null, so the dialog gets no group; from a group
			// menu it gets that group's name.
			showAddFriend(null, manager, client, node == null ? null : node.getName());
			break;
		case ITEM_ADD_GROUP:
			client.getGroupHandler().addGroup(true);
			break;
		case ITEM_AUTHORIZATIONS:
			showAuthorization(client);
			break;
		case ITEM_PROPERTIES:
			showProperties(null, client);
			break;
		case ITEM_REMOVE_ACCOUNT:
			// Accounts are keyed by protocol and user name, the same pair getClient uses to find
			// one.
			manager.remove(client.getProtocol(), client.getUsername());
			break;
		case ITEM_RENAME_GROUP:
		case ITEM_RENAME_CONTACT:
			// the contact list edits the name in place and hands it to renameGroup or renameFriend
			node.triggerRename();
			break;
		case ITEM_REMOVE_GROUP:
			// The group and contact cases rely on a node, which the group and contact menus always
			// pass.
			client.removeGroup(node.getName());
			break;
		case ITEM_REMOVE_CONTACT:
			// The contact is removed from the group its node sits in, since the friend list keeps
			// one entry per contact and group.
			client.removeFriend(node.getUID(), node.getGroup().getName());
			break;
		case ITEM_BLOCK:
			client.addBlock(node.getPeerNodeSubscriber().getIdentifier());
			break;
		case ITEM_UNBLOCK:
			client.removeBlock(node.getPeerNodeSubscriber().getIdentifier());
			break;
		case ITEM_AUTHORIZE:
			client.addContact(node.getPeerNodeSubscriber().getIdentifier(), node.getGroup().getName(), "", false);
			break;
		}
	}

	private ExternalClient getClient(MouseEvent e) {
		JComponent icon = (JComponent) e.getComponent();
		Object protocol = icon.getClientProperty(ExternalClientManager.PROP_PROTOCOL);
		Object username = icon.getClientProperty(ExternalClientManager.PROP_USERNAME);
		// An icon lacking either property, or holding values of other types, yields null, and the
		// mouse event is then ignored.
		if (protocol instanceof Integer && username instanceof String) {
			return manager.find(((Integer) protocol).intValue(), (String) username);
		}
		return null;
	}

	public void mouseClicked(MouseEvent e) {
		ExternalClient client = getClient(e);
		if (client == null || dragging) {
			return;
		}
		// Only a left click opens a waiting server message, taking the oldest one. Any other
		// button, or a left click with nothing waiting, shows the account menu at the pointer.
		if (SwingUtilities.isLeftMouseButton(e) && client.serverMessageList.processNext()) {
			return;
		}
		SkinPopupMenu popup = buildAccountMenu(client);
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	public void mousePressed(MouseEvent e) {
		// Each press starts a new gesture, so clicks are handled again until the next drag.
		dragging = false;
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Dragging an icon hands the account to the strip's transfer handler; a drop on another icon
	 * swaps the two (AccountDropTarget).
	 */
	public void mouseDragged(MouseEvent e) {
		ExternalClient client = getClient(e);
		JComponent container = manager.getProtocolIconContainer();
		// Later drag events of the same press return here, so exportAsDrag runs once per gesture.
		if (client == null || dragging || container == null) {
			return;
		}
		dragging = true;
		((AccountTransferHandler) container.getTransferHandler()).exportAsDrag(client, (InstanceToolIcon) e.getComponent(), e, TransferHandler.MOVE);
	}

	public void mouseMoved(MouseEvent e) {
	}
}
