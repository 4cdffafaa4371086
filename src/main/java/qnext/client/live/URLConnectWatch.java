/*
 * Retries connecting a URL through the live URL connector on its own thread until a connection
 * completes or thirty seconds pass. run holds this object's monitor and waits after each attempt.
 * The connector callbacks, synchronized on the same object, set connected and wake it, and an
 * error leads to another attempt.
 */
package qnext.client.live;

import qnext.client.url.QNURL;
import qnext.client.url.QNURLConnector;

public final class URLConnectWatch extends Thread
  implements QNURLConnector.ConnectionListener {
  
  private static final int TIMEOUT_MS = 30000;

  private LiveContent liveContent;
  private String url;
  private boolean connected = false;
  
  public URLConnectWatch(LiveContent liveContent, String url) {
    this.liveContent = liveContent;
    this.url = url;
  }
  
  public void connectionStatus(QNURL qnurl, int state){}

  public synchronized void connectionComplete(QNURL qnurl) {
    connected = true;
    notifyAll();
  }

  public synchronized void connectionError(QNURL qnurl, int error) {
    connected = false;
    notifyAll();
  }

  public synchronized void run() {
    long start = System.currentTimeMillis();
    // The time limit is checked only after a callback wakes the wait.
    while ((System.currentTimeMillis() - start) < TIMEOUT_MS &&
           !connected){
      liveContent.getLiveURL().connectURL(url, this);
      try{ wait(); }catch(InterruptedException ex){}
    }
  }
}
