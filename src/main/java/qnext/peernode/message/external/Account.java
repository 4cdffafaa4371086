/*
 * Runs the account dialog: jbInit builds it from the skin and fills it from a working
 * ProtocolDescription, parseAction routes the OK and settings buttons to doOk and doSettings, and
 * show blocks on the dialog and disposes it afterwards. Editing copies the changes onto the
 * running client and saves; adding checks for a duplicate, creates, initializes and saves the
 * client. With verify, the dialog stays open until the connect callbacks hide it or remove the
 * failed account.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * Dialog that adds an IM account (protocol and subtype given) or edits one (its client given):
 * user name, password, auto-connect and reconnect, and for Jabber the connection settings
 * (ConnectSettings). With verify, a new account must log on before the dialog closes; an account
 * that fails is removed again.
 */
public class Account implements ApplicationCallback, ExternalClientConnectListener {
	private ExternalClientManager manager;
	private PeerMenuAPI api;
	/**
	 * Null when adding a new account; decides between the edit and add paths in doOk and jbInit.
	 */
	private ExternalClient client;
	/**
	 * Working copy, so settings changed here reach an edited client only when OK is pressed.
	 */
	private ProtocolDescription description;
	private boolean verify;

	private SkinDialog dialog = null;
	private InstanceTextField instanceUser = null;
	private InstancePassword instancePassword = null;
	private InstanceCheckBox instanceAutoConnect = null;
	private InstanceCheckBox instanceReconnect = null;
	private InstanceQuery instanceSettings = null;
	private StatusControl statusControl = null;
	/**
	 * Set while a verification log-on is outstanding; doOk ignores further presses until a
	 * callback clears it.
	 */
	private ExternalClient pending = null;

	/**
	 * Edits the account of the client.
	 */
	public Account(ExternalClientManager manager, JFrame frame, ExternalClient client, boolean verify) {
		this(manager, frame, client, client.getDescription(), verify);
	}

	/**
	 * Adds an account of the protocol.
	 */
	public Account(ExternalClientManager manager, JFrame frame, int protocol, int subtype, boolean verify) {
		this(manager, frame, null, newDescription(protocol, subtype), verify);
	}

	private Account(ExternalClientManager manager, JFrame frame, ExternalClient client, ProtocolDescription description, boolean verify) {
		Skin.validateThread();
		this.manager = manager;
		this.api = manager.getAPI();
		this.client = client;
		this.description = description.copy();
		this.verify = verify;
		try {
			// If building fails, the error is only printed; dialog may then be null and show does
			// nothing.
			jbInit(frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static ProtocolDescription newDescription(int protocol, int subtype) {
		ProtocolDescription d = new ProtocolDescription();
		d.protocol = protocol;
		d.subtype = subtype;
		// Only Jabber gets server, port, security and resource defaults; other protocols keep the
		// new description's field values.
		if (protocol == ExternalClientStatics.JABBER) {
			d.server = ExternalClientJabber.SERVER;
			d.port = ExternalClientJabber.PORT;
			d.useSecure = ExternalClientJabber.USE_SECURE;
			d.requireSecure = ExternalClientJabber.REQUIRE_SECURE;
			d.useXMPP = ExternalClientJabber.USE_XMPP;
			d.resource = "Qnext";
		}
		return d;
	}

	/**
	 * Sets the protocol's large icon on the dialog's "PROTOCOL.icon" image, when it has one.
	 */
	public static void setProtocolImageIcon(SkinDialog dialog, int protocol, int subtype) {
		if (dialog == null) {
			return;
		}
		InstanceImage image = dialog.getSkinContentPane().findComponent("PROTOCOL.icon", InstanceImage.class);
		if (image != null) {
			image.setIcon(ExternalClientStatics.getProtocolLargeIcon(protocol, subtype));
		}
	}

	public void show() {
		Skin.validateThread();
		if (dialog != null) {
			// The dialog is disposed once setVisible returns, after doOk or a callback has hidden
			// it.
			dialog.setVisible(true);
			dialog.dispose();
		}
	}

	private void setError(String key) {
		if (statusControl != null) {
			// The plain status is cleared first so the timed error, shown under identity 2
			// registered in jbInit, is not mixed with an old message.
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, api.skin.getSkin().findStringTableEntry(key));
		}
	}

	private void setStatus(String key) {
		if (statusControl != null) {
			statusControl.setStatus(api.skin.getSkin().findStringTableEntry(key));
		}
	}

	private void doSettings() {
		// the account name and password typed so far are kept
		description.username = instanceUser.getText().trim();
		description.password = new String(instancePassword.getPassword());
		// A null result leaves the previous connection settings in place.
		ProtocolDescription result = new ConnectSettings(manager, dialog.getFrame(), description, true).show();
		if (result != null) {
			description = result;
		}
	}

	private void doOk() {
		if (pending != null) {
			return;
		}
		String username = instanceUser.getText().trim();
		String password = new String(instancePassword.getPassword());
		// The user name is checked before the password; the password is not trimmed, so spaces
		// alone pass.
		if (username.length() == 0) {
			setError("protocol.account.error.1");
			return;
		}
		if (password.length() == 0) {
			setError("protocol.account.error.2");
			return;
		}
		// A missing auto-connect box means no auto-connect, while a missing reconnect box means
		// reconnect.
		boolean autoConnect = instanceAutoConnect != null && instanceAutoConnect.isSelected();
		boolean reconnect = instanceReconnect == null || instanceReconnect.isSelected();

		if (client != null) {
			// editing: the name stays, the rest is applied to the running client
			if (!password.equals(client.getPassword())) {
				client.setNewPassword(password);
			}
			client.setAutoConnect(autoConnect);
			client.setReconnect(reconnect);
			// Only connection fields are copied onto the client's own description, so its protocol
			// and user name stay as they are.
			ProtocolDescription current = client.getDescription();
			current.server = description.server;
			current.port = description.port;
			current.useSecure = description.useSecure;
			current.requireSecure = description.requireSecure;
			current.useXMPP = description.useXMPP;
			current.resource = description.resource;
			api.writeConfiguration();
			dialog.setVisible(false);
			return;
		}

		description.username = username;
		description.password = password;
		description.autoConnect = autoConnect;
		description.reconnect = reconnect;
		// The same user name on the same protocol is refused before anything is created.
		if (manager.find(description.protocol, username) != null) {
			setError("protocol.account.error.3");
			return;
		}
		ExternalClient added = manager.add(description, false);
		if (added == null) {
			setError("protocol.account.error.4");
			return;
		}
		// The client is initialized and the configuration saved before any connect attempt.
		added.initialize();
		api.writeConfiguration();
		if (verify) {
			// the dialog stays until the log-on answers
			pending = added;
			setStatus("protocol.account.verifying");
			// Passing this makes the outcome arrive at connectionSucceeded or connectionFailed.
			added.getConnectHandler().connect(this);
		} else {
			if (autoConnect) {
				// Without verify, a connect starts only when auto-connect was chosen, and no
				// listener is given.
				added.getConnectHandler().connect(null);
			}
			dialog.setVisible(false);
		}
	}

	public void connectionSucceeded(final ExternalClient source) {
		// The dialog change is handed to Toolbox.invokeLater instead of being made directly in the
		// callback.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				pending = null;
				dialog.setVisible(false);
			}
		});
	}

	public void connectionFailed(final ExternalClient source) {
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				pending = null;
				// A failed verification removes the just-added account again, so the user can
				// correct it and press OK once more.
				manager.remove(source.getProtocol(), source.getUsername());
				setError("protocol.account.error.5");
			}
		});
	}

	/**
	 * Disconnect results don't affect this dialog.
	 */
	public void disconnectSucceeded(ExternalClient source) {
	}

	public void disconnectFailed(ExternalClient source) {
	}

	public void parseAction(InstanceQuery instance, String[] actionChain, int count) {
		Skin.validateThread();
		// The action name sits at index 2 of the chain; shorter chains are ignored.
		if (count > 2) {
			if (actionChain[2].equalsIgnoreCase("ok")) {
				doOk();
			} else if (actionChain[2].equalsIgnoreCase("settings")) {
				doSettings();
			}
		}
	}

	private void jbInit(JFrame frame) throws Exception {
		if (frame == null) {
			// With no owner frame given, the skin's frame 0 is used.
			frame = api.skin.getFrame(0);
		}
		dialog = api.skin.getUtility().createSkinDialog(this, frame, "PROTOCOL_ACCT", true, null);
		setProtocolImageIcon(dialog, description.protocol, description.subtype);

		String pname = ExternalClientStatics.getProtocolName(description.protocol, description.subtype);
		InstanceLabel instanceTitle = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.title", InstanceLabel.class);
		if (instanceTitle != null) {
			String str = api.skin.getSkin().findStringTableEntry(client == null ? "protocol.account.Add" : "protocol.account.Edit");
			// "%1" in the skin string is replaced by the protocol name.
			instanceTitle.setText(Toolbox.replaceAll(str, "%1", pname));
		}

		instanceUser = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.username", InstanceTextField.class);
		instancePassword = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.password", InstancePassword.class);
		instanceAutoConnect = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.autoconnect", InstanceCheckBox.class);
		instanceReconnect = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.reconnect", InstanceCheckBox.class);
		instanceSettings = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.settings");

		// A new account shows the new description's values here; an edited one shows its copied
		// settings.
		instanceUser.setText(description.username);
		instancePassword.setText(description.password);
		if (instanceAutoConnect != null) {
			instanceAutoConnect.setSelected(description.autoConnect);
		}
		if (instanceReconnect != null) {
			instanceReconnect.setSelected(description.reconnect);
		}
		// the account name of an existing account can't change
		instanceUser.setEnabled(client == null);
		// only Jabber accounts choose their server
		if (instanceSettings != null) {
			instanceSettings.getBaseComponent().setEnabled(description.protocol == ExternalClientStatics.JABBER);
		}

		InstanceLabel statusInstance = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		if (statusInstance != null) {
			statusControl = new StatusControl(statusInstance);
			// A dark red is used when the skin defines no error colour.
			Color color = api.skin.getSkin().resolveColor("Status.Error.Color", new Color(0x80, 0, 0));
			statusControl.registerIdentity(2, "error", color);
		}
	}
}
