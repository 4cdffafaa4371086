package qnext.client.helpdesk;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.Timer;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Client user dialog displayed when a subscriber has been offered help desk services.
 */
public class HelpDeskOfferDialog implements ApplicationCallback
{
	//
	// Help Desk Fields
	//
	
	private HelpDeskPackage offer;		// Help desk offer.
	private PeerMenuAPI peerMenu;		// Peer menu UI.
	private HelpDeskEventMenu callback;	// Event menu callback.
	private NodeEvent event;			// Original node event.
	
	//
	// Local Fields
	//
	
	private SkinDialog dialog = null;			// Main dialog.
	private InstanceLabel statusLabel = null;	// Status display.
	private Timer countdownTimer = null;		// Countdown timer.
	/**
	 * Counts down once per second from 40, driven by the timer created in the constructor.
	 */
	private int secondsLeft = 40;				// Seconds before offer expires.
	
	private String helpTemplate = "";			// Help information.
	
	private boolean accepted = false;			// True if Help Desk offer accepted.
	private boolean closed = false;				// True if dialog closed.
	
	/**
	 * Create a help desk offer window.
	 * 
	 * @param callback callback when offer is closed
	 * @param frame parent frame
	 * @param offer initial help desk offer
	 */
	public HelpDeskOfferDialog(
		HelpDeskEventMenu callback,
		JFrame frame,
		PeerMenuAPI peerMenu,
		HelpDeskPackage offer,
		NodeEvent event)
	{
		Skin.validateThread();
		
		this.offer = offer;
		this.peerMenu = peerMenu;
		this.callback = callback;
		this.event = event;
		
		try
		{
			buildDialog(frame);
			
			DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Subscriber - Received help desk offer: " + DebugStrings.describeUid(offer.subscriberUID));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			// The dialog could not be built, so the offer ends here as declined.
			finish();
			return;
		}
		
		// Finish the offer when the dialog is hidden.
		dialog.addSkinFrameListener(new SkinFrameAdapter() {
			// Hiding finishes the offer only while the timer is still set, so this path calls
			// finish at most once.
			public boolean windowHide() {
				return true;
			}
			
			public void windowHidden() {
				if (countdownTimer != null) {	
					countdownTimer.stop();
					countdownTimer = null;
					finish();
				}
			}
		});
		
		// Create countdown timer.
		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			
				// The timer field is cleared on hide, so a tick already queued then does nothing.
				if (countdownTimer == null) {
					return;
				}
				
				if (secondsLeft > 0) {
					secondsLeft -= 1;
					
					updateCountdown();
					
					// Reaching zero hides the dialog, which stops the timer and finishes the offer
					// with accepted still false.
					if (secondsLeft == 0) {		// Hide dialog if timer expires.
						dialog.setVisible(false);
					}
				}
			}
		};
		
		// Swing timers repeat by default and tick on the event thread.
		countdownTimer = new Timer(1000,action); 
		
		countdownTimer.start();
	}
	
	/**
	 * Show dialog.
	 */
	public void show() {
		Skin.validateThread();
		
		// Once the offer has finished, show does nothing.
		if (closed || (dialog == null)) {
			return;
		}
		
		dialog.setVisible(true);
		dialog.toFront();
	}
	
	/**
	 * Cause the dialog to be closed.
	 */
	public void hide() {
		if (dialog != null) {
			dialog.setVisible(false);
		}
	}
	
	/**
	 * Dispose component resources.
	 */
	public void disposeDialog() {
		if (dialog != null) {
			dialog.dispose();
		}
	}
	
	/**
	 * Handle offer expiration, rejection or acceptance.
	 */
	private synchronized void finish() {
		// The callback hears the result exactly once. Later calls only find closed set.
		if (!closed) {
			closed = true;
			
			callback.completeOffer(offer,event,accepted);
			
			disposeDialog();
		}
	}
	
	/**
	 * Subscriber has accepted help desk offer.
	 */
	private synchronized void accept() {
		// Set before hiding, so the hide listener's finish reports acceptance.
		accepted = true;
		dialog.setVisible(false);
	}
	
	/**
	 * Update dialog countdown timer.
	 */
	private void updateCountdown() {
		// %3 shows the seconds left, starting at 40 when the dialog is built.
		String text = Toolbox.replaceAll(helpTemplate,"%3",Integer.toString(secondsLeft));
		
		statusLabel.setText(text);
	}

	/**
	 * Get host UID wrapper.
	 * 
	 */
	private PeerNodeWrapper getHostNode() {
		return peerMenu.getNode(offer.hostUID);
	}
	
	/**
	 * Build initial dialog.
	 * 
	 * @param frame parent frame
	 */
	private void buildDialog(JFrame frame) throws Exception
	{
		dialog = new SkinDialog(peerMenu.skin.getSkin(),this,frame,"HELPDESK.OFFER",false,null);
		
		// Set status label.
		
		statusLabel = dialog.getSkinContentPane().findComponent("HELPDESK.OFFER.help",InstanceLabel.class,true);
		
		String help = peerMenu.skin.getSkin().findStringTableEntry("helpdesk.offer.help");
		
		help = Toolbox.replaceAll(help,"%1",getHostNode().getName());
		help = Toolbox.replaceAll(help,"%2",Integer.toString(offer.hostUID));
		
		helpTemplate = help;
		
		updateCountdown();
		
		dialog.autoSize();
	}
	
	/* (non-Javadoc)
	 * @see com.zalrelix.skin.ApplicationCallback#parseAction(com.zalrelix.skin.InstanceQuery, java.lang.String[], int)
	 */
	public void parseAction(InstanceQuery query,String chunks[],int position)
	{
		Skin.validateThread();
		
		// Only "accept" is handled. Any other way of closing the dialog declines the offer.
		if (position > 2)	{
			if (chunks[2].equalsIgnoreCase("accept")) {
				accept();
			}
		}
	}
}
