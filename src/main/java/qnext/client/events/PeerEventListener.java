package qnext.client.events;

/**
 * Receives the events that PeerEventHandler posts.
 */
public interface PeerEventListener {
	public void updateEvent(PeerEvent event);
}
