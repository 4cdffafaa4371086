package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import qnext.client.server.QnextServerCore;

public class RestartDialog implements ApplicationCallback {
	// members
	private QnextServerCore app = null;
	private SkinDialog dialog = null;
	private InstanceLabel reasonLabel = null;
	private InstanceLabel timeLabel = null;
	/**
	 * Static and never reset, so only the first prompt shown in the process appears; later calls
	 * do nothing.
	 */
	private static boolean shown = false;
	private Timer timer = null;
	/**
	 * Counts down once per timer tick; at 1000 ms per tick, the restart happens about 30 seconds
	 * after showing.
	 */
	private int secondsLeft = 30;
	private boolean allowLater;

	public RestartDialog(QnextServerCore app, boolean allowLater) {
		// validate thread
		Skin.validateThread();

		// initialize members
		this.app = app;
		this.allowLater = allowLater;

		// build the dialog
		try {
			buildDialog();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// add dialog listener
		dialog.addSkinFrameListener(new SkinFrameAdapter() {
			// The hide answer follows allowLater, the same flag that enables the Later button.
			public boolean windowHide() {
				return RestartDialog.this.allowLater;
			}

			public void windowHidden() {
				// stop the timer
				timer.stop();
				// Cleared so that a tick already queued after stop() returns without counting.
				timer = null;
			}
		});
	}

	public void showPrompt(String reason) {
		// validate thread
		Skin.validateThread();

		// test for shown
		if (!shown) {
			// set shown flag
			shown = true;

			// configure the reason
			reasonLabel.setText(reason);
			// Sized after setting the reason so the dialog fits its text.
			dialog.autoSize();

			// create the action
			AbstractAction action = new AbstractAction() {
				// The secondsLeft > 0 guard means restartNow fires only once, on the tick that
				// reaches 0.
				public void actionPerformed(ActionEvent ae) {
					// make sure we have a valid timer
					if (timer == null)
						return;

					// decrement the seconds left
					if (secondsLeft > 0) {
						// decrement the time
						secondsLeft--;

						// update the time label
						updateTimeLabel();

						// test for zero
						if (secondsLeft == 0)
							restartNow();
					}
				}
			};

			// create the timer
			timer = new Timer(1000, action);
			timer.start();

			// show the dialog
			if (dialog != null) {
				dialog.setVisible(true);
				dialog.toFront();
			}
		}
	}

	/**
	 * Sets the password-encrypted flag before restarting, then hides the dialog. The hide also
	 * stops the timer.
	 */
	private void restartNow() {
		// reset the password encrypted state
		app.getAccountManager().getCurrentEntry().setPasswordEncrypted(true);

		// close the dialog
		dialog.setVisible(false);

		// call the application restart method
		app.serverBridge.applicationRestart();

		return;
	}

	private void updateTimeLabel() {
		// get the raw string for the time
		String timeString = app.skin.findStringTableEntry("restart.Time");

		// replace the seconds token
		timeString = Toolbox.replaceAll(timeString, "%1", Integer.toString(secondsLeft));

		// update the time label
		timeLabel.setText(timeString);

		return;
	}

	private void buildDialog() throws Exception {
		// build the template
		dialog = new SkinDialog(app.skin, this, app.getFrame(), "RESTART", false, null);

		// stash components
		reasonLabel = dialog.getSkinContentPane().findComponent("RESTART.reason", InstanceLabel.class, true);
		timeLabel = dialog.getSkinContentPane().findComponent("RESTART.time", InstanceLabel.class, true);
		dialog.getSkinContentPane().findComponent("RESTART.later", InstanceButton.class, true).setEnabled(allowLater);

		// finalize the time
		updateTimeLabel();
	}

	public void parseAction(InstanceQuery query, String[] path, int entry) {
		// validate thread
		Skin.validateThread();

		// test for a command entry
		if (entry > 2) {
			// get the command first
			String command = path[2];

			// test for OK
			if (command.equalsIgnoreCase("ok"))
				restartNow();
		}
	}
}
