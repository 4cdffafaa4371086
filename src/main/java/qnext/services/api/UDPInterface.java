package qnext.services.api;

/**
 * Callback of a UDP application, registered with the UDP manager under its key.
 */
public interface UDPInterface {
	/** Data arrived on a session. */
	public void parseUDPData(int sessionId, byte[] data);

	/** A session reports its state: 1 means ready, a negative value an error. */
	public void sessionCallback(int sessionId, int errorCode);

	/** A session was closed. */
	public void sessionClosed(int sessionId);

	/** Tells whether a user may open a session; isClient tells whether the peer is known. */
	public boolean acceptUser(boolean isClient);
}
