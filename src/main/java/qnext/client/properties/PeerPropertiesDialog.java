/*
 * Shows one peer's profile fields, sharing lists, connections and proxy entries in a skinned
 * dialog, and keeps them current. loadPeer first rewrites the widgets from an empty placeholder,
 * then startRefresh creates a PropertyQueryThread whose answer is expected back through setData. A
 * daemon RefreshThread polls every two seconds while the dialog is visible and no forced query is
 * pending. All widget writes go through PropertyUpdater, run with Toolbox.invokeAndWait, so the
 * calling thread blocks until the GUI is updated. The busy flag, changed under this object's
 * monitor, allows one forced query at a time; close() stops the poller.
 */
package qnext.client.properties;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import qnext.client.server.QnextServerCore;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.Account;
import qnext.client.user.SubscriberNode;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;

/**
 * Dialog to display and update the properties of a peer.
 */
public class PeerPropertiesDialog implements ApplicationCallback
{
	/**
	 * Serves both as the skin identifier of the dialog and as the prefix of every component name
	 * looked up in initComponents, for example "PEER_PROPERTIES.uid".
	 */
	private static final String id = "PEER_PROPERTIES";
	/**
	 * Zero means no peer has been loaded yet, and RefreshThread skips its polling round while it
	 * is zero.
	 */
	private int accountUid = 0;
	private String username = "";
	private QnextServerCore server;

	private SkinDialog dialog = null;
	private InstanceLabel statusLabel = null;
	private InstanceQuery okButton = null;
	/**
	 * Set by startRefresh and cleared only by setData with forceRefresh; while it is true, further
	 * startRefresh calls do nothing and RefreshThread skips its rounds.
	 */
	private boolean busy = false;

	private InstanceTextField uidField = null;
	private InstanceTextField userField = null;
	private InstanceTextField firstNameField = null;
	private InstanceTextField middleNameField = null;
	private InstanceTextField lastNameField = null;
	private InstanceTextField emailField = null;
	private InstanceTextField genderField = null;
	private InstanceTextField dobField = null;
	private InstanceTextField statusField = null;
	private InstanceTextField addressField = null;
	private InstanceTextField cityField = null;
	private InstanceTextField stateField = null;
	private InstanceTextField countryField = null;
	private InstanceTextField zipField = null;
	private InstanceTextField homeField = null;
	private InstanceTextField businessField = null;
	private InstanceTextField cellField = null;
	private InstanceTextField faxField = null;

	private InstanceList sharesWithList = null;
	private InstanceList sharedFromList = null;
	private InstanceList connectionsList = null;
	private InstanceList proxyList = null;

	/**
	 * Marks that the pending query came from the update action, so parseAction refuses a second
	 * update until the flag is cleared by a later startRefresh(false, ...) or onUsernameChanged.
	 */
	private boolean updateInProgress = false;
	private RefreshThread refreshThread = null;

	/**
	 * Must be called on the GUI thread, which Skin.validateThread checks. The poller starts before
	 * the components exist; it copes because it checks dialog for null. A failure in
	 * initComponents is only printed, so the object is still built with whatever components were
	 * found before the failure.
	 */
	public PeerPropertiesDialog(QnextServerCore server)
	{
		Skin.validateThread();

		this.server = server;

		refreshThread = new RefreshThread(this);
		refreshThread.start();

		try
		{
			initComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected QnextServerCore getServer()
	{
		return server;
	}

	public void loadPeer(int accountUid, String username)
	{
		Skin.validateThread();

		this.accountUid = accountUid;
		this.username = username;
		// Builds a PropertyData for uid 0 without calling refresh, and passes forceRefresh so
		// every text field is rewritten before the real answer arrives.
		updateDialog(new PropertyData(this, 0), false, true, false);
		// A plain reload rather than an update: updateInProgress becomes false and OK stays
		// disabled until setData reports the answer.
		startRefresh(false, true);
		if (dialog != null)
			dialog.setVisible(true);
	}

	/**
	 * Synchronized with the busy reset in setData, so the test and set of busy cannot interleave
	 * with it. updateInProgress is assigned even when a query is already pending.
	 */
	private synchronized void startRefresh(boolean updateInProgress, boolean disableOk)
	{
		this.updateInProgress = updateInProgress;

		if (!busy)
		{
			busy = true;
			if (disableOk)
				okButton.getBaseComponent().setEnabled(false);
			new PropertyQueryThread(this, accountUid, updateInProgress);
		}
	}

	public boolean isDialogVisible()
	{
		return (dialog != null && dialog.isVisible());
	}

	/**
	 * Repeats loadPeer with the current uid and name, which also shows the dialog again.
	 */
	public void reload()
	{
		loadPeer(accountUid, username);
	}

	public void hide()
	{
		Skin.validateThread();

		if (dialog != null)
			dialog.setVisible(false);
	}

	public void close()
	{
		Skin.validateThread();

		refreshThread.requestStop();
		// requestStop wakes the poller out of its two-second wait at once, so it leaves its loop
		// without sleeping out the rest of the interval.
		if (dialog != null)
			dialog.dispose();
	}

	public void onUsernameChanged(int accountUid, String username)
	{
		Skin.validateThread();

		// Acts only when the visible dialog shows this very account and the name really differs,
		// so events for other peers or repeated names are ignored.
		if (dialog != null && accountUid == this.accountUid && dialog.isVisible() && !username.equals(this.username))
		{
// The account's user name changed, update the dialog only if the dialog is showing
// this account.

			updateInProgress = false;
			this.username = username;

			// textOnly rewrites only the user field, so passing null data is allowed:
			// PropertyUpdater returns before it reads data.
			updateDialog(null, false, false, true);
		}
	}

	/**
	 * The action counts only when args[2] is "update". It is ignored while OK is disabled, which
	 * covers a pending query and temporary or external uids.
	 */
	public void parseAction(InstanceQuery query, String[] args, int argCount)
	{
		Skin.validateThread();

		if (argCount > 2 && args[2].equalsIgnoreCase("update"))
		{
			if (okButton.getBaseComponent().isEnabled())
			{
				if (!updateInProgress)
					startRefresh(true, true);
				else
					showStatus(server.skin.findStringTableEntry("prop.the.information.is"));
			}
		}
	}

	protected void showStatus(String s)
	{
		if (statusLabel != null)
			new SWOP(SWOP.OP_SET_TEXT_LABEL, statusLabel, s, true).go();
	}

	/**
	 * Called from background threads. forceRefresh marks the end of a forced query: busy is
	 * cleared and OK is enabled unless the uid is a temporary e-mail uid or an external subscriber
	 * uid.
	 */
	protected void setData(PropertyData data, boolean saveName, boolean forceRefresh)
	{
		if (forceRefresh)
		{
			synchronized (this)
			{
				busy = false;
			}

			boolean okEnabled = (!EmailPeerNode.isTempUid(accountUid) && !SubscriberNode.isExternalUID(accountUid));
			new SWOP(SWOP.OP_ENABLE_COMPONENT, okButton, new Boolean(okEnabled), true).go();
		}

		// A null data only resets busy and the OK button and leaves the widgets as they are.
		if (data != null)
			updateDialog(data, saveName, forceRefresh, false);
	}

	/**
	 * Blocks the caller until PropertyUpdater has run on the GUI thread. Any exception is dropped,
	 * so a failed update leaves the widgets unchanged.
	 */
	private void updateDialog(PropertyData data, boolean saveName, boolean forceRefresh, boolean textOnly)
	{
		try
		{
			Toolbox.invokeAndWait(new PropertyUpdater(data, saveName, forceRefresh, textOnly));
		}
		catch (Exception ignored)
		{
		}
	}

// Initializes the property dialog's GUI.

	private void initComponents() throws Exception
	{
		dialog = new SkinDialog(server.skin, this, null, id, false, null);

		statusLabel = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class, true);

		// Unlike the other lookups, the OK button is found by its bare name "ok" with no type
		// argument and no id prefix.
		okButton = dialog.getSkinContentPane().findComponent("ok", true);

		uidField = dialog.getSkinContentPane().findComponent(id+".uid", InstanceTextField.class, true);
		userField = dialog.getSkinContentPane().findComponent(id+".user", InstanceTextField.class, true);
		firstNameField = dialog.getSkinContentPane().findComponent(id+".firstname", InstanceTextField.class, true);
		middleNameField = dialog.getSkinContentPane().findComponent(id+".middlename", InstanceTextField.class, true);
		lastNameField = dialog.getSkinContentPane().findComponent(id+".lastname", InstanceTextField.class, true);
		emailField = dialog.getSkinContentPane().findComponent(id+".email", InstanceTextField.class, true);
		genderField = dialog.getSkinContentPane().findComponent(id+".gender", InstanceTextField.class, true);
		dobField = dialog.getSkinContentPane().findComponent(id+".dob", InstanceTextField.class, true);
		statusField = dialog.getSkinContentPane().findComponent(id+".userstate", InstanceTextField.class, true);
		addressField = dialog.getSkinContentPane().findComponent(id+".address", InstanceTextField.class, true);
		cityField = dialog.getSkinContentPane().findComponent(id+".city", InstanceTextField.class, true);
		stateField = dialog.getSkinContentPane().findComponent(id+".state", InstanceTextField.class, true);
		countryField = dialog.getSkinContentPane().findComponent(id+".country", InstanceTextField.class, true);
		zipField = dialog.getSkinContentPane().findComponent(id+".zip", InstanceTextField.class, true);
		homeField = dialog.getSkinContentPane().findComponent(id+".home", InstanceTextField.class, true);
		businessField = dialog.getSkinContentPane().findComponent(id+".business", InstanceTextField.class, true);
		cellField = dialog.getSkinContentPane().findComponent(id+".cell", InstanceTextField.class, true);
		faxField = dialog.getSkinContentPane().findComponent(id+".fax", InstanceTextField.class, true);

		sharesWithList = dialog.getSkinContentPane().findComponent(id+".shares", InstanceList.class, true);
		sharedFromList = dialog.getSkinContentPane().findComponent(id+".shared", InstanceList.class, true);
		connectionsList = dialog.getSkinContentPane().findComponent(id+".connections", InstanceList.class, true);
		proxyList = dialog.getSkinContentPane().findComponent(id+".proxy", InstanceList.class, true);
	}

	private class RefreshThread extends Thread
	{
		private boolean stopRequested = false;
		private PeerPropertiesDialog owner;

		public RefreshThread(PeerPropertiesDialog owner)
		{
			// Runs in the server's utilityThreads group as a daemon, so it does not keep the
			// process alive.
			super(server.utilityThreads, "Property Refresh");

			this.owner = owner;

			setDaemon(true);
		}

		public synchronized void requestStop()
		{
			stopRequested = true;
			this.notifyAll();
		}

		@Override
		public void run()
		{
			while (!stopRequested)
			{
				// Only the wait holds this thread's monitor, so requestStop() from the GUI thread never
				// blocks while setData() waits for that thread; wait() wakes at once on requestStop().
				synchronized (this)
				{
					try
					{
						this.wait(2000);
					}
					catch (InterruptedException ignored)
					{
					}
				}

				// Skipped rounds still loop back into the wait, so polling resumes by itself once
				// a peer is loaded, the dialog is shown again or busy clears.
				if (accountUid == 0 || dialog == null || !dialog.isVisible() || busy)
					continue;

				PropertyData data = new PropertyData(owner, accountUid);
				// The query runs on this poller thread. setData is then given forceRefresh false,
				// so only the status and the lists are refreshed, and busy and OK are left alone.
				data.refresh();
				setData(data, false, false);
			}
		}
	}

	private class PropertyUpdater implements Runnable
	{
		private PropertyData data;
		private boolean saveName;
		private boolean forceRefresh;
		private boolean textOnly;

		public PropertyUpdater(PropertyData data, boolean saveName, boolean forceRefresh, boolean textOnly)
		{
			this.data = data;
			this.saveName = saveName;
			this.forceRefresh = forceRefresh;
			this.textOnly = textOnly;
		}

		@Override
		public void run()
		{
			// Used by onUsernameChanged to refresh just the displayed name from the username
			// field.
			if (textOnly)
			{
				userField.setText(username);

				return;
			}

			// A forced refresh rewrites every profile field. Polls skip this block, so fields the
			// user is looking at are not reset every two seconds.
			if (forceRefresh)
			{
				// null when the account is not among the current entry's peers; the rename and
				// description steps below then do nothing.
				PeerNode node = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(data.acctUID);

				if (saveName)
				{
// Store the new user name and pass it on to the user tree and the peer entry.

					username = data.username;
					// The user tree is renamed only when its node's name differs, which avoids
					// needless renames on every forced refresh.
					if (node != null && !node.getName().equals(data.username))
						server.qnextApp.getUserTree().renameNode(node, data.username);

					PeerEntry peerEntry = server.getAccountManager().getCurrentEntry().getBanned().findBan(data.acctUID);
					if (peerEntry != null)
						peerEntry.setName(data.username);

					userField.setText(data.username);
				}
				else
				{
// Show the stored user name, unless we are dealing with an external subscriber.

					if (SubscriberNode.isExternalUID(data.acctUID))
						userField.setText(data.username);
					else
						userField.setText(username);
				}

				if (SubscriberNode.isExternalUID(data.acctUID))
				{
// No UID to display for external subscribers.

					uidField.setText("");
				}
				else if (EmailPeerNode.isTempUid(data.acctUID))
				{
// No UID for e-mail peers.

					uidField.setText("");
				}
				else
					uidField.setText(data.uid);
				firstNameField.setText(data.firstname);
				middleNameField.setText(data.middlename);
				lastNameField.setText(data.lastname);
				emailField.setText(data.email);
				genderField.setText(data.gender);
				dobField.setText(data.dob);
				addressField.setText(data.address);
				cityField.setText(data.city);
				stateField.setText(data.state);
				countryField.setText(data.country);
				zipField.setText(data.zip);
				homeField.setText(data.home);
				businessField.setText(data.business);
				cellField.setText(data.cell);
				faxField.setText(data.fax);

				// The cached description is keyed by the uid as a decimal string. The phone is
				// picked from home, cell and business in that order, which differs from the field
				// order.
				if (node != null && node.isPeerClient())
				{
// Update the cached description of this peer.

					PeerDescription description = PeerDescriptionLookup.get(Integer.toString(node.getUID()));
					if (description == null)
						description = new PeerDescription();
					description.email = data.email;
					description.name = Account.joinNonEmpty(data.firstname, data.middlename, data.lastname);
					description.phone = Account.firstNonEmpty(data.home, data.cell, data.business);

					PeerDescriptionLookup.put(Integer.toString(node.getUID()), description);
				}

// Synchronize with user tree.

				server.qnextApp.getUserTree().repaint();
			}

			// Unforced polls rewrite the status only when its text changed, so an unchanged status
			// is not reset on every round.
			if (!data.status.equals(statusField.getText()) || forceRefresh)
				statusField.setText(data.status);

			// Selections are restored by position only when that index still exists. For example,
			// index 3 is dropped if the new list has two items, and -1, meaning no selection, is
			// never restored.
			int selectedIndex = sharedFromList.getSelectedIndex();
			sharedFromList.setListData(data.shareFrom.toArray());
			if (selectedIndex >= 0 && selectedIndex < sharedFromList.getModel().getSize())
				sharedFromList.setSelectedIndex(selectedIndex);

			selectedIndex = sharesWithList.getSelectedIndex();
			sharesWithList.setListData(data.shareWith.toArray());
			if (selectedIndex >= 0 && selectedIndex < sharesWithList.getModel().getSize())
				sharesWithList.setSelectedIndex(selectedIndex);

			selectedIndex = connectionsList.getSelectedIndex();
			// connects and proxy are passed to setListData as they are, while the two share lists
			// are first converted with toArray.
			connectionsList.setListData(data.connects);
			if (selectedIndex >= 0 && selectedIndex < connectionsList.getModel().getSize())
				connectionsList.setSelectedIndex(selectedIndex);

			selectedIndex = proxyList.getSelectedIndex();
			proxyList.setListData(data.proxy);
			if (selectedIndex >= 0 && selectedIndex < proxyList.getModel().getSize())
				proxyList.setSelectedIndex(selectedIndex);
		}
	}
}
