/*
 * Shows a modal skinned form for a contact name and email address, checks both on an ok action and
 * adds the contact to the named friends group, then hides the form. Validation errors appear as a
 * timed identity-2 status and move focus to the field at fault.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.JFrame;

import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;

public class NewEmailDialog implements ApplicationCallback
{
	private QnextServerCore server = null;
	private SkinDialog dialog = null;
	private InstanceTextField usernameField = null;
	private InstanceTextField emailField = null;
		private InstanceLabel statusLabel = null;
		private StatusControl statusControl = null;
	private String groupName;

	public NewEmailDialog(QnextServerCore server, JFrame parent, String groupName)
	{
		this.server = server;
		this.groupName = groupName;

		try
		{
			buildDialog(parent);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Synchronized like parseAction, so a close cannot interleave with a submission.
	 */
	public synchronized void close()
	{
		if (dialog != null)
		{
			dialog.setVisible(true);
			dialog.dispose();
		}
	}

	private void buildDialog(JFrame parent) throws Exception
	{
		// A null parent falls back to the application frame.
		if (parent == null)
			parent = server.getFrame();

		dialog = new SkinDialog(server.skin, this, parent, "EMAIL_NEW", true, null);

			usernameField = dialog.getSkinContentPane().findComponent("EMAIL_NEW.username", InstanceTextField.class);
			emailField = dialog.getSkinContentPane().findComponent("EMAIL_NEW.email", InstanceTextField.class);

		statusLabel = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		statusControl = new StatusControl(statusLabel);
		Color color = server.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
		statusControl.registerIdentity(2, "error", color);
	}

	protected void setStatus(String string)
	{
		statusControl.setStatus(string);
	}

	protected void setErrorStatus(String string)
	{
		statusControl.setStatus("");
		statusControl.setTimedStatus(2, string);
	}

	public synchronized void parseAction(InstanceQuery query, String[] atoms, int item)
	{
	   	// Only the ok action submits; every other action is ignored.
	   	if (item > 2 && atoms[2].equalsIgnoreCase("ok"))
	   		submit();
	}

	private boolean validateInput()
	{
		String email = emailField.getText().trim();
		String username = usernameField.getText().trim();

		// Either field empty gives the first message, and focus goes to email if it is empty,
		// otherwise to username. Example: with both blank, focus goes to email.
		if (email.length() == 0 || username.length() == 0)
		{
			setErrorStatus(server.skin.findStringTableEntry("email.new.error.1"));

			if (email.length() == 0)
				emailField.requestFocusInWindow();
			else
				usernameField.requestFocusInWindow();

			return false;
		}
		else if (Toolbox.isValidEmail(email) == false)
		{
			setErrorStatus(server.skin.findStringTableEntry("email.new.error.2"));
			emailField.requestFocusInWindow();
			return false;
		}
		else
		{
			return true;
		}
	}

	private void submit()
	{
		if (validateInput() == false)
			return;

		// If the current account has no friends group named groupName, no contact is added, but
		// the config-change notice and the hide still run. The contact receives the untrimmed
		// field text, while validation checked the trimmed text.
		PeerNode groupTree = server.getAccountManager().getCurrentEntry().getPeers().getFriendsNode().findGroup(groupName);
		if (groupTree != null)
			EmailContactsDialog.addEmailContact(server, dialog.getFrame(), groupTree, usernameField.getText(), emailField.getText());

		server.notifyConfigChanged();

		dialog.setVisible(false);
	}
}
