package qnext.client.contacts;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.AccountSource;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

// Email account dialog
public class EmailAccountDialog implements ApplicationCallback, Comparator<Object>, ListSelectionListener, ActionListener {

	// Server core
	private QnextServerCore server = null;

	// Retrieved contacts, null until retrieved
	private DataRecord[] accounts = null;

	// Dialog
	private SkinDialog dialog = null;

	private InstanceTextField usernameField = null;
	private InstancePassword passwordField = null;
	private InstanceButton okButton = null;
	private InstanceToolIcon synchronizeButton = null;
	private InstanceCheckBox synchronizeStartCheckBox = null, defaultListCheckBox = null;
	private InstanceList visibleList = null, hiddenList = null;
	private InstanceToolIcon leftButton = null, rightButton = null;

	private StatusControl status = null;

	// If synchronising or not
	private volatile boolean retrieving = false;

	// Protocol name
	private String protocolName;

	// Protocol code
	private int protocol;

	// Contacts lists
	private List<DataRecord> visibleItems = Collections.synchronizedList(new ArrayList<DataRecord>());
	private List<DataRecord> hiddenItems = Collections.synchronizedList(new ArrayList<DataRecord>());

	// Creating new or editing
	private boolean editing = false;

	private AccountSource account;

	private String username;

	private String password;

	// Create new account for protocol
	public EmailAccountDialog(QnextServerCore server, JFrame parentFrame, int protocol) {
		super();

		Skin.validateThread();

		this.server = server;
		this.protocol = protocol;
		this.protocolName = protocolName(protocol);

		try {
			buildDialog(parentFrame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Edit account
	public EmailAccountDialog(QnextServerCore server, JFrame parentFrame, AccountSource account) {
		super();

		Skin.validateThread();

		this.server = server;
		this.protocol = account.getProtocol();
		this.account = account;

		this.protocolName = protocolName(protocol);

		// Editing, e.g. not creating
		editing = true;

		try {
			buildDialog(parentFrame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The returned name builds the string table keys "email.protocol.<name>"; any code outside
	 * 1..5 gives "?".
	 */
	public static String protocolName(int code) {
		switch (code) {
		case AccountSource.GMAIL:
			return "gmail";
		case AccountSource.MSN:
			return "msn";
		case AccountSource.AOL:
			return "aol";
		case AccountSource.DOTMAC:
			return "dotMac";
		case AccountSource.YAHOO:
			return "yahoo";
		}
		return "?";
	}

	// Show the modal dialog, then dispose it once hidden
	public synchronized void close() {
		Skin.validateThread();

		if (dialog != null) {
			dialog.setVisible(true);
			dialog.dispose();
		}
	}

	// Return accounts if any
	public DataRecord[] getAccounts() {
		return accounts;
	}

	/**
	 * True once contacts were loaded from the account or fetched from the server, even when the
	 * result is empty.
	 */
	public boolean hasAccounts() {
		return (accounts != null);
	}

	/**
	 * A null accounts array means nothing is loaded yet, which locks the lists and OK and leaves
	 * the username open.
	 */
	private void updateControls() {
		// Can only enter username when creating a new account
		usernameField.setEnabled(!editing && accounts == null);

		// OK enabled once contacts are available
		okButton.setEnabled(accounts != null);

		// Enabled if have accounts to work with still
		visibleList.setEnabled(accounts != null);
		hiddenList.setEnabled(accounts != null);
	}

	// Read existing account into dialog
	private void loadAccount() {

		usernameField.setText(account.getUsername());
		passwordField.setText(account.getPassword());

		visibleList.requestFocusInWindow();

		username = account.getUsername();
		password = account.getPassword();

		// Get items so can add to already loaded contacts list
		for (int i = 0; i < account.getVisibleEntries().length; i++) {
			visibleItems.add(account.getVisibleEntries()[i]);
		}
		for (int i = 0; i < account.getHiddenEntries().length; i++) {
			hiddenItems.add(account.getHiddenEntries()[i]);
		}

		// Combine both lists into the contacts array
		accounts = new DataRecord[visibleItems.size() + hiddenItems.size()];
		for (int i = 0; i < visibleItems.size(); i++)
			accounts[i] = visibleItems.get(i);
		for (int i = 0; i < hiddenItems.size(); i++)
			accounts[i + visibleItems.size()] = hiddenItems.get(i);

		// Refresh lists
		refreshLists();

		// Focus on the visible list
		visibleList.requestFocusInWindow();
	}

	// Selection changed in list
	public void valueChanged(ListSelectionEvent e) {
		leftButton.setEnabled(hiddenList.getSelectedIndices().length > 0);
		rightButton.setEnabled(visibleList.getSelectedIndices().length > 0);
	}

	/**
	 * Indexes are looked up only after refreshLists, because it re-sorts by display name and moved
	 * items land in new positions.
	 */
	private void moveSelected(List<DataRecord> from, InstanceList fromList, List<DataRecord> to, InstanceList toList) {
		Object[] selected = fromList.getSelectedValues();
		for (int i = 0; i < selected.length; i++) {
			from.remove(selected[i]);
			to.add((DataRecord) selected[i]);
		}

		// Effect changes
		refreshLists();

		// Get new indexes of selected items
		int[] indexes = new int[selected.length];
		for (int i = 0; i < selected.length; i++)
			indexes[i] = toList.indexOf(selected[i]);

		// Set new selected indexes
		Arrays.sort(indexes);
		toList.setSelectedIndices(indexes);

		// Set lead to top one
		if (indexes.length > 0)
			toList.getSelectionModel().setLeadSelectionIndex(indexes[0]);

		// Set focus to new active list
		toList.requestFocusInWindow();
	}

	// Selection button actions
	public void actionPerformed(ActionEvent e) {
		// Right moves visible to hidden, left moves hidden to visible.
		if (e.getSource() == rightButton) {
			moveSelected(visibleItems, visibleList, hiddenItems, hiddenList);
		} else if (e.getSource() == leftButton) {
			moveSelected(hiddenItems, hiddenList, visibleItems, visibleList);
		}
	}

	// Build dialog
	private void buildDialog(JFrame parentFrame) throws Exception {
		// A null parent falls back to the server frame.
		if (parentFrame == null)
			parentFrame = server.getFrame();

		dialog = new SkinDialog(server.skin, this, parentFrame, "EMAIL_ACCOUNT", true, null);

		// Dialog help and image fields
		InstanceLabel title = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.title", InstanceLabel.class);
		InstanceLabel help = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.help", InstanceLabel.class);
		InstanceImage image = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.protocol", InstanceImage.class);

		// Hook up fields
		// username, password, ok, user list
		usernameField = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.username", InstanceTextField.class);
		passwordField = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.password", InstancePassword.class);
		okButton = dialog.getSkinContentPane().findComponent("ok", InstanceButton.class);
		synchronizeButton = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.synchronize",
				InstanceToolIcon.class);
		synchronizeStartCheckBox = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.synchronize.start",
				InstanceCheckBox.class);

		defaultListCheckBox = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.default.list",
				InstanceCheckBox.class);

		visibleList = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.visible", InstanceList.class);
		hiddenList = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.hidden", InstanceList.class);

		leftButton = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.left", InstanceToolIcon.class);
		rightButton = dialog.getSkinContentPane().findComponent("EMAIL_ACCT.right", InstanceToolIcon.class);

		// Set protocol logo
		image.setIcon(server.getContactIcons().getEmailAccountIcon(protocol));

		// Add controllers
		leftButton.setEnabled(false);
		rightButton.setEnabled(false);
		leftButton.addActionListener(this);
		rightButton.addActionListener(this);

		// Setup check boxes: selected when creating, else from the account
		synchronizeStartCheckBox.setSelected(!editing || account.isAutoSync());
		defaultListCheckBox.setSelected(!editing || account.isNewVisible());

		visibleList.setCellRenderer(new EmailAccountRenderer());
		visibleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		visibleList.addListSelectionListener(this);

		hiddenList.setCellRenderer(new EmailAccountRenderer());
		hiddenList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		hiddenList.addListSelectionListener(this);

		// Set help text and image branding
		help.setText(Toolbox.replaceAll(server.skin.findStringTableEntry("email.acct.help." + (editing ? "edit" : "create")), "%1",
				server.skin.findStringTableEntry("email.protocol." + protocolName)));

		title.setText(Toolbox.replaceAll(server.skin.findStringTableEntry("email.acct.Header"), "%1",
				server.skin.findStringTableEntry("email.protocol." + protocolName)));

		// A title that has protocol in it
		String titleText = server.skin.findStringTableEntry("email.acct.Title");
		titleText = Toolbox.replaceAll(titleText, "%1", server.skin.findStringTableEntry("email.protocol." + protocolName));
		dialog.setTitle(titleText);

		// Setup the status control
		InstanceLabel statusLabel = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		status = new StatusControl(statusLabel);
		Color errorColor = server.skin.resolveColor("Status.Error.Color", new Color(0x80, 0, 0));
		status.registerIdentity(2, "error", errorColor);

		// If editing, load the account and focus password field after
		if (editing) {
			loadAccount();
			passwordField.requestFocusInWindow();
		}

		// Update all the controls
		updateControls();
	}

	protected void setStatus(String text) {
		status.setStatus(text);
	}

	protected void showTimedStatus(String text) {
		status.setTimedStatus(1, text);
	}

	/**
	 * The plain status is cleared first so only the timed error shows; identity 2 was registered
	 * with the error colour.
	 */
	protected void showErrorStatus(String text) {
		status.setStatus("");
		status.setTimedStatus(2, text);
	}

	/**
	 * The username is never written here; only password, contact lists, flags and protocol are
	 * copied.
	 */
	private void storeAccount(AccountSource account) {
		// Set values
		account.setPassword(password);

		// Set arrays
		DataRecord[] invisible = new DataRecord[hiddenItems.size()];
		hiddenItems.toArray(invisible);
		account.setHiddenEntries(invisible);
		DataRecord[] visible = new DataRecord[visibleItems.size()];
		visibleItems.toArray(visible);
		account.setVisibleEntries(visible);

		// Set other properties
		account.setNewVisible(defaultListCheckBox.isSelected());
		account.setAutoSync(synchronizeStartCheckBox.isSelected());

		// Set protocol
		account.setProtocol(AccountSource.protocolFromName(protocolName));
	}

	// Store a new account for the entered credentials
	private void persistAccount() {

		// When createAccount returns null, nothing is stored.
		Account account = server.getAccountManager().getCurrentEntry();
		AccountSource source = account.getEmailAccounts().createAccount(username, password);
		if (source != null) {
			// Copy in changes
			storeAccount(source);

			EmailContactSync.ensureGeneralGroup(account, source);
		}
	}

	// Dialog actions
	public synchronized void parseAction(InstanceQuery query, String[] terms, int count) {
		Skin.validateThread();

		String item;

		if (count > 2) {

			item = terms[2];
			if (item.equalsIgnoreCase("synchronize")) {
				// Disable while thread runs
				if (!retrieving) {
					// The retrieving flag stops a second worker from starting and blocks OK until
					// the current one finishes.
					retrieving = true;

					// Disable unwanted features while retrieving
					okButton.setEnabled(false);
					synchronizeButton.setEnabled(false);
					passwordField.setEnabled(false);
					usernameField.setEnabled(false);

					// Already on the event thread
					new RetrieveThread().start();
				}
			}
			else if (item.equalsIgnoreCase("ok") && dialog != null && !retrieving) {

				// Save the account if editing existing
				if (editing) {
					storeAccount(account);
				}
				// Otherwise store a new account
				else {
					persistAccount();
				}

				// Synchronise hidden and visible lists for this account
				EmailContactSync.syncGroupContacts(server, username, protocol, visibleItems);

				// Close
				dialog.setVisible(false);
			}
		}
	}

	// Check credentials
	private boolean validateCredentials(String username, String password) {

		// Check username/password
		if (password.length() == 0 || username.length() == 0) {
			showErrorStatus(server.skin.findStringTableEntry("email.acct.error.1"));
			passwordField.setEnabled(true);
			usernameField.setEnabled(true);
			if (username.length() == 0)
				usernameField.requestFocusInWindow();
			else
				passwordField.requestFocusInWindow();
			return false;
		}

		// If adding new account, make sure doesn't already exist for this type
		if (!editing) {
			Account account = server.getAccountManager().getCurrentEntry();
			AccountSource source = account.getEmailAccounts().findAccount(username, protocol);
			if (source != null) {
				showErrorStatus(server.skin.findStringTableEntry("email.acct.error.3"));

				// Clear fields!
				usernameField.setText("");
				passwordField.setText("");

				passwordField.setEnabled(true);
				usernameField.setEnabled(true);
				usernameField.requestFocusInWindow();
				return false;
			}
		}
		return true;
	}

	// Retrieve email addresses and names through the server
	private boolean retrieveAccounts(String username, String password) {
		// Get accounts from server
		try {
			// Checking status
			setStatus(server.skin.findStringTableEntry("email.acct.retrieve"));

			// If fails, show failure status
			Account account = server.getAccountManager().getCurrentEntry();
			ServerResponse response = server.serverLayer.retrieveEmailContacts(account.getUid(),
					account.getSessionId(), account.getPrivateId(), protocolName, username, password);

			// Check if worked or not
			if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
				accounts = (DataRecord[]) response.getServerData();
			} else {
				showErrorStatus(response.getErrorString());
				return false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			showErrorStatus(t.toString());
			return false;
		}

		// Worked ok
		if (accounts == null)
			accounts = new DataRecord[0];

		// Clear status
		setStatus("");

		return true;
	}

	/**
	 * Falls back to value6 when value2 is empty.
	 */
	public static String displayName(DataRecord r) {
		return (r.getValue2().length() > 0 ? r.getValue2() : r.getValue6());
	}

	// Compare for sort list
	public int compare(Object arg0, Object arg1) {
		DataRecord a = (DataRecord) arg0;
		DataRecord b = (DataRecord) arg1;
		// Plain String.compareTo, so the order is case-sensitive.
		return displayName(a).compareTo(displayName(b));
	}

	// Refresh lists
	private void refreshLists() {
		Object[] visibleData = visibleItems.toArray();
		Arrays.sort(visibleData, this); // Sort using comparator
		visibleList.setListData(visibleData);

		Object[] hiddenData = hiddenItems.toArray();
		Arrays.sort(hiddenData, this); // Sort using comparator
		hiddenList.setListData(hiddenData);
	}

	// On accounts retrieved
	private void onAccountsRetrieved() {
		// If the dialog was closed during retrieval, the results are not applied.
		if (dialog.isVisible()) {
			// The count shown is taken before duplicates are removed.
			showTimedStatus(Toolbox.replaceAll(server.skin.findStringTableEntry("email.acct.retrieve.count"), "%1", "" + accounts.length));

			// Remove duplicates in the retrieved list
			accounts = EmailContactSync.removeDuplicateContacts(accounts);

			EmailContactSync.syncContactLists(visibleItems, hiddenItems, accounts, editing, defaultListCheckBox.isSelected());

			// Refresh lists
			refreshLists();

			// Enable buttons
			updateControls();
		}
	}

	// Contact retrieval thread
	private class RetrieveThread extends Thread {
		private String passwordCopy;
		private String usernameCopy;
		private boolean credentialsValid;

		private RetrieveThread() {
			setName("Retrieve account worker thread");

			// Copies are taken on the event thread so the worker never reads the Swing fields.
			passwordCopy = new String(passwordField.getPassword());
			usernameCopy = usernameField.getText();

			// Validate
			credentialsValid = validateCredentials(usernameCopy, passwordCopy);
			// With invalid credentials, run() returns at once, and its finally block still clears
			// retrieving.
			if (!credentialsValid)
				synchronizeButton.setEnabled(true);
		}

		public void run() {
			try {
				// Cannot do any further, so pretend we never started!
				if (!credentialsValid)
					return;

				if (retrieveAccounts(usernameCopy, passwordCopy)) {
					// invokeAndWait applies the credentials and list changes on the event thread,
					// and retrieving is cleared only after they are done.
					Toolbox.invokeAndWait(new Runnable() {
						public void run() {
							username = usernameCopy;
							password = passwordCopy;

							onAccountsRetrieved();
						}
					});
				} else {
					// Reset controls
					SWOP.go(new SWOP[] { new SWOP(SWOP.OP_SET_PASSWORD_TEXT, passwordField, ""),
							new SWOP(SWOP.OP_ENABLE_COMPONENT, passwordField, Boolean.TRUE),
							new SWOP(SWOP.OP_ENABLE_COMPONENT, usernameField, Boolean.TRUE),
							new SWOP(SWOP.OP_REQUEST_FOCUS_COMPONENT, passwordField, null),
							new SWOP(SWOP.OP_ENABLE_COMPONENT, synchronizeButton, Boolean.TRUE, true)

					}, true);
				}
			} finally {
				// Cleared on every exit path, so synchronize can be started again.
				retrieving = false;
			}
		}
	}
}
