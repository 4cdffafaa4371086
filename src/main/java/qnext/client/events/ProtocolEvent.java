/*
 * Reports group changes and online or offline changes for a protocol. Codes 0 to 2 are group
 * events and usually come with a uid and names, while codes 3 and 4 are protocol state events and
 * may come with only a reason.
 */
package qnext.client.events;

public final class ProtocolEvent extends PeerEvent {
    public static final int PROTOCOL_GROUP_RENAMED = 0; // group event types
    public static final int PROTOCOL_GROUP_REMOVED = 1;
    public static final int PROTOCOL_GROUP_ADDED =   2;
    public static final int PROTOCOL_ONLINE  =       3;    // protocol event types
    public static final int PROTOCOL_OFFLINE =       4;

    private int uid;
    private int reason = -1;
    private String name = null;
    private String previousName = null;

    /**
     * uid is not set here and keeps Java's int default of 0, not -1.
     */
    public ProtocolEvent(int reason) {
        this.reason = reason;
    }

    public ProtocolEvent(int uid, int reason) {
        this.uid = uid;
        this.reason = reason;
    }

    public ProtocolEvent(int uid, int reason, String name) {
        this.uid = uid;
        this.reason = reason;
        this.name = name;
    }

    /**
     * Unlike FriendEvent, uid and reason come before the two names here, with the previous name
     * before the new one.
     */
    public ProtocolEvent(int uid, int reason, String previousName, String name) {
        this.previousName = previousName;
        this.name = name;
        this.uid  = uid;
        this.reason = reason;
    }

    public int getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getPreviousName() {
        return previousName;
    }

    public int getReason() {
        return reason;
    }
}
