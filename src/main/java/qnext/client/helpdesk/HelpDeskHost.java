package qnext.client.helpdesk;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.security.SecureRandom;
import java.util.logging.Level;

import javax.swing.JFrame;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * Host user dialog displayed when a subscriber has been offered help desk services.
 */
public class HelpDeskHost implements ApplicationCallback, PeerRequest.RequestCallback, SkinFrameListener
{
	//
	// Help Desk Fields
	//
	
	private HelpDeskPackage offer;				// Help desk offer.
	
	//
	// Local Fields
	//
	
	private QnextServerCore context;			// Client.
	private SkinDialog dialog = null;			// Main dialog.
	private InstanceLabel statusLabel = null;	// Status display.
	
	private String helpTemplate = "";			// Help information.
	
	private boolean rescinded = false;			// True if Help Desk offer rescinded.
	private boolean control = false;			// Force remote control.
	private boolean sessionCreated = false;		// True if Help Desk session created.
	
	/**
	 * Create a help desk offer window and send the offer to the subscriber.
	 * 
	 * @param context client
	 * @param frame parent frame
	 * @param offer initial help desk offer
	 */
	public HelpDeskHost(QnextServerCore context,JFrame frame,HelpDeskPackage offer,boolean control)
	{
		Skin.validateThread();
		
		this.offer = offer;
		this.context = context;
		this.control = control;
	
		// The tracker session exists before the offer goes out. rescind destroys it unless
		// connectCallback has set sessionCreated.
		this.context.getHelpDeskTracker().getOrCreateSession(this.offer.subscriberUID,control);
		
		HelpDeskRegistry registry = context.getHelpDeskPeerMenu().getOfferRegistry();
		
		// The registry id travels as the offer hash. windowHidden unregisters it.
		this.offer.hash = registry.register(this);	// Register help desk offer.
				
		try
		{
			buildDialog(frame);
					
			DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Sending help desk offer: " + DebugStrings.describeUid(this.offer.subscriberUID) + ", control=" + control);
			
			sendOffer(HelpDeskPackage.OP_OFFER,this.offer);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			registry.unregister(this.offer.hash);
			this.context.getHelpDeskTracker().destroySession(this.offer.subscriberUID);
			disposeDialog();
			
			throw new RuntimeException(e);
		}
		
		// Hiding the parent SkinFrame hides this dialog too, which triggers windowHidden and a
		// rescind. The listener is removed once the parent or this dialog is hidden.
		if (frame instanceof SkinFrame) {
			final SkinFrameAdapter parentListener = new SkinFrameAdapter() {
				public boolean windowHide() {
					if (dialog.isVisible()) {
						dialog.setVisible(false);
					}
					
					return true;
				}
				
				public void windowHidden() {
					((SkinFrame) frame).removeSkinFrameListener(this);
				}
			};
			
			((SkinFrame) frame).addSkinFrameListener(parentListener);
			
			// Added before this host, whose windowHidden disposes the dialog and clears its
			// listeners. The removal is deferred, as the parent may be walking its listeners.
			dialog.addSkinFrameListener(new SkinFrameAdapter() {
				public void windowHidden() {
					Toolbox.invokeLater(new Runnable() {
						public void run() {
							((SkinFrame) frame).removeSkinFrameListener(parentListener);
						}
					});
				}
			});
		}
		
		// Create window listener so that dialog closes when frame is closed.
		dialog.addSkinFrameListener(this);
	}
	
	/**
	 * Approve showing window.
	 */
	public boolean windowShow() {
		return true;
	}

	/**
	 * Ignore show event.
	 */
	public void windowShown() {
	}

	/**
	 * Approve hiding window.
	 */
	public boolean windowHide() {
		return true;
	}

	/**
	 * Unregister help desk offer and make sure it is rescinded.
	 */
	public void windowHidden() {
		// Any hide of the dialog ends the offer. rescind sends OP_RESCINDED only if no response
		// was handled first.
		context.getHelpDeskPeerMenu().getOfferRegistry().unregister(offer.hash);
		rescind();
	}

	/**
	 * End help desk session setup because of failure.
	 * 
	 * @param request remote connection request
	 * @param connected true if connection made
	 */
	private void declineConnection(PeerRequest request,boolean connected) {
		// The peer thread is aborted only when a connection was actually made.
		if (connected) {
			request.getThread().abort();
		}
	
		new SWOP(SWOP.OP_SHOW_DIALOG,dialog,Boolean.FALSE,true).go();
	}
	
	/**
	 * Called when the connection attempt to the subscriber completes.
	 */
	public void connectCallback(PeerRequest request,boolean connected) {
		DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Help desk callback connection: " + DebugStrings.describeUid(offer.subscriberUID) + ", status=" + (connected ? "connected" : "connection failed"));
		
		if (!connected) {
			declineConnection(request,connected);
			
			return;
		}
		
		HelpDeskStatus session_ = context.getHelpDeskTracker().getSession(offer.subscriberUID);
		
		if (session_ == null) {
			DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.SEVERE,"Host - Help desk session not found: " + DebugStrings.describeUid(offer.subscriberUID));
			
			declineConnection(request,connected);
			
			return;
		}
		
		String accountName = context.getHelpDeskTracker().nameFor(offer.subscriberUID);
		// A fresh random password for each session: a non-negative 63-bit value as hex.
		String password = BitStream.encodeHexString(BitStream.longToBytes(new SecureRandom().nextLong() & Long.MAX_VALUE));
		int sessionID = context.getHelpDesk().registerTemporaryAccount(accountName,password,!control);
		
		// A negative session id means account creation failed. The value is logged as the return
		// code.
		if (sessionID < 0) {
			DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.SEVERE,"Host - Help desk account creation failed: " + DebugStrings.describeUid(offer.subscriberUID) + ", return code: " + sessionID);
			
			declineConnection(request,connected);
			
			return;
		}
		
		DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Help desk account created: " + DebugStrings.describeUid(offer.subscriberUID) + ", session ID: " + sessionID);
		
		// Set before the dialog is hidden below, so the resulting rescind keeps the tracker
		// session alive.
		sessionCreated = true;
		
		HelpDeskPackage hdp = new HelpDeskPackage(HelpDeskPackage.OP_IDENTITY_SUBSCRIBER,offer.hostUID,offer.subscriberUID);
		
		hdp.setSessionID(sessionID);
		hdp.hash = offer.hash;
		
		DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Triggering help desk session socket identity: " + DebugStrings.describeUid(offer.subscriberUID));
		
		request.getThread().send(hdp);
				
		new SWOP(SWOP.OP_SHOW_DIALOG,dialog,Boolean.FALSE,true).go();
	}
	
	/*
	 * Return UID for offer subscriber.
	 */
	protected int getSubscriberUID() {
		return offer.subscriberUID;
	}

	/**
	 * Send help desk offer to peer node, if connected.
	 */
	protected void sendOffer(final int opcode,final HelpDeskPackage packet) {
		// Writes the opcode into the caller's packet, replacing whatever it held.
		packet.opcode = opcode;
		
		// Send on a background thread.
		new BackgroundTask("Help Desk Offer Send",true) {
			public void performTask() {
				// With no thread to the subscriber, the packet is dropped and nothing is reported.
				PeerThread thread = context.getThreadForNode(packet.subscriberUID);		
				
				if (thread != null) {
					thread.send(packet);
				}
			}
		}.start();
	}
	
	/**
	 * Show host dialog.
	 */
	public void show() {
		Skin.validateThread();
		
		dialog.setVisible(true);
		dialog.toFront();
	}

	/**
	 * Close dialog.
	 */
	public void close() {
		// Passing null makes handleResponse treat the offer as declined, unless a response was
		// already handled.
		handleResponse(null);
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
	 * Set status message.
	 * 
	 * @param text status message
	 */
	private void setStatus(String text) {
		// %3 takes the status text. %1 and %2 were filled in by buildDialog.
		String text_ = Toolbox.replaceAll(helpTemplate,"%3",text);
		
		statusLabel.setText(text_);
		
		dialog.getSkinContentPane().resizeComponents(statusLabel.getParent());
	}
	
	/**
	 * Get peer node for subscriber.
	 * 
	 * @return subscriber peer node
	 */
	private PeerNode getPeerNode() {
		return context.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(offer.subscriberUID);
	}
	
	/**
	 * Rescind help desk offer.
	 */
	private synchronized void rescind() {
		// Shares the rescinded flag with handleResponse. After a response, no rescind is sent, but
		// the session is still destroyed unless created, and the dialog is disposed.
		if (!rescinded) {
			rescinded = true;
			
			HelpDeskPackage hdp = new HelpDeskPackage(HelpDeskPackage.OP_RESCINDED,offer.hostUID,offer.subscriberUID);
			
			hdp.hash = offer.hash;
			
			DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Sending help desk offer rescinded: " + DebugStrings.describeUid(offer.subscriberUID));
			
			sendOffer(HelpDeskPackage.OP_RESCINDED,hdp);
		}
		
		if (!sessionCreated) {
			context.getHelpDeskTracker().destroySession(offer.subscriberUID);
		}
		
		disposeDialog();
	}
	
	/**
	 * Handle network response received asynchronously from subscriber.
	 * 
	 * @param hdp help desk response
	 */
	protected synchronized void handleResponse(HelpDeskPackage hdp) {
		// Only the first response counts. Later responses, and responses after a rescind, are
		// ignored.
		if (!rescinded) {
			rescinded = true;
			
			// Any opcode other than OP_DECLINE counts as acceptance.
			if ((hdp != null) && (hdp.opcode != HelpDeskPackage.OP_DECLINE)) {
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Received help desk response, offer accepted: " + DebugStrings.describeUid(offer.subscriberUID));
				
				setStatus(context.skin.findStringTableEntry("helpdesk.host.status.3"));
				
				HelpDeskStatus session_ = context.getHelpDeskTracker().getSession(offer.subscriberUID);
				
				if (session_ == null) {
					DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.SEVERE,"Host - Connection aborted, session not found: " + DebugStrings.describeUid(offer.subscriberUID));
					
					dialog.setVisible(false);
					
					return;
				}
				
				// accountConnected later moves the session to state 3.
				session_.setState(HelpDeskStatus.STATE_ACCEPTED);
				
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Requesting connection to service help desk: " + DebugStrings.describeUid(offer.subscriberUID));
				
				new BackgroundTask("Help Desk Connector",true) {
					public void performTask() {
						PeerNode node = context.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(offer.subscriberUID);
					
						// A node that is not a PeerNodeClient is passed on as null.
						if (!(node instanceof PeerNodeClient)) {
							node = null;
						}
						
						PeerRequest request = context.getRequestQueue().createConnector(PeerRequest.TYPE_CLIENT_CONNECTION);
				
						// The callback is attached before the connection is requested, so
						// connectCallback cannot be missed.
						request.setCallback(HelpDeskHost.this);
				
						context.requestConnection((PeerNodeClient) node,3,request.getId(),true);
					}
				}.start();
			}
			else {
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Received help desk response, offer declined: " + DebugStrings.describeUid(offer.subscriberUID));
				
				setStatus(context.skin.findStringTableEntry("helpdesk.host.status.2"));
				
				context.getHelpDeskTracker().destroySession(offer.subscriberUID);
			}
		}
	}

	/**
	 * Build initial dialog.
	 * 
	 * @param frame parent frame
	 */
	private void buildDialog(JFrame frame) throws Exception
	{
		dialog = new SkinDialog(context.skin,this,frame,"HELPDESK.HOST",false,null);
		
		// Set status label.
		
		statusLabel = dialog.getSkinContentPane().findComponent("HELPDESK.HOST.help",InstanceLabel.class,true);
		
		String help_ = context.skin.findStringTableEntry("helpdesk.host.help");
		PeerNode node = getPeerNode();
		
		help_ = Toolbox.replaceAll(help_,"%1",node.getName());
		help_ = Toolbox.replaceAll(help_,"%2",Integer.toString(node.getUID()));
		
		helpTemplate = help_;
		
		setStatus(context.skin.findStringTableEntry("helpdesk.host.status.1"));
		
		dialog.autoSize();
	}
	
	/* (non-Javadoc)
	 * @see com.zalrelix.skin.ApplicationCallback#parseAction(com.zalrelix.skin.InstanceQuery, java.lang.String[], int)
	 */
	public void parseAction(InstanceQuery query,String chunks[],int position)
	{

	}

}
