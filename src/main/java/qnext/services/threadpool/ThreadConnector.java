package qnext.services.threadpool;

import qnext.client.server.PeerRequest;
import qnext.services.api.BroadcastNode;

/**
 * Passed to a ThreadListener when a pooled thread is connected,
 * giving it access to the BroadcastNode of that thread.
 */
public final class ThreadConnector {
    private BroadcastNode node = null;

    protected ThreadConnector(PeerRequest request) {
        // The node stays null when the request carries no thread, so callers of getNode must check
        // for null.
        if (request.getThread() != null)
            this.node = new BroadcastNode(request.getThread());
    }

    /**
     * Returns the node for message sending.
     * null is returned if the request had no thread.
     */
    public BroadcastNode getNode() {
        return this.node;
    }
}
