package qnext.client.proxy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;

/** 
  * Maintains a temporary list of external proxies to which a
  * connection attempt has been made but cannot be established
  */
public final class ExternalProxyBlockList
{ 
  // Duration in millis to maintain a proxy on the block list
  private static final int BLOCK_DURATION_MS = 120000;
  /**
   * Client id mapped to the time, in ms, when it was blocked.
   */
  private Hashtable<Integer,Long> blockTimes = new Hashtable();
  private QnextServerCore session;
  
  public ExternalProxyBlockList(QnextServerCore session)
  { 
    this.session = session;
  } 
  
  public synchronized void blockProxy(int clientId)
  { 
    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Adding external proxy to temporary block list: " + DebugStrings.describeUid(clientId));
    // Blocking again restarts the 120000 ms period.
    blockTimes.put(clientId, System.currentTimeMillis());
  } 
  
  public synchronized void unblockProxy(int clientId)
  { 
    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Forced removal of external proxy from temporary block list: " + DebugStrings.describeUid(clientId));
    blockTimes.remove(new Integer(clientId));
  } 
  
  /**
   * Remove expired elements from the blocked list.
   */
  public synchronized void purgeExpired()
  { 
    // Temp list, for pruning
    ArrayList removeList = new ArrayList();
    // Pairs the n-th key with the n-th value. This relies on both Hashtable enumerations walking
    // the table in the same order, and removals are deferred so the table does not change during
    // the walk.
    for (Enumeration e=blockTimes.keys(), e1 = blockTimes.elements();e1.hasMoreElements();)
    { 
      long t = ((Long)e1.nextElement()).longValue();
      Integer clientId = (Integer)e.nextElement();
      if (System.currentTimeMillis()-t>=BLOCK_DURATION_MS)
      {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Removing external proxy from temporary block list: " + DebugStrings.describeUid(clientId.intValue()));
        removeList.add(clientId);
      }
    }
    // Finally, remove the expired elements
    for (int i=0; i<removeList.size(); i++)
      blockTimes.remove(removeList.get(i));
  }
  
  /**
   * Get the block status of a proxy client
   */
  public synchronized boolean isBlocked(int clientId)
  { 
    // An expired entry reports not blocked even before purgeExpired removes it. At exactly 120000
    // ms it is no longer blocked, matching the >= in purgeExpired.
    Long t = blockTimes.get(new Integer(clientId));
    if (t == null)
      return false;
    // Still inside the block period?
    if (System.currentTimeMillis() - t.longValue() < BLOCK_DURATION_MS)
      return true;
    return false;
  }
}
