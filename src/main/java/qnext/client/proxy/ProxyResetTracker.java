package qnext.client.proxy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import qnext.client.PeerConstants;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.server.parser.PeerData;
import qnext.client.user.IpAddress;
import qnext.protocol.ErrorCodes;

/** 
  * Tracks proxy reset requests. 
  */
public final class ProxyResetTracker
{
  // Number of attempts after which a reset should be requested
  private static final int ATTEMPT_THRESHOLD = 8;
  // Number of millis since the last reset to wait before another.
  private static final int RESET_INTERVAL_MS = 60000;
  /**
   * Keyed by the proxy client's uid.
   */
  private Hashtable<Integer,ProxyRecord> records = new Hashtable();

  /**
   * Clear the record tied to the given proxy
   */ 
  public void clearRecord(int uid)
  { 
	  records.remove(new Integer(uid));
  }
  
  /**
   * Renew the proxy's IP chain from the server
   */
  private void refreshIpChain(QnextServerCore session, ProxyRecord proxyRecord)
  { 
    // We were unable to connect to the proxy, so get a fresh copy of the proxy's IP chain
    ArrayList l = new ArrayList();
    l.add(proxyRecord.clientId);
    ServerResponse response = session.serverLayer.userRedirect(l);
    // On any error code other than 1, ipChain stays null and recordAttempt returns without
    // sending.
    if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
    {
      PulseResponse pr = (PulseResponse)response.getServerData();
      // Only the first returned peer's chain is used.
      proxyRecord.ipChain = pr.peers[0].ipList;
      
      if (!IpAddress.isValidAddress(proxyRecord.ipChain))
      {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.SEVERE, "Server returned invalid IP chain: " + DebugStrings.describeUid(proxyRecord.clientId) + ": " + DebugStrings.describeIp(proxyRecord.ipChain));
        proxyRecord.ipChain = null;
        // Resetting lastResetTime makes the next refresh wait another RESET_INTERVAL_MS.
        proxyRecord.lastResetTime = System.currentTimeMillis();
        return;
      }
      
      // Our own address in the chain: the chain is of no use
      if (proxyRecord.ipChain.indexOf(session.getActiveClient().getIP()) >= 0)
      {
        proxyRecord.ipChain = null;
        proxyRecord.lastResetTime = System.currentTimeMillis();
        return;
      }
    }
  }
  
  /**
   * Record the most recent connection attempt that failed; 
   * track # of unsuc. connection attempts to the client 
   * with the given uid 
   */
  public void recordAttempt(PeerThread sender, int uid)
  { 
    ProxyRecord proxyRecord = records.get(new Integer(uid));
    // First time I couldn't contact this specific proxy?
    if (proxyRecord == null)
    { 
      // A new record starts its reset timer now, so no reset is sent within 60000 ms of the first
      // failure, however many attempts follow.
      proxyRecord = new ProxyRecord(uid);
      records.put(uid,proxyRecord); 
    } 
    proxyRecord.attemptCount++;
    // Send a reset once enough attempts failed and the last reset is old enough
    long elapsed = System.currentTimeMillis()-proxyRecord.lastResetTime;
    // Needs at least 9 failed attempts (more than 8) and more than 60000 ms since lastResetTime.
    if (proxyRecord.attemptCount > ATTEMPT_THRESHOLD && elapsed>RESET_INTERVAL_MS)
    {
      // Renew this proxy's IP chain
      if (proxyRecord.ipChain==null)
        refreshIpChain(sender.getEngine(), proxyRecord);
      // No usable IP chain: nothing to send
      if(proxyRecord.ipChain==null)
        return;
      DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Sending proxy IP reset: " + DebugStrings.describeUid(uid) + " \t" +
                                                                "Recipient: " + DebugStrings.describeUid(sender.getUid()) + " \t" +
                                                                DebugStrings.describeIp(proxyRecord.ipChain));
      // Message type 41 carries the uid and the chain.
      String params = PeerData.joinParams(new Object[]{uid, proxyRecord.ipChain});
      sender.send(new PeerWrapper(PeerConstants.BCI_PROXY_IPSET, params, sender.outbox));
      proxyRecord.lastResetTime = System.currentTimeMillis();
      proxyRecord.attemptCount = 0;
    }
  }
  
  /**
   * Tracks failed connection attempts for one proxy that might need to be reset
   */
  private class ProxyRecord
  {
    private int clientId;
    private long lastResetTime;
    private int attemptCount = 0;
    private String ipChain=null;
    
    public ProxyRecord(int cliId)
    { 
      this.clientId     = cliId;
      this.lastResetTime = System.currentTimeMillis();
    }
  }
}
