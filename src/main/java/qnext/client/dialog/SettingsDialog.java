/*
 * Builds a skinned settings dialog, fills its controls from the current account's close settings,
 * the native auto-start flag and three throttles each time it goes from hidden to shown, and
 * writes the controls back when the "ok" action arrives. Skin actions reach parseAction, which
 * dispatches on the third noun to clear the cache, save and hide, or start device detection.
 * Detection runs on a DetectionThread. It disables the detect button, appends messages to the
 * output pane through onDetected, reports a result code to the status bar, and re-enables the
 * button through a SWOP. The public entry points check the calling thread with
 * Skin.validateThread.
 */
package qnext.client.dialog;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import qnext.client.server.CloseSettings;
import qnext.client.server.FormatDetector;
import qnext.client.server.QnextServerCore;

/**
 * This class implements the "Settings" dialog.
 */
public class SettingsDialog implements ApplicationCallback {

 	// Items of the close-mode combo box
	private static final int MODE_DISABLED = 1;
	/**
	 * These values are the ones getFrameItemSelected returns for the close-mode combo box.
	 * loadSettings and saveSettings map them to a CloseSettings mode of 0 or 1 plus the forced
	 * flag.
	 */
	private static final int MODE_ENABLED = 2;
	private static final int MODE_FORCED = 3;
	
	private QnextServerCore client = null; 
	private SkinDialog dialog = null; 
	
	// UI components
	private InstanceComboBox modeCombo = null; 
	private InstanceCheckBox warningCheck = null;
	private InstanceCheckBox autoStartCheck = null;
	/**
	 * The enabled state of this button also marks whether detection is running. parseAction
	 * disables it before starting the thread, and onDetectFinished enables it again.
	 */
	private InstanceQuery detectButton = null; 
	private InstanceTextPane outputPane = null;
	private InstanceQuery okButton = null; 
	private InstanceCheckBox localCheck = null; 
	private InstanceCheckBox externalCheck = null; 
	private InstanceCheckBox proxyCheck = null; 
	/**
	 * The three limit fields show kilobytes per second. loadSettings divides the throttle's bytes
	 * per second by 1024, and saveSettings multiplies the entry by 1024.
	 */
	private InstanceTextField localLimitField = null; 
	private InstanceTextField externalLimitField = null; 	
	private InstanceTextField proxyLimitField = null; 	
	private StatusControl statusControl = null;
	
/*
 * PUBLIC
 */	
	public SettingsDialog(QnextServerCore client) {
		Skin.validateThread(); 
		this.client = client; 
		try {
			buildDialog(); 
		}
		catch(Exception e) {
			e.printStackTrace(); 
		}
	} 			
	
	public boolean isDialogVisible() {
		// Returns false when buildDialog failed in the constructor and left the dialog null.
		return (dialog != null && dialog.isVisible()); 
	}
	
	public void showDialog() {
		Skin.validateThread(); 
		if(dialog != null) {
			// Settings are reloaded only when the dialog is hidden, so calling showDialog on an
			// already open dialog keeps edits the user has not saved yet.
			if(!dialog.isVisible()) {
				loadSettings(); 
			}
			dialog.setVisible(true); 
		}
	}
	
	public void hideDialog() {
		Skin.validateThread(); 
		if(dialog != null) {
			dialog.setVisible(false); 
		}
	}
	
	public void disposeDialog() {
		Skin.validateThread(); 
		if(dialog != null) {
			dialog.dispose(); 
		}
	}
	
	/**
	 * Reads settings from the account manager and populates the UI from those settings
	 */
	private void loadSettings() {
		warningCheck.setSelected(client.getAccountManager().getCurrentEntry().settings.isWarningEnabled()); 
		autoStartCheck.setSelected(client.nativeLink.getAutoStart()); 
		autoStartCheck.setEnabled(NativeLink.isAutoStartSupported()); 
		
		CloseSettings settings = client.getAccountManager().getCurrentEntry().settings; 	
		// The forced flag takes precedence over the mode, so a forced account shows MODE_FORCED
		// whatever its stored mode is. Otherwise mode 0 selects MODE_DISABLED and any other mode,
		// such as 1, selects MODE_ENABLED.
		if(settings.isForced()) {
			modeCombo.setFrameItemSelected(MODE_FORCED); 
		} else if (settings.getMode() == 0) {
			modeCombo.setFrameItemSelected(MODE_DISABLED); 
		} else {
			modeCombo.setFrameItemSelected(MODE_ENABLED); 
		}
		
		// Throttle index 1 belongs to the local controls, 2 to the external controls and 3 to the
		// proxy controls. saveSettings uses the same indices.
		localCheck.setSelected(client.getThrottle(1).isThrottled()); 
		externalCheck.setSelected(client.getThrottle(2).isThrottled()); 
		proxyCheck.setSelected(client.getThrottle(3).isThrottled()); 
		// Integer division truncates, so a throttle set to 1536 bytes per second shows as 1.
		localLimitField.setText(Integer.toString(client.getThrottle(1).getBytesPerSecond() / 1024)); 
		externalLimitField.setText(Integer.toString(client.getThrottle(2).getBytesPerSecond() / 1024)); 
		proxyLimitField.setText(Integer.toString(client.getThrottle(3).getBytesPerSecond() / 1024)); 
		
		// The output pane is cleared only when no detection is running, so the messages of a
		// detection that is still in progress are kept.
		if(detectButton.getBaseComponent().isEnabled()) {
			outputPane.setText(""); 
		}
		okButton.getBaseComponent().requestFocusInWindow(); 
	}
	
	/**
	 * Creates the dialog
	 */
	private void buildDialog() throws Exception {
		JFrame frame = client.getFrame(); 
		// The dialog's parent is the window that is active at build time if that window is a
		// JFrame. Otherwise the parent is the client's main frame.
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); 
		if(window instanceof JFrame) {
			frame = (JFrame)window; 
		}
		dialog = new SkinDialog(client.skin, this, frame, "SETTINGS", false, null); 
		modeCombo = dialog.getSkinContentPane().findComponent("SETTINGS.close", InstanceComboBox.class); 
		warningCheck = dialog.getSkinContentPane().findComponent("SETTINGS.warning", InstanceCheckBox.class); 
		autoStartCheck = dialog.getSkinContentPane().findComponent("SETTINGS.auto", InstanceCheckBox.class); 
		okButton = dialog.getSkinContentPane().findComponent("ok"); 
		detectButton = dialog.getSkinContentPane().findComponent("SETTINGS.detect", InstanceButton.class); 
		outputPane = dialog.getSkinContentPane().findComponent("SETTINGS.output", InstanceTextPane.class); 
		localCheck = dialog.getSkinContentPane().findComponent("SETTINGS.local.enabled", InstanceCheckBox.class); 
		externalCheck = dialog.getSkinContentPane().findComponent("SETTINGS.external.enabled", InstanceCheckBox.class); 
		proxyCheck = dialog.getSkinContentPane().findComponent("SETTINGS.proxy.enabled", InstanceCheckBox.class); 
		localLimitField = dialog.getSkinContentPane().findComponent("SETTINGS.local", InstanceTextField.class); 
		externalLimitField = dialog.getSkinContentPane().findComponent("SETTINGS.external", InstanceTextField.class); 
		proxyLimitField = dialog.getSkinContentPane().findComponent("SETTINGS.proxy", InstanceTextField.class); 
		
		InstanceLabel label = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class); 
		// Identity 2 is registered for errors, using the skin's error colour or dark red when the
		// skin has none. showErrorStatus shows messages under identity 2, and showTimedStatus uses
		// identity 0.
		statusControl = new StatusControl(label); 
		Color color = client.skin.resolveColor("Status.Error.Color", new Color(0x80, 0x00, 0x00)); 
		statusControl.registerIdentity(2, "error", color); 
	}
	
	protected void setStatus(String status) {
		statusControl.setStatus(status); 
	}
	
	/**
	 * Shows a temp message in the status bar
	 */
	protected void showTimedStatus(String message) {
		// Clears the persistent text set by setStatus, such as the detection progress message,
		// before showing the timed message.
		statusControl.setStatus(""); 
		statusControl.setTimedStatus(0, message); 
	}
	
	/**
	 * Shows a temp error message in the status bar
	 */
	protected void showErrorStatus(String message) {
		statusControl.setStatus(""); 
		statusControl.setTimedStatus(2, message); 
	}
	
/*
 * PRIVATE
 */		
	/**
	 * Applies the current UI settings to the settings object for the purposes of saving them
	 */
	private void saveSettings() {
		// Auto-start
		client.nativeLink.setAutoStart(client.getInstallPath(), autoStartCheck.isSelected()); 
		
		// Warning
		client.getAccountManager().getCurrentEntry().settings.setWarningEnabled(warningCheck.isSelected()); 
		
		// Close settings
		CloseSettings settings = client.getAccountManager().getCurrentEntry().settings; 	
		// MODE_FORCED sets only the forced flag and leaves the stored mode as it was. Any
		// selection outside the three constants changes neither the mode nor the flag.
		switch(modeCombo.getFrameItemSelected(0)) {
			case MODE_DISABLED:
				settings.setMode(0); 
				settings.setForced(false); 
				break; 
			case MODE_ENABLED:
				settings.setMode(1); 
				settings.setForced(false); 
				break; 
			case MODE_FORCED:
				settings.setForced(true); 
				break; 
		}
		
		// Throttling
		client.getThrottle(1).setThrottled(localCheck.isSelected()); 
		client.getThrottle(2).setThrottled(externalCheck.isSelected()); 
		client.getThrottle(3).setThrottled(proxyCheck.isSelected()); 
		
		try {
			// Each field is parsed separately, so a non-numeric entry leaves only that throttle's
			// rate unchanged. Entries below 1 are raised to 1 KB/s: "0" gives max(0, 1024) = 1024,
			// and "64" gives 65536.
			int bytesPerSecond = Math.max(Integer.parseInt(localLimitField.getText()) * 1024, 1024); 
			client.getThrottle(1).setBytesPerSecond(bytesPerSecond); 			
		}
		catch(Exception e) {}

		try {
			int bytesPerSecond = Math.max(Integer.parseInt(externalLimitField.getText()) * 1024, 1024); 
			client.getThrottle(2).setBytesPerSecond(bytesPerSecond); 			
		}
		catch(Exception e) {}

		try {
			int bytesPerSecond = Math.max(Integer.parseInt(proxyLimitField.getText()) * 1024, 1024); 
			client.getThrottle(3).setBytesPerSecond(bytesPerSecond); 			
		}
		catch(Exception e) {}
		
		// The change notification is sent once, after the auto-start, warning, close mode and all
		// three throttles have been updated.
		client.notifyConfigChanged(); 
	}
	
	/**
	 * Purges the cache, showing the wait cursor meanwhile
	 */
	private void purgeCache() {
		// Dump all cached items.
		client.qnextApp.setCursor(client.waitCursor); 
		// The purge runs on the calling thread, so the wait cursor is shown until it returns and
		// then the default cursor is restored.
		client.getMainCache().purge(); 
		client.qnextApp.setCursor(client.defaultCursor); 

		showTimedStatus(client.skin.findStringTableEntry("settings.general.purged")); 
	}
	
/*
 * ApplicationCallback
 */
 	public void parseAction(InstanceQuery query, String[] nouns, int offset) {
 		Skin.validateThread(); 
		// The third noun names the action. The offset check makes sure it exists before it is
		// read.
		if(offset > 2) {
			 if(nouns[2].equalsIgnoreCase("clear")) {
			 	purgeCache(); 
			 }
			 else if(nouns[2].equalsIgnoreCase("ok")) {
			 	// Save settings and close the dialog
			 	saveSettings(); 
			 	hideDialog(); 
			 }
			 else if(nouns[2].equalsIgnoreCase("detect")) {
			 	// The enabled check stops a second detection thread from starting while one is
			 	// still running.
			 	if(detectButton.getBaseComponent().isEnabled()) {
			 		detectButton.getBaseComponent().setEnabled(false);
			 		new DetectionThread().start(); 
			 	}
			 }
		}
 	}
 	
 	
/*
 * DetectionThread
 */
 	private class DetectionThread extends Thread implements FormatDetector.DetectCallback {
 		private DetectionThread() {
 			setName("Device detection worker thread"); 
 		}
 		
		public void onDetected(String message) {
			// Called by the detector with one message at a time. Each message is appended at the
			// end of the document, followed by a newline.
			if (outputPane != null)
			{
				try {
					Document doc = outputPane.getDocument(); 
					doc.insertString(doc.getLength(), message + "\n", null); 
				}
				catch(BadLocationException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Called when detection finishes with the given result code
		 */
		public void onDetectFinished(int reason) {
			// Code 0 shows a timed status, while codes 1 and 2 show error statuses. Any other code
			// only re-enables the detect button.
			switch (reason)
			{
				case 0:
					showTimedStatus(client.skin.findStringTableEntry("settings.devices.Capture_device")); 
					break; 
				case 1:
					showErrorStatus(client.skin.findStringTableEntry("settings.devices.An_error_was")); 
					break;
				case 2:
					showErrorStatus(client.skin.findStringTableEntry("settings.devices.No_Java_Media")); 
					break; 
			}
			 
			(new SWOP(SWOP.OP_ENABLE_COMPONENT, detectButton, Boolean.TRUE, true)).go(); 
		}
		
		public void run() {
			// The progress text is set and the output pane is cleared before runFormatDetection
			// starts, with this thread passed as the callback.
			setStatus(client.skin.findStringTableEntry("settings.devices.Detecting_capture1")); 
			(new SWOP(SWOP.OP_SET_TEXT_COMPONENT, outputPane, "", false)).go(); 
			client.serverBridge.runFormatDetection(this); 
		}
 	}
}
