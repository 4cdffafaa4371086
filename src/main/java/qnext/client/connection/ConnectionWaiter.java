package qnext.client.connection;

import com.zalrelix.portmap.PortMapper;
import com.zalrelix.portmap.PortMapping;
import com.zalrelix.portmap.StatusListener;
import com.zalrelix.portmap.UPnPManager;

import java.net.InetSocketAddress;
import java.net.Socket;

import qnext.client.portmapping.ProxyRequirementTester;
import qnext.client.server.QnextServerCore;

/**
 * Starts the UPnP port mapper, waits for its ready status and maps ports to this machine.
 */
public class ConnectionWaiter implements StatusListener {

  /**
   * Measured from construction, not from the call to waitReady.
   */
  private static final int TIMEOUT_MS = 9 * 1000;

  /** true after the port mapper reports ready */
  private volatile boolean ready = false;

  private long startTime;
  private String localHost = "127.0.0.1";

  private PortMapper portMapper;
  private QnextServerCore context;

  public ConnectionWaiter(QnextServerCore context) {
    this.context = context;

    startTime = System.currentTimeMillis();
    try {
      localHost = QnextServerCore.networkHosts.localHost().getHostAddress();
    }
    catch (Throwable ignore) {
      ;
    }

    // Registered before start, so a status reported once the start begins reaches this listener.
    UPnPManager.getInstance().addStatusListener(this);

    UPnPManager.getInstance().start();

    portMapper = UPnPManager.getInstance().getPortMapper();
  }

  /**
   * Wait for the port mapper to report ready, giving up after the timeout.
   * 
   * @return true if ready, false if timeout expired.
   */
  public boolean waitReady() {
    try {
      // Polls every 100 ms. An interrupt does not end the wait.
      while (!ready) {
        if ((System.currentTimeMillis() - startTime) > TIMEOUT_MS) {
          return false;
        }
        try {
          Thread.currentThread();
          Thread.sleep(100);
        }
        catch (InterruptedException ignore) {
          ;
        }
      }
      return true;
    }
    catch (Throwable ignore) {
      // An unexpected Throwable is treated as ready.
      return true;
    }
  }

  private void markReady() {
    ready = true;
  }

  /**
   * Maps the TCP port, runs the tester, then removes the mapping. Returns true when awaitResult
   * returns false.
   */
  public boolean testPort(int port) {
    context.resetConnections();
    ensurePort(port, true, false);
    ProxyRequirementTester tester = new ProxyRequirementTester(context, port, true);
    tester.start();
    boolean result = !tester.awaitResult();
    release(port, true);
    return result;
  }

  private void release(int port, boolean tcp) {
    portMapper.removePortMapping(port, tcp);
  }

  /**
   * Ensure a port is mapped to this machine.
   * 
   * @param port port number
   * @param tcp true if checking for TCP port
   * @param closeRemote true to release the mapping once it has been checked
   * @return true if port is available for use
   */
  protected boolean ensurePort(int port, boolean tcp, boolean closeRemote) {
    // A mapping held by this host returns the policy verdict, and UDP is always allowed. A mapping
    // to another host that accepts a TCP connection counts as taken. Otherwise that mapping is
    // released once and the loop retries without the connect test.
    int tries = 0;
    boolean doConnectTest = true;

    while (true) {
      PortMapping portMap = portMapper.findPortMapping(port, tcp);
      if (portMap == null) {
        portMapper.addPortMapping(port, tcp, true, "ExampleApp");
        portMap = portMapper.findPortMapping(port, tcp);
      }

      if (portMap != null) {
        if (portMap.getHost().equals(localHost)) {
          // This port is mapped to the local machine.
          boolean isAllowed = tcp ? context.getNetworkPolicy().canBindPort(port) : true;
          if (closeRemote || !isAllowed) {
            release(port, tcp);
          }
          return isAllowed;
        }

        if (doConnectTest) {
          if (tcp) {
            try {
              InetSocketAddress inetSocketAddress = new InetSocketAddress(portMap.getHost(), port);

              Socket socket = new Socket();
              int CONNECT_TIMEOUT = 6 * 1000;
              socket.setSoTimeout(CONNECT_TIMEOUT);
              socket.connect(inetSocketAddress, CONNECT_TIMEOUT);
              socket.close();

              return false;
            }
            catch (Exception e) {
              ;
            }
          }

          /*
           * The mapping points at another host: release it and try once more without the connect
           * test.
           */
          release(port, tcp);

          doConnectTest = false;
          continue;
        }
        return false;
      }

      // When no mapping can be found or added, there are at most 4 tries with 3 waits of 250 ms,
      // about 750 ms in total.
      if (++tries == 4) {
        return false;
      }
      synchronized (this) {
        try {
          wait(250);
        }
        catch (InterruptedException ignore) {
          ;
        }
      }
    }
  }

  @Override
  public void onStatusChanged(int status) {
    switch (status) {
      // Only status 0 marks the mapper ready. Other values are ignored.
      case STATUS_ROOT_ADDED:
        markReady();
        break;
      default:
        ;
    }
    return;
  }
}
