/*
 * Wizard step that checks whether a test server can be reached through the proxy stored in the
 * shared connection info. A "test" action installs the stored credentials as the JVM-wide default
 * Authenticator, puts the pane in a busy state and starts ProxyTestThread. The thread resolves the
 * test host and opens and closes one connection through FactorySocket, using a Proxy from
 * buildProxy. It then calls finishProxyTest, which puts ProxySettings back as the default
 * Authenticator and shows the result. Back returns to the proxy settings, and Next goes to the
 * host mask step whether or not a test passed.
 */
package qnext.client.connection;

import com.zalrelix.comm.FactorySocket;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.Toolbox;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import qnext.client.portmapping.ProxySettings;
import qnext.client.server.QnextServerCore;

/**
 * Wizard step that tests reaching the test host (port 443) through the configured proxy.
 */
public class ProxyTestPane extends WizardPane {
  private static final int CONNECT_TIMEOUT = 12000; // in milliseconds
  // host:port the test reaches; the setting qnext.proxytest points it at another server
  private static final String TEST_HOST = System.getProperty("qnext.proxytest", "res.exampleapp.example:443");

  private ConnectionWizard connectionWizard;
  private QnextServerCore context;

  private boolean testing = false;
  private InstanceLabel resultLabel = null;

  public ProxyTestPane(ConnectionWizard connectionWizard, QnextServerCore context) {
    super(connectionWizard);

    this.connectionWizard = connectionWizard;
    this.context = context;
  }

  @Override
  public void initialize() {
    wizard.setWizardPane("CONNECTION_WIZARD_4", this);
    wizard.setControlStates(true, true, true, false);

    resultLabel = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("results"), InstanceLabel.class);
  }

  @Override
  public void processBack() {
    ProxySettingsPane proxySettingsPane = new ProxySettingsPane(connectionWizard, context);
    proxySettingsPane.initialize();
  }

  @Override
  public void processNext() {
    HostMaskPane hostMaskPane = new HostMaskPane(connectionWizard, context);
    hostMaskPane.initialize();
  }

  /**
   * Builds the proxy from the stored host, port and type, converting the type with
   * ProxySettings.toProxyType. Any exception, such as a port outside 0..65535 rejected by
   * InetSocketAddress, yields null.
   */
  public Proxy buildProxy() {
    try {
      InetSocketAddress sa =
          new InetSocketAddress(connectionWizard.getConnectionInfo().getHost(), connectionWizard
              .getConnectionInfo().getPort());
      return new Proxy(ProxySettings.toProxyType(connectionWizard.getConnectionInfo().getType()),
          sa);

    }
    catch (Throwable ex) {
      return null;
    }
  }

  private void finishProxyTest(boolean result) {
    // The default Authenticator is JVM-wide, so the one set for the test is replaced by
    // ProxySettings before the result is shown.
    Authenticator.setDefault(ProxySettings.getInstance());
    testing = false;
    showProxyResult(true, result);
  }

  private void showProxyResult(final boolean finished, final boolean result) {
    Toolbox.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        if (!finished) {
          wizard.setControlStates(false, false, false, false);
          connectionWizard.setBusy(true);
          resultLabel.setText("");
        }
        else {
          connectionWizard.setBusy(false);
          wizard.setControlStates(true, true, true, false);
          resultLabel
              .setText(result
                  ? context.skin.findStringTableEntry("connection.wizard.manual.3.success")
                  : context.skin.findStringTableEntry("connection.wizard.manual.3.fail"));
        }
        SkinWindow.updateSizedWindow(connectionWizard.getSkinFrame(), true, true);
      }
    });
  }

  private class ProxyTestThread extends Thread {
    private PasswordAuthentication authentication;

    private ProxyTestThread(PasswordAuthentication authentication) {
      super();
      setName("Socket Test:4 worker thread");
      this.authentication = authentication;
    }

    @Override
    public void run() {
      String remoteHost;
      int remotePort;
      try {
        // TEST_HOST is split at its last colon, so "host:443" gives host "host" and port 443, and
        // the host is resolved to an address literal. A missing colon, a bad port or a failed
        // lookup ends the test as failed before any status is shown.
        int colon = TEST_HOST.lastIndexOf(':');
        remoteHost = InetAddress.getByName(TEST_HOST.substring(0, colon)).getHostAddress();
        remotePort = Integer.parseInt(TEST_HOST.substring(colon + 1));
      }
      catch (Exception ex) {
        finishProxyTest(false);
        return;
      }

      Proxy proxy = buildProxy();
      try {
        String msg =
            context.skin.findStringTableEntry("connection.wizard.manual.3.status");
        msg = Toolbox.replaceAll(msg, "%1", remoteHost);

        connectionWizard.setStatus(msg);

        // Reaching the host and closing the socket is the whole test. The credentials set as the
        // default Authenticator are also passed here directly, together with the NTLM host and
        // domain.
        FactorySocket.connect(remoteHost, remotePort, CONNECT_TIMEOUT, proxy, authentication,
            connectionWizard.getConnectionInfo().getNtlmHost(),
            connectionWizard.getConnectionInfo().getNtlmDomain(), true, false).close();

        finishProxyTest(true);
      }
      catch (Throwable ex) {
        finishProxyTest(false);
      }
      finally {
        connectionWizard.setStatus("");
      }
    }
  }

  /**
   * Hands out one fixed PasswordAuthentication for every request while a test runs.
   */
  private class ProxyAuthenticator extends Authenticator {
    private PasswordAuthentication authentication;

    public ProxyAuthenticator(PasswordAuthentication authentication) {
      this.authentication = authentication;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      return authentication;
    }
  }

  @Override
  public synchronized void parseAction(InstanceQuery instanceName, String[] buffer, int bufferPtr) {
    if (bufferPtr > 2) {
      // test proxy settings
      if (buffer[2].equalsIgnoreCase("test")) {
        if (!testing) {
          testing = true;

          // The credentials come from the stored info, not the form, so they are whatever the
          // proxy settings step saved.
          final PasswordAuthentication authentication =
              new PasswordAuthentication(connectionWizard.getConnectionInfo().getUsername(),
                  connectionWizard.getConnectionInfo().getPassword().toCharArray());
          Authenticator.setDefault(new ProxyAuthenticator(authentication));

          showProxyResult(false, false);
          new ProxyTestThread(authentication).start();
        }
      }
    }
    super.parseAction(instanceName, buffer, bufferPtr);
  }
}
