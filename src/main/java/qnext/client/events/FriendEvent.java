/*
 * Describes a change to a friend or to a friend group: the uid, a reason code, and as the
 * constructors allow, a new name, a previous name, the peer node and the external flag kept in
 * PeerEvent. Constructors chain to the two base forms, so any field a constructor does not take
 * keeps its default of -1 or null. isServerUpdateRequired decides per reason code whether the
 * change must go to the server, and for friend changes it also depends on whether the uid is
 * external.
 */
package qnext.client.events;

import qnext.client.user.PeerNode;
import qnext.client.user.SubscriberNode;

public final class FriendEvent extends PeerEvent {
    public static final int FRIEND_ADDED = 0;
    public static final int FRIEND_REMOVED = 1;
    public static final int FRIEND_RENAMED = 2;
    public static final int FRIEND_MOVED_TO_BAN = 3;
    public static final int GROUP_RENAMED = 4;
    public static final int GROUP_REMOVED = 5;
    public static final int GROUP_ADDED = 6;
    public static final int STATE_CHANGE = 7;

    /**
     * These defaults stay visible through the getters: for example, new FriendEvent(5,
     * FRIEND_REMOVED) leaves getName() and getNode() null.
     */
    private int uid = -1;
    private int reason = -1;
    private String name = null;
    private String previousName = null;
    private PeerNode node = null;

    public FriendEvent(int uid, int reason) {
        this.uid = uid;
        this.reason = reason;
    }

    /**
     * The external flag lives in PeerEvent and is read back through isExternalContact.
     */
    public FriendEvent(int uid, int reason, boolean isExternal) {
        this(uid, reason);
        setExternalClient(isExternal);
    }

    public FriendEvent(String name, int uid, int reason) {
        this.name = name;
        this.uid = uid;
        this.reason = reason;
    }

    public FriendEvent(String name, int uid, int reason, PeerNode node) {
        this(name, uid, reason);
        this.node = node;
    }

    public FriendEvent(String name, int uid, int reason, boolean isExternal) {
        this(name, uid, reason);
        setExternalClient(isExternal);
    }

    /**
     * The previous name comes first, then the new one; both are plain Strings, so swapping them
     * still compiles.
     */
    public FriendEvent(String previousName, String name, int uid, int reason) {
        this.previousName = previousName;
        this.name = name;
        this.uid  = uid;
        this.reason = reason;
    }

    public FriendEvent(String previousName, String name, int uid, int reason, boolean isExternal) {
        this(previousName, name, uid, reason);
        setExternalClient(isExternal);
    }

    public FriendEvent(String previousName, String name, int uid, int reason, PeerNode node) {
        this(previousName, name, uid, reason);
        this.node = node;
    }

    public int getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public PeerNode getNode() {
        return node;
    }

    public String getPreviousName() {
        return previousName;
    }

    public int getReason() {
        return reason;
    }

    public boolean isServerUpdateRequired() {
        boolean doUpdate;
        switch(reason) {
            case FRIEND_ADDED:
            case FRIEND_REMOVED:
            // For example, FRIEND_RENAMED for a uid that SubscriberNode.isExternalUID accepts
            // gives false, while the same rename for any other uid gives true.
            case FRIEND_RENAMED:
                //Only non-external uids need the server update here
                doUpdate = !SubscriberNode.isExternalUID(uid);
                break;
            case GROUP_RENAMED:
            case GROUP_REMOVED:
            case GROUP_ADDED:
                //Group rename/add/remove always needs a server update
                doUpdate = true;
                break;
            // These two codes, like any code outside 0 to 7, give false.
            case STATE_CHANGE:
            case FRIEND_MOVED_TO_BAN:
            default:
                doUpdate = false;
                break;
        }
        return doUpdate;
    }
}
