package qnext.peernode.message.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contacts of one ExternalClient, one entry per contact and group. Removing an entry also
 * removes its node from the contact list.
 */
public final class ExternalFriendList {
	private final List<ExternalFriend> list = Collections.synchronizedList(new ArrayList<ExternalFriend>());
	protected ExternalFriendList(ExternalClient owner) {
	}

	protected void add(ExternalFriend friend) {
		list.add(friend);
	}

	/**
	 * The first entry of the contact, in any group; names compare ignoring case.
	 */
	protected ExternalFriend find(String name) {
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getName().equalsIgnoreCase(name)) {
					return list.get(i);
				}
			}
			return null;
		}
	}

	protected ExternalFriend find(String name, String group) {
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				ExternalFriend friend = list.get(i);
				if (friend.getName().equalsIgnoreCase(name) && friend.getGroup().equalsIgnoreCase(group)) {
					return friend;
				}
			}
			return null;
		}
	}

	/**
	 * The entries of a group the network renamed take its new name, so later reports find them.
	 */
	protected void renameGroup(String group, String newName) {
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getGroup().equalsIgnoreCase(group)) {
					list.get(i).setGroup(newName);
				}
			}
		}
	}

	protected void remove(ExternalFriend friend) {
		if (list.remove(friend)) {
			friend.getNode().remove();
		}
	}

	/**
	 * Empties the list when the account goes offline; the nodes leave the contact list.
	 */
	protected void removeAll() {
		ExternalFriend[] friends;
		synchronized (list) {
			friends = list.toArray(new ExternalFriend[list.size()]);
			list.clear();
		}
		for (int i = 0; i < friends.length; i++) {
			friends[i].getNode().remove();
		}
	}
}
