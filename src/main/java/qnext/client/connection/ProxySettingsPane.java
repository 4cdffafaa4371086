/*
 * Wizard step where the user enters the proxy type, host, port and optional credentials, including
 * an NTLM host and domain. Entering it marks the shared connection info active with UPnP mode 2
 * and fills the fields from that info, and saveSettings writes every field back. An empty host
 * makes the info inactive. That keeps Next from reaching the proxy test and, in the host mask
 * step, sends Back to the port test instead. Back saves without messages and returns to the
 * connection type step.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.portmapping.ConnectionInfo;
import qnext.client.server.QnextServerCore;

public class ProxySettingsPane extends WizardPane {
  private ConnectionWizard connectionWizard;
  private QnextServerCore context;

  private InstanceComboBox proxyType = null;
  private InstanceTextField proxyHost = null;
  private InstanceTextField proxyPort = null;
  private InstanceCheckBox authCheckBox = null;
  private InstanceTextField username = null;
  private InstancePassword password = null;
  private InstanceTextField ntlmHost = null;
  private InstanceTextField ntlmDomain = null;

  public ProxySettingsPane(ConnectionWizard connectionWizard, QnextServerCore context) {
    super(connectionWizard);

    this.connectionWizard = connectionWizard;
    this.context = context;
  }

  @Override
  public void initialize() {
    wizard.setWizardPane("CONNECTION_WIZARD_3", this);
    wizard.setControlStates(true, true, true, false);

    proxyType = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.type"), InstanceComboBox.class);

    proxyHost = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.host"), InstanceTextField.class);

    proxyPort = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.port"), InstanceTextField.class);

    authCheckBox = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.authenticate"), InstanceCheckBox.class);

    username = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.username"), InstanceTextField.class);

    password = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.password"), InstancePassword.class);

    ntlmHost = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.ntlm.host"), InstanceTextField.class);

    ntlmDomain = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("proxy.ntlm.domain"), InstanceTextField.class);

    connectionWizard.getConnectionInfo().setActive(true);
    connectionWizard.getConnectionInfo().setUpnp(2);

    // Loading comes last, after every component field has been looked up, since it writes into all
    // of them.
    loadSettings();
  }

  /**
   * Load the current settings into the fields.
   */
  private void loadSettings() {
    ConnectionInfo connectionInfo = connectionWizard.getConnectionInfo();

    proxyHost.setText(connectionInfo.getHost());
    proxyPort.setText(Integer.toString(connectionInfo.getPort()));
    authCheckBox.setSelected(connectionInfo.isAuthenticate());
    username.setText(connectionInfo.getUsername());
    password.setText(connectionInfo.getPassword());

    // The stored type is selected in the combo box; it was set to the HTTP type on entering the
    // connection type step.
    proxyType.setFrameItemSelected(connectionInfo.getType());

    ntlmHost.setText(connectionInfo.getNtlmHost());
    ntlmDomain.setText(connectionInfo.getNtlmDomain());

    proxyType.requestFocusInWindow();
    updateAuthFields();
  }

  /**
   * Update enable/disable state of the authentication fields.
   */
  private void updateAuthFields() {
    // Username, password and both NTLM fields are enabled only while the authenticate box is
    // ticked, but their values are still saved when it is not.
    username.setEnabled(authCheckBox.isSelected());
    password.setEnabled(authCheckBox.isSelected());
    ntlmHost.setEnabled(authCheckBox.isSelected());
    ntlmDomain.setEnabled(authCheckBox.isSelected());
  }

  /**
   * Save the settings to the ConnectionInfo object.
   */
  private void saveSettings(boolean showErrors) {
    ConnectionInfo connectionInfo = connectionWizard.getConnectionInfo();

    // The stored port is the fallback: text that does not parse, such as "abc", keeps it. A parsed
    // value is clamped to 0..65535, so 70000 becomes 65535 and -5 becomes 0.
    int port = connectionInfo.getPort();
    try {
      port = Integer.valueOf(proxyPort.getText());
      port = Math.min(Math.max(port, 0), 65535);
    }
    catch (Exception ignore) {
      ;
    }

    // Active is set true first and cleared again below only when the host is empty, so a later
    // valid host restores it.
    connectionInfo.setActive(true);
    connectionInfo.setHost(proxyHost.getText());
    connectionInfo.setPort(port);
    connectionInfo.setType(proxyType.getFrameItemSelected(0));
    connectionInfo.setAuthenticate(authCheckBox.isSelected());
    connectionInfo.setUsername(username.getText());
    connectionInfo.setPassword(new String(password.getPassword()));
    connectionInfo.setNtlmHost(ntlmHost.getText());
    connectionInfo.setNtlmDomain(ntlmDomain.getText());

    // showErrors is true only from Next, so Back leaves silently with the info inactive.
    if (connectionInfo.getHost().length() == 0) {
      if (showErrors) {
        connectionWizard.setError(context.skin
            .findStringTableEntry("connection.wizard.manual.2.Error.1"));
        proxyHost.requestFocusInWindow();
      }
      connectionInfo.setActive(false);
    }
  }

  @Override
  public void processBack() {
    saveSettings(false);
    ConnectionTypePane connectionTypePane = new ConnectionTypePane(connectionWizard, context);
    connectionTypePane.initialize();
  }

  @Override
  public void processNext() {
    saveSettings(true);

    // Next stays on this step when the host was empty.
    if (connectionWizard.getConnectionInfo().isActive()) {
      new ProxyTestPane(connectionWizard, context).initialize();
    }
  }

  @Override
  public void parseAction(InstanceQuery instanceName, String[] buffer, int bufferPtr) {
    if (bufferPtr > 2) {
      // The "state" action follows a change of the authenticate box.
      if (buffer[2].equalsIgnoreCase("state")) {
        updateAuthFields();
      }
    }
    super.parseAction(instanceName, buffer, bufferPtr);
  }
}
