package qnext.client.events;

public class PeerEvent {
	//~is this node external to me?
	private boolean externalClient = false;

	public PeerEvent() {
	}

	/**
	 * Default for event types that do not override it: no server update.
	 */
	public boolean isServerUpdateRequired() {
		return false;
	}
	
	/**
	 * Set by whoever creates the event, since only the creator knows whether the contact is
	 * external.
	 */
	public void setExternalClient(boolean externalClient) {
		this.externalClient = externalClient;
	}
	
	// - This gets the status from the caller which is responsible for knowing if it is
	//   external.
	public boolean isExternalContact() {
		return externalClient;
	}
}
