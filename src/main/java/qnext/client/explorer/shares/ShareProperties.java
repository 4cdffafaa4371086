/*
 * Shows a modal dialog for a zone's advanced advertisement settings: search active, search
 * content, description and tags. The constructor loads the widgets from the Advertisement, and
 * show blocks until the dialog hides, then disposes it. parseAction writes the widget values back
 * into the same Advertisement and hides the dialog only for the "ok" command, so any other way of
 * closing leaves the settings unchanged. Every entry point checks it is running on the UI thread.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JFrame;

import qnext.client.server.QnextServerCore;
import qnext.client.user.Advertisement;

/**
 * Zone advanced properties
 * 
 */
public class ShareProperties implements ApplicationCallback {

	private QnextServerCore client = null;
	private SkinDialog dialog = null;
	private InstanceCheckBox searchActiveBox = null;
	private InstanceCheckBox searchContentBox = null;
	private InstanceTextPane descriptionPane = null;
	private InstanceTextPane tagsPane = null;
	private Advertisement zoneSettings;

	/**
	 * Construct and initialize zone advanced properties
	 */
	public ShareProperties(QnextServerCore client, Advertisement settings, String zoneName) {

		// We can only show this dialog in the UI thread
		Skin.validateThread();

		this.client = client;
		this.zoneSettings = settings;
		try {
			// Errors while building the dialog are printed rather than thrown to the caller.
			this.initDialog(zoneName);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Show the dialog modally
	 */
	public void show() {

		// We can only show this dialog in the UI thread
		Skin.validateThread();

		// setVisible on a modal dialog blocks until parseAction or the user hides it; dispose then
		// releases it.
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * initialize the dialog
	 */
	private void initDialog(String zoneName) throws Exception {

		JFrame frame = this.client.getFrame();

		// The dialog's parent is the active window when that is a JFrame; otherwise the client's
		// main frame is kept.
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

		if (window instanceof JFrame) {
			frame = (JFrame) window;
		}

		dialog = new SkinDialog(client.skin, this, frame, "ZONEPROP_ADVANCED", true, null);

		searchActiveBox = dialog.getSkinContentPane().findComponent("search.active", InstanceCheckBox.class);
		searchContentBox = dialog.getSkinContentPane().findComponent("search.content",
				InstanceCheckBox.class);
		descriptionPane = dialog.getSkinContentPane().findComponent("description", InstanceTextPane.class);
		tagsPane = dialog.getSkinContentPane().findComponent("tags", InstanceTextPane.class);
		searchActiveBox.setSelected(this.zoneSettings.isActive());
		searchContentBox.setSelected(this.zoneSettings.isContent());
		descriptionPane.setText(this.zoneSettings.getDescription());
		tagsPane.setText(this.zoneSettings.getKeywords());
		// Opens with the description focused and fully selected so typing replaces it.
		descriptionPane.requestFocusInWindow();
		descriptionPane.selectAll();

		String dialogTitle = Toolbox.replaceAll(client.skin.findStringTableEntry("zone.advanced.title"), "%1", zoneName);
		dialog.setTitle(dialogTitle);
	}

	public void parseAction(InstanceQuery widget, String[] parameters, int parameterCount) {

		Skin.validateThread();

		// The command is the third parameter and is compared case-insensitively; calls with fewer
		// than three parameters do nothing.
		if (parameterCount > 2) {
			String command = parameters[2];

			if (command.equalsIgnoreCase("ok")) {
				zoneSettings.setDescription(descriptionPane.getText());
				zoneSettings.setActive(searchActiveBox.isSelected());
				zoneSettings.setContent(searchContentBox.isSelected());
				zoneSettings.setKeywords(tagsPane.getText());
				dialog.setVisible(false);
			}
		}
	}
}
