/*
 * Keeps a protocol's group nodes in step with its contact list, tracking groups this client asked
 * for until the protocol reports them and queuing contacts that wait for a group to exist.
 * addGroup picks an unused name, records a GroupTracker and sends the request on a background
 * task. When incomingGroupNotification later reports the added group, checkTracking uses up that
 * tracker to choose highlighting and processPending adds the contacts queued for it. Rename and
 * remove requests also run as background tasks, and the group node changes only when the matching
 * notification arrives. All group-name matching ignores case.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IGroup;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Handles the contact groups of a protocol's contact list and keeps the
 * protocol's group nodes in step with them.
 */
public final class ExternalClientGroups {
	private ExternalClient owner;
	private Skin skin;
	private PeerMenuAPI api;
	/**
	 * Contacts waiting for a named group to appear; processPending drains the entries for a group
	 * once its added notification arrives.
	 */
	private final List<ExternalGroupPending> userpending = Collections.synchronizedList(new ArrayList<ExternalGroupPending>());
	/**
	 * Groups requested by addGroup but not yet reported as added; findGroup counts these names as
	 * taken, so a second add cannot reuse one while the first is in flight.
	 */
	private final List<GroupTracker> addPending = Collections.synchronizedList(new ArrayList<GroupTracker>());

	protected ExternalClientGroups(final ExternalClient client) {
		this.owner = client;
		this.api = client.getManager().getAPI();
		this.skin = this.api.skin.getSkin();
	}

	protected void addPendingUser(final String group, final String user) {
		this.userpending.add(new ExternalGroupPending(group, user));
	}

	protected void incomingGroupNotification(final int type, final IGroup group) {
		// The refresh runs on the calling thread before any node update is queued through
		// Toolbox.invokeLater.
		this.owner.getContactHandler().refreshContactList();
		Runnable onSwing = new Runnable() {
			public void run() {
				switch (type) {
				case 11: // group renamed
					ExternalClientGroups.this.api.renameProtocolGroup(ExternalClientGroups.this.owner.getNode(), group.getName(), group.getNewName());
					ExternalClientGroups.this.owner.getFriendsList().renameGroup(group.getName(), group.getNewName());
					break;
				case 12: // group removed
					ExternalClientGroups.this.api.removeProtocolGroup(ExternalClientGroups.this.owner.getNode(), group.getName());
					break;
				case 10: // group added
					// Groups added outside addGroup have no tracker, so they get false; the one
					// flag is passed for both highlight arguments.
					boolean hilight = ExternalClientGroups.this.checkTracking(group);
					ExternalClientGroups.this.api.addProtocolGroup(ExternalClientGroups.this.owner.getNode(), group.getName(), hilight, hilight,
							ExternalClientGroups.this.owner.isDefaultGroup(group.getName()));
					// Runs after the group node exists, so queued contacts land in a group the
					// protocol already knows.
					ExternalClientGroups.this.processPending(group.getName());
					break;
				}
			}
		};
		Toolbox.invokeLater(onSwing);
	}

	private void processPending(final String group) {
		ExternalGroupPending[] list;
		// Copying under the list's lock lets the loop below remove entries without disturbing the
		// iteration.
		synchronized (this.userpending) {
			list = new ExternalGroupPending[this.userpending.size()];
			this.userpending.toArray(list);
		}
		for (int i = 0; i < list.length; i++) {
			// Matching ignores case, so an entry queued for "Work" is added when "work" arrives;
			// entries for other groups stay queued.
			if (group.equalsIgnoreCase(list[i].getGroup())) {
				this.userpending.remove(list[i]);
				this.owner.addContact(list[i].getUser(), group, null, true);
			}
		}
	}

	private boolean checkTracking(final IGroup group) {
		GroupTracker tracker = findPending(group.getName());
		if (tracker != null) {
			// The tracker is dropped so a later notification for the same name gets no highlight.
			this.addPending.remove(tracker);
		}
		return ((tracker != null) && tracker.hilight) ? true : false;
	}

	private GroupTracker findPending(final String group) {
		// addGroup holds this same lock while it picks a name, and Java locks are reentrant, so
		// this call from inside that block does not block itself.
		synchronized (this.addPending) {
			for (int i = 0; i < this.addPending.size(); i++) {
				if (((this.addPending.get(i)).name).equalsIgnoreCase(group)) {
					return this.addPending.get(i);
				}
			}
			return null;
		}
	}

	protected String getDefaultGroup() {
		// Returns the first child node the owner treats as default, or null when there is none.
		PeerNodeWrapper[] list = this.owner.getNode().getChildren();
		for (int i = 0; i < list.length; i++) {
			final String name = list[i].getName();
			if (this.owner.isDefaultGroup(name)) {
				return name;
			}
		}
		return null;
	}

	protected boolean findGroup(final String group) {
		if (this.findPending(group) != null) {
			return true;
		}
		Enumeration e = this.owner.getContactHandler().getContactList().getGroups();
		while (e.hasMoreElements()) {
			final String name = (String) e.nextElement();
			if (group.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private String getNewGroupName() {
		// With base B it returns B if free, else B(2), B(3) and so on, with no space, until
		// findGroup reports a name unused.
		final String base = this.skin.findStringTableEntry("friend.new.group");
		this.owner.getContactHandler().getContactList().getGroups();
		if (!this.findGroup(base)) {
			return base;
		}
		int index = 2;
		while (true) {
			final String current = base + '(' + index + ')';
			if (!this.findGroup(current)) {
				return current;
			}
			index++;
		}
	}

	protected void renameGroup(final PeerNodeWrapper group, final String newName) {
		BackgroundTask task = new BackgroundTask("EIM rename group", true) {
			public void performTask() {
				try {
					// Failures are only printed; the node is renamed only when the rename
					// notification comes back.
					ExternalClientGroups.this.owner.getClient().getManipulatorContact(1).renameGroup(group.getName(), newName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
	}

	protected void addGroup(final boolean hilight) {
		BackgroundTask task = new BackgroundTask("EIM add group", true) {
			public void performTask() {
				GroupTracker tracker = null;
				try {
					final String name;
					// The tracker is added before the request so the group-added notification
					// always finds it. On failure the tracker is dropped and the error printed.
					synchronized (ExternalClientGroups.this.addPending) {
						// Choosing the name and recording the tracker under one lock keeps two
						// concurrent adds from picking the same name.
						name = ExternalClientGroups.this.getNewGroupName();
						tracker = new GroupTracker(name, hilight);
						ExternalClientGroups.this.addPending.add(tracker);
					}
					// The request is sent outside the lock so other threads are not held up while
					// it runs.
					ExternalClientGroups.this.owner.getClient().getManipulatorContact(1).addGroup(name);
				} catch (Exception e) {
					if (tracker != null) {
						// Dropping the tracker frees its name for the next add.
						ExternalClientGroups.this.addPending.remove(tracker);
					}
					e.printStackTrace();
				}
			}
		};
		task.start();
	}

	protected void removeGroup(final String name) {
		BackgroundTask task = new BackgroundTask("EIM remove group", true) {
			public void performTask() {
				try {
					// Failures are only printed; the node is removed only on the removal
					// notification.
					ExternalClientGroups.this.owner.getClient().getManipulatorContact(1).removeGroup(name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
	}

	/**
	 * Records a requested group name and whether its node should be highlighted when it appears.
	 */
	private static class GroupTracker {
		private String name;
		private boolean hilight;

		private GroupTracker(final String name, final boolean hilight) {
			this.name = name;
			this.hilight = hilight;
		}
	}

}
