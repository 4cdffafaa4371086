/*
 * Signals that a peer's description changed, holding the peer uid and a reason code, of which
 * DESCRIPTION_UPDATED is the only one defined here.
 */
package qnext.client.events;

public final class PeerDescriptionEvent extends PeerEvent {
    public final static int DESCRIPTION_UPDATED = 0;

    private int uid;
    private int reason;
    public PeerDescriptionEvent(int uid, int reason) {
        this.uid = uid;
        this.reason = reason;
    }
    public int getUID() {
        return uid;
    }
    public int getReason() {
        return reason;
    }
}
