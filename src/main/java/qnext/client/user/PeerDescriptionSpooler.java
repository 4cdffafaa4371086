package qnext.client.user;

import java.util.ArrayList;

import qnext.client.server.PeerThread;

/**
 * This class uses a background daemon thread to send peer descriptions to
 * the queued peer clients one at a time.
 */
public class PeerDescriptionSpooler extends Thread {
	// This is the number of milliseconds the worker thread waits between sends
	// while working on an urgent queue.
	private static final int WAIT_TIMEOUT_MS = 5000;
	
	// This is the number of milliseconds the worker thread waits between sends
	// while working on any other queue.
	private static final int POLL_INTERVAL_MS = 50;

	// This is a flag indicating whether there's currently work going on under
	// this spooler.
	private boolean working = false;
	
	// This flag is set whenever a cancel request occurs.
	private boolean cancelRequested = false;
	
	// This is the queue of PeerNodeClients to access.
	private ArrayList queue = null;
	
	// This is a flag indicating that the current queue was submitted by an
	// urgent node.
	private boolean urgent = false;
	/**
	 * Set only by a non-empty urgent submission and cleared only when a queue empties, so a later
	 * non-urgent queue keeps urgent sends until it drains.
	 */
	private boolean urgentPending = false;
	
	// ************************************************************************
	// public PeerDescriptionSpooler(ThreadGroup root) - Default constructor
	// ************************************************************************
	public PeerDescriptionSpooler( ThreadGroup root ) {
		// As a daemon, the thread does not keep the JVM alive; it starts before the constructor
		// returns.
		super(root,"Peer Description Spooler");
		setDaemon(true);
		start();
	}

	// ************************************************************************
	// public synchronized void submit(ArrayList peers, boolean urgent) - Adds a
	//         library of new work items to this peer description spooler.
	// ************************************************************************
	public synchronized void submit( ArrayList peers, boolean urgent ) {
		// Cancel the current work cycle.
		this.cancelCurrent();
	
		// Configure the new work cycle.
		this.queue = peers;
		// The caller's list is used directly and emptied as clients are taken, so callers must not
		// reuse it.
		this.urgent = urgent;
		if ( urgent && ( peers.size() > 0 )) {
			urgentPending = true;
		}
		// This wakes the worker, which waits with no timeout while idle.
		this.notifyAll();
	}
	
	// ************************************************************************
	// private void cancelCurrent() - Internal method for canceling the current
	//         worker thread work item.  This method must only be called while
	//         synchronized on the peer description spooler object!
	// ************************************************************************
	private void cancelCurrent() {
		// Skip this whole process if the thread isn't currently working.
		if ( !this.working ) {
			return;
		}
		
		// Wait for this thread to exit its current cycle.
		while ( this.working ) {
			this.cancelRequested = true;
			this.notifyAll();
			try {
				this.wait();
			} catch ( InterruptedException exc ) {}
		}
	}
	
	// ************************************************************************
	// public synchronized void run() - Thread method that handles background
	//           work items.
	// ************************************************************************
	@Override
	public synchronized void run() {
		// run holds the monitor except inside wait, so submit and cancelCurrent only get in while
		// the worker waits.
		boolean notify;
		boolean sent;
		
		// This is the main work loop of the thread.
		while ( true ) {
			// Always obey cancel requests promptly.
			if ( this.cancelRequested ) {
				// A cancel discards what is left of the old queue.
				this.queue = null;
			}

			// This flag is set when the current cycle is complete.
			notify = true;
			sent = false;
			
			// Send descriptions to a single client, if one is available.
			if ( this.queue != null ) {
				if ( this.queue.size() > 0 ) {
					this.working = true;

					// Take the next peer from the queue.
					PeerNodeClient client = (PeerNodeClient)this.queue.get(0);
					// One client is taken per cycle and removed whether or not anything is sent to
					// it.
					this.queue.remove(0);
					
					// Send the description over to this node.
					if ( client.isOnline() ) {
						// Send this peer his new peer description.
						PeerThread thread = client.threads.getActiveThread();
						if ( thread != null ) {
							thread.setSendPeerDescription(this.urgent || this.urgentPending);
							sent = true;
						}
					}

					// Correct the urgency flag.
					if ( this.queue.size() == 0 ) {
						this.urgentPending = false;
					}
				}
				// Notify if there are no more items to work on.
				notify = ( this.queue.size() == 0 );
			}
			
			// Kill off the whole thing here.
			if ( notify ) {
				this.cancelRequested = false;
				this.working = false;
			}
			
			// Choose the polling period based on whether or not this thread is
			// currently working/sending descriptions.
			try {
				boolean urgentAction = ( this.urgent || this.urgentPending );
				
				// Keep working without waiting if nothing was sent in this cycle.
				if ( !this.working || sent ) {
					// This wakes a cancelCurrent caller that is waiting for working to clear.
					this.notifyAll();
					this.wait(( this.working ? ( urgentAction ? WAIT_TIMEOUT_MS : POLL_INTERVAL_MS ) : 0 ));
				}
			} catch ( InterruptedException exc ) {
			}
		}
	}
}
