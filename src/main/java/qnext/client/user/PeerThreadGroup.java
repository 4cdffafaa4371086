/*
 * Keeps the connection threads belonging to one peer node and answers queries about them by
 * filtering on thread flags such as main pipe, proxy, temporary, aborted and alive. onThreadAdded
 * and onThreadRemoved update the list under a separate LockObject and notify the tree model. When
 * live threads go from none to some or back, they also add or remove a copy of the node in the
 * server's online group and inform the thread's engine. shutdownThreads aborts threads recursively
 * through child nodes.
 */
package qnext.client.user;

import com.zalrelix.utility.LockObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.PeerThread;

public class PeerThreadGroup
{
	private PeerNode node;
	private final List <PeerThread> threads;
	private LockObject lock;
	
	public PeerThreadGroup (PeerNode n)
	{
		threads = Collections.synchronizedList(new ArrayList <PeerThread>());
		node = n;
		lock = new LockObject();
	}
	
	public int getThreadCount ()
	{
		return threads.size();
	}

	/**
	 * Copies the source under its lock before taking this list's lock, so the two locks are never
	 * held together.
	 */
	public void copyThreadsFrom (PeerThreadGroup Group)
	{
		List <PeerThread> source;
		synchronized (Group.threads)
		{
			source = new ArrayList <PeerThread>(Group.threads);
		}
		synchronized (threads)
		{
			threads.clear();
			for (int index = 0; index < source.size(); index++)
				threads.add(source.get(index));
		}
	}
	
	public PeerThread getThread (int Index)
	{
		return threads.get(Index);
	}
	
	public void addThread (PeerThread Thread)
	{
		threads.add(Thread);
	}
	
	public void removeThread (PeerThread Thread)
	{
		threads.remove(Thread);
	}
	
	public Object[] getThreadArray ()
	{
		return threads.toArray();
	}

	/**
	 * A thread counts as live only if it is alive and not temporary, aborted or proxy.
	 */
	protected boolean hasLiveThreads ()
	{
		synchronized (threads)
		{
			if (getThreadCount() == 0)
				return false;
			for (int index = 0; index < getThreadCount(); index++)
			{
				PeerThread thread = getThread(index);
				if (!thread.isTempConnect() && !thread.isAborted() && !thread.isProxy() && thread.isAlive())
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Fewer than two threads always gives false; otherwise true if any alive thread is neither
	 * aborted, proxy nor main pipe.
	 */
	public boolean hasLiveConnections()
	{
		if (getThreadCount() < 2)
			return false;
		synchronized(threads)
		{
			for (int index = 0; index < getThreadCount(); index++)
			{
				PeerThread thread = getThread(index);
				if (!thread.isAborted() && !thread.isProxy() && !thread.isMainPipe() && thread.isAlive())
					return true;
			}
			return false;
		}
	}

	/**
	 * Same two-thread minimum; true when some alive, non-aborted thread is shutting down.
	 */
	public boolean hasReadyThread()
	{
		if (getThreadCount() < 2)
			return false;
		synchronized(threads)
		{
			for (int index = 0; index < getThreadCount(); index++)
			{
				PeerThread thread = getThread(index);
				if (thread.isShuttingDown() && !thread.isAborted() && thread.isAlive())
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Children are handled first, depth-first. Threads here are aborted only when a live thread
	 * exists and either Force is set or the node was not added as proxy; then every thread in the
	 * list is aborted, and Abort also suppresses reconnects first.
	 */
	public void shutdownThreads (boolean Children, boolean Abort, boolean Force)
	{
		if (Children)
		{
			for (int index = 0; index < node.getChildCount(); index++)
				node.getChildAt(index).threads.shutdownThreads(true, Abort, Force);
		}

		if (hasLiveThreads())
		{
			if (Force || !node.isAddedAsProxy())
			{
				synchronized (threads)
				{
					for (int index = 0; index < getThreadCount(); index++)
					{
						if (Abort)
						    getThread(index).setReconnectSuppressed(true);
						getThread(index).abort();
					}
				}
			}
		}
	}
	
	/**
	 * Ignored for nodes without a direct connection. hadConnections is sampled before adding, so
	 * the change from no live thread to one can be detected; e.g. adding a temporary thread to an
	 * empty group only triggers the model update.
	 */
	protected void onThreadAdded (PeerThread Thread)
	{
		if (!node.hasDirectConnection())
			return;
		try
		{
			lock.waitForLock();

			boolean hadConnections = hasLiveThreads();

			addThread(Thread);

			node.getModel().nodeChanged(node.getNode());

			if (!hadConnections && hasLiveThreads())
			{
				// Only when the peer is not already in the online group is a copy added (for known
				// peers) and the engine told the node is up.
				if (node.server.getOnlineNode().findChild(Thread.getUid()) == null)
				{
					if (node.isKnownPeer())
					{
						PeerNodeClient peer = (PeerNodeClient)node.copy();
						node.server.addChild(node.server.getOnlineNode(), peer);
						node.server.refreshNodes(node.getUID(), true);
					}
					Thread.getEngine().notifyNodeUpdate(node, true);
				}
				node.server.getTreeModel().resortNode(node.getNode());
			}
		}
		finally
		{
			// Released in finally so an exception during notification does not leave the lock
			// held.
			lock.releaseLock();
		}
	}
	
	/**
	 * Mirror of onThreadAdded: if no live thread remains after removal, the online copy is
	 * removed. The engine is told the node was removed when it is not found as a known peer, or
	 * given an offline update when it is known and was online.
	 */
	protected void onThreadRemoved (PeerThread Thread)
	{
		if (!node.hasDirectConnection())
			return;
		try
		{
			lock.waitForLock();
			
			removeThread(Thread);
			
			node.getModel().nodeChanged(node.getNode());
			
			if (!hasLiveThreads())
			{
				PeerNode group = node.server.getOnlineNode();
				PeerNode found = group.findChild(Thread.getUid());
				boolean online = found != null;
				if (found != null)
					node.server.removeChild(group, found);

				PeerNode known = node.server.findNodeByUid(Thread.getUid());
				if (known != null)
				{
					if (!known.isKnownPeer())
						known = null;
				}
				if (known == null)
				{
					Thread.getEngine().notifyNodeRemoved(node.getUID());
				}
				else
				{
					if (online)
					{
						Thread.getEngine().notifyNodeUpdate(node, false);
						node.server.refreshNodes(node.getUID(), false);
					}
				}
				node.server.getTreeModel().resortNode(node.getNode());
			}
		}
		finally
		{
			lock.releaseLock();
		}
	}
	
	/**
	 * Returns the first main-pipe thread that is neither aborted nor closed, or null.
	 */
	public PeerThread getActiveThread ()
	{
		synchronized(threads)
		{
			for (int index = 0; index < getThreadCount(); index++)
			{
				PeerThread thread = getThread(index);
				if (thread.isMainPipe() && !thread.isAborted() && !thread.isClosed())
				{
					return thread;
				}
			}
			return null;
		}
	}

	/**
	 * Unlike getActiveThread, this includes closed threads.
	 */
	public ArrayList getActiveThreads()
	{
		ArrayList ar = new ArrayList();
		synchronized(threads)
		{
			for (int index = 0; index < getThreadCount(); index++)
			{
				PeerThread thread = getThread(index);
				if (thread.isMainPipe() && !thread.isAborted())
				{
					ar.add(thread);
				}
			}
			return ar;
		}
	}

}
