package qnext.peernode.message.external;

/**
 * Reconnect Instant Message Clients
 *
 */
public final class ExternalClientReconnector extends Thread implements ExternalClientConnectListener {

	/**
	 * Flag to indicate the reconnector should stop executing
	 */
	private boolean abortReconnection = false;

	/**
	 * Constants to use when attemptingn reconnects
	 */
	protected static final int INITIAL_DELAY = 10000; // 10 seconds
	protected static final int RECONNECT_DELAY = 60000; // 1 minute

	/**
	 * Client to reconnect
	 */
	private ExternalClient owner;

	/**
	 * Constructor for the reconnector
	 */
	public ExternalClientReconnector(ExternalClient client) {
		// Runs in the manager's shared thread group as a daemon, so it never keeps the JVM alive.
		super(ExternalClientManager.getThreadGroup(),
				"External Client Reconnector: " + client.getDescription().username);

		// Set the client
		owner = client;

		// Set the thread to be daemon
		setDaemon(true);
	}

	/**
	 * Called to shut down the reconnector
	 */
	public synchronized void close() {
		// Abort the reconnection
		abortReconnection = true;

		// Wakes run from either wait so it rechecks the abort flag at once.
		notifyAll();
	}

	/**
	 * Determine whether to stop attempting to reconnect
	 */
	private boolean isAbortReconnect() {
		// See if canceled
		if (abortReconnection)
			return true;

		// See if need to reconnect
		if (owner.getConnectHandler().isConnected() != ExternalClientConnect.NOT_CONNECTED)
			return true;

		return false;
	}

	/**
	 * The attempt to connect failed
	 */
	@Override
	public synchronized void connectionFailed(ExternalClient client) {
		// Ends run's untimed wait after a connection attempt.
		notifyAll();
	}

	/**
	 * The attempt to connect succeeded
	 */
	@Override
	public synchronized void connectionSucceeded(ExternalClient client) {
		notifyAll();
	}

	/**
	 * The attempt to disconnect failed
	 */
	@Override
	public void disconnectFailed(ExternalClient client) {
	}

	/**
	 * The attempt to disconnect succeeded
	 */
	@Override
	public void disconnectSucceeded(ExternalClient client) {
	}

	/**
	 * Wait on this thread's monitor for the given time
	 */
	private void waitTime(long time) {
		try {
			// Called only from the synchronized run, which holds the monitor wait needs. An
			// interrupt just ends the wait early; the loop rechecks.
			wait(time);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Run
	 */
	@Override
	public synchronized void run() {
		try {
			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("EIM client " + owner + ": reconnector starting");

			// Reconnect until aborted
			for (long time = INITIAL_DELAY; !isAbortReconnect(); time = RECONNECT_DELAY) {
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + ": reconnector pausing for " + time + " ms");
				waitTime(time);

				// Abort
				if (isAbortReconnect())
					break;

				// Attempt to reconnect
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + ": reconnector requesting connection");
				// The callbacks are synchronized. A callback from another thread blocks until
				// wait(0) releases the monitor, so its notify is not lost.
				owner.getConnectHandler().connect(this);

				// The connector will call notifyall() when done
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + ": wait() for results of connection");
				waitTime(0);
			}
			// Printed whether or not the debug token is set.
			System.out.println("EIM client " + owner + ": reconnector exiting, connection="
					+ owner.getConnectHandler().isConnected());
		} finally {
			// Always end the reconnect on the connect handler
			owner.getConnectHandler().endReconnect();
		}
	}
}
