package qnext.client.proxy;

import java.util.ArrayList;

import qnext.client.server.PeerThread;

/** 
  * Manages a list of PeerThreads for access by multiple threads. 
  */ 
public final class PeerThreadList
{ 
  // List of PeerThreads associated with this list
  private ArrayList<PeerThread> threads = new ArrayList();

  public synchronized void addThread(PeerThread t)
  { 
    // Null and already-listed threads are ignored.
    if (t != null && !threads.contains(t))
      threads.add(t);
  }
  
  public synchronized void removeThread(PeerThread t)
  { 
    if (t != null)
      threads.remove(t);
  }
  
  public synchronized PeerThread getThread(int index)
  { 
    // An out-of-range index returns null rather than throwing.
    if (index < 0 || index >= threads.size())
      return null;
    return threads.get(index);
  }

  /**
   * Disconnects all PeerThreads which are associated with the uid
   * given.
   */
  public synchronized void disconnectByClientId(int uid)
  { 
    Object[] o = findByClientId(uid);
    if (o != null)
    { 
      // abort is called while the list lock is held.
      for (int i=0; i < o.length; i++)
        ((PeerThread)o[i]).abort();
    } 
  } 
  
  /**
   * Return all PeerThread's associated with the given clientId.
   */
  public synchronized Object[] findByClientId(int clientId)
  { 
    // Counts first, then fills, both under the same lock, so the array is exactly full. No match
    // gives an empty array.
    int match = 0;
    // Get a count of PeerThreads with matches
    for (int i=0; i < threads.size(); i++)
      if (getThread(i).getUid() == clientId)
        match++;
    // Create an array of matching PeerThreads
    Object[] o = new Object[match];
    match = 0;
    for (int i=0; i < threads.size(); i++)
      if (getThread(i).getUid() == clientId)
        o[match++] = getThread(i);
    return o;
  } 
}
