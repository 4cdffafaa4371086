/*
 * Shows a skinned "SHUTDOWN" dialog whose combo box picks one of three ways to close the client,
 * with a label describing the selected choice. buildDialog puts the account's display name into
 * each item label and adds a listener that refreshes the description whenever the selection
 * changes. The "ok" action sets confirmed and then calls hideAndApply. hideAndApply hides the
 * dialog and, only when confirmed is set, shuts down, resets and restarts, or restarts.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import qnext.client.server.QnextServerCore;
import qnext.services.api.SkinAPI;

/**
 * This class implements the "Close Client" modal dialog, which presents the user with different options for
 * closing the client.
 */
public class ShutdownDialog implements ApplicationCallback{

	//*****************************************************************************************
	// CONSTANTS
	//*****************************************************************************************
	private static final int ACTION_SHUTDOWN = 0;
	/**
	 * These values are compared with the combo box selection and also form the description key:
	 * selecting ACTION_RESTART looks up "shutdown.Description.2".
	 */
	private static final int ACTION_RESTART_RESET = 1;
	private static final int ACTION_RESTART = 2;
	
	//*****************************************************************************************
	// INSTANCE DATA
	//*****************************************************************************************
	private QnextServerCore client = null; 
	private SkinDialog dialog = null; 
	private SkinAPI skinApi = null; 
	
	// UI components
	private InstanceComboBox actionCombo = null; 
	private InstanceLabel descriptionLabel = null; 

	// Whether the "OK" button was clicked
	public boolean confirmed = false; 
	
	//*****************************************************************************************
	// CONSTRUCTOR
	//*****************************************************************************************
	public ShutdownDialog(QnextServerCore client, JFrame parent) {
		this.client = client; 
		skinApi = new SkinAPI(client); 
		try {
			buildDialog(parent); 
		}
		catch(Exception e) {
			e.printStackTrace(); 
		}
	} 			

	//*****************************************************************************************
	// PUBLIC
	//*****************************************************************************************
	public void showDialog() {
		if(dialog != null) {
			dialog.setVisible(true); 
		}
	}
	
	public void hideAndApply() {
		if(dialog != null) {
			dialog.setVisible(false); 
		}
		
		// When confirmed is false, hideAndApply only hides the dialog.
		if(confirmed) {
			// Action
			switch(actionCombo.getFrameItemSelected(0)) {
				case ACTION_SHUTDOWN:
					// The shutdown flag is set before a WINDOW_CLOSING event is dispatched to the
					// main frame, so the frame's closing listeners run as if its window had been
					// closed.
					client.qnextApp.setShutDown(); 
					client.getFrame().dispatchEvent(new WindowEvent(client.getFrame(), WindowEvent.WINDOW_CLOSING)); 
					break; 
				case ACTION_RESTART_RESET:
					// The reset variant marks the current account entry inactive before
					// restarting, while ACTION_RESTART restarts with the entry unchanged.
					client.getAccountManager().getCurrentEntry().setActive(false); 
					client.serverBridge.applicationRestart(); 
					break; 
				case ACTION_RESTART:
					client.serverBridge.applicationRestart(); 
					break; 
			}
		}
	}
	
	public void disposeDialog() {
		if(dialog != null) {
			dialog.dispose(); 
		}
	}
			
	//*****************************************************************************************
	// PRIVATE
	//*****************************************************************************************
	private void updateDescription() {
		// Set the description
		int key = actionCombo.getFrameItemSelected(0); 
		// Every "%1" in the looked-up text is replaced with the account's display name, and the
		// window is then resized to fit the new text.
		String description = client.skin.findStringTableEntry("shutdown.Description." + key); 
		descriptionLabel.setText(Toolbox.replaceAll(description, "%1", client.getAccountManager().getCurrentEntry().getName())); 
		dialog.getSkinContentPane(); 
		SkinWindow.updateSizedWindow(dialog, true, true); 
	}
	
	/**
	 * Creates the dialog
	 */
	void buildDialog(JFrame parent) throws Exception {
		// Build the dialog
		dialog = new SkinDialog(client.skin, this, parent, "SHUTDOWN", true, null); 
		actionCombo = dialog.getSkinContentPane().findComponent("SHUTDOWN.action", InstanceComboBox.class, true); 
		descriptionLabel = dialog.getSkinContentPane().findComponent("SHUTDOWN.description", InstanceLabel.class, true); 
		
		// Replace all instances of "%1" in the item labels with the account's display name
		for(int i = 0; i < actionCombo.getItemCount(); i ++) {
			// Each item is handled separately, so an item that is not a FrameItem or fails to
			// update keeps its label and the loop continues.
			try {
				FrameItem item = (FrameItem)actionCombo.getItemAt(i); 
				item.setLabel(Toolbox.replaceAll(item.getLabel(), "%1", client.getAccountManager().getCurrentEntry().getName())); 
			}
			catch(Throwable e) {	}
		}
		
		actionCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateDescription(); 
			}
		}); 

		// Sets the description for the initial selection, because the listener only fires on later
		// changes.
		updateDescription(); 
	}
	
	//*****************************************************************************************
	// ApplicationCallback
	//*****************************************************************************************
 	public void parseAction(InstanceQuery query, String[] nouns, int offset) {
		if(offset > 2) {
			 if(nouns[2].equalsIgnoreCase("ok")) {
			 	// confirmed is set before hideAndApply so that the selected action is carried out.
			 	confirmed = true; 
			 	hideAndApply(); 
			 }
		}
 	}
}
