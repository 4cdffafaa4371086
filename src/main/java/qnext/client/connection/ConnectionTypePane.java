/*
 * Second wizard step, where the user picks a direct or a proxy connection. Entering it resets the
 * stored connection type to the HTTP proxy type. A "direct" action opens the port settings step
 * and a "proxy" action opens the proxy settings step, while Back returns to the choice step. Each
 * step is a fresh pane whose initialize swaps it into the shared wizard.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.WizardPane;

import qnext.client.portmapping.ProxySettings;
import qnext.client.server.QnextServerCore;

public class ConnectionTypePane extends WizardPane {
  private ConnectionWizard connectionWizard;
  private QnextServerCore context;

  public ConnectionTypePane(ConnectionWizard connectionWizard, QnextServerCore context) {
    super(connectionWizard);

    this.connectionWizard = connectionWizard;
    this.context = context;
  }

  @Override
  public void initialize() {
    wizard.setWizardPane("CONNECTION_WIZARD_2", this);
    wizard.setControlStates(true, true, false, false);
    connectionWizard.getConnectionInfo().setType(ProxySettings.TYPE_HTTP);
  }

  @Override
  public void processBack() {
    ConnectionChoicePane connectionChoicePane =
        new ConnectionChoicePane(connectionWizard, context);
    connectionChoicePane.initialize();
  }

  @Override
  public void parseAction(InstanceQuery instanceName, String[] buffer, int bufferPtr) {
    // Only actions with at least three tokens are routed. The third token names the choice, and
    // any other token just falls through to the base handler.
    if (bufferPtr > 2) {
      if (buffer[2].equalsIgnoreCase("direct")) {
        PortSettingsPane portSettingsPane =
            new PortSettingsPane(connectionWizard, context);
        portSettingsPane.initialize();
      }
      else if (buffer[2].equalsIgnoreCase("proxy")) {
        ProxySettingsPane proxySettingsPane =
            new ProxySettingsPane(connectionWizard, context);
        proxySettingsPane.initialize();
      }
    }
    super.parseAction(instanceName, buffer, bufferPtr);
  }
}
