/*
 * Tracks the connection jobs for peer clients, runs the server pulse that refreshes the addresses
 * of offline peers, and starts short-lived threads that react to a peer's connect signal.
 * sendPulse collects the offline peer clients, asks the server for their addresses through
 * userRedirect, checks the reply, and applies each entry. An entry goes either to the peer's
 * active primary job or into the client's fields, followed by a connect request. Failed pulses are
 * counted, and at PeerConstants.PULSE_FAIL_COUNT an application restart is scheduled. The job list
 * is guarded by this manager's monitor, pulses are serialized by pulseLock, and the signal list is
 * guarded by its own monitor.
 */
package qnext.client.server;

import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.logging.Level;

import qnext.client.PeerConstants;
import qnext.client.dialog.RestartDialog;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerThreadList;
import qnext.protocol.ErrorCodes;

public class PeerInitiatorManager
{
	//  Pulse failures
	private static long minFailureInterval = 30000;
	/**
	 * Guarded by the synchronized methods of this manager.
	 */
	private ArrayList<ConnectionJob> initiators = new ArrayList();
	private QnextServerCore clientContext;
	/**
	 * Counted failures since the last pulse whose reply passed every check.
	 */
	private int pulseFailureCount = 0;
	/**
	 * Holds at most one running signal thread per peer UID; each thread removes itself when it
	 * ends.
	 */
	private final ArrayList<ConnectSignal> connectSignals = new ArrayList();
	/**
	 * Set once a restart has been queued; nothing in this class clears it.
	 */
	private boolean restartPending = false;
	private long lastFailureTime = 0L;

	/**
	 * Held for the whole of sendPulse, so two pulses never overlap.
	 */
	private LockObject pulseLock = new LockObject();

	public PeerInitiatorManager(QnextServerCore clientContext)
	{
		this.clientContext = clientContext;
	}

	public QnextServerCore getClientContext()
	{
		return this.clientContext;
	}

	/**
	 * Resets every listed job but leaves all of them in the list.
	 */
	public synchronized void resetInitiators()
	{
		for (int i = 0; i < this.initiators.size(); i++)
			this.initiators.get(i).reset();
	}

	/** Whether no connection job is listed. */
	public synchronized boolean isEmpty()
	{
		return this.initiators.isEmpty();
	}

	public boolean isRestartPending()
	{
		return this.restartPending;
	}

	/**
	 * Called only after a pulse reply has passed every check; it logs only when there were
	 * failures to clear.
	 */
	private void clearPulseErrors()
	{
		if (this.pulseFailureCount != 0)
			DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.WARNING, "Pulse errors cleared");

		this.pulseFailureCount = 0;
	}

	/**
	 * Only pulses that carry an IP update (IpSet is true) are counted. A failure inside the
	 * minimum interval is reported on standard error and ignored. When the count reaches the
	 * limit, restartPending is set before the restart is queued on Toolbox.invokeLater.
	 */
	private void incrementPulseFailure(boolean IpSet)
	{
		if (!(IpSet)) return;

		// The window is measured from the last counted failure, so ignored failures do not push it
		// further out.
		if (System.currentTimeMillis() - this.lastFailureTime < minFailureInterval) {
			System.err.println("Attempt to increment pulse failure within min time");
			return;
		}

		this.lastFailureTime = System.currentTimeMillis();
		DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.WARNING, "Pulse Error: " + (this.pulseFailureCount + 1) + " consequative failures");

		this.pulseFailureCount += 1;
		if (this.pulseFailureCount >= PeerConstants.PULSE_FAIL_COUNT)
		{
			DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.SEVERE, "*** Restarting due to redirect pulse error count");

			this.restartPending = true;
			Toolbox.invokeLater(new Runnable() { public void run() { PeerInitiatorManager.this.clientContext.serverBridge.applicationRestart(); } }
			);
		}
	}

	/**
	 * Returns the first listed job for this UID that is alive, started and primary, or null if
	 * there is none.
	 */
	public synchronized ConnectionJob getActiveInitiator(int clientUid)
	{
		for (int i = 0; i < this.initiators.size(); i++)
		{
			ConnectionJob initiator = this.initiators.get(i);
			if ((initiator.getClient().getUID() != clientUid) || 
					(!(initiator.isAlive())) || 
					(!(initiator.started)) || 
					(!(initiator.primary))) continue;

			return initiator;
		}

		return null;
	}

	/**
	 * Counts the jobs for the same UID that are alive, started and not primary, leaving out the
	 * given job itself.
	 */
	public synchronized int countOtherActiveInitiators(ConnectionJob initiator)
	{
		int count = 0;

		for (int i = 0; i < this.initiators.size(); i++)
		{
			ConnectionJob other = this.initiators.get(i);
			if ((other == initiator) || 
					(other.getClient().getUID() != initiator.getClient().getUID()) || 
					(!(other.isAlive())) || 
					(!(other.started)) || 
					(other.primary)) continue;

			count++;
		}

		return count;
	}

	/**
	 * Returns null without adding anything when the context reports the client unreachable. The
	 * abort is logged only if the client has an IP set. With checkDupes, it also returns null when
	 * any primary job for the UID is listed, whether or not that job is alive or started.
	 * Otherwise the new job is appended and returned.
	 */
	public synchronized ConnectionJob addInitiator(PeerNodeClient client, boolean checkDupes)
	{
		if (!(getClientContext().isReachable(client)))
		{
			if (client.isIPSet()) DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Request to add initiator aborted: " + DebugStrings.describeClient(client));

			return null;
		}

		if (checkDupes)
		{
			for (int i = 0; i < this.initiators.size(); i++)
			{
				ConnectionJob existing = this.initiators.get(i);
				if ((existing.getClient().getUID() != client.getUID()) || 
						(!(existing.primary))) continue;

				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, new StringBuilder().append("Request to add initiator aborted: ").append(DebugStrings.describeClient(client)).append(" \t").append("Reason: Duplicate initiator").toString());

				return null;
			}

		}

		ConnectionJob initiator = new ConnectionJob(this, client);

		this.initiators.add(initiator);

		return initiator;
	}

	/**
	 * Returns whether the job was listed. If the removed job is a trigger and no other trigger
	 * remains, that job is marked as going live. If another trigger remains, the count that gets
	 * logged is the size of the whole list, not just the triggers.
	 */
	public synchronized boolean removeInitiator(ConnectionJob initiator)
	{
		boolean result = this.initiators.remove(initiator);

		if (initiator.isTrigger())
		{
			boolean active = false;
			for (int i = 0; i < this.initiators.size(); i++)
			{
				ConnectionJob other = this.initiators.get(i);
				if (!(other.isTrigger())) continue;

				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Trigger pending: " + DebugStrings.describeNode(other.getClient()));

				active = true;
				break;
			}

			if (!(active))
			{
				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Server listener activating (going live)");

				initiator.setGoingLive(true);
			}
			else
			{
				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Active trigger initiators: " + this.initiators.size());
			}

		}

		return result;
	}

	private void showMessageDialog(final String key, final boolean fatal)
	{
		// The string table lookup and the dialog both run inside the queued task, not on the
		// calling thread.
		Toolbox.invokeLater(new Runnable() { public void run() { new RestartDialog(PeerInitiatorManager.this.clientContext, fatal).showPrompt(PeerInitiatorManager.this.clientContext.skin.findStringTableEntry(key)); } }
		);
	}

	private void closeApplication()
	{
		Toolbox.invokeLater(new Runnable() { public void run() { PeerInitiatorManager.this.clientContext.serverBridge.applicationClose(); } }
		);
	}

	// Server-requested action: 1 = restart prompt, 2 = close, 16 = IP change prompt
	private void handleServerAction(int redirectFlag)
	{
		switch (redirectFlag)
		{
		case PulseResponse.PULSE_UPDATE_IP_CHANGED:
			showMessageDialog("restart.IPChange", true);
			break;
		case PulseResponse.PULSE_RESTART:
			showMessageDialog("restart.IPRestart.2", false);
			break;
		case PulseResponse.PULSE_EXIT:
			closeApplication();
			break;
		}
	}

	/**
	 * Removes one trailing colon only, so "a:" becomes "a" and "a::" becomes "a:".
	 */
	private String stripTrailingColon(String s)
	{
		return s.endsWith(":") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * Returns false when the addresses match after the trailing colon is stripped; sendPulse then
	 * writes the client's fields itself. If the address differs and the peer has an active primary
	 * job, the result is whatever that job's updateAddress returns. With no active job, the
	 * client's attributes, IP and session are set and true is returned. A connect is then
	 * requested if the client now has an IP and is not online.
	 */
	public boolean handleIpChange(PeerNodeClient client, String newIps, int connectAttributes, int sessionID)
	{
		boolean change = false;

		if (!(stripTrailingColon(client.getIP()).equals(stripTrailingColon(newIps))))
		{
			DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "IP change detected for: " + DebugStrings.describeNodeIp(client, newIps));

			ConnectionJob initiator = getActiveInitiator(client.getUID());

			if (initiator != null)
			{
				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Notifying existing initiator of IP change: " + DebugStrings.describeNodeIp(client, newIps));

				change = initiator.updateAddress(newIps, connectAttributes);
			}
			else
			{
				change = true;

				client.setConnectAttributes(connectAttributes);
				client.setIP(newIps);
				client.setSessionID(sessionID);

				if (client.isIPSet())
				{
					if (!(client.isOnline()))
					{
						DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Creating new initiator: " + DebugStrings.describeNodeIp(client, newIps));

						getClientContext().connectNode(client.getUID(), false);
					}
				}
				else
				{
					DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Client has gone offline: " + DebugStrings.describeNode(client));
				}
			}
		}

		return change;
	}

	/**
	 * Returns the server's nextPulse on success and 0 on any failure. Server actions and counted
	 * failures apply only when doIpUpdate is true.
	 */
	public int sendPulse(boolean doIpUpdate)
	{
		try
		{
			this.pulseLock.waitForLock();

			PeerThreadList accountManager = this.clientContext.getAccountManager();

			ArrayList clnIds = new ArrayList();
			ArrayList clnList = new ArrayList();

			Object[] objs = accountManager.getCurrentEntry().getPeers().getNodeArray();

			// Only offline peer clients are collected, each UID once. clnIds and clnList grow
			// together, so reply entry i belongs to clnList entry i.
			for (int i = 0; i < objs.length; i++)
			{
				PeerNode node = (PeerNode)objs[i];

				if ((!(node.isPeerClient())) || 
						(node.isOnline())) continue;

				Integer peerUid = node.getUID();

				if (clnIds.contains(peerUid)) continue;

				clnIds.add(peerUid);
				clnList.add(node);
			}

			ServerResponse response = null;
			try
			{
				response = this.clientContext.serverLayer.userRedirect(clnIds);

				if (response.getErrorCode() != ErrorCodes.OPERATION_COMPLETED)
				{
					DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.WARNING, "Server pulse failed: " + response.getErrorString());

					incrementPulseFailure(doIpUpdate);

					return 0;
				}
			}
			catch (Throwable t)
			{
				// If a reply had already arrived before the throw, its error string is logged;
				// otherwise the throwable's text is logged.
				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.SEVERE, "Server pulse failed: " + (response != null ? response.getErrorString() : t.toString()), t);

				incrementPulseFailure(doIpUpdate);

				return 0;
			}

			PulseResponse pulse = (PulseResponse)response.getServerData();

			if (pulse == null)
			{
				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.SEVERE, "Server returned null pulse for IP refresh");

				incrementPulseFailure(doIpUpdate);

				return 0;
			}

			// A reply of the wrong length would break the index pairing between reply entries and
			// clients, so it counts as a failure.
			if (pulse.peers.length != clnIds.size())
			{
				DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.SEVERE, "Server returned invalid sized array for IP refresh");

				incrementPulseFailure(doIpUpdate);

				return 0;
			}

			clearPulseErrors();

			for (int i = 0; i < clnList.size(); i++)
			{
				PeerNodeClient cln = (PeerNodeClient)clnList.get(i);

				String ips = pulse.peers[i].ipList;
				int connectAttributes = pulse.peers[i].attributes;

				boolean changed = false;

				// Without doIpUpdate, the fields are always overwritten. With it, they are
				// overwritten only when handleIpChange returns false, which includes the case
				// where an active job declined the update.
				if (doIpUpdate) changed = handleIpChange(cln, ips, connectAttributes, pulse.peers[i].sessionID);

				if (!(changed))
				{
					cln.setConnectAttributes(connectAttributes);
					cln.setIP(ips);
					cln.setSessionID(pulse.peers[i].sessionID);
				}
			}

			if (doIpUpdate) handleServerAction(pulse.message);

			return pulse.nextPulse;
		}
		finally
		{
			this.pulseLock.releaseLock();
		}
	}

	/**
	 * Relocks the list monitor, which is reentrant when this is called from startConnectSignal.
	 */
	private ConnectSignal findConnectSignal(int peerUid)
	{
		synchronized (this.connectSignals)
		{
			for (int i = 0; i < this.connectSignals.size(); i++)
			{
				ConnectSignal signal = this.connectSignals.get(i);

				if (signal.peerUid != peerUid) continue;

				return signal;
			}

			return null;
		}
	}

	/**
	 * Ignored while a signal for this UID is still running. The lookup, the add and the start all
	 * happen under the list lock, so two calls cannot both add a signal. Once the thread ends and
	 * removes itself, a new signal for the same UID is accepted.
	 */
	public void startConnectSignal(int peerUid, int sessionID, String ipList, int attributes, boolean initialConnectDelay)
	{
		synchronized (this.connectSignals)
		{
			ConnectSignal signal = findConnectSignal(peerUid);
			if (signal != null) return;

			signal = new ConnectSignal(peerUid, sessionID, ipList, attributes, initialConnectDelay);

			this.connectSignals.add(signal);

			signal.start();
		}
	}

	/**
	 * Handles one connect signal on a daemon thread, using the address, attributes and session
	 * passed in when it was created.
	 */
	private class ConnectSignal extends Thread
	{
		private int peerUid;

		private int sessionID;
		private String ipList;
		private int attributes;
		private boolean initialConnectDelay;

		public ConnectSignal(int peerUid, int sessionID, String ipList, int attributes, boolean initialConnectDelay)
		{
			setName("Connection signal worker thread");
			setDaemon(true);

			this.peerUid = peerUid;

			this.sessionID = sessionID;
			this.ipList = ipList;
			this.attributes = attributes;
			this.initialConnectDelay = initialConnectDelay;
		}

		/**
		 * The method is synchronized so that wait can be used for the optional 8000 ms delay; an
		 * interrupt only ends the delay early. The signal is dropped if the peer is unknown, is
		 * not a peer client, or is already online. Otherwise it is recorded with identityValidator
		 * and applied either to the active job or to the client fields, followed by a connect
		 * request.
		 */
		public synchronized void run()
		{
			try
			{
				DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, "Peer online connect signal: " + DebugStrings.describeUid(this.peerUid) + " " + DebugStrings.describeIp(this.ipList));

				if (this.initialConnectDelay)
				{
					try
					{
						wait(8000L);
					}
					catch (InterruptedException e) {
					}
				}
				PeerNode node = PeerInitiatorManager.this.getClientContext().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(this.peerUid);

				if (node == null)
				{
					DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, new StringBuilder().append("Peer online connect signal removed: ").append(DebugStrings.describeUid(this.peerUid)).append(" ").append(DebugStrings.describeIp(this.ipList)).append(" \t").append("Reason: Unknown peer").toString());

					return;
				}

				if (!(node.isPeerClient()))
				{
					DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, new StringBuilder().append("Peer online connect signal removed: ").append(DebugStrings.describeUid(this.peerUid)).append(" ").append(DebugStrings.describeIp(this.ipList)).append(" \t").append("Reason: Not a peer client").toString());

					return;
				}

				if (node.isOnline())
				{
					DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, new StringBuilder().append("Peer online connect signal removed: ").append(DebugStrings.describeUid(this.peerUid)).append(" ").append(DebugStrings.describeIp(this.ipList)).append(" \t").append("Reason: Peer online").toString());

					return;
				}

				PeerInitiatorManager.this.clientContext.identityValidator.recordConnectSignal(this.peerUid, this.ipList, this.sessionID);

				ConnectionJob initiator = PeerInitiatorManager.this.getActiveInitiator(this.peerUid);

				if (initiator != null)
				{
					initiator.updateAddress(this.ipList, this.attributes);
				}
				else
				{
					PeerNodeClient peerCln = (PeerNodeClient)node;

					peerCln.setIP(this.ipList);
					peerCln.setConnectAttributes(this.attributes);

					PeerInitiatorManager.this.getClientContext().connectNode(peerCln.getUID(), false);
				}

				DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, "Peer online connect signal successful for: " + DebugStrings.describeUid(this.peerUid) + " " + DebugStrings.describeIp(this.ipList));
			}
			finally
			{
				// Runs on every exit path, including the early returns, so a finished signal never
				// blocks a later one for the same UID.
				synchronized (PeerInitiatorManager.this.connectSignals)
				{
					PeerInitiatorManager.this.connectSignals.remove(this);
				}
			}
		}
	}
}
