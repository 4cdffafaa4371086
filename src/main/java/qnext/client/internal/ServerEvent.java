package qnext.client.internal;

/**
 * Event record fixed at construction. The type codes are distinct single-bit values, and getData
 * depends on the type.
 */
public class ServerEvent {
	/** No server event. */
	public static final int SERVER_EVENT_NONE             = 0x0000;
	/** State change event sent when a user's state changes. */
	public static final int SERVER_EVENT_STATE_CHANGE     = 0x0001;
	/** Instant message event. */
	public static final int SERVER_EVENT_INSTANT_MESSAGE  = 0x0002;
	/** Event fired when a callback fails. */
    public static final int SERVER_EVENT_CALLBACK_FAILURE = 0x0004;
    /** Event fired when the server is about to either shutdown or perform an update. */
	public static final int SERVER_EVENT_SHUTDOWN         = 0x0008;
	/** Event fired when a user changes their avatar */
	public static final int SERVER_EVENT_AVATAR_CHANGE    = 0x0010;
    
	// Internal fields
	private int    uid      = 0;
	private String name     = null;
	/**
	 * Starts as SERVER_EVENT_NONE, but the only constructor always overwrites it.
	 */
	private int    type     = SERVER_EVENT_NONE;
	private Object data     = null;
	
	public ServerEvent(int uid, String name, int type, Object data) {
		this.uid = uid;
		this.name = name;
		this.type = type;
		this.data = data;
	}
	
	/**
	 * Get the UID associated with the event.
	 */
	public int getUID() {
		return this.uid;
	}
	
	/** 
	 * Get the client name associated with the event.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Get the event type.
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * Get the data object associated with the event.
	 * The type of object returned depends on the event type.
	 */
	public Object getData() {
		return this.data;
	}
    
    /**
     * Debug text only. A null name or data prints as the word null, e.g. name='null'.
     */
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ServerEvent{");
    	sb.append("UID=");
    	sb.append (uid);
    	sb.append(", name='");
    	sb.append (name);
    	sb.append('\'');
    	sb.append(", type=");
    	sb.append (type);
    	sb.append(", data=");
    	sb.append (data);
    	sb.append('}');
    	return sb.toString();
    }
}
