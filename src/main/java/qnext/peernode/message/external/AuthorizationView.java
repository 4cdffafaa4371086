/*
 * Shows one received authorization request in a skinned dialog and lets the user accept it, deny
 * it, or add the requester as a contact. show(client, auth) stores the pair, sets the protocol
 * icon, fills the labels through updateStats and makes the dialog visible. parseAction then runs
 * the button actions. State is shared with ToolEventHandler: it holds this view in
 * authorizationView, and its authorization object is told whenever a request is viewed or
 * answered. The constructor and each public method check that they run on the skin thread.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import qnext.services.api.SkinAPI;

public class AuthorizationView implements ApplicationCallback {

	/**
	 * Created by jbInit; every instance field below except baseHelp and the stored request is a
	 * component looked up in it by name.
	 */
	private SkinDialog skinFrame = null;

	// Instance Variables
	private InstanceLabel instanceProtocol = null;
	private InstanceLabel instanceStatus = null;
	private InstanceLabel instanceMessage = null;
	private InstanceLabel instanceHelp = null;

	private InstanceQuery instanceAccept = null;
	private InstanceQuery instanceDeny = null;
	private InstanceQuery instanceRequest = null;

	/**
	 * Holds the help label's original text, with its %1 placeholder, read once on the first
	 * update, so later updates fill the template and not text that was already filled.
	 */
	private String baseHelp = null;

	/**
	 * Set together with client by show(client, auth); until then doRequest and updateStats return
	 * at once.
	 */
	private AuthorizationReceived auth = null;
	private ExternalClient client = null;
	private SkinAPI api;

	public AuthorizationView(SkinAPI api) {
		super();
		Skin.validateThread();
		this.api = api;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Register skin listener
		skinFrame.addSkinFrameListener(new SkinFrameAdapter() {
			// Hiding always disposes the dialog, so deny and accept, which hide it, also release
			// it; the next request then opens a new one.
			public void windowHidden() {
				skinFrame.dispose();
				// Clears the shared reference to this view once its dialog is disposed.
				ToolEventHandler.authorizationView = null;
			}
		});
	}

	/**
	 * Tells the shared Authorization object, when one exists, that a request's viewed flag or
	 * reply has changed.
	 */
	private void updateReceivedClient() {
		if (ToolEventHandler.authorization != null) {
			ToolEventHandler.authorization.updateReceivedClient();
		}
	}

	/**
	 * Adds the requester to the client's default group; the request is not answered and the dialog
	 * stays open. The request button is enabled only while the user is not yet a contact.
	 */
	private void doRequest() {
		if (auth == null)
			return;
		// Required defaults based on client for add
		client.addContact(auth.getUser(), client.getGroupHandler()
				.getDefaultGroup(), "", false);
	}

	private void updateAuthorization() {
		updateStats();
		updateReceivedClient();
	}

	/**
	 * The action name is in actionChain[2] and is matched without regard to case; shorter chains
	 * and unknown names are ignored. Deny and accept send the reply first, then refresh the labels
	 * and the shared list, then hide the dialog, which disposes it.
	 */
	public void parseAction(InstanceQuery instance, String[] actionChain,
			int count) {
		Skin.validateThread();
		if (count >= 3) {
			if (actionChain[2].equalsIgnoreCase("request")) {
				doRequest();
			} else if (actionChain[2].equalsIgnoreCase("deny")) {
				client.getContactHandler().replytoAuthorization(auth, false);
				updateAuthorization();
				skinFrame.setVisible(false);
			} else if (actionChain[2].equalsIgnoreCase("accept")) {
				client.getContactHandler().replytoAuthorization(auth, true);
				updateAuthorization();
				skinFrame.setVisible(false);
			}
		}
	}

	protected boolean isVisible() {
		return (skinFrame != null && skinFrame.isVisible());
	}

	/**
	 * Does nothing until a request is stored. The viewed flag is set, and the shared object
	 * notified, only the first time a given request is shown.
	 */
	private void show() {
		Skin.validateThread();
		if (skinFrame != null && auth != null) {
			updateStats();

			if (auth.getViewed() == false) {
				auth.setViewed(true);
				updateReceivedClient();
			}
			skinFrame.setVisible(true);
		}
	}

	/**
	 * Can be called again on an open view; the new pair replaces the old one, and the icon and
	 * labels are redrawn.
	 */
	public void show(ExternalClient client, AuthorizationReceived auth) {
		Skin.validateThread();
		this.client = client;
		this.auth = auth;

		Account.setProtocolImageIcon(skinFrame, client.getProtocol(),
				client.getSubProtocol());

		show();
	}

	public void clientClosed(ExternalClient client) {
		Skin.validateThread();
		// Compares by reference, so only the exact client instance shown here closes the dialog.
		if (client != this.client)
			return;
		if (isVisible()) {
			skinFrame.setVisible(false);
		}
	}

	/**
	 * Labels missing from the skin layout are skipped, but accept and deny are used without a
	 * check, so they must exist.
	 */
	private void updateStats() {
		if (auth == null)
			return;

		// Help
		if (instanceHelp != null) {
			if (baseHelp == null)
				baseHelp = instanceHelp.getText();
			// For example, a template "Allow %1?" with display name "user1" becomes "Allow
			// user1?".
			instanceHelp.setText(Toolbox.replaceAll(baseHelp, "%1", auth
					.getDisplay()));
		}

		// Protocol
		if (instanceProtocol != null) {
			instanceProtocol.setText(client.getProtocolName());
		}

		// Status
		if (instanceStatus != null) {
			instanceStatus.setText(Authorization.getStatusReceivedText(
					api, auth.getStatus()));
		}

		// Message
		if (instanceMessage != null) {
			instanceMessage.setText(auth.getMessage());
		}

		// Accept and deny stay usable only while the request is still active.
		instanceAccept.getBaseComponent().setEnabled(auth.isActive());
		instanceDeny.getBaseComponent().setEnabled(auth.isActive());

		if (instanceRequest != null) {
			instanceRequest.getBaseComponent().setEnabled(
					!client.getContactHandler().contactExists(auth.getUser()));
		}
	}

	void jbInit() throws Exception {
		// Create Dialog
		skinFrame = api.getUtility().createSkinDialog(this,
				api.getFrame(0), "PROTOCOL_AUTH_VIEW", false, null);

		///////////////////////////////////////////
		// Configure Protocol Info
		///////////////////////////////////////////
		instanceProtocol = skinFrame
				.getSkinContentPane().findComponent(
						"PROTOCOL_AUTH_VIEW.protocol", InstanceLabel.class);

		instanceStatus = skinFrame.getSkinContentPane()
				.findComponent("PROTOCOL_AUTH_VIEW.status",
						InstanceLabel.class);

		instanceMessage = skinFrame.getSkinContentPane()
				.findComponent("PROTOCOL_AUTH_VIEW.message",
						InstanceLabel.class);
		instanceHelp = skinFrame.getSkinContentPane()
				.findComponent("PROTOCOL_AUTH_VIEW.help",
						InstanceLabel.class);
		// Buttons are looked up without a type and come back as plain InstanceQuery objects.
		instanceAccept = skinFrame.getSkinContentPane()
				.findComponent("PROTOCOL_AUTH_VIEW.accept");
		instanceDeny = skinFrame.getSkinContentPane()
				.findComponent("PROTOCOL_AUTH_VIEW.deny");
		instanceRequest = skinFrame
				.getSkinContentPane().findComponent(
						"PROTOCOL_AUTH_VIEW.request");
	}
}
