/*
 * Wraps the contact list of one ExternalClient owner. Queries read contacts through
 * owner.getClient(). Edits such as add, move, rename, remove and block are queued as
 * BackgroundTask jobs that call the client's contact manipulator, and failures only print a stack
 * trace. Notifications from the other side (removedContact, incomingContact, setAuthorization)
 * update the owner's friends list, node online state and authorization records, and the
 * friends-list work is handed to Toolbox.invokeLater. The cached IContactList is fetched lazily
 * and replaced by refreshContactList, which the notification handlers call first.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.Enumeration;
import java.util.Map;

import javax.swing.Icon;

import qnext.client.events.FriendEvent;
import qnext.gui.contacts.PeerDescription;
import qnext.peernode.transfer.TransferNode;
import qnext.services.peernode.PeerBlock;
import qnext.services.peernode.PeerNodeWrapper;

public final class ExternalClientContacts {
	protected final static boolean toTRACE = false;
	private final static String BASE_GROUP = "General";
	/**
	 * Property key read from each incoming contact and passed into ExternalFriendContainer.
	 */
	private final static String JABBER_RESOURCE = "jabber.resourceName";

	private ExternalClient owner;
	private IContactList contactList;
	/**
	 * Tooltip templates for blocked peers, looked up once from the skin string table in the
	 * constructor. The timed one takes %1 and %2, and the no-time one takes only %1.
	 */
	private String tipTemplate;
	private String tipNoTimeTemplate;

	protected ExternalClientContacts(ExternalClient client) {
		owner = client;
		tipTemplate = owner.getAPI().skin.getSkin().findStringTableEntry("external.node.banned.tooltip");
		tipNoTimeTemplate = owner.getAPI().skin.getSkin().findStringTableEntry("external.node.banned.notime.tooltip");
	}

	/**
	 * Fetches the list on first use, then returns the same reference until refreshContactList
	 * replaces it.
	 */
	protected IContactList getContactList() {
		if (contactList == null) {
			refreshContactList();
		}
		return contactList;
	}

	protected void refreshContactList() {
		contactList = owner.getClient().getContactList();
	}

	/**
	 * Returns null both when the client has no such contact and when the lookup throws, so every
	 * caller must null-check. Selector 1 is the same one contactExists uses.
	 */
	private IContact getSingleContact(String username) {
		try {
			return owner.getClient().getContact(1, username);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Exceptions are logged and count as "exists", so an unconfirmed contact takes the normal path.
	 */
	protected boolean contactExists(String username) {
		try {
			return owner.getClient().getContact(1, username) != null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return true;
		}
	}

	/**
	 * Any exception, including one from fetching the list, yields null just like a missing
	 * contact.
	 */
	protected IContact getContactInGroup(String username, String group) {
		try {
			return getContactList().getContactInGroup(username, group);
		} catch (Exception ex) {
			return null;
		}
	}

	protected boolean isDefaultGroup(String name) {
		return getContactList().isGroupDefault(name);
	}

	/**
	 * Never returns null: a missing contact or a missing message gives the empty string.
	 */
	protected String getCustomAwayMessage(String username) {
		IContact contact = getSingleContact(username);
		String str = null;
		if (contact != null) {
			str = contact.getCustomAwayMessage();
		}
		return str == null ? "" : str;
	}

	/**
	 * Integer division by 60 followed by a floor at zero, e.g. 150 gives 2, 59 gives 0 and -30
	 * gives 0. An unknown contact also gives 0.
	 */
	protected int getIdleTime(String username) {
		int idle = 0;
		IContact contact = getSingleContact(username);
		if (contact != null) {
			idle = contact.getIdleTime() / 60;
			if (idle < 0) {
				idle = 0;
			}
		}
		return idle;
	}

	protected boolean isMobile(String username) {
		IContact contact = getSingleContact(username);
		if (contact != null && contact.isMobile()) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the name from every group the cached list reports for it, with one manipulator call
	 * per group, on a background task. A null name does nothing.
	 */
	protected void removeContact(final String name) {
		if (name != null) {
			BackgroundTask task = new BackgroundTask("EIM remove contact", true) {
				public void performTask() {
					try {
						Enumeration e = getContactList().getAllGroupsForContact(name);
						while (e.hasMoreElements()) {
							String group = (String) e.nextElement();
							owner.getClient().getManipulatorContact(1).removeContact(name, group);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
	}

	protected void removeContact(PeerNodeWrapper node, final String group) {
		if (node != null && group != null) {
			// The cast requires the node's subscriber to be an ExternalFriend. It is read on the
			// calling thread before the task starts.
			final ExternalFriend subscriber = (ExternalFriend) node.getPeerNodeSubscriber();
			BackgroundTask task = new BackgroundTask("EIM remove contact", true) {
				public void performTask() {
					try {
						// If the server no longer knows the contact, nothing is sent and only the
						// local friend entry is dropped through removedContact. Otherwise the
						// removal is requested from the server.
						if (!contactExists(subscriber.getName())) {
							// abnormal operation
							removedContact(subscriber.getName(), group);
						}
						else {
							owner.getClient().getManipulatorContact(1).removeContact(subscriber.getName(), group);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
	}

	protected void moveToGroup(final String name, final String fromGroup, final String toGroup, final boolean copy) {
		if (name != null) {
			// This check runs on the calling thread. An unknown contact is added to toGroup
			// through the owner instead of being moved or copied, and no task is started.
			if (!contactExists(name)) {
				// abnormal operation
				owner.addContact(name, toGroup, null, false);
				return;
			}

			BackgroundTask task = new BackgroundTask("EIM add contact", true) {
				public void performTask() {
					try {
						// With copy, the contact is added to toGroup and fromGroup is not used.
						// Otherwise it is moved from fromGroup to toGroup.
						if(copy){
							owner.getClient().getManipulatorContact(1).copyContact(name, toGroup);
						}else{
							owner.getClient().getManipulatorContact(1).moveContact(name, fromGroup, toGroup);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
	}

	protected void renameContact(final String name, final String nick) {
		if (name != null) {
			BackgroundTask task = new BackgroundTask("EIM add contact", true) {
				public void performTask() {
					try {
						// Sets the alias by taking the contact's current properties, putting nick
						// under StrNameAlias and sending the whole map back. An exception from any
						// step is only printed.
						IContact contact = getSingleContact(name);
						Map<String, String> map = contact.getProperties();
						map.put("StrNameAlias", nick);

						owner.getClient().changePropertiesUser(name, map, 1);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
	}

	protected void addContact(final String name, final String group) {
		if (name != null) {
			BackgroundTask task = new BackgroundTask("EIM add contact", true) {
				public void performTask() {
					try {
						if (group == null) {
							// without a group the contact goes to the base group, created first if missing
							String rgroup = BASE_GROUP;
							// In the missing-group branch the contact itself is not added here. It
							// is only recorded as pending for the group before the group is
							// requested.
							if (!owner.getGroupHandler().findGroup(rgroup)) {
								owner.getGroupHandler().addPendingUser(rgroup, name);
								owner.getClient().getManipulatorContact(1).addGroup(rgroup);
							}
							else {
								owner.getClient().getManipulatorContact(1).addContactToList(name, null, rgroup);
							}
						}
						else {
							owner.getClient().getManipulatorContact(1).addContactToList(name, null, group);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
	}

	// notification by the owner that the status of their reply to the other client authorization is being sent
	protected void replytoAuthorization(final AuthorizationReceived auth, final boolean accept) {
		if (auth != null) {
			// The status is set before the message is sent, so it records the choice even if the
			// send later fails.
			auth.setStatus(accept ? AuthorizationReceived.STATUS_ACCEPTED : AuthorizationReceived.STATUS_DENIED);
			BackgroundTask task = new BackgroundTask("EIM add contact", true) {
				public void performTask() {
					try {
						try {
							// Message type 5 is sent for an accept and 6 for a deny, from this
							// account's name to the requesting user, stamped with the current
							// time.
							IMessage msg = new EIMMessage(accept ? 5 : 6, owner.getClient().getName(), auth.getUser(), null, EIMManagerDate.getInstance().getNow());
							if (!owner.getClient().sendMessage(msg)) {
								System.err.println("Failed to send authorization to: " + auth.getUser());
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
	}

	// notification by the other client that they have removed the contact from their list
	private void removedContact(final String name, final String group) {
		// Refreshes the cached list on the calling thread, while the friends-list update itself
		// runs later through Toolbox.invokeLater.
		refreshContactList();
		Runnable onSwing = new Runnable() {
			public void run() {
				ExternalFriend subscriber = owner.getFriendsList().find(name, group);
				if (subscriber != null) {
					owner.getFriendsList().remove(subscriber);
					// Local options are dropped only when the contact is gone from the server
					// entirely. Removing it from one group keeps the options while it remains in
					// another.
					if (!contactExists(name)) {
						LocalOptions lo = owner.getManager().localOptionList.find(owner.getProtocol(), owner.getUsername(), subscriber.getName());
						if (lo != null) {
							owner.getManager().localOptionList.remove(lo);
						}
					}
				}
			}
		};
		Toolbox.invokeLater(onSwing);
	}

	// notification by the other client that they have removed the contact from their list
	protected void removedContact(IContact contact) {
		refreshContactList();
		// Runs refreshContactList, then the private overload, which refreshes again before queuing
		// the friends-list update.
		removedContact(contact.getName(), contact.getGroup());
	}

	// notification by the other client that they have replied to the authorization
	protected void setAuthorization(String name, boolean state) {
		AuthorizationSent current = owner.authorizationSentList.find(name);
		// Only an authorization that is still active is updated. The shared authorization view,
		// when present, is told to update its sent list.
		if (current != null && current.isActive()) {
			current.setStatus(state ? AuthorizationSent.STATUS_ACCEPTED : AuthorizationSent.STATUS_DENIED);
			if (ToolEventHandler.authorization != null) {
				ToolEventHandler.authorization.updateSentClient();
			}
		}
	}

	// notification by the other client that the contact was added or its status changed
	protected void incomingContact(final IContact buddy) {
		refreshContactList();
		Runnable onSwing = new Runnable() {
			public void run() {
				ExternalFriendContainer container = new ExternalFriendContainer(buddy.getName(), buddy.getNickName(), buddy.getGroup(), buddy.getStatus(), buddy.getProperty(JABBER_RESOURCE));
				ExternalFriend friend = owner.getFriendsList().find(container.getName(), container.getGroup());
				boolean nodeUpdate = false;
				// Friends are keyed by name plus group. A contact already known in another group
				// reaches this branch and becomes a second entry that reuses that entry's UID
				// instead of 0.
				if (friend == null) {
					// new contact to the list
					try {
						int UID = 0;
						ExternalFriend exist = owner.getFriendsList().find(container.getName());
						if (exist != null) {
							// the contact exists in another group already
							UID = exist.getNode().getUID();
							// When a contact arrives in a real group, its visitor-group entry is
							// removed locally through removedContact.
							if (exist.getGroup().equalsIgnoreCase(owner.getVisitorGroup())) {
								// remove our caretaker entry for visitor list
								removedContact(container.getName(), exist.getGroup());
							}
						}
						friend = new ExternalFriend(owner, container, UID, true);
						owner.addFriend(friend);
						// A new friend is marked online only when the incoming status is not
						// offline.
						if (container.getStatus() != ExternalClientStatics.STATE_OFFLINE) {
							// notify connection status update
							owner.getAPI().setNodeOnline(friend.getNode().getUID(), true);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				else {
					// existing contact to the list
					if (!friend.isOnline()) {
						if (container.getStatus() != ExternalClientStatics.STATE_OFFLINE) {
							// notify connection status update
							owner.getAPI().setNodeOnline(friend.getNode().getUID(), true);
							nodeUpdate = true;
						}
					}
					else {
						if (container.getStatus() == ExternalClientStatics.STATE_OFFLINE) {
							// notify connection status update
							owner.getAPI().setNodeOnline(friend.getNode().getUID(), false);
							nodeUpdate = true;
						}
					}
					// Any non-offline status also counts as acceptance of a pending authorization
					// sent to this contact.
					if (container.getStatus() != ExternalClientStatics.STATE_OFFLINE) {
						// notify contact authorization status update
						setAuthorization(container.getName(), true);
					}
					// Defaults to a change, and stays true when there is no stored hash or the
					// checksum test throws. It becomes false only when the buddy confirms the
					// stored hash.
					boolean avatarChange = true;
					try {
						PeerDescription desc = friend.getDescription();
						if (desc != null && desc.hash != null) {
							avatarChange = !buddy.isValidPictureChecksum(desc.hash);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					// The picture is fetched only for online friends, and a null icon leaves the
					// container without an avatar.
					if (avatarChange && friend.isOnline()) {
						try {
							IEIMPictureData picData = buddy.getPictureData(true);
							Icon avatar = picData.getIcon();
							if (avatar != null) {
								container.setAvatar(avatar, picData.getChecksum().getChecksum());
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					friend.updateStatus(container, avatarChange);
					// A STATE_CHANGE event is posted for every update of an existing friend,
					// whether or not anything changed.
					owner.getAPI().postEvent(new FriendEvent(friend.getNode().getUID(), FriendEvent.STATE_CHANGE, true));
					if (nodeUpdate) {
						// The File Transfer plug-in is a jar of its own and may not be loaded.
						TransferNode menu = (TransferNode) owner.getAPI().getPeerNodeMenu("File Transfer");
						if (menu != null) {
							menu.nodeUpdate(friend.getNode().getUID(), false);
						}
					}
				}
			}
		};
		Toolbox.invokeLater(onSwing);
	}

	/**
	 * Builds one PeerBlock per deny-list entry, in list order, each with 0 as the last argument.
	 * An empty deny list gives an empty array.
	 */
	protected PeerBlock[] getBlockedContacts() {
		IContactList list = owner.getClient().getDenyList();
		IContact[] contacts = list.getContacts();

		PeerBlock[] blocks = new PeerBlock[contacts.length];
		for (int i = 0; i < contacts.length; i++) {
			blocks[i] = new PeerBlock(owner, contacts[i].getName(), contacts[i].getNickName(), 0);
		}
		return blocks;
	}

	/**
	 * Example: display text "Bob" and name "bob1" give "Bob (bob1)", and equal text and name add
	 * no parenthesis. With a time string the timed template gets that text as %1 and the time as
	 * %2; otherwise the no-time template gets only %1.
	 */
	protected String getToolTip(PeerBlock block) {
		String time = block.getTimeString();
		String str = block.toString();
		if (!str.equals(block.getName())) {
			str += " (" + block.getName() + ")";
		}
		String tip = null;
		if (time != null) {
			tip = tipTemplate;
		}
		else {
			tip = tipNoTimeTemplate;
		}
		tip = Toolbox.replaceAll(tip, "%1", str);
		if (time != null) {
			tip = Toolbox.replaceAll(tip, "%2", time);
		}
		return tip;
	}

	/**
	 * Returns true at once, even for a null name and before the task runs, so the caller never
	 * learns whether the block worked. Selector 3 is also used by removeBlock.
	 */
	protected boolean addBlock(final String name) {
		if (name != null) {
			BackgroundTask task = new BackgroundTask("EIM add block", true) {
				public void performTask() {
					try {
						owner.getClient().getManipulatorContact(3).addContactToList(name, null, null);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
		return true;
	}

	/**
	 * Same contract as addBlock: always true, with the removal done later on a background task.
	 */
	protected boolean removeBlock(final String name) {
		if (name != null) {
			BackgroundTask task = new BackgroundTask("EIM remove block", true) {
				public void performTask() {
					try {
						owner.getClient().getManipulatorContact(3).removeContact(name, null);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.start();
		}
		return true;
	}
}
