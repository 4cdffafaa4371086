/*
 * Stand-in for the outside com.zalrelix.eim library (see IClient): the callbacks the program
 * implements in ExternalClient.
 */
package com.zalrelix.eim;

public interface IClientListener {
	/** Why a connection ended. */
	public enum ReasonClose {
		ON_PURPOSE, LOGGED_IN_ELSWHERE, CONNECTION_LOST
	}

	/**
	 * Admin notices: 98 a notice, 99 an error. The program looks the reason's uid up in its string
	 * table and shows the uid itself where the table has no such entry, as for the network's own
	 * words.
	 */
	void adminMessage(IClient client, IMessage msg);

	void connectionLost(IClient client, ReasonClose reason);

	void removedContact(IClient client, IContact contact);

	/** type 10 group added, 11 renamed, 12 removed. */
	void incomingGroupNotification(IClient client, int type, IGroup group);

	/** type 1 logged on, 2 own picture updated. */
	void incomingOwnerNotification(IClient client, int type);

	/** A contact was added to the friend list or changed state. */
	void incomingContact(IClient client, IContact contact);

	/** Messages: 0-2 text, 5/6 authorization granted/refused, 7 authorization request, 10/11 typing, 12 nudge. */
	void incomingMessage(IClient client, IMessage msg);
}
