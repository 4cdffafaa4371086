package qnext.client.izones;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import javax.swing.JFrame;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneClientExtension;

/**
 * Creates a dialog prompting to see if a game should be hosted on your client.
 * If the offer is accepted, a zone is created for the host and the subscriber.
 * 
 * @internal
 * 
 *         
 * @see GameOfferListener
 * 
 */
public class GameLauncher implements ApplicationCallback {

	/* Skin Component */
	private SkinDialog dialog = null;
	private InstanceLabel helpLabel = null;	
	private String helpTemplate = "";
	/**
	 * Set by whichever of notifyCancelled or handleResponse runs first; the other one then does
	 * nothing.
	 */
	private boolean finished = false;

	/* QnextServerCore */
	private QnextServerCore server;
	/**
	 * The request package; its hash is filled in from the offer registry in the constructor.
	 */
	private GamePackage gamePackage = null; // gp for the request packet
	
	protected int getSubscriberUID() {
		return this.gamePackage.subscriberUID;
	}

	/**
	 * Sets the opcode on gp in place and sends it from a background task. Nothing is sent if the
	 * subscriber has no thread.
	 */
	protected void sendPackage(int opcode, GamePackage gp) {
		// send
		gp.opcode = opcode;
		new BackgroundTask("Game Offer Send", true){
			public void performTask() {
				PeerThread thread = server.getThreadForNode(gp.subscriberUID);
				if (thread != null) {
					thread.send(gp);
				}
			}
		}.start();
	}
	
	/**
	 * Create a GameLauncher UI and broadcast an offer to a peer node
	 */
	public GameLauncher(QnextServerCore server, JFrame parentFrame, GamePackage gp) {
		// Must run on the Swing thread, because the dialog is built here.
		Skin.validateThread();
		this.gamePackage = gp;
		this.server = server;
		HostRegistry reg = this.server.getIzoneHandler().getOfferRegistry();
		// Registering before sending lets a reply carrying this hash be routed back by
		// GameOfferListener.forwardToDialog.
		this.gamePackage.hash = reg.register(this);
		try {
			// The request (opcode 0) is sent only after the dialog is built; an exception here
			// skips the send.
			this.buildDialog(parentFrame);
			// send the game request
			this.sendPackage(0, gamePackage);
		} catch (Exception ex) {
			ex.printStackTrace();
			reg.unregister(this.gamePackage.hash);
			close();
			throw new RuntimeException(ex);
		}

		// Hiding the dialog for any reason unregisters the offer and, at most once, revokes it.
		dialog.addSkinFrameListener(new SkinFrameAdapter() {
			public boolean windowHide() {
				return true;
			}
			public void windowHidden() {
				// unregister ourselves from the host registry
			    server.getIzoneHandler().getOfferRegistry().unregister(gamePackage.hash);
			    // After an accept or decline, finished is already true, so only the unregister
			    // takes effect.
			    notifyCancelled();
			}
		});
	}

	/**
	 * Show the dialog
	 * 
	 */
	public void show() {
		Skin.validateThread();
		dialog.setVisible(true);
		dialog.toFront();
	}
	
	/**
	 * Handled like any reply that is not an accept: it shows the declined status.
	 */
	public void decline() 
	{
		handleResponse(null);
	}

	/**
	 * Close the Dialog.
	 * 
	 */
	public void close() {
		if (dialog != null) {
			dialog.dispose();
		}
	}

	/**
	 * Set the help or informational text in the body of the dialog
	 * 
	 * @param localStatus
	 *            The status string to insert
	 */
	private void setStatusText(String localStatus) {
		// %4 is filled into the stored template each time, so successive statuses replace one
		// another rather than pile up.
		String out = Toolbox.replaceAll(helpTemplate, "%4", localStatus);
		helpLabel.setText(out);
		dialog.getSkinContentPane().resizeComponents(helpLabel.getParent());
	}

	/**
	 * Returns null if the subscriber is not in the peer list.
	 */
	private PeerNode getSubscriberNode() {
		Account account = server.getAccountManager().getCurrentEntry();
		return account.getPeers().findNodeByUid(this.gamePackage.subscriberUID);
	}
	
	/**
	 * Immediately notify anyone that the invitation has been revoked. Only
	 * notify the first time. If handleResponse is called, then this method will
	 * not do anything.
	 */
	private synchronized void notifyCancelled() {
		if (!finished) {
			finished = true;
			// revoke the game offer
			GamePackage gp = new GamePackage(
					1, 
					this.gamePackage.hostUID, 
					this.gamePackage.subscriberUID);
			// The revoke (opcode 1) reuses the request hash so the receiver can find its offer
			// dialog.
			gp.hash = gamePackage.hash;
			this.sendPackage(1, gp);
			close();
		}
	}

	/**
	 * Synchronized with notifyCancelled so that only one of them acts on an offer.
	 */
	protected synchronized void handleResponse(GamePackage response) {
		if (!finished) {
			finished = true;
			Zone zone;
			// opcode 3 is a decline
			if (response != null && response.opcode != 3) {
				// accepted
				setStatusText(server.skin.findStringTableEntry("game.host.status.3"));
				// Creates and caches the zone shared with the subscriber before announcing it.
				zone = new ZoneFactory(server).createZoneWithMembers(gamePackage.id, gamePackage.name, new int[] {gamePackage.subscriberUID}, new String[] {"",""});
				String url = ZoneClientExtension.buildURL(server.getActiveUid(), zone.getName());
				// report the created zone
				GamePackage gp2 = new GamePackage(
						4,
						this.gamePackage.hostUID,
						this.gamePackage.subscriberUID,
						url);
				gp2.hash = this.gamePackage.hash;
				// Opcode 4 carries the zone URL. The receiver connects only if it accepted this
				// hash from this host.
				this.sendPackage(4, gp2);
				// Hiding triggers windowHidden, which unregisters the offer; finished is already
				// true, so no revoke is sent.
				this.dialog.setVisible(false);
				// host
				String zoneName = zone.getName();
				server.getZoneManager().openZoneLater(server.getActiveUid(), zone.getUid(), zoneName, null);
			} else {
				// declined
				setStatusText(server.skin.findStringTableEntry("game.host.status.2"));
			}
		}
	}

	/*
	 * Construct the GameLauncher Dialog UI
	 */
	private void buildDialog(JFrame parentFrame) throws Exception {
		dialog = new SkinDialog(server.skin, this, parentFrame, "GAMEHOST", false,
				null);

		// Grab the help component
		helpLabel = this.dialog.getSkinContentPane().findComponent(
				"GAMEHOST.help", InstanceLabel.class, true);

		// Build the help string
		String template = server.skin.findStringTableEntry("game.host.help");
		// The node must exist, because its name and UID are read without a check.
		PeerNode node = getSubscriberNode();
		template = Toolbox.replaceAll(template, "%1", node.getName());
		template = Toolbox.replaceAll(template, "%2", Integer.toString(node.getUID()));
		template = Toolbox.replaceAll(template, "%3", this.gamePackage.name);
		// %1 to %3 are fixed once here; %4 is left for setStatusText.
		this.helpTemplate = template;
		this.setStatusText(server.skin.findStringTableEntry("game.host.status.1"));
		
		// Set the image
		InstanceImage graphic = this.dialog.getSkinContentPane().findComponent(
				"GAMEHOST.image", InstanceImage.class, true);
		graphic.setIcon(this.gamePackage.icon);

		dialog.autoSize();
	}

	/**
	 * @see ApplicationCallback#parseAction(InstanceQuery, String[], int)
	 */
	public void parseAction(InstanceQuery query, String string[], int modifier) {
		// This dialog handles no skin actions.
		return;
	}
	
}
