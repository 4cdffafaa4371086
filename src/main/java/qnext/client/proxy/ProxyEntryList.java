package qnext.client.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.client.user.ColonTokens;
import qnext.client.user.PeerNodeClient;

/**
 * The ProxyEntryList class maintains a list of proxy entries. These objects represent
 * servers which are capable of serving as proxies for other users in the system.
 */
public final class ProxyEntryList
{
  // Link to the session  for which this ProxyEntryList is associated
  private QnextServerCore session;
  /**
   * Guarded by synchronizing on the list itself.
   */
  private final List<ProxyEntry> proxyEntries = new ArrayList<ProxyEntry>();
  // Account names of super proxies
  private SuperProxyList superProxyList;
  
  protected ProxyEntryList(QnextServerCore session)
  { 
    this.session = session;
    // Set up the proxy list
    superProxyList = new SuperProxyList(session);
  }
  
  /**
   * Find the entry for the given client id.
   */
  protected ProxyEntry findEntry(int targetId)
  { 
    synchronized (this.proxyEntries)
    { 
      for (int i=0; i < proxyEntries.size(); i++)
      { 
        ProxyEntry pe = this.proxyEntries.get(i);
        if (pe.getUid() == targetId)
          return pe;
      } 
      return null;
    } 
  } 
  
  protected boolean containsProxy(String accountName)
  { 
    return superProxyList.isSuperProxy(accountName);
  } 
  
  // Return an array of the current proxy entries in this list
  protected ProxyEntry[] getEntries()
  { 
    synchronized (this.proxyEntries)
    { 
      ProxyEntry[] pe = new ProxyEntry[proxyEntries.size()];
      proxyEntries.toArray(pe);
      return pe;
    } 
  } 
  
  // Return a count of the number of proxies we are currently listing
  protected int size()
  { 
      synchronized (this.proxyEntries)
      { 
        return this.proxyEntries.size();
      } 
  } 
  
  protected ProxyEntry getEntry(int index)
  { 
      synchronized (this.proxyEntries)
      { 
        return this.proxyEntries.get(index);
      } 
  } 
  
  protected boolean removeEntry(int localClientId)
  { 
      synchronized (this.proxyEntries)
      {
	    // findEntry takes the same lock again. Java monitors are reentrant, so this does not
	    // block.
	    ProxyEntry entry = findEntry(localClientId);      
	    if(entry!=null)
	    {
		      // The address is split on colons. The second token is treated as the super proxy
		      // account name.
		      String[] accountInfo = ColonTokens.splitColon(entry.getAddress(), false);
		      if (accountInfo.length > 1)
		        // Drop the account name from the super proxy list
		        superProxyList.removeSuperProxy(accountInfo[1]);
		      // Kill off the proxy
		      proxyEntries.remove(entry);
		      return true;
	    }
	    return false;
      }
  } 
  
  /**
   * Add a new entry to our proxies list.
   */
  protected boolean addEntry(int localClientId, String ipChain)
  { 
      synchronized (this.proxyEntries)
      {
        // New entry can't exist already!
        if (findEntry(localClientId)!=null)
          return false;
        // Look up the client to see whether it is a super proxy
        PeerNodeClient account = (PeerNodeClient)session.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(localClientId);
        // The account name is registered only for a known client flagged as super proxy. The entry
        // is added either way.
        if (account!=null && account.isSuperProxy())
        {
          String[] accountInfo = ColonTokens.splitColon(ipChain, false);
          if (accountInfo.length > 1)
            // Add the super proxy's account name to our list
            superProxyList.addSuperProxy(accountInfo[1]);
        }
        proxyEntries.add(new ProxyEntry(localClientId, ipChain));
      }
    return true;
  }
  
  /**
   * Traverse all of the ip:port lists associated with the proxies that the server told us about,
   * and figure out which ones represent the way we get out to the outside world. These are the
   * ip chains that should be transmitted to the login server
   */
  protected ArrayList<String> getLocalIpChain()
  {
    synchronized (this.proxyEntries)
    { 
      ArrayList<String> localIps = new ArrayList<String>();
      for (int i=0;i<this.proxyEntries.size();i++)
      {
        String currentIp = this.proxyEntries.get(i).getAddress();
        // Splits at the first colon. For example, "A:B:C" gives external "A" and internal "B:C".
        // Entries without a colon are skipped.
        int idx = currentIp.indexOf(":");
        if (idx < 0) continue;
        String extIp = currentIp.substring(0, idx);
        String intIp = currentIp.substring(idx+1);
        
        // Make sure we have a valid ip chain
        if (extIp.indexOf("0.0.0.0") >= 0 || intIp.indexOf("0.0.0.0") >= 0) 
        {
          DebugLoggers.getLogger(LogCategory.PROXY).log(Level.SEVERE, "Invalid local IP chain: "+extIp+":"+intIp);
          continue;
        }

        // Add ip address/port to this ip chain
        localIps.add(extIp);
        localIps.add(intIp);
      }
      return localIps;
    }
  }
  
  
}
