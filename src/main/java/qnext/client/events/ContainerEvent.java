/*
 * Reports that a named container was added or removed for a peer uid; it only stores the three
 * constructor values and keeps PeerEvent's server-update check, which returns false.
 */
package qnext.client.events;

public final class ContainerEvent extends PeerEvent {
    public static final int CONTAINER_REMOVED = 0;
    public static final int CONTAINER_ADDED = 1;

    private int uid;
    private int reason;
    private String name;

    public ContainerEvent(int uid, int reason, String name) {
        this.uid = uid;
        this.reason = reason;
        this.name = name;
    }

    public int getUID() {
        return uid;
    }

    public int getReason() {
        return reason;
    }

    public String getName() {
        return name;
    }
}
