/*
 * Dialog for editing a connection description's server, port, resource and security mode. The
 * constructor copies the description, builds the skin components and fills them from the copy.
 * show() displays the dialog, disposes it, and returns the edited copy only if an OK action passed
 * validation; otherwise it returns null. Radio button clicks write the security flags into the
 * copy at once, while the text fields are validated and copied only by apply(), and only when the
 * dialog is editable. When it is not editable, all inputs are disabled and OK returns the copy as
 * it was.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceRadioButton;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

public class ConnectSettings implements ApplicationCallback, ActionListener {

	private StatusControl statusControl = null;
	private InstanceTextField instanceServer = null;
	private InstanceTextField instancePort = null;
	private InstanceTextField instanceResource = null;

	private InstanceRadioButton instanceTLS = null;
	private InstanceRadioButton instancePlain = null;
	private InstanceRadioButton instanceSSL = null;
	private InstanceRadioButton instanceTLSAvail = null;

	private SkinDialog dialog = null;
	private PeerMenuAPI api = null;
	private ProtocolDescription description;
	private boolean editable;
	/**
	 * Becomes true only when an OK action passes apply(); it decides whether show() returns the
	 * copy or null.
	 */
	private boolean status = false;

	public ConnectSettings(ExternalClientManager manager, JFrame frame,
			ProtocolDescription description, boolean editable) {
		super();
		Skin.validateThread();
		// All edits go to this copy, and this copy is what show() returns.
		this.description = description.copy();
		this.editable = editable;
		this.api = manager.getAPI();
		try {
			jbInit(frame, editable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The status is read after setVisible(true) returns. It is null if the dialog was never
	 * created or OK never succeeded.
	 */
	public ProtocolDescription show() {
		Skin.validateThread();
		if (dialog != null) {
			dialog.setVisible(true);
			dialog.dispose();
		}
		return status ? description : null;
	}

	/**
	 * Looks up the localized text for the key, clears the status line, and shows the text as a
	 * timed status under identity 2, which jbInit registers as the error colour. It then focuses
	 * the field at fault. It returns false so apply() can return its result directly.
	 */
	private boolean applyError(InstanceQuery item, String err) {
		String message = api.skin.getSkin().findStringTableEntry(
				err);
		if (statusControl != null) {
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, message);
		}
		item.getBaseComponent().requestFocusInWindow();
		return false;
	}

	/**
	 * Checks the fields in order and stops at the first failure: the server must be at least 3
	 * characters long and contain its first dot neither at the start nor at the end ("a.b" passes,
	 * ".ab" and "ab." fail), the port must be 1 to 65535, and the resource must not be empty. The
	 * copy is written only after all checks pass.
	 */
	private boolean apply() {
		if (editable) {
			String server = instanceServer.getText();
			if (server.length() < 3)
				return applyError(instanceServer,
						"protocol.connect.error.1");
			if (server.indexOf('.') < 1
					|| server.indexOf('.') >= server.length() - 1) {
				return applyError(instanceServer,
						"protocol.connect.error.1");
			}
			int port = 0;
			// Non-numeric text leaves port at 0, which the range check below rejects with error 2.
			try {
				port = Integer.parseInt(instancePort.getText());
			} catch (Throwable t) {
			}
			if (port <= 0 || port > 65535)
				return applyError(instancePort, "protocol.connect.error.2");
			String resource = instanceResource.getText();
			if (resource.length() < 1)
				return applyError(instanceResource,
						"protocol.connect.error.3");

			description.server = server;
			description.resource = resource;
			description.port = port;
		}

		return true;
	}

	public void parseAction(InstanceQuery instance, String[] actionChain,
			int count) {
		Skin.validateThread();
		// count > 2 makes actionChain[2] safe to read; apply() runs only for "ok", and any other
		// action leaves the dialog open.
		if (count > 2 && actionChain[2].equalsIgnoreCase("ok") && apply()) {
			status = true;
			dialog.setVisible(false);
		}
	}

	/**
	 * Selects the button that matches the flag set: plain when not secure; TLS when secure,
	 * required and XMPP; SSL when secure and required without XMPP; TLS-available when secure and
	 * XMPP but not required. Secure with neither required nor XMPP matches no button.
	 */
	private void setOptions() {
		instancePlain.setSelected(description.useSecure != true);
		instanceTLS.setSelected(description.useSecure
				&& description.requireSecure && description.useXMPP == true);
		instanceSSL.setSelected(description.useSecure
				&& description.requireSecure && description.useXMPP != true);
		instanceTLSAvail.setSelected(description.useSecure
				&& description.requireSecure != true && description.useXMPP);
	}

	/**
	 * Each button writes its own set of three flags (plain also sets useXMPP true), then
	 * setOptions redraws all four buttons from the copy.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == instanceTLS) {
			description.useSecure = true;
			description.requireSecure = true;
			description.useXMPP = true;
		} else if (e.getSource() == instanceSSL) {
			description.useSecure = true;
			description.requireSecure = true;
			description.useXMPP = false;
		} else if (e.getSource() == instanceTLSAvail) {
			description.useSecure = true;
			description.requireSecure = false;
			description.useXMPP = true;
		} else if (e.getSource() == instancePlain) {
			description.useSecure = false;
			description.requireSecure = false;
			description.useXMPP = true;
		}
		setOptions();
	}

	private void jbInit(JFrame frame, boolean editable) throws Exception {
		// With no frame given, the dialog is parented to skin frame 0.
		if (frame == null)
			frame = api.skin.getFrame(0);
		dialog = new SkinDialog(api.skin.getSkin(), this, frame,
				"PROTOCOL_CONNECT", true, null);
		Account.setProtocolImageIcon(dialog, description.protocol,
				description.subtype);

		InstanceLabel instanceTitle = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.title", InstanceLabel.class);

		////////////////////////
		// Header Title
		////////////////////////
		String pname = ExternalClientStatics.getProtocolName(
				description.protocol, description.subtype);
		String str = api.skin.getSkin().findStringTableEntry(
				"protocol.connect.Header");
		// Puts the protocol name in place of %1 in the localized header.
		instanceTitle.setText(Toolbox.replaceAll(str, "%1", pname));

		///////////////////////////////////////////
		// Configure Protocol Info
		///////////////////////////////////////////
		instanceServer = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.host", InstanceTextField.class);
		instanceResource = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.resource",
						InstanceTextField.class);
		instancePort = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.port", InstanceTextField.class);
		instanceServer.setText(description.server);
		instanceResource.setText(description.resource);
		instancePort.setText(Integer.toString(description.port));

		///////////////////////////////////////////
		// Configure options
		///////////////////////////////////////////
		instanceTLS = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.tls", InstanceRadioButton.class);
		instancePlain = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.plain",
						InstanceRadioButton.class);
		instanceSSL = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.ssl", InstanceRadioButton.class);
		instanceTLSAvail = dialog
				.getSkinContentPane().findComponent(
						"PROTOCOL_CONNECT.tls.avail",
						InstanceRadioButton.class);
		// The first selection comes from the copy's flags, before the listeners are attached.
		setOptions();
		instanceTLS.addActionListener(this);
		instancePlain.addActionListener(this);
		instanceSSL.addActionListener(this);
		instanceTLSAvail.addActionListener(this);

		InstanceLabel statusInstance = dialog
				.getSkinContentPane().findComponent("Status",
						InstanceLabel.class);
		// The status label is optional; without it a validation error only moves the focus.
		if (statusInstance != null) {
			statusControl = new StatusControl(statusInstance);

			// Uses the skin's error colour, or a dark red (0x80, 0, 0) if the skin defines none.
			Color color = api.skin.getSkin().resolveColor(
					"Status.Error.Color", new Color(0x80, 0, 0));
			statusControl.registerIdentity(2, "error",
					color);
		}

		// Disables every input; apply() also skips validation in this mode.
		if (editable == false) {
			instanceServer.setEnabled(false);
			instanceResource.setEnabled(false);
			instancePort.setEnabled(false);
			instanceTLS.setEnabled(false);
			instancePlain.setEnabled(false);
			instanceSSL.setEnabled(false);
			instanceTLSAvail.setEnabled(false);
		}
	}

}
