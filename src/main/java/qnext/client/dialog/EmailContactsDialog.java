package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentCheckBox;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import qnext.client.events.FriendEvent;
import qnext.client.server.QnextServerCore;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.protocol.DataRecord;

/**
 * Modal dialog listing found email contacts with checkboxes. On OK, each checked record is added
 * as an email contact to the friends group named groupName.
 */
public class EmailContactsDialog implements ApplicationCallback {
	/**************************************************************************
	 * member variables
	 **************************************************************************/
	private QnextServerCore app = null;
	private SkinDialog dialog = null;
	private InstanceLabel titleLabel = null;
	private InstanceLabel helpLabel = null;
	private InstanceList contactList = null;
	private InstanceButton okButton = null;
	private String protocol;
	private String groupName;

	private DataRecord contacts[] = null;
	/**
	 * Keyed by the same record instances shown in the list. A missing key reads as unchecked.
	 */
	private Hashtable<DataRecord, Boolean> checkedState = new Hashtable<DataRecord, Boolean>();

	/**************************************************************************
	 * constructor
	 **************************************************************************/
	public EmailContactsDialog(QnextServerCore app, JFrame parent, String protocol, DataRecord contacts[], String groupName) {
		// validate thread
		Skin.validateThread();

		// initialize members
		this.app = app;
		this.protocol = protocol;
		// Used directly as the list data and iterated by length, so it must not be null.
		this.contacts = contacts;
		this.groupName = groupName;

		// build the dialog
		try {
			buildDialog(parent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**************************************************************************
	 * compact interface
	 **************************************************************************/
	public synchronized void showThenClose() {
		// validate thread
		Skin.validateThread();

		// test for valid dialog
		if (dialog != null) {
			// show the dialog
			dialog.setVisible(true);

			// close the dialog
			dialog.dispose();
		}
	}

	/**************************************************************************
	 * internal method to set up the contact list
	 **************************************************************************/
	private void initList() {
		// configure the list selection
		contactList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// set the cell renderer
		contactList.setCellRenderer(new ContactCellRenderer());

		// add event listeners
		contactList.addMouseListener(new ContactListMouseAdapter());
		// Space toggles the selected row, as a click does.
		contactList.addKeyListener(new ContactListKeyAdapter());

		// set the list data on the list
		contactList.setListData(contacts);

		// initialize the selection
		contactList.setSelectedIndex(0);

		// initialize the state map
		for (int i = 0; i < contacts.length; i++)
			checkedState.put(contacts[i], new Boolean(false));

		return;
	}

	/**************************************************************************
	 * internal method to build the dialog
	 **************************************************************************/
	private void buildDialog(JFrame parent) throws Exception {
		// make sure we have a valid parent
		if (parent == null)
			parent = app.getFrame();

		// build the template
		dialog = new SkinDialog(app.skin, this, parent, "EMAIL_CONTACTS", true, null);

		// stash components
		titleLabel = dialog.getSkinContentPane().findComponent("EMAIL_CONTACTS.title", InstanceLabel.class);
		helpLabel = dialog.getSkinContentPane().findComponent("EMAIL_CONTACTS.help", InstanceLabel.class);
		contactList = dialog.getSkinContentPane().findComponent("EMAIL_CONTACTS.list", InstanceList.class);
		okButton = dialog.getSkinContentPane().findComponent("ok", InstanceButton.class);

		// format the help label
		String helpText = app.skin.findStringTableEntry("email.contacts.Help");
		// The same protocol-specific name fills the %1 token of both the help and the title text.
		helpLabel.setText(Toolbox.replaceAll(helpText, "%1", app.skin.findStringTableEntry("email.protocol." + protocol)));

		// format the title label
		String titleText = app.skin.findStringTableEntry("email.contacts.Header");
		titleLabel.setText(Toolbox.replaceAll(titleText, "%1", app.skin.findStringTableEntry("email.protocol." + protocol)));

		// init the list
		initList();
		// Every contact starts unchecked, so OK starts disabled until one is checked.
		updateOkButton();

		return;
	}

	/**
	 * Only choice 0, "update", confirms; cancel or any other result counts as a refusal.
	 */
	private static boolean confirmAddressUpdate(QnextServerCore app, JFrame parent, String oldName, String newName) {
		String[] choices = new String[] { app.skin.findStringTableEntry("update"), app.skin.findStringTableEntry("cancel") };
		String body = Toolbox.replaceAll(Toolbox.replaceAll(app.skin.findStringTableEntry("email.new.body"), "%1", oldName), "%2", newName);
		String title = app.skin.findStringTableEntry("email.new.alert.title");
		return AlertDialog.doAlert(app, Skin.findImage("Common.Question"), "notify", parent, body, title, choices, 1) == 0;
	}

	/**
	 * Adds one email contact to the group. If the group already holds the address, the existing
	 * node may only be renamed after confirmation and no node is created.
	 */
	protected static void addEmailContact(QnextServerCore app, JFrame parent, PeerNode group, String name, String emailAddress) {
		// ensure valid thread
		Skin.validateThread();

		// get the tree manager
		NodeTreeManager ntm = app.getAccountManager().getCurrentEntry().getPeers();

		// see if this account already has this email address
		PeerNode found = group.findEmailContact(emailAddress);
		if (found != null) {
			// possibly just an update of the screen name
			if (!found.getName().equals(name)) {
				if (confirmAddressUpdate(app, parent, found.getName(), name))
					app.qnextApp.getUserTree().renameNode(found, name);
			}
		} else {
			// does the uid value exist in the nodeTree?
			int uid = ntm.getEmailClientUid(emailAddress);
			// A result of 0 means no e-mail contact has the address yet. The new node gets a
			// temporary uid of its own.
			if (uid != 0) {
				// does another screen name already be using this?
				PeerNode node = ntm.findNodeByUid(uid);
				if (node != null) {
					if (!node.getName().equals(name)) {
						// Declining here abandons the add entirely. Accepting creates a new node;
						// the existing one is not renamed.
						if (!confirmAddressUpdate(app, parent, node.getName(), name))
							return;
					}
				}
			}

			// create the new email contact node
			EmailPeerNode epn = new EmailPeerNode(ntm, name, PeerNode.ALLOWPEERZONESHARE);
			// The email address is stored as the node's unique tag.
			epn.setUniqueTag(emailAddress);
			epn.setKnownPeer(true);
			ntm.addChild(group, epn);
			// Reason 0 is posted. AddPeerDialog only refreshes on reasons 4, 5 and 6.
			app.peerEventHandler.postEvent(new FriendEvent(epn.getUID(), FriendEvent.FRIEND_ADDED));
		}
	}

	/**
	 * Runs the adds. Confirmation alerts may appear mid-loop. Commit and hide happen even if the
	 * group is missing or an add throws.
	 */
	private void applySelection() {
		// stash a reference to the group
		PeerNode group = app.getAccountManager().getCurrentEntry().getPeers().getFriendsNode().findGroup(groupName);

		// test for valid group
		if (group != null) {
			// iterate the list of contacts
			for (int i = 0; i < contacts.length; i++) {
				// test for checked state
				if (isChecked(contacts[i])) {
					try {
						addEmailContact(app, dialog.getFrame(), group, contacts[i].getValue12(), contacts[i].getValue1());
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}

		// commit changes
		app.notifyConfigChanged();

		// close and return
		dialog.setVisible(false);

		return;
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

			// test for OK
			if (command.equalsIgnoreCase("ok"))
				applySelection();
			else if (command.equalsIgnoreCase("none"))
				setAllChecked(false);
			else if (command.equalsIgnoreCase("all"))
				setAllChecked(true);

			// bail out
			return;
		}
	}

	/**************************************************************************
	 * method to set all the items in the list to the requested checked state
	 **************************************************************************/
	private synchronized void setAllChecked(boolean status) {
		// iterate the items in the list
		for (int i = 0; i < contactList.getModel().getSize(); i++) {
			// get the current record
			DataRecord dr = (DataRecord) contactList.getModel().getElementAt(i);

			// update the checked state
			checkedState.put(dr, new Boolean(status));
		}

		// update the list
		contactList.repaint();

		// update the ok button
		updateOkButton();

		return;
	}

	/**************************************************************************
	 * hold a contact list key adapter
	 **************************************************************************/
	public class ContactListKeyAdapter extends KeyAdapter {
		/**********************************************************************
		 * toggle the selected entry on space
		 **********************************************************************/
		public void keyPressed(KeyEvent ke) {
			// test for valid key
			if (ke.getKeyChar() == ' ') {
				// get the selected index
				int index = contactList.getSelectedIndex();

				// test the index
				if (index >= 0) {
					// get the current value
					Object obj = contactList.getModel().getElementAt(index);

					// test for a valid record
					if (obj instanceof DataRecord)
						toggle((DataRecord) obj);
				}
			}

			return;
		}
	}

	/**************************************************************************
	 * internal method to update the state of the ok button
	 **************************************************************************/
	private void updateOkButton() {
		// set the default status
		boolean enable = false;

		// iterate the contact list and look for a checked entry
		for (int i = 0; i < contacts.length; i++) {
			// test for checked entry
			if (isChecked(contacts[i])) {
				// enable stage left
				enable = true;

				// exit stage left
				break;
			}
		}

		// update the enabled state
		okButton.setEnabled(enable);
	}

	/**************************************************************************
	 * internal method to get the checked state
	 **************************************************************************/
	protected boolean isChecked(Object item) {
		// get the value from the map
		Object value = checkedState.get(item);

		// test for valid value
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();

		// unchecked
		return false;
	}

	/**************************************************************************
	 * internal method to toggle the checked state
	 **************************************************************************/
	protected void toggle(DataRecord record) {
		// get the current status
		boolean status = !isChecked(record);

		// invert the value from the map
		checkedState.put(record, new Boolean(status));

		// update the list
		contactList.repaint();

		// update the ok button
		updateOkButton();
	}

	/**************************************************************************
	 * implement ContactListMouseAdapter
	 **************************************************************************/
	public class ContactListMouseAdapter extends MouseAdapter {
		/**
		 * A toggle needs the press and release on the same record, so dragging between rows
		 * toggles nothing.
		 */
		private DataRecord pressedItem = null;

		/**********************************************************************
		 * remember the pressed entry
		 **********************************************************************/
		public void mousePressed(MouseEvent me) {
			// get the location index
			int index = contactList.locationToIndex(me.getPoint());

			// get the current object at the index
			Object obj = index >= 0 ? contactList.getModel().getElementAt(index) : null;

			// stash the pressed record
			pressedItem = obj instanceof DataRecord ? (DataRecord) obj : null;
		}

		/**********************************************************************
		 * toggle the entry if released over the pressed one
		 **********************************************************************/
		public void mouseReleased(MouseEvent me) {
			// test for mouse button 1
			if (SwingUtilities.isLeftMouseButton(me)) {
				// get the location index
				int index = contactList.locationToIndex(me.getPoint());

				// test for valid object
				if (index >= 0) {
					// get the object at the location index
					Object obj = contactList.getModel().getElementAt(index);

					// test for a valid record
					if ((obj instanceof DataRecord) && (obj == pressedItem))
						toggle(pressedItem);
				}
			}

			// clear the item
			pressedItem = null;
		}
	}

	/**************************************************************************
	 * implement custom cell renderer
	 **************************************************************************/
	private class ContactCellRenderer extends DefaultListCellRenderer {
		private JPanel panel = null;
		private JPanel innerPanel = null;
		private InstanceCheckBox checkBox = null;
		private Color altColor = app.skin.resolveColor("Service.Color.List.Alternate", new Color(255, 255, 255));

		/**********************************************************************
		 * constructor
		 **********************************************************************/
		public ContactCellRenderer() {
		}

		/**********************************************************************
		 * implement the cell renderer
		 **********************************************************************/
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// get superclass component
			JLabel rendererComponent = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// build the panel components
			if (panel == null) {
				// Built once and reused for every row. DefaultListCellRenderer returns itself each
				// call, so the label is added to innerPanel only once.
				panel = new JPanel(new BorderLayout());
				innerPanel = new JPanel(new BorderLayout());
				panel.add(innerPanel, BorderLayout.CENTER);
				checkBox = app.skin.utility.createTemplateCheckBox();

				innerPanel.setOpaque(false);
				checkBox.setOpaque(false);

				// repair the size
				Dimension size = checkBox.getPreferredSize();
				// Width is forced to the checkbox image width; the preferred height is kept.
				size.width = ((ComponentCheckBox) checkBox.getComponentTemplate()).getBaseImage().getIconWidth();
				checkBox.setPreferredSize(size);

				panel.setOpaque(true);
				innerPanel.add(checkBox, BorderLayout.WEST);
				innerPanel.add(rendererComponent, BorderLayout.CENTER);

				// stash the border
				innerPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 3, 2));
			}

			// process the value
			if (value instanceof DataRecord) {
				DataRecord sn = (DataRecord) value;

				// initialize the label
				rendererComponent.setText(" " + sn.getValue12() + ", " + sn.getValue1());
			}

			// set the checkbox
			checkBox.setSelected(isChecked(value));

			// set the panel background
			panel.setBackground(rendererComponent.getBackground());
			// The selection background is moved onto the opaque outer panel, so the checkbox area
			// is highlighted too.
			rendererComponent.setBackground(panel.getBackground());

			// update the border
			panel.setBorder(rendererComponent.getBorder());
			// The label's border is moved to the panel so the focus border surrounds the whole
			// row, including the checkbox.
			rendererComponent.setBorder(null);

			// The panel is returned, not the label, so each row shows the checkbox beside the
			// text.
			return panel;
		}
	}
}
