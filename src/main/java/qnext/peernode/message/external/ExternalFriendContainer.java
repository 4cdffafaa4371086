package qnext.peernode.message.external;

import javax.swing.Icon;

/**
 * What the network last reported about one contact: name, nickname, group, status and, for
 * Jabber, the resource it is signed on from. An avatar is attached only when one was fetched.
 */
public final class ExternalFriendContainer {
	private String name;
	private String nick;
	private String group;
	private int status;
	private String resource;
	private Icon avatar = null;
	private String checksum = null;

	protected ExternalFriendContainer(String name, String nick, String group, int status, String resource) {
		this.name = name;
		this.nick = (nick == null || nick.length() == 0) ? name : nick;
		this.group = group;
		this.status = status;
		this.resource = resource;
	}

	protected String getName() {
		return name;
	}

	protected String getNick() {
		return nick;
	}

	protected String getGroup() {
		return group;
	}

	protected void setGroup(String group) {
		this.group = group;
	}

	protected int getStatus() {
		return status;
	}

	protected String getResource() {
		return resource;
	}

	protected void setAvatar(Icon avatar, String checksum) {
		this.avatar = avatar;
		this.checksum = checksum;
	}

	protected Icon getAvatar() {
		return avatar;
	}

	protected String getChecksum() {
		return checksum;
	}
}
