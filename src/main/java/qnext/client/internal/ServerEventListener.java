package qnext.client.internal;

/**
 * An interface to receive server events.
 */
public interface ServerEventListener {
	/**
	 * Process a ServerEvent
	 */
	public void processEvent(ServerEvent event);
}
