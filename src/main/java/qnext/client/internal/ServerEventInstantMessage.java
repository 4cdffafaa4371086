package qnext.client.internal;

/**
 * Payload for an instant message. It has no setters, so it is fixed after construction.
 */
public class ServerEventInstantMessage {
	// Event types to describe the source of the event
	public static final int TYPE_OUTGOING = 0;       // message going out of the local client
	public static final int TYPE_INCOMING = 1;       // incoming message to local client
	public static final int TYPE_STATUS   = 2;       // status message from server
	public static final int TYPE_TYPING_ON = 3;      // user is typing
	public static final int TYPE_TYPING_OFF = 4;      // user has stopped typing
	public static final int TYPE_NUDGE    = 5;      // user sent a nudge
	public static final int TYPE_NOTIFICATION = 6; // message is a notification request
	
	// event subtypes for notification events
	public static final int SUBTYPE_NONE = 0; // no subtype
	/**
	 * Subtype codes share values with the type codes (1 is also TYPE_INCOMING), so the two must
	 * not be compared with each other.
	 */
	public static final int NOTIFICATION_SUBTYPE_INFO = 1; // the message is a informational notification
	
	// Internal fields
	private long time = 0;
	/**
	 * The empty default is always replaced by the constructor argument, which may be null.
	 */
	private String msg = "";
	private boolean carbon = false;
	/**
	 * Stored as passed whether or not carbon is true.
	 */
	private int carbonUID = 0;
	private int type = 0;
	
	public ServerEventInstantMessage(String msg, int type, long time, boolean carbon, int carbonUID) {
		this.msg = msg;
		this.type = type;
		this.time = time;
		this.carbon = carbon;
		this.carbonUID = carbonUID;
	}
	
	/**
	 * Get the message time from server.
	 * @return the time in milliseconds
	 */
	public long getTime() {
		return this.time;
	}
	
	/**
	 * Get the instant message text.
	 * @return the message text
	 */

	public String getMsg() {
		return this.msg;
	}
	
	/**
	 * Get the message type.
	 * @return the type code
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * Whether or not this message is a carbon copy.
	 * @return true if the message is a carbon copy
	 */
	public boolean isCarbon() {
		return this.carbon;
	}
	
	/**
	 * get the carbon copy other (non local) user UID
	 * @return the carbon copy UID
	 */
	public int getCarbonUID() {
		return this.carbonUID;
	}
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
        sb.append("ServerEventInstantMessage{");
        sb.append("time=");
        sb.append (time);
        sb.append(", msg='");
        sb.append (msg);
        sb.append('\'');
        sb.append(", carbon=");
        sb.append (carbon);
        sb.append(", carbonUID=");
        sb.append (carbonUID);
        sb.append(", type=");
        sb.append (type);
        sb.append('}');
        return sb.toString();
    }
}
