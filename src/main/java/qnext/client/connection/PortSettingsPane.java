/*
 * Wizard step for a direct connection, where the user enters TCP and UDP ports or ticks an HTTP
 * option that shows TCP as 443 and 80. Entering it loads the ports and HTTP flag from the shared
 * connection info and marks that info inactive with UPnP mode 0. validatePorts writes the fields
 * back and checks them. Back stores what it can and returns to the connection type step, and Next
 * moves to the port test only when all checks pass.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServerCore;

public class PortSettingsPane extends WizardPane {
  private ConnectionWizard connectionWizard;
  private QnextServerCore context;

  private InstanceTextField tcpField = null;
  private InstanceTextField udpField = null;
  private InstanceCheckBox httpCheckBox = null;

  /**
   * TCP text typed by the user, kept so it can be restored when the HTTP box is unticked after its
   * fixed "443, 80" text was shown.
   */
  private String savedTcp = "";

  public PortSettingsPane(ConnectionWizard connectionWizard, QnextServerCore context) {
    super(connectionWizard);

    this.connectionWizard = connectionWizard;
    this.context = context;
  }

  @Override
  public void initialize() {
    wizard.setWizardPane("CONNECTION_WIZARD_6", this);
    wizard.setControlStates(true, true, true, false);

    httpCheckBox =
        connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
            Wizard.convertComponentForChild("http"), InstanceCheckBox.class);

    tcpField = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("tcp"), InstanceTextField.class);

    udpField = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("udp"), InstanceTextField.class);

    httpCheckBox.setSelected(connectionWizard.getConnectionInfo().isMonitor());
    tcpField.setText("" + connectionWizard.getConnectionInfo().getTcp());
    udpField.setText("" + connectionWizard.getConnectionInfo().getUdp());

    connectionWizard.getConnectionInfo().setActive(false);
    connectionWizard.getConnectionInfo().setUpnp(0);

    // savedTcp is taken before updatePortFields, which overwrites the field when the HTTP box
    // starts ticked.
    savedTcp = tcpField.getText();
    updatePortFields();
  }

  private void updatePortFields() {
    tcpField.setEnabled(!httpCheckBox.isSelected());
    if (httpCheckBox.isSelected()) {
      savedTcp = tcpField.getText();
      tcpField.setText("443, 80");
    }
    else {
      tcpField.setText(savedTcp);
    }
  }

  @Override
  public void parseAction(InstanceQuery instanceName, String[] buffer, int bufferPtr) {
    if (bufferPtr > 2) {
      // The "state" action follows a change of the HTTP box, so the TCP field is switched between
      // the user's text and the fixed list.
      if (buffer[2].equalsIgnoreCase("state")) {
        updatePortFields();
      }
    }
    super.parseAction(instanceName, buffer, bufferPtr);
  }

  private boolean validatePorts() {
    try {
      boolean isHttp = httpCheckBox.isSelected();
      connectionWizard.getConnectionInfo().setMonitor(isHttp);
      // In HTTP mode the TCP text is the fixed list and is never parsed, so the stored TCP port
      // keeps its earlier value.
      if (!isHttp) {
        int port = Integer.parseInt(tcpField.getText());
        if (port < 1 || port > 65535) {
          connectionWizard.setError(context.skin
              .findStringTableEntry("connection.wizard.manual.5.Error.1"));
          return false;
        }
        connectionWizard.getConnectionInfo().setTcp(port);
      }
    }
    catch (Exception ex) {
      connectionWizard
          .setError(context.skin.findStringTableEntry("connection.wizard.manual.5.Error.1"));
      return false;
    }
    try {
      int port = Integer.parseInt(udpField.getText());
      if (port < 1 || port > 65535) {
        connectionWizard
            .setError(context.skin.findStringTableEntry("connection.wizard.manual.5.Error.1"));
        return false;
      }
      connectionWizard.getConnectionInfo().setUdp(port);
    }
    catch (Exception ex) {
      connectionWizard
          .setError(context.skin.findStringTableEntry("connection.wizard.manual.5.Error.1"));
      return false;
    }

    // The conflict checks read back the stored values. In HTTP mode UDP may not be 443 or 80, so
    // UDP 80 gives Error.3; otherwise TCP 5000 with UDP 5000 gives Error.2.
    boolean isHttp = connectionWizard.getConnectionInfo().isMonitor();
    int udpPort = connectionWizard.getConnectionInfo().getUdp();
    int tcpPort = connectionWizard.getConnectionInfo().getTcp();

    if (isHttp) {
      if ((udpPort == 443) || (udpPort == 80)) {
        connectionWizard.setError(context.skin
            .findStringTableEntry("connection.wizard.manual.5.Error.3"));
        return false;
      }
    }
    else {
      if (udpPort == tcpPort) {
        connectionWizard.setError(context.skin
            .findStringTableEntry("connection.wizard.manual.5.Error.2"));
        return false;
      }
    }
    return true;
  }

  @Override
  public void processBack() {
    // The result is ignored, so valid values are still stored on the way back, and an invalid
    // entry still sets an error message.
    validatePorts();
    ConnectionTypePane connectionTypePane = new ConnectionTypePane(connectionWizard, context);
    connectionTypePane.initialize();
  }

  @Override
  public void processNext() {
    if (validatePorts()) {
      new PortTestPane(connectionWizard, context).initialize();
    }
  }
}
