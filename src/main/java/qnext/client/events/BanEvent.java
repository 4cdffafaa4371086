/*
 * Carries a ban-list change for one peer to event listeners, as the peer's uid and a reason code,
 * optionally with the peer entry itself. Its server-update check returns true for each of the
 * three ban codes.
 */
package qnext.client.events;

import qnext.client.user.PeerEntry;

public final class BanEvent extends PeerEvent {
    public static final int BAN_ADDED = 0;
    public static final int BAN_REMOVED = 1;
    public static final int BAN_RENAMED = 2;

    private int uid = -1;
    private int reason = -1;
    private PeerEntry node = null;

    public BanEvent(int uid, int reason) {
        this.uid = uid;
        this.reason = reason;
    }

    public BanEvent(PeerEntry node, int reason) {
        this.node = node;
        // The uid is read from the entry, so a null node throws NullPointerException here.
        this.uid = node.getUID();
        this.reason = reason;
    }

    public PeerEntry getNode() {
        return node;
    }

    public int getUID() {
        return uid;
    }

    public int getReason() {
        return reason;
    }

    public boolean isServerUpdateRequired() {
        boolean doUpdate;
        switch(reason) {
            case BAN_ADDED:
            case BAN_REMOVED:
            case BAN_RENAMED:
                doUpdate = true;
                break;
            // Any reason outside 0 to 2 gives false.
            default:
                doUpdate = false;
                break;
        }
        return doUpdate;
    }
}
