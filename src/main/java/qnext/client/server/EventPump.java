package qnext.client.server;

import java.util.ArrayList;

import qnext.client.internal.ClientEvent;

/**
 * Driving thread used to send events to the server.
 */
public class EventPump extends Thread
{
	private QnextServerCore client;
	private final ArrayList<ClientEvent> events = new ArrayList<ClientEvent>();

	/**
	 * Standard constructor
	 * @param client
	 */
	protected EventPump(QnextServerCore client)
	{
		// Daemon, so it never keeps the JVM alive. QnextServerCore.initializeServer starts it;
		// events queued before then wait in the list.
		super(client.utilityThreads, "Web Client Event Pump");
		setDaemon(true);

		this.client = client;
	}

	/**
	 * Enqueue an event
	 * @param event
	 */
	public void enqueue(final ClientEvent event)
	{
		synchronized (this)
		{
			events.add(event);
			notifyAll();
		}
	}

	/**
	 * @return
	 */
	private ClientEvent dequeue()
	{
		while (true)
		{
			synchronized (this)
			{
				if (events.size() > 0)
				{
					ClientEvent firstEvent = events.get(0);
					events.remove(0);

					return firstEvent;
				}

				try
				{
					// Interrupts are swallowed and the loop waits again, so run never ends.
					wait();
				} catch (InterruptedException ex)
				{
				}
			}
		}
	}

	/**
	 * Thread code
	 */
	@Override
	public void run()
	{
		while (true)
		{
			ClientEvent event = dequeue();

			// Events dequeued while the client is initializing are dropped, not requeued.
			if (!client.isInitializing())
			{
				client.serverLayer.postClientEvent(event);
			}
		}
	}
}
