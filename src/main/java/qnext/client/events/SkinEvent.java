/*
 * Tells listeners that a skin or sub-skin was set, holding only the reason code.
 */
package qnext.client.events;

public class SkinEvent extends PeerEvent {
	public static final int SKIN_SET = 0;
    public static final int SUBSKIN_SET = 1;
	
	private int reason;
	public SkinEvent(int reason) {
		this.reason = reason;
	}
	public int getReason() {
		return reason;
	}
}
