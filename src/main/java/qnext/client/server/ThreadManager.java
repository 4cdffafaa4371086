package qnext.client.server;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.user.IpAddress;

/**
 * Keeps the peer threads of one ZoneNode and shows each one as a child of the server's node in the
 * tree model.
 */
public class ThreadManager {
	
	private ZoneNode server;
	
	private List<PeerThread> threads;
	
	//--------------------------------------------------
	//
	// Constructor
	//
	//--------------------------------------------------
	
	public ThreadManager(ZoneNode server)
	{
		this.threads = Collections.synchronizedList(new ArrayList<PeerThread>());
		this.server  = server;
	}
	
	public int getThreadCount() 
	{ 
		return threads.size(); 
	}
	
	public void closeAll()
	{
		// Works on an array copy, so the loops below see a fixed set even while removeThread
		// changes the list.
		Object  peerThreads[] = threads.toArray();
		PeerThreadRunner runners[] = new PeerThreadRunner[peerThreads.length];
		
		for(int i = 0; i < peerThreads.length; i++)
			runners[i] = new PeerThreadRunner((PeerThread)peerThreads[i]);
		
		// Every runner is created in the first pass before the first awaitFinish call, so no wait
		// holds up creating the rest.
		for(int i = 0; i < peerThreads.length; i++)
			runners[i].awaitFinish();
	}
	
	public QnextServerCore getServerContext()
	{
		return this.server.getClient();
	}

	public ZoneNode getServer()
	{
		return this.server;
	}
	
	public Object[] getThreads()
	{
		return threads.toArray();
	}
	
	//
	//  Startup a new connection
	//
	
	public boolean startThread(
		Socket socket,
		boolean initiator,
		int  uid,
		boolean proxy,
		int connectionId,
		IpAddress address )
	{
		PeerThread thread = new PeerThread(
			this,
			socket,
			initiator,
			uid,
			proxy,
			connectionId,
			address
		);
				
		// The thread joins the list and the tree while holding the model's lock; the new node goes
		// in at the last position, matching the thread just added.
		synchronized(getServerContext().getTreeModel())
		{
		    threads.add(thread);
		    getServerContext().getTreeModel().insertNodeInto(
			    thread.getTreeNode(),
			    server.getTreeNode(),
			    threads.size() - 1
			);
		}
		
		// The thread starts only after it is in both the list and the tree.
		thread.start(); 
		
		return true;
	}
	
	//
	//  Attach an existing connection's state to this thread manager instance
	//
	
	public void attachThread(PeerThread thread)
	{
		// The owner is set before the thread joins this manager's list and tree.
		thread.setOwner(this);
		
		synchronized(getServerContext().getTreeModel())
		{
		    threads.add(thread);
		    getServerContext().getTreeModel().insertNodeInto(
			    thread.getTreeNode(),
			    server.getTreeNode(),
			    threads.size() - 1
			);
		}
	}
	
	//
	//  Remove a given thread from our list
	//
	
	public boolean removeThread(PeerThread thread)
	{
		boolean result = threads.remove(thread);
		
		synchronized(getServerContext().getTreeModel())
		{
		    getServerContext().getTreeModel().removeNodeFromParent(
			    thread.getTreeNode()
			);
		}
		
		return result;
	}
}
