/*
 * Reports that a zone was added to or removed from a peer node, holding both uids and the reason
 * code.
 */
package qnext.client.events;

public final class ZoneEvent extends PeerEvent {
    public static final int ZONE_ADDED = 0;
    public static final int ZONE_REMOVED = 1;

	private int zoneUid;
	private int nodeUid;
    private int reason;
    /**
     * The node uid comes before the zone uid; both are ints, so swapped arguments compile without
     * error.
     */
    public ZoneEvent(int nodeUid, int zoneUid, int reason) {
		this.nodeUid = nodeUid;
        this.zoneUid = zoneUid;
        this.reason = reason;
    }
	public int getNodeUID() {
		return nodeUid;
	}
    public int getZoneUID() {
        return zoneUid;
    }
    public int getReason() {
        return reason;
    }
}
