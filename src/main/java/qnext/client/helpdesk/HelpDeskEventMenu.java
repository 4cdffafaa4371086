/*
 * Receives help desk packages from peers through the peer data registry and routes them by opcode.
 * Identity packets, which hand a peer's connection socket to the local help desk viewer or host
 * server, are handled on the calling thread. Offer, rescind, accept and decline packets are passed
 * to Toolbox.invokeLater instead. An incoming offer becomes a node event plus a dialog held in two
 * tables, and completing it sends the reply on a background task. Accepted offers are remembered
 * by hash, and an identity packet from the host must match one of them before a viewer session
 * starts.
 */
package qnext.client.helpdesk;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.PeerThread;
import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Peer node menu that receives help desk packages from peers.
 * Incoming help desk offers are shown as node events, and
 * session sockets are handed to the help desk host or viewer.
 */
public class HelpDeskEventMenu extends DefaultPeerNodeMenu implements PeerDataCallback {

    public static final String REQUEST_SOUND_NAME = "HelpDesk Request";
    /**
     * The request sound plays at most once per 6000 ms, so an offer arriving within 6 seconds of
     * the last sound is shown silently.
     */
    private static final long SOUND_THROTTLE_MS = 6000;
	
	/**
	 * Set to true even when the image lookup throws, so the lookup is tried only once and
	 * requestIcon may stay null.
	 */
	private boolean iconLoaded = false;
	private ImageIcon requestIcon = null;
	private long lastSoundTime = 0;

	/**
	 * Pending offer dialogs keyed by package, so completeOffer and activateOffer can find them
	 * from the package itself.
	 */
	private Hashtable<HelpDeskPackage, HelpDeskOfferDialog> offersByPackage = new Hashtable<HelpDeskPackage, HelpDeskOfferDialog>();
	/**
	 * The same dialogs keyed by hash, only for packages whose hash is not null, so a rescind
	 * packet (a different object) can still find its dialog.
	 */
	private Hashtable<String, HelpDeskOfferDialog> offersByHash = new Hashtable<String, HelpDeskOfferDialog>();
	/**
	 * Host sessions this client started, looked up by hash when an accept or decline reply
	 * arrives.
	 */
	private HelpDeskRegistry offerRegistry = new HelpDeskRegistry();
	/**
	 * Offers accepted here and waiting for the host's identity packet; each entry is removed once
	 * a matching identity packet arrives.
	 */
	private Hashtable<String, HelpDeskPackage> acceptedByHash = new Hashtable<String, HelpDeskPackage>();

    
    @Override
    public void initialize() {
    	Skin.validateThread();
    	
    	// Registers this menu as the callback for HelpDeskPackage data so parseData receives them;
    	// a failure is printed and swallowed, leaving the menu without incoming packages.
    	try{
    		Class[] handlers = new Class[]{HelpDeskPackage.class};
        	PeerDataRegistryEntry entry = new PeerDataRegistryEntry(this, handlers);
        	
        	PeerDataRegistry.addPeerDataRegistryEntry(entry);
    	}
    	catch (Exception ex){
    		ex.printStackTrace();
    	}
    }

	
    @Override
    public void nodeUpdate(int uid, boolean added) {
        HelpDeskPackage hdp;
        HelpDeskHost[] hosts;

        // Only removals matter: dialogs for offers from the departed host are hidden, and local
        // host sessions whose subscriber is that uid are closed.
        if (added == false) {
            Enumeration<HelpDeskPackage> offers = offersByPackage.keys();
            while (offers.hasMoreElements()) {
                hdp = offers.nextElement();
                if (hdp.hostUID == uid) offersByPackage.get(hdp).hide();
            }
            hosts = offerRegistry.getHosts();
            for (int i=0; i<hosts.length; i++) {
                if (hosts[i].getSubscriberUID() == uid) hosts[i].close();
            }
        }
    }

    
    /**
     * Returning false makes dispatchPacket send a decline; this happens when the sender has no
     * node or the node is not known.
     */
    private boolean handleOfferRequest(BroadcastNode source, HelpDeskPackage hdp) {
        HelpDeskOfferDialog dialog;
        PeerNodeWrapper node = api.getNode(source.getActiveThreadID());
        
        if (node == null) return false;
        if (node.isKnown() == false) return false;
        
    	// An offer sent to ourselves is accepted at once with no event or dialog, so completeOffer
    	// gets a null event.
    	if (source.getActiveThreadID() == api.getClientThreadID()){ // request from self, automatic accept
    		completeOffer(hdp, null, true);
    		return true;
    	}
	
        // The event is added before the dialog is stored; the dialog is shown later through
        // activateOffer when the user activates the event.
        NodeEvent event = new NodeEvent(this, hdp, source.getActiveThreadID());
        api.addEvent(event);
        if ((System.currentTimeMillis() - lastSoundTime) > SOUND_THROTTLE_MS) {
            SoundEffects.play(REQUEST_SOUND_NAME);
            lastSoundTime = System.currentTimeMillis();
        }
        dialog = new HelpDeskOfferDialog(this, api.skin.getFrame(0), api, hdp, event);
        offersByPackage.put(hdp, dialog);
        // Offers without a hash are kept only by package, so a rescind cannot reach them.
        if (hdp.hash != null)
            offersByHash.put(hdp.hash, dialog);
        return true;
    }

    
    /**
     * Builds an accept or decline packet with the node's thread id and this client's id, the same
     * order startViewerSession uses for host and subscriber. It copies the offer's hash so the
     * host can match the reply in its registry, and does nothing when the node is null.
     */
    private void sendResponse(HelpDeskPackage incoming, BroadcastNode node, boolean accepted) {
        HelpDeskPackage hdp;
        
        if (node != null) {
            hdp = new HelpDeskPackage((accepted ? HelpDeskPackage.OP_ACCEPT : HelpDeskPackage.OP_DECLINE), node.getActiveThreadID(), api.getClientThreadID());
            hdp.hash = incoming.hash;
            node.broadcast(hdp);
            
        }
    }
    
    
    /**
     * Called by a dialog, or directly for a self-offer; it clears the event and both dialog
     * tables. An accepted offer is recorded in acceptedByHash only when it has a hash, so a
     * hashless offer's identity packet will never match. The reply goes to the host's broadcast
     * node in the background.
     */
    protected void completeOffer(HelpDeskPackage hdp, NodeEvent event, boolean accepted) {
        BroadcastNode node;
        
        if (event != null) api.removeEvent(event);
        offersByPackage.remove(hdp);
        if (hdp.hash != null) {
            offersByHash.remove(hdp.hash);
            if (accepted) acceptedByHash.put(hdp.hash, hdp);
        }
        DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Subscriber - Sending help desk offer response: " + DebugStrings.describeUid(hdp.subscriberUID) + ", Response=" + accepted);
        node = api.getBroadcastNode(hdp.hostUID);
        sendOfferAsync(node, hdp, accepted);
    }
    
    
    private void relayToSession(HelpDeskPackage hdp) {
        // An unknown hash means no local host session, and the reply is ignored.
        HelpDeskHost host = offerRegistry.get(hdp.hash);
        if (host != null) {
            host.handleResponse(hdp);
        }    
    }
    
    
    private void dismissOffer(HelpDeskPackage hdp) {
        HelpDeskOfferDialog dialog;
        
        // Hides the pending dialog for a rescinded offer; a hash with no dialog is ignored.
        dialog = offersByHash.get(hdp.hash);
        if (dialog != null) {
            dialog.hide();
        }
    }
    
    
    protected HelpDeskRegistry getOfferRegistry() {
        return offerRegistry;
    }
    
    
    private void startViewerSession(final BroadcastNode source, final HelpDeskPackage incoming) {
        HelpDeskPackage hdp;
        PeerThread peerThread;
        Socket socket;
    	
    	peerThread = source.getThread();
    	socket = peerThread.getConnection().getSocket();
    	
        DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Subscriber - Socket received for helpdesk session: " + DebugStrings.describeUid(incoming.hostUID) + " \t" + "Socket: " + socket + " \t" + "Creating viewer session");
    	// The reply carries the same hash and session id so the host can attach this socket to the
    	// right account session.
    	hdp = new HelpDeskPackage(HelpDeskPackage.OP_IDENTITY_HOST, incoming.hostUID, incoming.subscriberUID);
    	hdp.hash = incoming.hash;
    	hdp.setSessionID(incoming.getSessionID());
        DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Subscriber - Sending help desk session socket identity: " + DebugStrings.describeUid(incoming.subscriberUID));
    	// The identity is broadcast before the socket is handed to the viewer, and the thread
    	// monitor is switched off first.
    	source.broadcast(hdp);
		peerThread.getMonitor().setActive(false);
        peerThread.getEngine().getHelpDeskViewer().attachSocket(socket);
    }
    
    
    private void attachHostSocket(final BroadcastNode source, final HelpDeskPackage hdp) {
        PeerThread peerThread;
        Socket socket;
        String account;
        
        // Rejects identity packets whose claimed subscriber is not the thread that sent them,
        // leaving the socket untouched.
        if (source.getActiveThreadID() != hdp.subscriberUID) {
            DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.WARNING, "Host - Helpdesk session socket identity does not match sender: " + DebugStrings.describeUid(hdp.subscriberUID));
            return;
        }
        
        peerThread = source.getThread();
        socket = peerThread.getConnection().getSocket();
        peerThread.getMonitor().setActive(false);
        DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Host - Socket received for helpdesk session: " + DebugStrings.describeUid(hdp.hostUID) + " \t" + "Socket: " + socket);
        // The account is looked up by subscriber uid, and the socket is attached under that
        // account and the packet's session id; if the server refuses it, the socket is closed and
        // close errors are ignored.
        account = peerThread.getEngine().getHelpDeskTracker().nameFor(hdp.subscriberUID);
        if (peerThread.getEngine().getHelpDesk().attachAccountSocket(account, hdp.getSessionID(), socket) == false) {
            DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.WARNING, "Host - Unable to pass socket to HelpDesk server: " + DebugStrings.describeUid(hdp.subscriberUID) + " \t" + "Socket: " + socket);
            try { socket.close(); } catch (Exception ex) { }
        }
        else {
            DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Host - Socket attached to MyPC server: " + DebugStrings.describeUid(hdp.hostUID) + " \t" + "Socket: " + socket);
        }
    }

    
    /**
     * Runs sendResponse off the calling thread, so the send does not block it.
     */
    private void sendOfferAsync(final BroadcastNode node, final HelpDeskPackage hdp, final boolean accepted){
        new BackgroundTask("Help Desk Offer Send", true){
            @Override
            public void performTask() {
                sendResponse(hdp, node, accepted);
            }
        }.start();
    }

    
    /**
     * Always returns true, so every HelpDeskPackage counts as handled; opcodes outside the listed
     * ones are silently ignored.
     */
    private boolean dispatchPacket(final BroadcastNode source, final HelpDeskPackage packet) {

        if (packet.opcode == HelpDeskPackage.OP_IDENTITY_SUBSCRIBER) {
            HelpDeskPackage offer = (packet.hash == null) ? null : acceptedByHash.get(packet.hash);
            // Example: an accepted offer with hash h and hostUID 7 passes only if the identity
            // packet comes from thread 7 and also claims host 7; from thread 9, or claiming 9, it
            // is logged and dropped. Removing the entry makes a second packet with hash h fail.
            if (offer == null || offer.hostUID != source.getActiveThreadID() || offer.hostUID != packet.hostUID) {
                DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.WARNING, "Subscriber - Helpdesk session socket does not match an accepted offer: " + DebugStrings.describeUid(packet.hostUID));
                return true;
            }
            acceptedByHash.remove(packet.hash);
            startViewerSession(source, packet);
            return true;
        }
            
        if (packet.opcode == HelpDeskPackage.OP_IDENTITY_HOST) {
            attachHostSocket(source, packet);
            return true;
        }
            
        Toolbox.invokeLater(new Runnable() {
            @Override
            public void run() {
                switch (packet.opcode) {
                    case HelpDeskPackage.OP_OFFER:
                        // An offer refused by handleOfferRequest is answered with a decline to the
                        // sender.
                        if (handleOfferRequest(source, packet) == false) {
                            sendOfferAsync(source, packet, false);
                        }
                        break;
                    case HelpDeskPackage.OP_RESCINDED:
                        dismissOffer(packet);
                        break;
                    case HelpDeskPackage.OP_ACCEPT:
                    case HelpDeskPackage.OP_DECLINE:
                        relayToSession(packet);
                        break;
                }
            }
        });

        return true;
    }

    @Override
    public boolean parseData(BroadcastNode source, Object data){
    	if (data instanceof HelpDeskPackage){
    		return dispatchPacket(source, (HelpDeskPackage)data);
    	}
    	
    	// Data of any other type is left unhandled.
    	return false;
    }
    
	
    @Override
    public String getName() {
        return "HelpDesk Event";
    }
	
    @Override
    public String getEventName(int uid, NodeEvent ne) {
        // getPerformCommand always returns "perform", so the name comes from the skin's string
        // table entry.
        if (getPerformCommand(uid, ne).equals("perform")) return api.skin.getSkin().findStringTableEntry("event.helpdesk.request");
        return "Unknown Event Type";
    }

    @Override
    public String getPerformCommand(int uid, NodeEvent ne) {
        return "perform";
    }
    
    
    //Activate the offer
    private void activateOffer(HelpDeskPackage hdp){
        // Shows the dialog stored by handleOfferRequest for this package.
        HelpDeskOfferDialog dlg = offersByPackage.get(hdp);
        dlg.show();
    }
    
    @Override
    public boolean eventActivated(int uid, NodeEvent ne) {
        Skin.validateThread();
        
        // Only HelpDesk events are handled; the event is removed before the offer dialog appears.
        if (ne.getData() instanceof HelpDeskPackage){
        	final HelpDeskPackage hdp = (HelpDeskPackage)ne.getData();
        	
        	//remove the event
        	api.removeEvent(ne);
        	
        	activateOffer(hdp);
        	return true;
        }
        return false;
    }
    
    @Override
    public void actionPerformed(int uid, String command) {
    	PeerNodeWrapper node = api.getNode(uid);
    	
        // Applies only to Qnext client nodes with the "perform" command, and activates the next
        // pending event this handler class holds for that uid.
        if (node.isQnextClient() && (command.equals("perform"))) {
        	//get the next Help Desk Offer
        	NodeEvent ne = api.getNextHandlerEvent(uid, this.getClass());
        	
        	if (ne != null){
        		final HelpDeskPackage hdp = (HelpDeskPackage)ne.getData();
            	
            	//remove the event
            	api.removeEvent(ne);
            	
            	activateOffer(hdp);
        	}
        }
    }
    
    @Override
    public Icon getTreeNodeImage(int uid, NodeEvent ne) {
        if (getPerformCommand(uid, ne).equals("perform")) {
            // The icon is loaded on first use and then cached, whether or not loading succeeded.
            if (iconLoaded == false) {
                try {
                    requestIcon = Skin.findImage("Image.Event.HelpDesk");
                }
                catch (Exception e) {
                }
                iconLoaded = true;
            }
            return requestIcon;
        }
        return null;
    }
        
}
