package qnext.client.izones;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Listener for zone game offer event types. This class processes incoming 
 * offer and expire events, and broadcast accept and decline events.
 * 
 *         
 * @see GameOfferDialog
 */
public class GameOfferListener extends DefaultPeerNodeMenu implements PeerDataCallback {

	/** The name of the game request sound effect */
	public static final String GAME_REQUEST_SOUND = "Game Request";
	
	/**
	 * 6000 ms between request sounds.
	 */
	private static final long SOUND_THROTTLE_MS = 1000 * 6; // 6 seconds
	
	/**
	 * Set after the first load attempt even if it failed, so the image is never requested twice.
	 */
	private boolean iconLoaded = false;
	private ImageIcon gameIcon = null;	
	/**
	 * Zero means the first offer always plays the sound.
	 */
	private long lastSoundTime = 0;
    
	// A hashtable which maps GamePackages to GameOfferDialogs
	private Hashtable<GamePackage, GameOfferDialog> offersByPackage = new Hashtable<GamePackage, GameOfferDialog>();
	
	// A hashtable which maps a hash string to a GameOfferDialog
	private Hashtable<String, GameOfferDialog> offersByHash = new Hashtable<String, GameOfferDialog>();

	// A hashtable which maps the hash of an accepted offer to the host UID
	private Hashtable<String, Integer> acceptedOffers = new Hashtable<String, Integer>();
    
    // A registry of the games offered by this client
    private HostRegistry offerRegistry = new HostRegistry();
 
    /**
     * Registers this listener for GamePackage data; must run on the Swing thread. A failed
     * registration is only printed.
     */
    public void initialize() {
    	Skin.validateThread();
    	try {
			Class[] dataClasses = new Class[] { GamePackage.class };
			PeerDataRegistryEntry entry = new PeerDataRegistryEntry(this,
					dataClasses);
			PeerDataRegistry.addPeerDataRegistryEntry(entry);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	/**
	 * When a peer goes offline, hide every offer it sent and decline every offer this client sent
	 * to it.
	 */
	public void nodeUpdate(int uid, boolean online) {
		if (!online) {
			// Hide the offers received from the uid
			Enumeration keyEnum = offersByPackage.keys();
			while (keyEnum.hasMoreElements()) {
				GamePackage gp = (GamePackage) keyEnum.nextElement();
				if (gp.hostUID == uid) {
					GameOfferDialog dialog = offersByPackage
							.get(gp);
					dialog.hide();
				}
			}
            
            GameLauncher[] hosts = this.offerRegistry.getHosts();
            for(int i=0;i<hosts.length;i++) {
                // decline passes null to handleResponse, which shows the declined status unless
                // the offer already finished.
                if (hosts[i].getSubscriberUID() == uid)
                    hosts[i].decline();
            }
		}
	}

	/**
	 * Returning false makes the caller send a decline. Offers from nodes that are missing or not
	 * known are refused.
	 */
	private boolean offerGame(BroadcastNode node, GamePackage gp) {
		// Make sure the user is known.
		PeerNodeWrapper wrap = this.api
				.getNode(node.getActiveThreadID());
		if (wrap == null)
			return false;
		if (!wrap.isKnown())
			return false;

		// because this is a shared message in an invitiation system
		// we need to ignore it if we sent it
		if (node.getActiveThreadID() == this.api.getClientThreadID()) {
			// Own broadcast. removeOffer with accept true records the hash as accepted and sends
			// an accept to the package's host. Returning true means no decline is sent.
			removeOffer(gp, null, true);
			return true;
		}
		
		// Add it to the event queue
		NodeEvent event = new NodeEvent(this, gp, node.getActiveThreadID());
		// Queued first because the dialog below takes the event.
		this.api.addEvent(event);
        
        // Play the request sound at most once every six seconds
        if (System.currentTimeMillis() - this.lastSoundTime > SOUND_THROTTLE_MS) {
        	SoundEffects.play(GAME_REQUEST_SOUND);
        	// Stamped after playing, so further offers within 6000 ms stay silent.
        	this.lastSoundTime = System.currentTimeMillis();
        }
		// Stored under both the package and the hash; a revoke (opcode 1) finds the dialog by
		// hash. A package without a hash is stored under the package only.
		GameOfferDialog dialog = new GameOfferDialog(this, this.api.skin.getFrame(1), this.api, gp, event);
        this.offersByPackage.put(gp, dialog);
        if (gp.hash != null)
            this.offersByHash.put(gp.hash, dialog);
		return true;
	}

	private void sendResponse(GamePackage gp, BroadcastNode node, boolean accept) {
		// Send out the ACCEPT (2) or DECLINE (3) game package.
		if (node != null) {
			int opcode = (accept) ? 2
					: 3;
			// The host field is the sender's thread ID and the subscriber field is the local one.
			// The hash is copied so the host's registry can match the reply.
			GamePackage response = new GamePackage(opcode, node
					.getActiveThreadID(), this.api.getClientThreadID());
			response.hash = gp.hash;
			node.broadcast(response);
		}
	}

	/**
	 * Clears local state for an offer and always sends the reply. An accepted hash is remembered
	 * with its host so that a later opcode 4 from that host is honoured.
	 */
	protected void removeOffer(GamePackage gp,  NodeEvent event, boolean accept) {
		// Remove self from the events list
		if (event != null) {
			this.api.removeEvent(event);
		}
		this.offersByPackage.remove(gp);
        // A package without a hash cannot be found by hash, so only the package map is cleaned.
        if (gp.hash != null) {
        	this.offersByHash.remove(gp.hash);
        	if (accept) {
        		this.acceptedOffers.put(gp.hash, gp.hostUID);
        	}
        }
		// Sent for both accept and decline. sendResponse does nothing if no broadcast node is
		// found.
		this.sendAsync(this.api.getBroadcastNode(gp.hostUID), gp, accept);
	}

	private void forwardToDialog(BroadcastNode thread, GamePackage gp) {
        // Looks up the launcher by its registered hash. Replies for unknown hashes are ignored,
        // and replies for finished offers do nothing in handleResponse.
        GameLauncher dlg = this.offerRegistry.getHost(gp.hash);
        if (dlg != null) {
		    dlg.handleResponse(gp);
        }
	}

	private void expireOffer(GamePackage gp) {
        // Hides the dialog found by hash; a revoke for an unknown hash is ignored.
        GameOfferDialog dlg = this.offersByHash.get(gp.hash);
        if (dlg != null) {
        	dlg.hide();
        }
	}

	private void connectToZone(GamePackage gp) {
		// connect to zone
		this.api.connectToZoneLazy(gp.url);
	}

	/**
	 * Consumes the entry: returns true only once, and only when the sender is the host that was
	 * accepted.
	 */
	private boolean isAcceptedOffer(BroadcastNode node, GamePackage gp) {
		if (node == null || gp.hash == null) {
			return false;
		}
		Integer hostUID = this.acceptedOffers.get(gp.hash);
		// Compared by value via intValue, not by reference.
		if (hostUID == null || hostUID.intValue() != node.getActiveThreadID()) {
			return false;
		}
		this.acceptedOffers.remove(gp.hash);
		return true;
	}

	protected HostRegistry getOfferRegistry() {
        return this.offerRegistry;
	}

	/**
	 * Sends a response back to an host asynchronously
	 */
	private void sendAsync(final BroadcastNode thread, final GamePackage gp, final boolean accept) {
	    // Sends the reply off the calling thread.
	    new BackgroundTask("Game Offer Send", true){
	        public void performTask() {
	            sendResponse(gp, thread, accept);
	        }
	    }.start();
	}
	
	/**
	 * All handling is deferred to Toolbox.invokeLater, so every package is reported as handled.
	 */
	private boolean dispatchPackage(final BroadcastNode thread, final GamePackage gp) {
        Runnable o = new Runnable() {
            public void run() {
        		switch (gp.opcode) {
        		case 0:
        			// Host has sent a request
        			if (!offerGame(thread, gp)) {
        				// A refused offer is answered with a decline (opcode 3).
        				sendAsync(thread,gp, false);
        			}
        			break;
        		case 1:
        			// Host has revoked the offer
        			expireOffer(gp);
        			break;
        		case 2:
        		case 3:
        			// Subscriber has sent a reply
        			forwardToDialog(thread,gp);
        			break;
        		case 4:
        			// Host has connected to the zone
        			if (isAcceptedOffer(thread, gp)) {
        				connectToZone(gp);
        			}
        			break;
        		// Unknown opcodes are dropped.
        		default:
        			break;
        		}
            }
        };
        Toolbox.invokeLater(o);
		return true;
	}

	/**
	 * Handles incoming peer data
	 */
	public boolean parseData(BroadcastNode node, Object data) {
		// Returns false for any data other than a GamePackage.
		if (data instanceof GamePackage) {
			return this.dispatchPackage(node, (GamePackage) data);
		} else
			return false;
	}

	public String getName() {
		return "Game Event";
	}

	public String getEventName(int id, NodeEvent event) {
		// getPerformCommand always returns "perform", so the else branch never runs.
		if (getPerformCommand(id, event).equals("perform")) {
			GamePackage gp = (GamePackage) event.getData();
			String template = this.api.skin.getSkin().findStringTableEntry("event.game.request");
			template = Toolbox.replaceAll(template, "%1", gp.name);
			return template;
		} else
			return "Unknown Event Type";
	}

	public String getPerformCommand(int id, NodeEvent event) {
		return "perform";
	}

	private void acceptOffer(GamePackage gp) {
		// The package must still be in offersByPackage, because the dialog is used without a null
		// check.
		GameOfferDialog offerDialog = offersByPackage.get(gp);
		offerDialog.show();
	}

	public boolean eventActivated(int id, NodeEvent event) {
		// Show the game offer dialog
		Skin.validateThread();
		if (event.getData() instanceof GamePackage) {
			GamePackage gp = (GamePackage) event.getData();
			// Remove self from the events list
			this.api.removeEvent(event);
			this.acceptOffer(gp);
			return true;
		} else {
			return false;
		}
	}

	public void actionPerformed(int nodeId, String command) {
		PeerNodeWrapper invWrap = this.api.getNode(nodeId);
		// getNode must find nodeId. Nodes that are not Qnext clients are ignored.
		if (!invWrap.isQnextClient())
			return;
		if (command.equals("perform")) { 
            // Takes the next pending event of this handler for the node; nothing happens when none
            // is queued.
            NodeEvent event = this.api.getNextHandlerEvent(nodeId,this.getClass());
            if (event != null) {
				GamePackage gp = (GamePackage) event.getData();
				this.api.removeEvent(event);
				this.acceptOffer(gp);
            }
		}
	}

	public Icon getTreeNodeImage(int id, NodeEvent event) {
		if (getPerformCommand(id, event).equals("perform")) {
			// Load the game icon
			if (!this.iconLoaded) {
				// A failed load leaves gameIcon null, and null is returned from then on.
				try {
					this.gameIcon = Skin.findImage("Image.Event.Game");
				} catch (Exception ex) {
				}
				this.iconLoaded = true;
			}

			return this.gameIcon;
		}
		return null;
	}
}
