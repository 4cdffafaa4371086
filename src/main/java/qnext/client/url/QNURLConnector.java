package qnext.client.url;

import java.util.Hashtable;

import qnext.client.server.QnextServerCore;

/**
 * This class is a utility class for automating and handling in a foreign a thread the
 * opening of a QNURL. This frees up the server user interface, and enables us to wait
 * because of request and other synchronous problems.
 *
 */
public class QNURLConnector
{
  /**
   * Interface implemented by URL status monitors.
   */
  public interface ConnectionListener
  {
    /**
     * A <i>QNURL</i> may change status as it gets further along the process of connecting.
     *
     * @param url the status-changing QNURL.
     * @param status the new status.
     */
    public void connectionStatus(QNURL url, int status);

    /**
     * When a <i>QNURL</i> status changes to COMPLETE, this event is called.
     *
     * @param url the QNURL which has completed its connection status.
     */
    public void connectionComplete(QNURL url);

    /**
     * When a QNURL doesn't succeed for some reason, we enter a ERRORSTATE. This message is
     * called to inform the observer that a failure has occured.
     *
     * @param url the URL which has a problem.
     * @param error an error code from 0 to 3.
     */
    public void connectionError(QNURL url, int error);
  }

  /**
   * One worker thread is started per opened URL.
   */
  private class ConnectionWorker extends Thread
  {
    QNURL url = null;
    ConnectionListener listener = null;

    /**
     * Makes a thread that will contact a host by Uid and try to connect
     * to the zone.
     *
     * @param url the URL to try and open.
     * @param listener receives the connection events of this job.
     */
    public ConnectionWorker(QNURL url, ConnectionListener listener)
    {
      setName("Qnext URL connection worker thread: " + url);

      this.url = url;
      this.listener = listener;
    }

    /**
     * Register the URL, connect it and unregister it again.
     */
    public void run()
    {
      // Blocks while another URL for the same UID is connecting, so one user has at most one
      // connection attempt at a time.
      QNURLConnector.this.register(url);
      try
      {
        url.connect(listener);
      }
      finally
      {
        QNURLConnector.this.unregister(url);
      }
    }
  }

  private QnextServerCore server = null;
  private Hashtable<Integer, QNURL> urlTable = new Hashtable<>();

  /**
   * Construct the class that manages live resources.
   *
   * @param owner the user that owns the URL connection threads.
   */
  public QNURLConnector(QnextServerCore owner)
  { server = owner; }

  /**
   * This function is used to create a thread that will in parallel connect to a
   * remote zone and handle its connection for asynchronous items such as the possible
   * need to request permission from a human to make the connection.
   *
   * @param zone The <i>qn://</i> or similar URL to parse and to manage the connection of.
   * @param listener used to handle events such as errors, completion, etc.
   */
  public void open(String zone, ConnectionListener listener) throws QNURLException
  {
    // A malformed URL throws to the caller before any thread is started.
    QNURL url = new QNURL(server, zone);
    (new ConnectionWorker(url, listener)).start();
  }

  /**
   * Waits until no other URL with the same user ID is registered, then registers this one.
   *
   * @param url the url to register
   */
  public synchronized void register(QNURL url)
  {
    Integer key = url.getUID();
    // Keyed by UID only, so URLs for different zones of one user also wait for each other.
    while (urlTable.get(key)!=null)
    {
      try
      {
        // wait releases the monitor so unregister can run. Every waiter wakes and checks its key
        // again.
        wait();
      }
      catch(InterruptedException e)
      {
        ;
      }
    }

    urlTable.put(key, url);
  }

  /**
   * Removes the registration of the URL and wakes waiting workers.
   *
   * @param url the url to unregister.
   */
  public synchronized void unregister(QNURL url)
  {
    // Removal matches by Integer value.
    urlTable.remove(new Integer(url.getUID()));
    // Wakes all waiting workers. Only those whose UID is now free go on.
    notifyAll();
  }
}
