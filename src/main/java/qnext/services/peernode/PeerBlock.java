/*
 * Records one blocked contact for a client: its name, an optional display name, when it was
 * blocked and an optional reason. The block time is formatted into a display string when set, and
 * instances sort case-insensitively by the name they show.
 */
package qnext.services.peernode;

import java.text.DateFormat;

public class PeerBlock
implements Comparable {
    private ClientSubscriber owner;
    private String displayName;
    private String name;
    private long time;
    /**
     * Cached formatted form of time, refreshed whenever time changes.
     */
    private String timeString;
    private String reason = null;

    public PeerBlock(ClientSubscriber clientSubscriber, String name, String displayName, long time) {
        this.owner = clientSubscriber;
        this.displayName = displayName;
        this.name = name;
        this.time = time;
        this.updateTimeString();
    }

    @Override
    public String toString() {
        // The display name wins when set; otherwise the raw name is shown.
        return this.displayName != null ? this.displayName : this.name;
    }

    @Override
    public int compareTo(Object object) {
        // Any object may be compared via its toString; e.g. "alice" sorts before "Bob" because
        // both are lowercased first.
        return this.toString().toLowerCase().compareTo(object.toString().toLowerCase());
    }

    private void updateTimeString() {
        // A time of 0 means none is known and leaves the string null; otherwise it is formatted in
        // the default locale with a long date and short time.
        if (this.time != 0L) {
            this.timeString = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Long.valueOf(this.time));
        } else {
            this.timeString = null;
        }
    }

    public String getTimeString() {
        return this.timeString;
    }

    public long getTime() {
        return this.time;
    }

    /**
     * Refreshes the cached string so getTimeString matches the new time.
     */
    public void setTime(long time) {
        this.time = time;
        this.updateTimeString();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getName() {
        return this.name;
    }

    public ClientSubscriber getOwner() {
        return this.owner;
    }
}
