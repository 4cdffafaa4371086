/*
 * Holds one queued audience change, a node plus ACTION_ADD or ACTION_REMOVE; Audience.applyActions
 * replays these in order.
 */
package qnext.client.explorer.shares;

import qnext.client.user.PeerNode;

public class AudienceAction {

    protected static final int ACTION_REMOVE = 0;
    protected static final int ACTION_ADD    = 1;

    private PeerNode           node;

    private int                type;

    // CONSTRUCTOR

    protected AudienceAction(PeerNode node, int type) {
        this.node = node;
        this.type = type;
    }

    // GET NODE

    public PeerNode getNode() {
        return node;
    }

    // GET ACTION

    public int getAction() {
        return type;
    }

}
