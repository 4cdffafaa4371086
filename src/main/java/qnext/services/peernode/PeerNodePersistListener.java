package qnext.services.peernode;

import qnext.client.pending.NodeEventPersist;

/**
 * A plug-in that keeps its own node events across saves through PeerNodeEventPersist.
 */
public interface PeerNodePersistListener {
    /** The owner key stamped on this listener's saved events. */
    public String getID();

    /** Returns the events to save, or null. */
    public NodeEventPersist[] setEvents();

    /** Gives back one saved event owned by this listener. */
    public void restoreEvent(NodeEventPersist event);
}
