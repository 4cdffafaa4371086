/*
 * Wizard step that lists the ports a direct connection needs and lets the user test whether one is
 * reachable. initialize fills three rows of port, protocol and local address from the shared
 * connection info. A "test" action starts a worker thread that runs a ProxyRequirementTester on
 * one port and then shows success or failure. showTestState switches the pane between busy and
 * finished, and the testing flag keeps a second test from starting while one runs.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.Toolbox;

import qnext.client.portmapping.ProxyRequirementTester;
import qnext.client.server.QnextServerCore;

public class PortTestPane extends WizardPane {
  private ConnectionWizard connectionWizard;
  private QnextServerCore context;

  /**
   * Three rows, indexed 0 to 2, matched by index to the skin components port.1 to port.3, type.1
   * to type.3 and ip.1 to ip.3.
   */
  private InstanceTextField[] portFields = new InstanceTextField[3];
  private InstanceTextField[] typeFields = new InstanceTextField[3];
  private InstanceTextField[] ipFields = new InstanceTextField[3];
  private InstanceLabel resultLabel = null;

  private boolean testing = false;

  public PortTestPane(ConnectionWizard connectionWizard, QnextServerCore context) {
    super(connectionWizard);

    this.connectionWizard = connectionWizard;
    this.context = context;
  }

  @Override
  public void initialize() {
    wizard.setWizardPane("CONNECTION_WIZARD_7", this);
    wizard.setControlStates(true, true, true, false);

    for (int i = 0; i < 3; i++) {
      String convertedName = "port." + (i + 1);
      portFields[i] = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
          Wizard.convertComponentForChild(convertedName), InstanceTextField.class);

      convertedName = "type." + (i + 1);
      typeFields[i] = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
          Wizard.convertComponentForChild(convertedName), InstanceTextField.class);

      convertedName = "ip." + (i + 1);
      ipFields[i] = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
          Wizard.convertComponentForChild(convertedName), InstanceTextField.class);
    }
    resultLabel = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("results"), InstanceLabel.class);

    // Shown in the address column if the local host lookup throws.
    String localIp = "127.0.0.1";
    try {
      localIp = context.networkHosts.localHost().getHostAddress();
    }
    catch (Exception ex) {
      ;
    }

    // HTTP mode needs TCP 80, TCP 443 and the UDP port, which fills all three rows. Otherwise only
    // the TCP and UDP ports are listed and the third row is disabled.
    if (connectionWizard.getConnectionInfo().isMonitor()) {
      portFields[0].setText("80");
      typeFields[0].setText(context.skin.findStringTableEntry("TCP"));
      ipFields[0].setText(localIp);

      portFields[1].setText("443");
      typeFields[1].setText(context.skin.findStringTableEntry("TCP"));
      ipFields[1].setText(localIp);

      portFields[2].setText("" + connectionWizard.getConnectionInfo().getUdp());
      typeFields[2].setText(context.skin.findStringTableEntry("UDP"));
      ipFields[2].setText(localIp);
    }
    else {
      portFields[0].setText("" + connectionWizard.getConnectionInfo().getTcp());
      typeFields[0].setText(context.skin.findStringTableEntry("TCP"));
      ipFields[0].setText(localIp);

      portFields[1].setText("" + connectionWizard.getConnectionInfo().getUdp());
      typeFields[1].setText(context.skin.findStringTableEntry("UDP"));
      ipFields[1].setText(localIp);

      portFields[2].setEnabled(false);
      typeFields[2].setEnabled(false);
      ipFields[2].setEnabled(false);
    }
  }

  /**
   * Mark the test as finished and show its result.
   * 
   * @param result true if the test succeeded
   */
  private void finishTest(boolean result) {
    testing = false;
    showTestState(true, result);
  }

  /**
   * When complete is false, this disables the controls, marks the wizard busy and clears the
   * result; when true, it undoes that and shows the success or fail string. The body is handed to
   * Toolbox.invokeAndWait, so parseAction and the worker thread call it the same way.
   */
  private void showTestState(final boolean complete, final boolean result) {
    Toolbox.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        if (!complete) {
          wizard.setControlStates(false, false, false, false);
          connectionWizard.setBusy(true);
          resultLabel.setText("");
        }
        else {
          connectionWizard.setBusy(false);
          wizard.setControlStates(true, true, true, false);
          resultLabel.setText(
              result ? context.skin.findStringTableEntry("connection.wizard.manual.6.success")
                  : context.skin.findStringTableEntry("connection.wizard.manual.6.fail"));
        }
        SkinWindow.updateSizedWindow(connectionWizard.getSkinFrame(), true, true);
      }
    });
  }

  private void reset() {
  }

  @Override
  public void processBack() {
    new PortSettingsPane(connectionWizard, context).initialize();
  }

  /**
   * Next needs no passing test; the test is optional before the host mask step.
   */
  @Override
  public void processNext() {
    new HostMaskPane(connectionWizard, context).initialize();
  }

  @Override
  public void parseAction(InstanceQuery instanceName, String[] buffer, int bufferPtr) {
    if (bufferPtr > 2) {
      if (buffer[2].equalsIgnoreCase("test")) {
        // A click while a test runs is passed on to the base handler but starts nothing.
        if (!testing) {
          testing = true;
          showTestState(false, false);
          new TestThread().start();
        }
      }
    }
    super.parseAction(instanceName, buffer, bufferPtr);
  }

  private class TestThread extends Thread {
    private TestThread() {
      super();
      setName("Socket Test:7 worker thread");
    }

    @Override
    public void run() {
      try {
        // Only one port is tested: 443 in HTTP mode, else the stored TCP port. For example, TCP
        // 5000 puts 5000 in place of %1 in the status text.
        int port =
            connectionWizard.getConnectionInfo().isMonitor() ? 443
                : connectionWizard.getConnectionInfo().getTcp();

        String msg = context.skin.findStringTableEntry("connection.wizard.manual.6.status");
        msg = Toolbox.replaceAll(msg, "%1", "" + port);
        connectionWizard.setStatus(msg);

        context.resetConnections();

        ProxyRequirementTester tester = new ProxyRequirementTester(context, port, true);
        tester.start();

        // Success is reported when awaitResult returns false. Any Throwable along the way counts
        // as failure, and the status text is cleared either way.
        boolean result = !tester.awaitResult();
        finishTest(result);
      }
      catch (Throwable t) {
        finishTest(false);
      }
      finally {
        connectionWizard.setStatus("");
      }
    }
  }
}
