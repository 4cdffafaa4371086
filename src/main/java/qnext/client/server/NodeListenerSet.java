package qnext.client.server;

import java.util.ArrayList;
import java.util.List;

import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;

/**
 * Sends a node-closing notice to all listeners. It stays registered as a shutdown callback on the
 * thread only while it has at least one listener.
 */
public final class NodeListenerSet implements PeerThread.ShutDown
{
	private final List<BroadcastNodeListener> listeners = new ArrayList<BroadcastNodeListener>();
	private BroadcastNode node;
	private PeerThread thread;

	/**
	 * @param thread
	 *            -- used for queing up shutdownCallbacks to inform the user when the remote thread
	 *            socket is closed
	 * @param node
	 */
	public NodeListenerSet(BroadcastNode node, PeerThread thread)
	{
		this.node = node;
		this.thread = thread;
	}

	public boolean addListener(BroadcastNodeListener listener)
	{
		synchronized (listeners)
		{
			// Adding a duplicate is ignored and returns true.
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
				// essentially, if this is a new set, add the shutdown handler on for this node
				if(listeners.size() == 1)
				{
					// returns the result of registering the shutdown callback
					return thread.addShutDownCallback(this); 
				}
			}
		}
		// Only the add that makes the set non-empty returns the callback registration result.
		return true;
	}

	public void removeListener(BroadcastNodeListener listener)
	{
		synchronized (listeners)
		{
			if (listeners.contains(listener))
			{
				listeners.remove(listener);
				if(listeners.size() == 0)
				{
					thread.removeShutDownCallback(this);
				}
			}
		}
	}

	/**
	 * Inform all listeners that this node is closing
	 */
	public void threadShutDownCallback(PeerThread thread)
	{
		Object[] tempListeners;
		synchronized (listeners)
		{
			// Copied and cleared under the lock, then notified outside it. A listener added during
			// notification starts a new set and registers the callback again.
			tempListeners = listeners.toArray();
			listeners.clear();
		}

		for (int i = 0; i < tempListeners.length; i++)
			((BroadcastNodeListener) tempListeners[i]).broadcastNodeClosing(node);
	}
}
