/*
 * Calls requestClose on the given PeerThread from its own daemon thread, started in the
 * constructor; awaitFinish waits at most 4000 ms and returns at once if that call has already
 * finished.
 */
package qnext.client.server;

public final class PeerThreadRunner extends Thread
{
	private static final int waitTimeoutMs = 4000;
	private PeerThread peerThread;
	private boolean finished = false;

	protected PeerThreadRunner(PeerThread peerThread)
	{
		setDaemon(true);
		this.peerThread = peerThread;

		start();
	}

	protected synchronized void awaitFinish()
	{
		if (!(this.finished))
			try
		{
				wait(waitTimeoutMs);
		}
		catch (InterruptedException e) {
		}
	}

	public void run()
	{
		this.peerThread.requestClose();

		synchronized (this)
		{
			this.finished = true;

			notifyAll();
		}
	}
}
