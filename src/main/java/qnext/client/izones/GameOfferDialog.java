/*
 * Shows a non-modal offer to join a peer's game and counts down from 40 seconds in the help text,
 * hiding the dialog when the count reaches zero. A Swing timer ticks once a second, and the skin's
 * accept action sets the accepted flag and hides the dialog. However the dialog is hidden, the
 * hide listener stops the timer and reports the result to the listener once, then disposes the
 * dialog; the closed flag then stops show from reopening it.
 */
package qnext.client.izones;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.Timer;

import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class GameOfferDialog implements ApplicationCallback {

	private GamePackage gamePackage;
	private PeerMenuAPI peerMenu;

	private GameOfferListener listener;

	private NodeEvent nodeEvent;

	private SkinDialog dialog = null;
	private InstanceLabel helpLabel = null;
	private Timer timer = null;

	private int secondsLeft = 40;

	private String helpText = "";
	private boolean accepted = false;
	private boolean closed = false;

	public GameOfferDialog(GameOfferListener listener, JFrame parentFrame, PeerMenuAPI peerMenu, GamePackage gamePackage,
			NodeEvent nodeEvent) {
		super();

		Skin.validateThread();

		this.gamePackage = gamePackage;
		this.peerMenu = peerMenu;
		this.listener = listener;

		this.nodeEvent = nodeEvent;

		// Build dialog
		try {
			buildDialog(parentFrame);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Catch events when dialog is hidden/closed
		dialog.addSkinFrameListener(new SkinFrameAdapter() {
			// Always allow the dialog to hide
			public boolean windowHide() {
				return true;
			}

			// When dialog has been hidden report the result
			public void windowHidden() {
				// A null timer doubles as a one-shot guard, so a later hide event reports nothing.
				if (timer != null) {
					timer.stop();
					timer = null;

					// Return result
					reportResult();
				}
			}
		});

		// Timer tick
		AbstractAction tickAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {

				// Skips a tick that was already queued before the hide listener stopped and
				// cleared the timer.
				if (timer == null)
					return;

				// Count down
				if (secondsLeft > 0) {
					secondsLeft--;
					updateHelpText();

					// After 40 ticks secondsLeft is 0, so the text shows 0 and the dialog hides,
					// which reports the offer with accepted still false.
					if (secondsLeft == 0) {
						// Force dialog to hide
						dialog.setVisible(false);
					}
				}
			}
		};
		// First tick in 1 second
		timer = new Timer(1000, tickAction);
		timer.start();
	}

	public void show() {
		Skin.validateThread();
		if (closed)
			return;

		if (dialog != null) {
			dialog.setVisible(true);
			dialog.toFront();
		}
	}

	public void hide() {
		dialog.setVisible(false);
	}

	public void dispose() {
		if (dialog != null) {
			dialog.dispose();
		}
	}

	private synchronized void reportResult() {
		// Makes the report happen at most once, and also stops later calls to show.
		if (!closed) {
			closed = true;

			// Return result
			listener.removeOffer(gamePackage, nodeEvent, accepted);

			dispose();
		}
	}

	private synchronized void accept() {
		// Set before hiding because the hide listener reads this flag when it reports the result.
		accepted = true;
		dialog.setVisible(false);
	}

	private void updateHelpText() {
		// Only %4 is replaced here; %1 to %3 were filled once in buildDialog, so each tick
		// rebuilds the text from the same partly filled template.
		String text = Toolbox.replaceAll(helpText, "%4", Integer.toString(secondsLeft));
		helpLabel.setText(text);
	}

	private PeerNodeWrapper getHostNode() {
		return peerMenu.getNode(gamePackage.hostUID);
	}

	// Build dialog
	private void buildDialog(JFrame parentFrame) throws Exception {

		dialog = new SkinDialog(peerMenu.skin.getSkin(), this, parentFrame, "GAMEOFFER", false, null);

		// Get text fields
		helpLabel = dialog.getSkinContentPane().findComponent("GAMEOFFER.help", InstanceLabel.class, true);

		// Give all the important info.
		helpText = Toolbox.replaceAll(peerMenu.skin.getSkin().findStringTableEntry("game.offer.help"), "%1", getHostNode().getName());

		helpText = Toolbox.replaceAll(helpText, "%2", Integer.toString(gamePackage.hostUID));
		helpText = Toolbox.replaceAll(helpText, "%3", gamePackage.name);
		updateHelpText();

		InstanceImage image = dialog.getSkinContentPane().findComponent("GAMEOFFER.image", InstanceImage.class, true);
		image.setIcon(gamePackage.icon);

		// Set dialog size
		dialog.autoSize();
	}

	// ApplicationCallback

	public void parseAction(InstanceQuery q, String[] name, int param) {
		Skin.validateThread();

		// The third term names the action, and accept is the only action handled.
		if (param > 2) {
			if (name[2].equalsIgnoreCase("accept")) {
				accept();
			}
		}
	}

}
