package qnext.peernode.message.external;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import qnext.client.events.ProtocolEvent;

/**
 * Class used to handle the connection to a service.
 * <p>
 * This class monitors the connection and warns of any disconnect (reconnects)
 * if applicable.
 */
public final class ExternalClientConnect {
	protected static final boolean toTRACE = true;

	protected static final int CONNECTED = 0;
	protected static final int NOT_CONNECTED = 1;
	protected static final int CONNECTING = 2;

	/**
	 * Polling slice and overall limit for waitForConnectionState, in milliseconds: up to about 40
	 * waits of 500 ms before the 20000 ms limit ends the wait.
	 */
	private final static int TIME_SLICE = 500;
	private final static int TIME_OUT = 20000;

	private ExternalClient owner;

	private boolean connecting = false;
	private ExternalClientReconnector reconnector = null;

	/**
	 * Constructor.
	 * <p>
	 * Attaches this object to the owning client.
	 */
	protected ExternalClientConnect(ExternalClient client) {
		owner = client;
	}

	/**
	 * Returns the connection state: CONNECTING, CONNECTED or NOT_CONNECTED.
	 */
	protected int isConnected() {
		// The connecting flag takes priority, so CONNECTING is reported during a connect attempt
		// even if the client already reads online.
		if (connecting)
			return CONNECTING;

		return owner.isOnline() ? CONNECTED : NOT_CONNECTED;
	}

	/**
	 * Ends any reconnection.
	 */
	protected void endReconnect() {
		if (reconnector != null) {
			reconnector.close();
		}

		reconnector = null;

		// Clearing the flag and calling notifyAll wakes any waitForConnectionState(true), which
		// then returns false because connecting is no longer set.
		if (connecting)
			synchronized (this) {
				connecting = false;
				notifyAll();
			}
	}

	/**
	 * If the protocol is set to automatically maintain the connection, then
	 * start a reconnectThread.
	 */
	protected void manageReconnect() {
		// At most one reconnector exists at a time; only endReconnect clears the field so another
		// can be created.
		if (!owner.getReconnect() || owner.isClosed() || reconnector != null)
			return;

		// If we've recently had a failure to login (within 10 seconds), don't
		// retry

		if (System.currentTimeMillis() - owner.getAdminHandler().getLastAdminError() < 10000L)
			return;

		// Create a new reconnector

		reconnector = new ExternalClientReconnector(owner);
		reconnector.start();
	}

	/**
	 * Utility method - called by the client of this object to indicate that the
	 * connection has recently been severed.
	 */
	protected void connectionLost(final IClientListener.ReasonClose reason) {
		Runnable onSwing;

		onSwing = new Runnable() {
			public void run() {
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("Connection lost to server: " + owner.getClientName() + " : " + reason);

				// Let the connection listeners know that we've been disconnected

				owner.getManager().setClientConnection(owner);

				if (ToolEventHandler.authorization != null)
					ToolEventHandler.authorization.clientClosed(owner);
				if (ToolEventHandler.authorizationView != null)
					ToolEventHandler.authorizationView.clientClosed(owner);

				// Remove our friends

				owner.getFriendsList().removeAll();
				owner.getAPI().removeAllProtocolGroups(owner.getNode());
				owner.getNode().update();

				owner.setClient(owner);

				// Post a client disconnect event

				owner.getAPI().postEvent(new ProtocolEvent(ProtocolEvent.PROTOCOL_OFFLINE));

				// If the disconnect was not on purpose or by a login elsewhere
				// event, then
				// start reconnection

				if (reason != IClientListener.ReasonClose.ON_PURPOSE
						&& reason != IClientListener.ReasonClose.LOGGED_IN_ELSWHERE)
					manageReconnect();
			}
		};

		// The cleanup and any reconnect run later through Toolbox.invokeLater, not before this
		// method returns.
		Toolbox.invokeLater(onSwing);
	}

	/**
	 * Returns true when the state of the connection change to the desired
	 * state.
	 */
	protected boolean waitForConnectionState(boolean online) {
		long start = System.currentTimeMillis();

		synchronized (this) {
			// The loop also ends if the client goes null, and line 156 then returns false.
			while (owner.getClient() != null && owner.getClient().isOnline() != online) {
				// An online wait is abandoned once connecting is cleared, such as by endReconnect.
				// An offline wait ignores the flag.
				if (online && !connecting)
					return false;

				if ((System.currentTimeMillis() - start) > TIME_OUT)
					return false;

				try {
					// wait releases this monitor, so other synchronized callers can run meanwhile.
					// The state is re-polled every slice because only endReconnect calls notify.
					wait(TIME_SLICE);
				} catch (InterruptedException e) {
				}
			}
			return owner.getClient() != null;
		}
	}

	/**
	 * Use the inner connect capability of the client.
	 */
	private synchronized boolean performConnect() {
		// Connection parameters used if using a third party protocol.

		PropertiesConnection propConn = owner.getClient().getPropertiesConnectDefault();

		// Set the proxy to use if it exists

		ProxyEx proxy = owner.getAPI().getProxy();

		if (proxy != null)
			propConn.setProxy(proxy);

		try {
			ProtocolDescription description = owner.getDescription();

			// Protocol 50 carries XMPP-specific connection settings
			if (description.protocol == ExternalClientStatics.JABBER) {
				// The cast assumes a protocol 50 client supplies XMPP properties. Any failure here
				// or in connect is caught below and returns false.
				EIMXmppPropertiesConnection xpropConn = (EIMXmppPropertiesConnection) propConn;

				xpropConn.setHostName(description.server);
				xpropConn.setPort(description.port);
				xpropConn.setSecure(description.useSecure);
				xpropConn.setSecureRequired(description.requireSecure);
				xpropConn.setUseXmpp(description.useXMPP);
			}

			return owner.getClient().connect(propConn);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}

	/**
	 * Connects the client and waits until it reports being online.
	 */
	private boolean manageConnect() {
		try {
			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("EIM client " + owner + " management: begins");
			// First tell IClient to connect

			connecting = true;
			// The manager is notified only after connecting is set, so isConnected reports
			// CONNECTING at this point.
			owner.getManager().setClientConnection(owner);

			if (owner.getClient() != null) {
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + " management: requesting IClient connect");

				if (!performConnect()) {
					if (owner.getAPI().hasDebugToken("protocol"))
						System.out.println("EIM client " + owner + " management: IClient connect reports failure");

					return false;
				}

				// Wait for the client to say that it is connected or for us to
				// time out

				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + " management: waiting on connection state");

				if (!waitForConnectionState(true)) {
					if (owner.getAPI().hasDebugToken("protocol"))
						System.out.println("EIM client " + owner + " management: connection state failed");

					return false;
				}

				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + " management: connection state suceeded");

				try {
					// A failure to set the permit mode is only printed and does not fail the
					// connection.
					owner.getClient().setPermitMode(3);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			} else {
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + " management: getClient==null");

				return false;
			}
		}

		finally {
			// This runs on every exit path, including failures, so the connecting flag never stays
			// set after an attempt.
			connecting = false;

			// The last saved state and avatar are restored only when the client actually came
			// online.
			if (owner.getClient() != null && owner.getClient().isOnline()) {
				ProtocolDescription description = owner.getDescription();

				owner.setState(description.lastState, description.lastStateMessage);
				owner.updateLocalAvatar();
				owner.getAPI().postEvent(new ProtocolEvent(ProtocolEvent.PROTOCOL_ONLINE));
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + " management: ends");
			}
			owner.getManager().setClientConnection(owner);
			owner.getNode().update();
		}
	}

	/**
	 * Do the connection request on a task thread.
	 */
	protected void connect(final ExternalClientConnectListener listener) {
		BackgroundTask task = new BackgroundTask("EIM connect", toTRACE) {
			private void sendResults(boolean state) {
				if (listener != null)
					if (state)
						listener.connectionSucceeded(owner);
					else
						listener.connectionFailed(owner);
			}

			public void performTask() {
				// Requests run one at a time under the same monitor. While manageConnect waits,
				// the monitor is released, so another request can get in and see connecting set.
				synchronized (ExternalClientConnect.this) {
					if (owner.getAPI().hasDebugToken("protocol"))
						System.out.println("EIM client " + owner + ": connection request started");

					// A request made during a connect, or with no client, fails at once instead of
					// queueing.
					if (!connecting && owner.getClient() != null) {
						if (owner.getClient().isOnline()) {
							if (owner.getAPI().hasDebugToken("protocol"))
								System.out.println("EIM client " + owner + ": connection success");

							sendResults(true);
						} else {
							if (owner.getAPI().hasDebugToken("protocol"))
								System.out.println("EIM client " + owner + ": connection management initiated");

							// Listener callbacks run on the task thread while this object's
							// monitor is held.
							sendResults(manageConnect());
						}
					} else {
						if (owner.getAPI().hasDebugToken("protocol"))
							System.out.println("EIM client " + owner + ": connection failed");

						sendResults(false);
					}
				}
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + ": connection request complete");
			}
		};

		task.start();
	}

	/**
	 * Use the inner disconnect capability of the client.
	 */
	private boolean manageDisconnect() {
		try {
			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("EIM client " + owner + " management: requesting IClient disconnect");
			owner.getClient().disconnect();
			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("EIM client " + owner + " management: waiting on disconnection state");
			// The result is ignored, so cleanup continues even if the client is still online after
			// the 20 second limit.
			waitForConnectionState(false);

			owner.getAPI().removeAllProtocolGroups(owner.getNode());
			owner.getNode().update();

			// Close services

			ExternalClientFileHandler fileHandler = (ExternalClientFileHandler) owner.getFileHandler(0);
			// The cast assumes file handler 0 is an ExternalClientFileHandler. Any exception makes
			// the disconnect report failure.
			fileHandler.close();

			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("EIM client " + owner + " management: disconnect ends");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Do the disconnection request on a task thread.
	 */
	protected void disconnect(final ExternalClientConnectListener listener) {
		BackgroundTask task = new BackgroundTask("EIM disconnect", toTRACE) {
			private void sendResults(boolean state) {
				if (listener != null)
					if (state)
						listener.disconnectSucceeded(owner);
					else
						listener.disconnectFailed(owner);
			}

			public void performTask() {
				synchronized (ExternalClientConnect.this) {
					if (owner.getAPI().hasDebugToken("protocol"))
						System.out.println("EIM client " + owner + ": disconnection request started");

					if (!connecting && owner.getClient() != null) {
						if (!owner.getClient().isOnline()) {
							if (owner.getAPI().hasDebugToken("protocol"))
								System.out.println("EIM client " + owner + ": disconnection success");

							sendResults(true);
						} else {
							if (owner.getAPI().hasDebugToken("protocol"))
								System.out.println("EIM client " + owner + ": disconnection management initiated");

							sendResults(manageDisconnect());
						}
					} else {
						if (owner.getAPI().hasDebugToken("protocol"))
							System.out.println("EIM client " + owner + ": disconnection failed");

						sendResults(false);
					}

					if (owner.getAPI().hasDebugToken("protocol"))
						System.out.println("EIM client " + owner + ": disconnection request complete");
				}
			}
		};

		task.start();
	}
}
