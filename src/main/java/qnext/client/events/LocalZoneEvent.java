package qnext.client.events;

/**
 * A change to one of the local account's own zones: reason 0 added, 1 changed, 2 removed.
 */
public final class LocalZoneEvent extends PeerEvent {
	public static final int ZONE_ADDED = 0;
	public static final int ZONE_CHANGED = 1;
	public static final int ZONE_REMOVED = 2;
	private int zoneUid;
	private int reason;

	public LocalZoneEvent(int zoneUid, int reason) {
		this.zoneUid = zoneUid;
		this.reason = reason;
	}
	public int getUID() {
		return zoneUid;
	}
	public int getReason() {
		return reason;
	}
}
