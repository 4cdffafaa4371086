package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JFrame;

import qnext.client.account.AccountSearchDialog;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

/**
 * Dialog for adding a peer by numeric uid into a chosen group. It listens for peer events so the
 * group list stays current while it is open.
 */
public class AddPeerDialog implements ApplicationCallback, PeerEventListener {
	/**************************************************************************
	 * members
	 **************************************************************************/
	private QnextServerCore app = null;
	private SkinDialog dialog = null;
	private InstanceComboBox groupBox = null;
	private InstanceTextField accountField = null;
	private StatusControl statusControl = null;
	private String peerName = "";
	/**
	 * True while an AddContactWorker is running. Guards against starting a second add and against
	 * resetting the fields mid-add.
	 */
	private boolean busy = false;

	/**************************************************************************
	 * constructor
	 **************************************************************************/
	public AddPeerDialog(QnextServerCore app, PeerNode peer, JFrame parent) {
		// validate thread
		Skin.validateThread();

		// initialize members
		this.app = app;
		// The peer's name is matched case-insensitively against group names by refreshGroups to
		// preselect a group.
		if (peer != null)
			peerName = peer.getName();

		// build the dialog
		try {
			buildDialog(parent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// add listener
		dialog.addSkinFrameListener(new SkinFrameAdapter() {
			// Hiding the window disposes it and unregisters the listener. After that, show() does
			// nothing and isOpen() is false, so a new AddPeerDialog is needed.
			public void windowHidden() {
				close();
			}
		});
	}

	/**************************************************************************
	 * compact interface
	 **************************************************************************/
	public synchronized void show() {
		// validate thread
		Skin.validateThread();

		// test for valid dialog
		if (dialog != null) {
			// reset dialog dynamic variables
			if (!dialog.isVisible() && !busy) {
				// Fields are cleared only when opening from hidden with no add in progress, so a
				// pending entry survives a second show() call.
				resetAndShow();
			}

			// show the dialog
			dialog.setVisible(true);
		}
	}

	public void hide() {
		// validate thread
		Skin.validateThread();

		// test for valid dialog
		if (dialog != null) {
			// hide the dialog
			dialog.setVisible(false);
		}
	}

	/**
	 * True until close() runs; hiding the window also triggers close().
	 */
	public boolean isOpen() {
		// return status
		return dialog != null;
	}

	public void close() {
		// validate thread
		Skin.validateThread();

		// test for valid dialog
		if (dialog != null) {
			// we're no longer a peer event listener
			app.peerEventHandler.removeListener(this);

			// close the dialog
			dialog.dispose();

			// free the reference
			dialog = null;
		}
	}

	/**************************************************************************
	 * method to reset the dialog contents
	 **************************************************************************/
	private void resetAndShow() {
		// refresh the groups
		refreshGroups();

		// reset account text
		accountField.setText("");
		// Focus goes to the uid field so the user can type straight away after opening.
		accountField.requestFocusInWindow();
	}

	/**************************************************************************
	 * implement PeerEventListener
	 **************************************************************************/
	public void updateEvent(PeerEvent event) {
		// sainity check
		if (groupBox == null)
			return;

		// cast the event
		if (event instanceof FriendEvent) {
			// parse the event
			FriendEvent fe = (FriendEvent) event;
			// Only these three reasons refresh the list. The current selection is copied into
			// peerName first so refreshGroups reselects the same group by name.
			if (fe.getReason() == FriendEvent.GROUP_REMOVED || fe.getReason() == FriendEvent.GROUP_RENAMED || fe.getReason() == FriendEvent.GROUP_ADDED) {
				// sync access
				synchronized (this) {
					// get the current contact name
					peerName = (String) groupBox.getSelectedItem();

					// refresh the groups
					refreshGroups();
				}
			}
		}
	}

	/**************************************************************************
	 * internal method to refresh the list of groups
	 **************************************************************************/
	private void refreshGroups() {
		// validate thread
		Skin.validateThread();

		// get account
		Account account = app.getAccountManager().getCurrentEntry();

		// test for valid combo
		if (groupBox != null) {
			// get the list of groups
			ArrayList groups = account.getPeers().getGroupChildren();

			// make a copy of the current index
			int selIndex = groupBox.getSelectedIndex();
			// Set when a group name equals peerName, ignoring case. If several match, the last one
			// added stays selected.
			boolean contactFound = false;

			// clear the existing list of items
			groupBox.removeAllItems();

			// add the new groups
			for (int i = 0; i < groups.size(); i++) {
				// get the name of the current group
				String name = ((PeerNode) groups.get(i)).getName();

				// add the item to the list of groups
				groupBox.addItem(name);

				// test for the target peer list
				if (name.equalsIgnoreCase(peerName)) {
					// Picks the target group as it is added, so the old index fallback below is
					// skipped.
					groupBox.setSelectedItem(name);
					contactFound = true;
				}
			}

			// test for group found
			if (!contactFound) {
				// calculate a new index
				selIndex = Math.min(Math.max(selIndex, 0), groupBox.getItemCount() - 1);

				// apply the index
				groupBox.setSelectedIndex(selIndex);
			}
		}

		// When no group matched, the old index is clamped into range. For example, index 5 with 3
		// groups gives 2, and -1 gives 0. With no groups at all the result is -1.
		return;
	}

	/**************************************************************************
	 * method to set/reset the busy state
	 **************************************************************************/
	private synchronized void setBusy(boolean busyState) {
		// validate thread
		Skin.validateThread();

		// reset the busy flag
		busy = !busyState;
	}

	/**************************************************************************
	 * internal method to build the dialog
	 **************************************************************************/
	private void buildDialog(JFrame parent) throws Exception {
		// build the template
		dialog = new SkinDialog(app.skin, this, parent != null ? parent : app.getFrame(), "ADD_QNEXT_PEER", false, null);

		// stash the contact field
		accountField = dialog.getSkinContentPane().findComponent("ADD_QNEXT_PEER.account", InstanceTextField.class);

		// stash the combobox
		groupBox = dialog.getSkinContentPane().findComponent("ADD_QNEXT_PEER.groups", InstanceComboBox.class);

		// prepare for status reporting
		InstanceLabel instanceLabel = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		statusControl = new StatusControl(instanceLabel);
		// Identity 2 is the one showError passes to setTimedStatus. showInfo uses 0, which is not
		// registered here.
		statusControl.registerIdentity(2, "error", app.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0)));

		// add the peer event listener
		app.peerEventHandler.addListener(this);

		return;
	}

	/**************************************************************************
	 * internal method to report status
	 **************************************************************************/
	protected void setStatus(String status) {
		// Also called from AddContactWorker's thread; unlike most methods here it does no thread
		// check.
		statusControl.setStatus(status);
	}

	/**************************************************************************
	 * internal method to report info
	 **************************************************************************/
	protected void showInfo(String info) {
		// clear status
		statusControl.setStatus("");

		// report info
		statusControl.setTimedStatus(0, info);
	}

	/**************************************************************************
	 * internal method to report error
	 **************************************************************************/
	protected void showError(String error) {
		// clear status
		statusControl.setStatus("");

		// report error
		statusControl.setTimedStatus(2, error);
	}

	/**************************************************************************
	 * interface implementation
	 **************************************************************************/
	public synchronized void parseAction(InstanceQuery query, String[] path, int entry) {
		// validate thread
		Skin.validateThread();

		// test for a command entry
		if (entry > 2) {
			// get the command first
			String command = path[2];

			// test for add
			if (command.equalsIgnoreCase("add")) {
				// test for non-busy
				if (!busy) {
					// start a worker thread
					setBusy(false);
					// setBusy stores the inverse of its argument, so setBusy(false) sets busy to
					// true. The worker's finally block calls setBusy(true) to clear it.
					new AddContactWorker().start();
				}
			} else if (command.equalsIgnoreCase("search")) {
				// get title, header, and help
				String title = app.skin.findStringTableEntry("search.contact.title");
				String header = app.skin.findStringTableEntry("search.header.add.friend");
				String help = app.skin.findStringTableEntry("search.help.contact");

				// open the search dialog
				AccountSearchDialog asd = new AccountSearchDialog(app, dialog.getFrame(), title, header, help);
				// The search dialog is shown and disposed before reading the selection. Picking a
				// record fills the field and starts an add right away.
				asd.showAndDispose();
				DataRecord record = asd.getSelected();
				if (record != null && !busy) {
					// populate the text field
					accountField.setText(record.getValue1());

					// start a worker thread
					setBusy(false);
					new AddContactWorker().start();
				}
			}
		}
	}

	/**************************************************************************
	 * report the peer add result
	 **************************************************************************/
	public void reportAddResult(PeerNode parent, PeerNode peer) {
		// test for self add
		if (peer.getUID() == app.getActiveUid())
			showError(app.skin.findStringTableEntry("addpeer.Self.Error"));

		// make sure the node exists in the peer list
		if (app.qnextApp.getUserTree().addFriend(parent, peer.getName(), peer.getUID(), true))
			showInfo(Toolbox.replaceAll(Toolbox.replaceAll(app.skin.findStringTableEntry("addpeer.Friend"), "%1", peer.getName()), "%2", Integer.toString(peer.getUID())));
		else
			showError(Toolbox.replaceAll(Toolbox.replaceAll(app.skin.findStringTableEntry("addpeer.Friend.Error"), "%1", peer.getName()), "%2", Integer.toString(peer.getUID())));

		return;
	}

	/**************************************************************************
	 * worker thread to add a contact
	 **************************************************************************/
	private class AddContactWorker extends Thread {
		/***********************************************************************
		 * member variables
		 ***********************************************************************/
		private PeerNode group = null;
		/**
		 * Stays 0 when the field is empty or not a number; run() rejects 0 as an invalid format.
		 */
		private int peerId = 0;

		/***********************************************************************
		 * constructor
		 ***********************************************************************/
		public AddContactWorker() {
			// call superclass
			super();

			// set the thread name
			this.setName("Add contact worker thread");

			// get the group name
			String groupName = (String) groupBox.getSelectedItem();

			// get a handle to the friends group
			group = app.getAccountManager().getCurrentEntry().getPeers().getFriendsNode().findGroup(groupName);
			// An unknown or null group name falls back to the friends node itself.
			if (group == null)
				group = app.getAccountManager().getCurrentEntry().getPeers().getFriendsNode();

			// initialize the peer id
			try {
				// Read here because the constructor runs on the calling UI thread before start().
				// A parse failure is swallowed and leaves peerId at 0.
				peerId = Integer.valueOf(accountField.getText().trim()).intValue();
			} catch (Throwable t) {
			}
		}

		/***********************************************************************
		 * run method
		 ***********************************************************************/
		public void run() {
			// The early returns below still pass through finally, so changes are always committed
			// and busy is always released.
			try {
				// sainity check the uid
				if (peerId == 0)
					throw (new NumberFormatException("Invalid format"));

				// test for self
				if (peerId == app.getActiveUid()) {
					// get the report text
					String report = app.skin.findStringTableEntry("addpeer.Self.Error");

					// report the self add failure
					showError(report);

					// reset the user account
					new SWOP(SWOP.OP_SET_TEXT_COMPONENT, accountField, "", true).go();

					// exit stage left
					return;
				}

				// test for known peer
				if (group.findChild(peerId) != null) {
					// update the status
					showError(app.skin.findStringTableEntry("addpeer.The_account_already"));

					// reset the user account
					new SWOP(SWOP.OP_SET_TEXT_COMPONENT, accountField, "", true).go();

					// exit stage left
					return;
				}

				// report the status
				setStatus(app.skin.findStringTableEntry("addpeer.Querying_server_for"));

				// query for the user name
				ServerResponse response = app.serverLayer.userName(peerId);

				// test response
				int errorCode = response.getErrorCode();
				// Any error code other than 1 is reported as a failure for this uid, and nothing
				// is added.
				if (errorCode != ErrorCodes.OPERATION_COMPLETED) {
					// get the format string from the string table
					String format = app.skin.findStringTableEntry("addpeer.Unable_to_access_an");

					// report the error
					showError(Toolbox.replaceAll(format, "%1", Integer.toString(peerId)));

					// exit stage left
					return;
				}

				// stash the data locally
				String userName = (String) response.getServerData();

				// make sure the new peer id exists on the friends list
				NodeTreeManager userTree = app.getAccountManager().getCurrentEntry().getPeers();
				PeerNode peer = new PeerNodeClient(userTree, userName, peerId, 22);

				// remove the account from banned list, if exists
				app.getAccountManager().getCurrentEntry().getBanned().removeBan(peerId);

				// find the node in the user tree
				PeerNode foundPeer = userTree.findNodeByUid(peer.getUID());

				// determine if we should do a direct add
				boolean directAdd = foundPeer != null && foundPeer.isOnline() && foundPeer.isKnownPeer();

				// test for direct add attempt
				if (directAdd) {
					// Direct grouping is used only for a node already in the tree that is online
					// and known; every other case goes through reportAddResult.
					app.qnextApp.getUserTree().moveNode(foundPeer, group, true, true);
					setStatus("");
				} else
					reportAddResult(group, peer);

				// reset the user account
				new SWOP(SWOP.OP_SET_TEXT_COMPONENT, accountField, "", true).go();
			} catch (NumberFormatException nfe) {
				// report the error
				showError(app.skin.findStringTableEntry("addpeer.Invalid_format_for_an"));
			} finally {
				// commit changes
				app.notifyConfigChanged();

				// release the busy state
				Toolbox.invokeAndWait(new Runnable() {
					// setBusy validates the thread, so it is run through Toolbox.invokeAndWait
					// rather than directly on the worker thread.
					public void run() {
						setBusy(true);
					}
				});
			}

			return;
		}
	}
}
