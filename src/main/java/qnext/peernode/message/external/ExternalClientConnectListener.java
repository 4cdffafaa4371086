/*
 * Receives the result of each background connect or disconnect request, with the owning client as
 * source.
 */
package qnext.peernode.message.external;

public interface ExternalClientConnectListener {

	public void connectionSucceeded(ExternalClient source);

	/**
	 * Also sent when a connect is already running or no inner client exists.
	 */
	public void connectionFailed(ExternalClient source);

	public void disconnectSucceeded(ExternalClient source);

	public void disconnectFailed(ExternalClient source);
}
