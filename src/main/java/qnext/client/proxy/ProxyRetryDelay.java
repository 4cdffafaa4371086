package qnext.client.proxy;

import java.util.Hashtable;

/** 
  * Implements a delay between reconnect attempts
  */
public final class ProxyRetryDelay
{
  // Time to wait before retrying being originator. 
  private static final int RETRY_DELAY_MS = 15000;
  // Any fewer millis than this left and we just don't wait
  private static final int MIN_WAIT_MS = 100;
  private Hashtable<Integer,Long> lastAttemptTimes = new Hashtable();

  public void recordTime(int clientId, long time)
  { 
	  lastAttemptTimes.put(clientId, time);
  }
  
  public void clearTime(int clientId)
  { 
	  lastAttemptTimes.remove(new Integer(clientId));
  } 
  
  /**
   * Wait the appropriate time before making a peer-to-peer
   * connection with the given peer.
   */
  public void waitBeforeRetry(int clientId)
  { 
    try
    {  
      Long o = lastAttemptTimes.get(new Integer(clientId));
      // No time recorded -> no waiting
      if (o != null)
      {
        // Remaining wait is 15000 minus the elapsed time. For example, an attempt 5000 ms ago
        // means a 10000 ms wait. A remaining time of 100 ms or less, or a negative one, means no
        // wait.
        long wt = (RETRY_DELAY_MS-(System.currentTimeMillis()-o.longValue()));
        synchronized (this)
        { 
          // Sleep!
          if (wt > MIN_WAIT_MS)
          {
            try
            {
              // An interrupt only shortens the wait.
              wait(wt);
            }
            catch (InterruptedException e)
            { 
            }
          }
        }
      }
    }
    catch (Throwable t)
    { 
      t.printStackTrace();
    }
    // Runs even after an error, so the next call does not wait unless a new time is recorded.
    clearTime(clientId);
  }
}
