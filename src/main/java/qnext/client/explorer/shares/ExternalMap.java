/*
 * One record linking an external client and subscriber, flagged as group or not, to a zone ID.
 */
package qnext.client.explorer.shares;

public final class ExternalMap {

	private String client;
	private String subscriber;
	int zoneID;
	private boolean group;

	public ExternalMap(String client, String subscriber, boolean group, int zoneID) {
		super();
		this.client = client;
		this.subscriber = subscriber;
		this.group = group;
		this.zoneID = zoneID;
	}

	public String toString() {
		// The group flag does not appear in this text.
		return client + " : " + subscriber + " : " + zoneID;
	}
	
	public String getClient() {    
    	return this.client;
    }
	
	public String getSubscriber() {    	
    	return this.subscriber;
    }
	
	public int getZoneID() {    	
    	return this.zoneID;
    }
	
	public boolean isGroup() {		
		return this.group;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ExternalMap) {
			// Two records are equal only when zone ID, group flag, subscriber and client all
			// match, so one pair can map to several zones or under both flag values.
			if ((((ExternalMap) obj).zoneID == this.zoneID)
					&& (((ExternalMap) obj).group == this.group)
					&& ((ExternalMap) obj).subscriber.equals(this.subscriber)
					&& ((ExternalMap) obj).client.equals(this.client)) {
				return true;
			}
		}
		return false;
	}
	
}
