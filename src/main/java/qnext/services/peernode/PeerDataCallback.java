package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

/**
 * Owner of the data classes listed in a PeerDataRegistryEntry; PeerData hands it each received
 * object of those classes.
 */
public interface PeerDataCallback {
    /**
     * Handles one received data object. Returns true when the object was consumed.
     */
    public boolean parseData(BroadcastNode broadcastNode, Object data);
}
