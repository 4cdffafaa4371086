package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import qnext.client.connection.ConnectionWizard;
import qnext.client.server.QnextServerCore;

/**
 * This class implements the dialog that is shown when the client fails to connect to the server. The dialog waits for a connection
 * to be established. Each time the timeout given by CONNECT_TIMEOUT_MS expires, a connection test is run in a worker thread.
 * The dialog only closes (by way of the hideDialog() call) if the test finds the client connected. The user may press
 * "Configure..." in order to reconfigure the connection.
 */
public class ConnectionWaitDialog implements ApplicationCallback {
	/**
	 * The delay runs from the start of waiting or the end of the last failed test, so tests never
	 * overlap.
	 */
	private static final int CONNECT_TIMEOUT_MS = 30 * 1000;		
	
	private QnextServerCore client = null; 
	private SkinDialog dialog = null; 
	private Timer timeoutTimer = null; 
	private StatusControl statusControl = null; 
	
	// Whether the connection was established and the dialog was closed automatically  
	private boolean connected = false; 	
	/**
	 * While true, the Configure action is ignored.
	 */
	private volatile boolean testRunning = false; 
	private boolean configOpen = false; 		// Whether the configuration dialog is open  
	
/*
 * PUBLIC
 */	
	public ConnectionWaitDialog(QnextServerCore client) {
		Skin.validateThread(); 
		this.client = client; 
		try {
			buildDialog(); 
		}
		catch(Exception e) {
			e.printStackTrace(); 
		}
	}
	
	public boolean isConnected() {
		return connected; 
	}
	
	/**
	 * With a timeout, wait for the network connection to be re-established
	 */
	public void showBlocking() {
		Skin.validateThread(); 
		// The timer must start before setVisible, because the call below does not return until the
		// dialog is hidden.
		startTimeout(); 
    	dialog.setVisible(true); 
    	dialog.dispose(); 
	}
	
	public synchronized void hideDialog() {
		Skin.validateThread(); 	
		if(timeoutTimer != null) {
			timeoutTimer.stop(); 
			timeoutTimer = null; 
		}		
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
	 * Starts the timer after which a connection test is run
	 */
	private synchronized void startTimeout() {		
		AbstractAction action = new AbstractAction() {
     		public void actionPerformed(ActionEvent e) {
        		onTimeout(); 
     		}
		}; 
     		
		timeoutTimer = new Timer(CONNECT_TIMEOUT_MS, action); 	
		// One-shot timer: the next test is scheduled only from onTestDone.
		timeoutTimer.setRepeats(false); 
		timeoutTimer.start(); 
	}
	
	/**
	 * Called when the connection timeout expires. Starts a new test connection, unless the configuration dialog is open.
	 */
	private synchronized void onTimeout() {
		// A timeout that fires while the wizard is open is dropped and no new timer is started.
		if(dialog.isVisible() && !configOpen) {
			testRunning = true; 
			(new ConnectionTestThread()).start(); 
		}
	}
	
	/**
	 * Called once the test has completed. If the client is connected, this method closes the dialog. Otherwise, it
	 * creates a new timeout
	 */
	private synchronized void onTestDone() {
		if(dialog.isVisible() && !configOpen) {
			if(client.getVersionListLoader().isLoaded()) {
				connected = true; 
				hideDialog(); 
			}
			else {
				startTimeout(); 
			}
		}
	}
	
	/**
	 * Creates the dialog
	 */
	private void buildDialog() throws Exception {
		// Build the dialog that informs the user that the application is now waiting
		dialog = new SkinDialog(client.skin, this, client.getFrame(), "NO_CONNECT", true, null); 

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
 		Skin.validateThread(); 
		
		// Ignore actions while the dialog is not visible
		if(!dialog.isVisible()) {
			return; 
		}
		
		if(offset > 2) {
			 // Configure is ignored while a test runs, so the wizard and a connect attempt never
			 // overlap.
			 if(nouns[2].equalsIgnoreCase("configure") && !testRunning) {
			 	if(timeoutTimer != null) {
			 		timeoutTimer.stop(); 
			 		timeoutTimer = null; 
			 	}
			 	
			 	// While this is set, onTimeout and onTestDone do nothing.
			 	configOpen = true; 
			 	ConnectionWizard wizard = new ConnectionWizard(client, client.getFrame()); 
			 	wizard.show(); 
			 	configOpen = false; 
			 	
			 	if(wizard.isFinished()) {
			 		// Restart the application so the configuration changes take effect
			 		client.serverBridge.applicationRestart(); 
			 	}
			 	else {
			 		startTimeout(); 
			 	}
			}
		}
 	}
 	
 	
/*
 * ConnectionTestThread
 */
 	private class ConnectionTestThread extends Thread {
 		private ConnectionTestThread() {
 			setName("Connection test worker thread"); 
 		}
 		
		public void run() {
			try {
				statusControl.setStatus(client.skin.findStringTableEntry("noconnect.connecting")); 
				try {
					client.getVersionListLoader().load(); 
				}
				catch(Exception e) {
					e.printStackTrace(); 
				}
				
				// onTestDone runs on the event thread. This worker waits for it, so testRunning is
				// cleared only after the result has been handled.
				Toolbox.invokeAndWait(new Runnable() {
					public void run() {
						onTestDone(); 
					}
				}); 
			}
			finally {
				// Runs even if connect() throws, so the status and testRunning are always reset.
				statusControl.setStatus(client.skin.findStringTableEntry("noconnect.monitoring")); 
				testRunning = false; 
			}
		}
 	}
}
