package qnext.peernode.message.external;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * One contact of an ExternalClient in one group, with its node in the contact list under the
 * account's group node. A contact listed in two groups has two entries sharing one UID. Visitors,
 * who message without being on the list, are not known and sit in the client's visitor group.
 */
public class ExternalFriend implements PeerNodeSubscriber {
	private ExternalClient client;
	private ExternalFriendContainer container;
	private PeerNodeWrapper node;
	private boolean known;

	/**
	 * Creates the contact's node, with the given UID or a new one when it is 0, and adds it to its
	 * group, creating the group node when the network has not reported the group.
	 */
	protected ExternalFriend(ExternalClient client, ExternalFriendContainer container, int UID, boolean known) {
		this.client = client;
		this.container = container;
		this.known = known;
		this.node = client.getAPI().createNode(this, UID);

		PeerNodeWrapper group = client.getNode().findGroup(container.getGroup());
		if (group == null) {
			client.getAPI().addProtocolGroup(client.getNode(), container.getGroup(), false, false, false);
			group = client.getNode().findGroup(container.getGroup());
		}
		(group != null ? group : client.getNode()).addChild(node);
	}

	public ClientSubscriber getClient() {
		return client;
	}

	protected PeerNodeWrapper getNode() {
		return node;
	}

	public String getName() {
		return container.getName();
	}

	protected String getGroup() {
		return container.getGroup();
	}

	protected void setGroup(String group) {
		container.setGroup(group);
	}

	public String getDisplayName() {
		return container.getNick();
	}

	public boolean isOnline() {
		return container.getStatus() != ExternalClientStatics.STATE_OFFLINE;
	}

	public boolean isKnown() {
		return known;
	}

	public ImageIcon getStateIcon() {
		return client.getStateIcon(getName(), container.getStatus());
	}

	public String getStateString() {
		return client.getUserStateString(container.getStatus());
	}

	/**
	 * Nickname and account name, the state, and the away message and idle minutes when given.
	 */
	public String getToolTip() {
		String tip = getDisplayName();
		if (!tip.equalsIgnoreCase(getName())) {
			tip += " (" + getName() + ")";
		}
		tip += " - " + getStateString();
		if (isOnline()) {
			String away = client.getContactHandler().getCustomAwayMessage(getName());
			if (away.length() > 0) {
				tip += ": " + away;
			}
			int idle = client.getContactHandler().getIdleTime(getName());
			if (idle > 0) {
				tip += " (" + idle + " min)";
			}
		}
		return tip;
	}

	public String getIdentifier() {
		return getName();
	}

	/**
	 * Protocol, account and contact, e.g. "Jabber:alice@host:bob@host"; stable across sessions,
	 * unlike the UID.
	 */
	public String getUniqueIdentifier() {
		return client.getIdentifier() + ":" + getName();
	}

	/**
	 * The network's status in the contact list's terms (ClientSubscriber.STATUS_*).
	 */
	public int getState() {
		switch (container.getStatus()) {
		case ExternalClientStatics.STATE_OFFLINE:
			return ClientSubscriber.STATUS_OFFLINE;
		case ExternalClientStatics.STATE_ONLINE:
		case ExternalClientStatics.STATE_INVISIBLE:
			return ClientSubscriber.STATUS_ONLINE;
		case ExternalClientStatics.STATE_DND:
			return ClientSubscriber.STATUS_DND;
		case ExternalClientStatics.STATE_BUSY:
		case ExternalClientStatics.STATE_OCCUPIED:
			return ClientSubscriber.STATUS_BUSY;
		case ExternalClientStatics.STATE_NA:
			return ClientSubscriber.STATUS_NA;
		case ExternalClientStatics.STATE_BRB:
			return ClientSubscriber.STATUS_BRB;
		default:
			return ClientSubscriber.STATUS_AWAY;
		}
	}

	public PeerDescription getDescription() {
		return PeerDescriptionLookup.get(Integer.toString(node.getUID()));
	}

	/**
	 * Takes the network's new report; a fetched avatar becomes the contact's picture.
	 */
	protected void updateStatus(ExternalFriendContainer update, boolean avatarChange) {
		this.container = update;
		if (avatarChange && update.getAvatar() != null) {
			ImageIcon avatar = toImageIcon(update.getAvatar());
			PeerDescriptionLookup.setImage(Integer.toString(node.getUID()), avatar, avatar, avatar, null, update.getChecksum());
		}
		node.update();
	}

	private static ImageIcon toImageIcon(Icon icon) {
		if (icon instanceof ImageIcon) {
			return (ImageIcon) icon;
		}
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(icon.getIconWidth(), icon.getIconHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(image);
	}

	private LocalOptions getOptions(boolean create) {
		LocalOptionList options = client.getManager().localOptionList;
		LocalOptions lo = options.find(client.getProtocol(), client.getUsername(), getName());
		if (lo == null && create) {
			lo = new LocalOptions(client.getProtocol(), client.getUsername(), getName());
			options.add(lo);
		}
		return lo;
	}

	public boolean getLog() {
		LocalOptions lo = getOptions(false);
		return lo != null && lo.log;
	}

	public void setLog(boolean state) {
		getOptions(true).log = state;
		client.getAPI().markInstanceDataDirty();
	}

	public boolean getTimeDisplay() {
		LocalOptions lo = getOptions(false);
		return lo != null && lo.time;
	}

	public void setTimeDisplay(boolean state) {
		getOptions(true).time = state;
		client.getAPI().markInstanceDataDirty();
	}
}
