package qnext.client.internal;

public class ServerEventStateChange {
	/**
	 * State source is not defined by server.
	 */
	public static final int LOCATION_NOT_DEFINED = 0; 
	/**
	 * State change originates from web client.
	 */
	public static final int LOCATION_WEB = 1;
	/**
	 * State change originates from mobile client.
	 */
	public static final int LOCATION_MOBILE = 2;
	
	
	// Internal fields
	private int state = 0;
	private String msg = null;
	/**
	 * Any int is kept as given; it is not checked against the LOCATION_ codes.
	 */
	private int location = LOCATION_NOT_DEFINED;
	
	/**
	 * Arguments run location, state, msg, unlike the field order. Swapping the two ints would
	 * still compile.
	 */
	public ServerEventStateChange(int location, int state, String msg) {
		this.location = location;
		this.state = state;
		this.msg = msg;
	}
	
	/**
	 * Get the current peer state.
	 */
	public int getState() {
		return this.state;
	}
	
	/**
	 * Get the state source location.
	 */
	public int getLocation() {
		return this.location;
	}

	/**
	 * Get the message associated with the state.
	 */
	public String getMsg() {
		return this.msg;
	}
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
        sb.append("ServerEventStateChange{");
        sb.append("state=");
        sb.append (state);
        sb.append(", msg='");
        sb.append (msg);
        sb.append('\'');
        sb.append(", location=");
        sb.append (location);
        sb.append('}');
        return sb.toString();
    }
}
