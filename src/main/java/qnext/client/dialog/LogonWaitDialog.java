package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import qnext.client.account.LogonDialog;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.protocol.ErrorCodes;

/**
 * This class implements the dialog that is shown when the user attempts to logon and the server is busy. 
 * The dialog waits for a random amount of time before retrying to logon, as long as the dialog is visible.
 */
public class LogonWaitDialog implements ApplicationCallback {
	private static final int MIN_DELAY_MS = 60 * 1000;		// Minimum delay before the next logon attempt 
	/**
	 * The delay lies between 60000 and 180000 ms.
	 */
	private static final int MAX_DELAY_MS = 2 * 60 * 1000;	// Range of the random delay added to the minimum
	
	private QnextServerCore client = null; 
	private SkinDialog dialog = null; 
	private Timer timer= null; 
	private StatusControl statusControl = null; 
	private boolean resultReceived = false; 					// Whether the result was received(and dialog closed)  
	private boolean logonOk = false;   							// Whether last server-responded result was ok
	private LogonDialog logonDialog = null;
	private Account user;
	
/*
 * PUBLIC
 */	
	public LogonWaitDialog(LogonDialog logonDialog, Account qnextUser, QnextServerCore client) {
		Skin.validateThread(); 
		this.logonDialog = logonDialog;
		this.user = qnextUser;
		this.client = client; 
		try {
			buildDialog(); 
		}
		catch(Exception e) {
			e.printStackTrace(); 
		}
	}
	
	public boolean isResultReceived() {
		return resultReceived; 
	}
	
	public boolean isLogonOk() {
		return logonOk;
	}
	
	/**
	 * Shows the dialog and retries the logon until the server is no longer busy
	 */
	public void showBlocking() {
		Skin.validateThread(); 
		if (dialog != null)
		{
			startTimer(); 
			// The timer is started first because setVisible does not return until the dialog is
			// hidden. The dialog is disposed afterwards.
			dialog.setVisible(true); 
			dialog.dispose(); 
		}
	}
	
	private synchronized void hideDialog() {
		Skin.validateThread(); 	
		if(timer != null) {
			timer.stop(); 
			timer= null; 
		}		
		// Hidden through SWOP rather than by calling setVisible directly.
		if(dialog != null) {
			(new SWOP(SWOP.OP_SHOW_DIALOG, dialog, Boolean.FALSE, true)).go(); 
		}
	}
	
	public void disposeDialog() {
		Skin.validateThread(); 
		if(dialog != null) {
			dialog.dispose(); 
		}
	}
			
	/**
	 * Starts the timer after a random delay of which a new logon attempt is started.
	 */
	private synchronized void startTimer() {		
		AbstractAction action = new AbstractAction() {
     		public void actionPerformed(ActionEvent e) {
        		onTimeout(); 
     		}
		}; 
		// get a random interval
		int delay = (int)(MIN_DELAY_MS + (Math.random() * MAX_DELAY_MS));     		
		timer= new Timer(delay, action); 	
		timer.setRepeats(false); 
		
		timer.start(); 
	}
	
	/**
	 * Called when the timeout expires. Starts a new logon attempt if the dialog is still visible. 
	 */
	private synchronized void onTimeout() {
		// Once the dialog is hidden, timeouts start no further attempts.
		if(dialog.isVisible()) {
			(new LogonTestThread()).start(); 
		}
	}
	
	/**
	 * Called once the logon attempt has completed. Unless the server is still busy, this method records the result and
	 * closes the dialog. Otherwise, it starts a new timer
	 */
	private synchronized void onLogonResult(int code) {
		Skin.validateThread();  
		// Results that arrive after the dialog was hidden are discarded.
		if(dialog.isVisible()) {
			// -2039 means the server is still busy and another attempt is scheduled. Any other
			// code ends the wait, and only 1 counts as a successful logon.
			if(code != ErrorCodes.LOGIN_DISABLED)	{
				logonOk = (code == ErrorCodes.OPERATION_COMPLETED);
				resultReceived = true;
				hideDialog(); 
			} else { // still busy
				startTimer();
			}
		}
	}
	
	/**
	 * Creates the dialog
	 */
	private void buildDialog() throws Exception {
		// Build the dialog that informs the user that the application is now waiting
		dialog = new SkinDialog(client.skin, this, client.getFrame(), "WAIT_LOGON", true, null); 

		// Setup the status bar
		InstanceLabel label = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class); 
		if(label != null) {
			statusControl = new StatusControl(label); 
			Color color = client.skin.resolveColor("Status.Error.Color", new Color(0x80, 0x00, 0x00)); 
			statusControl.registerIdentity(2, "error", color); 
			statusControl.setStatus(client.skin.findStringTableEntry("noconnect.monitoring")); 
		}
	}

/*
 * ApplicationCallback
 */
 	public synchronized void parseAction(InstanceQuery query, String[] nouns, int offset) {
	}
 	
/*
 * LogonTestThread
 */
 	private class LogonTestThread extends Thread {
 		private LogonTestThread() {
 			setName("Logon test worker thread"); 
 		}
 		
		public void run() {
			try {
				statusControl.setStatus(client.skin.findStringTableEntry("waitlogon.connecting")); 
				// The logon runs on this worker thread. The result is handed to the event thread
				// below, and this thread waits for it.
				final int code = logonDialog.performLogon(user, user.getPassword(), false);
				Toolbox.invokeAndWait(new Runnable() {
					public void run() {
						onLogonResult(code); 
					}
				}); 
			}
			finally {
				// Runs even if the logon throws.
				statusControl.setStatus(client.skin.findStringTableEntry("waitlogon.monitoring")); 
			}
		}
 	}
}
