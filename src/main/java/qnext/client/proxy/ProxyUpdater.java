package qnext.client.proxy;

import com.zalrelix.utility.BackgroundTask;

import java.util.ArrayList;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.protocol.ErrorCodes;

/**
 * Holds the latest proxy list and keeps sending it to the login server from a background task
 * until a send succeeds.
 */
public final class ProxyUpdater
{
  // How often to schedule update tasks
  private static final int UPDATE_INTERVAL_MS = 60000;
  // How long to wait until retrying an update
  private static final int RETRY_INTERVAL_MS  = 22000;
  private QnextServerCore session;    
  // List of proxies to send to server
  private ArrayList pendingProxies = null;
  private BackgroundTask updaterTask = null;
  // While the ProxyUpdater task is running, the current update interval
  private long delayMs = RETRY_INTERVAL_MS;

  public ProxyUpdater(QnextServerCore session)
  { 
    this.session = session;
  }
  
  // Attempt to send the most recent proxy information to the login server
  private synchronized void pushProxyUpdate()
  { 
    // Error code 1 means the server accepted the list. Only then is the pending list cleared.
    if (pendingProxies != null && 
        session.serverLayer.proxySet(session.getAccountManager().getCurrentEntry().getUid(), 
                              session.getAccountManager().getCurrentEntry().getSessionId(),
                              session.getAccountManager().getCurrentEntry().getPrivateId(),
                              pendingProxies).getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
    { 
      // The server was successfully notified of the most recent proxy change
      // We won't keep trying
      DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Server successfully updated with new proxy information");
      pendingProxies = null;
    }
  }
  
  // Called periodically from the proxy updater thread to give us a chance to
  // try to update the login server
  private synchronized void onUpdateTick()
  { 
    pushProxyUpdate();
    // Clearing updaterTask lets the next scheduleUpdate start a new task.
    if (pendingProxies == null)
      updaterTask = null;
    // Still pending - retry at the regular update interval
    else
      delayMs = UPDATE_INTERVAL_MS;
  }
  
  // True while the given task is the current updater and a list is still pending
  private synchronized boolean isActiveTask(BackgroundTask task)
  {
    return updaterTask == task && pendingProxies != null;
  }

  // Start the proxy updater task to schedule updating the server
  private void startUpdaterTask()
  { 
    updaterTask = new BackgroundTask("Local Proxy Updater", true)
    { 
      @Override
      public void performTask()
      { 
        // Continuously attempt to update the server until we've been successful
        while (isActiveTask(this))
        {
          // Here "this" is the BackgroundTask, not the ProxyUpdater. An interrupt only ends the
          // wait early, and the send is still tried.
          synchronized (this)
          { 
            try
            { 
              // Do nothing for the length of our update delay
              wait(delayMs);
            }
            catch (InterruptedException e)
            { 
            } 
          }
          onUpdateTick();
        }
        synchronized (ProxyUpdater.this)
        {
          if (updaterTask == this)
            updaterTask = null;
        }
      } 
    };
    updaterTask.start();
  }
  
  /* 
  *Schedule an update of the server/login server with our 
  * most recent proxy information. Schedule updates so that if
  * we are unable to record them communicating with the server,
  * we will try again.
  */
  public synchronized void scheduleUpdate(ArrayList proxies)
  { 
    // A newer list replaces any pending one. A task already waiting keeps its current wait, and
    // the reset delay applies from its next wait.
    pendingProxies = proxies;
    delayMs = RETRY_INTERVAL_MS;
    // Already scheduled? Just return
    if (updaterTask != null)
      return;
    startUpdaterTask();
  }
}
