package qnext.client.connection;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.client.portmapping.ConnectionInfo;
import qnext.client.portmapping.ProxySettings;
import qnext.client.server.QnextServerCore;

/**
 * Runs the connection checks on a worker thread behind a skinned dialog. The worker's finally
 * block always sets done and hides the dialog, even if a check throws; results are read after
 * showAndAnalyze returns.
 */
public class ConnectionAnalyzer implements ApplicationCallback
  {
  // analysis timeout period
  private static final int TIMEOUT = 10000;

  // connection test server; the setting qnext.contest points it at another server
  private static final String CONTEST = System.getProperty("qnext.contest", "http://res.vendor.example");

  // application instance
  private QnextServerCore app;

  // dialog and tracking labels
  private SkinDialog dialog = null;
  private InstanceLabel stepLabel = null;
  private InstanceLabel detailLabel = null;
  /**
   * failed latches: recordStep sets it on the first failing step and never clears it, after which
   * port mapping and the incoming test are skipped. cancelled is set only by abort, which stops
   * every later step.
   */
  private boolean failed = false;
  private boolean cancelled = false;

  // result information
  private ConnectionInfo connectionInfo = new ConnectionInfo();

  // connection waiter
  private ConnectionWaiter portMapper;

  // incoming test results
  private boolean incomingOk = false;
  private boolean upnpAvailable = false;

  // flag set by analysis thread when done
  private boolean done = false;

  // constructor
  public ConnectionAnalyzer(QnextServerCore app, Object parent)
    {
    Skin.validateThread();

    // get parameters
    this.app = app;

    // create connection waiter
    portMapper = new ConnectionWaiter(app);

    // create dialog
    try
      {
      createDialog(parent);
      }
    catch(Exception e)
      {
      e.printStackTrace();
      }

    // set window listener
    dialog.addSkinFrameListener(new SkinFrameAdapter()
      {
      public boolean windowHide()
        {
        // Answers a hide request with done, which stays false until the worker finishes.
        return done;
        }
      });
    }

  // return flag indicating if analysis was cancelled
  public boolean isCancelled()
    {
    return cancelled;
    }

  // upnp available
  public boolean isUpnpAvailable()
    {
    return upnpAvailable;
    }

  // incoming test
  public boolean isIncomingOk()
    {
    return incomingOk;
    }

  // get connection info
  public ConnectionInfo getConnectionInfo()
    {
    return connectionInfo;
    }

  // show and analyze
  public void showAndAnalyze()
    {
    Skin.validateThread();

    // show dialog
    if (dialog != null)
      {
      // start worker
      new AnalysisWorker().start();

      // show (end when hidden)
      dialog.setVisible(true);
      // setVisible returns only once the dialog is hidden, which is why the worker was started
      // first; dispose follows.
      dialog.dispose();
      }
    }

  // hide
  private void hideDialog()
    {
    // Called from the worker thread, so the hide runs on the event thread and is waited for.
    Toolbox.invokeAndWait(
      new Runnable()
        {
        public void run()
          {
          dialog.setVisible(false);
          }
        });
    }

  // create dialog
  private void createDialog(Object parent) throws Exception
    {
    // create dialog
    if (parent instanceof JDialog)
      dialog = new SkinDialog(app.skin, this, (JDialog) parent, "AUTOMATIC", null, true, null);
    else if (parent instanceof JFrame)
      dialog = new SkinDialog(app.skin, this, (JFrame) parent, "AUTOMATIC", true, null);

    // prepare components
    stepLabel = dialog.getSkinContentPane().findComponent("label.1", InstanceLabel.class, true);
    detailLabel = dialog.getSkinContentPane().findComponent("label.2", InstanceLabel.class, true);
    }

  // analysis worker
  private class AnalysisWorker extends Thread
    {
    public AnalysisWorker()
      {
      setName("Connection analysis worker thread");
      }

    // worker
    public void run()
      {
      // process analyses
      try
        {
        // connection tests
        checkInternet();
        // Order matters: checkInternet aborts everything on failure, checkUpnp waits for the port
        // mapper before any mapping, and checkIncoming tests the listen port set by
        // checkInboundPorts.
        checkInternetByAddress();
        checkUpnp();
        checkOutboundPorts();
        checkInboundPorts();

        // test incoming connect port
        checkIncoming();
        }
      finally
        {
        // save results if not cancelled
        if (!isCancelled())
          {
          // full outgoing support was already recorded by checkOutboundPorts

          // set not configured
          ProxySettings.getInstance().setConfigured(false);

          // save connection results
          ProxySettings.getInstance().saveSettings(app, connectionInfo);
          }

        // set flag
        done = true;

        // hide
        hideDialog();
        }
      }
    }

  // implemented for parent, but not used here
  public void parseAction(InstanceQuery query, String[] args, int index)
    {
    }

  // set label text
  private void setLabelText(final InstanceLabel label, final String text)
    {
    // Runs on the event thread and waits, since callers are on the worker thread; the dialog is
    // resized after each text change.
    Toolbox.invokeAndWait(
      new Runnable()
        {
        public void run()
          {
          label.setText(text);
          SkinWindow.updateSizedWindow(dialog, true, true);
          }
        });
    }

  // show detail text
  private void showDetail(String text)
    {
    // show in detail label
    setLabelText(detailLabel, text);
    }

  // show current step
  private void showStep(int step)
    {
    // show current step
    String stepText = app.skin.findStringTableEntry("connection.automatic.item." + step);

    // show in step label
    setLabelText(stepLabel, stepText);
    }

  // abort processing
  private void abort(int step)
    {
    // set cancelled
    cancelled = true;

    // hide the dialog
    hideDialog();
    }

  // update status of step
  private void recordStep(int step, boolean ok)
    {
    // update success flag
    if (!failed)
      failed = !ok;
    }

  // try getting a URL
  private boolean probeUrl(String url)
    {
    try
      {
      // open a connection to URL - synchronous call to open URL
      URL connectURL = new URL(url);
      URLConnection connect = connectURL.openConnection();
      // TIMEOUT is in milliseconds, so connecting is limited to 10 seconds. The whole body is
      // read; any exception gives false.
      connect.setConnectTimeout(TIMEOUT);

      // execute query and read response
      BufferedReader in = new BufferedReader(new InputStreamReader(connect.getInputStream()));
      try
        {
        while (in.readLine() != null);
        }
      finally
        {
        // close stream
        in.close();
        }

      // it works
      return true;
      }
    catch(Exception e)
      {
      }

    // failed
    return false;
    }

  // attempt to connect to named URL
  private boolean checkUrl(String url)
    {
    // show progress
    showDetail(Toolbox.replaceAll(app.skin.findStringTableEntry("connection.automatic.connecting"), "%1", url));

    // probe address
    return probeUrl(url);
    }

  // request a port mapping
  private boolean mapPort(int port, boolean tcp)
    {
    // set details
    showDetail(Toolbox.replaceAll(
      Toolbox.replaceAll(
        app.skin.findStringTableEntry("connection.automatic.mapping"), "%1", port + ""),
        "%2", (tcp) ?  app.skin.findStringTableEntry("TCP") :  app.skin.findStringTableEntry("UDP")));

    // perform mapping
    return portMapper.ensurePort(port, tcp, true);
    }

  // test for internet access
  private void checkInternet()
    {
    // set status
    if (!isCancelled())
      {
      // show step info
      showStep(1);

      // transfer file from server
      if (!checkUrl(CONTEST + "/contest/"))
        abort(1);
      else
        recordStep(1, true);
      }
    }

  // test for internet address only (pass ip address directly)
  private void checkInternetByAddress()
    {
    // set status
    if (!isCancelled())
      {
      // show step info
      showStep(2);

      // calculate host IP address (resolve host name)
      String url = CONTEST + ":5235/contest/";
      try
        {
        InetAddress inetAddr = InetAddress.getByName(new URL(CONTEST).getHost());
        url = "http://" + inetAddr.getHostAddress() + ":5235/contest";
        }
      catch(Exception e)
        {
        }

      // transfer file from server
      boolean reached = checkUrl(url);

      // indicate outgoing success
      connectionInfo.setOutgoing((reached) ? 0 : 2);

      // always considered completed
      recordStep(2, true);
      }
    }

  // search for UPNP support
  private void checkUpnp()
    {
    // set status
    if (!isCancelled())
      {
      // show step info
      showStep(3);

      // show details
      showDetail(app.skin.findStringTableEntry("connection.automatic.upnp"));

      // wait for port mapper to complete
      upnpAvailable = portMapper.waitReady();

      // update failure flag if not set
      recordStep(3, (!failed) ? upnpAvailable : false);
      }
    }

  // check port mapping to standard ports
  private void checkOutboundPorts()
    {
    // set status
    if (!isCancelled())
      {
      // show step info
      showStep(4);

      // check tls port map
      boolean tlsOkay = (failed) ? false : mapPort(443, true);

      // check http port map
      boolean httpOkay = (failed) ? false : mapPort(80, true);

      // indicate full outgoing support only when both port maps succeed
      boolean success = tlsOkay && httpOkay;
      // Full outgoing only when both 443 and 80 map; once failed is set, neither mapping is tried
      // and this is false.
      connectionInfo.setMonitor(success);

      // always counts as recorded
      recordStep(4, true);
      }
    }

  // check port mapping to server ports
  private void checkInboundPorts()
    {
    // set status
    if (!isCancelled())
      {
      // show step info
      showStep(5);

      // determine ports to map
      int tcp = 0;
      int udp = 0;
      try
        {
        // assume ports based upon processor address last byte
        String hostAddress = QnextServerCore.networkHosts.localHost().getHostAddress();
        tcp = 5235 + NetworkHosts.ipStringToInts(hostAddress)[3];
        udp = tcp + 256;
        }
      catch(Throwable t)
        {
        // error occurred, will be counted as an error
        recordStep(5, false);
        // Leaving early skips both mappings and keeps ports and listen mode unchanged; failed is
        // now set, so the incoming test is skipped.
        return;
        }

      // attempt to map server ports
      boolean tcpOkay = (failed) ? false : mapPort(tcp, true);
      boolean udpOkay = (failed) ? false : mapPort(udp, false);
      // Ports and listen mode 2 are stored only when both mappings succeed.
      if (tcpOkay && udpOkay)
        {
        // set ports
        connectionInfo.setTcp(tcp);
        connectionInfo.setUdp(udp);

        // set listen mode
        connectionInfo.setUpnp(2);
        }

      // record success flag
      recordStep(5, tcpOkay && udpOkay);
      }
    }

  // test whether server can be contacted on assumed port
  private void checkIncoming()
    {
    // set status
    if (!isCancelled())
      {
      // show step info
      showStep(6);

      // determine port to test
      int testPort = (connectionInfo.isMonitor()) ? 443 : connectionInfo.getTcp();
      showDetail(Toolbox.replaceAll(app.skin.findStringTableEntry("connection.automatic.listening"), "%1", testPort + ""));

      // see if server appears to be accessible
      incomingOk = (failed) ? false : portMapper.testPort(testPort);

      // record step
      recordStep(6, incomingOk);
      }
    }
  }
