/*
 * Extends a tree node with a ban time and a reason.
 */
package qnext.client.server.storage;

public class NodeBan extends Node 
{
	public NodeBan(String name, int UID, long time, String reason)
	{
		super(name, UID);
		
		this.time = time;
		this.reason = reason;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof NodeBan))
			return false;
		
		NodeBan src = (NodeBan)object;
		
		// The other object must be a NodeBan with the same time and reason, where a null reason
		// reads as empty, so null and empty reasons match. The node's name, UID and subtree must
		// then match too.
		return time == src.time && getReason().equals(src.getReason()) && super.equals(object);
	}
	
	//--------------------------------------------------
    //
    // Structures
    //
    //--------------------------------------------------
	
	private long time;
	
	private String reason;
	
    //--------------------------------------------------
    //
    // Accessor methods
    //
    //--------------------------------------------------
	
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getReason() {
		return reason == null ? "" : reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
