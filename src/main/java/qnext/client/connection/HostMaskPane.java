/*
 * Final wizard step, where the user enters the local host mask and finishes the wizard. A valid
 * mask is written into the wizard's shared connection info, and Next then shows a results message
 * through MessagePane. Finish saves that info through ProxySettings and closes the wizard. The
 * firstVisit flag tells Back whether to return from that message to the mask form or to step back
 * to the proxy or port test, chosen by the info's active flag.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.NetworkHosts;

import qnext.client.portmapping.ProxySettings;
import qnext.client.server.QnextServerCore;

public class HostMaskPane extends WizardPane {
  private ConnectionWizard connectionWizard;
  private QnextServerCore context;

  private InstanceTextField maskField = null;
  private boolean firstVisit = true;

  public HostMaskPane(ConnectionWizard connectionWizard, QnextServerCore context) {
    super(connectionWizard);

    this.connectionWizard = connectionWizard;
    this.context = context;
  }

  @Override
  public void initialize() {
    wizard.setWizardPane("CONNECTION_WIZARD_5", this);
    wizard.setControlStates(true, true, true, false);

    maskField = connectionWizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("mask"), InstanceTextField.class);

    maskField.setText(connectionWizard.getConnectionInfo().getLocalMask());
    maskField.requestFocusInWindow();
  }

  /**
   * Validate the entered mask and store it if valid, returning true if valid, false if not.
   */
  private boolean validateMask() {
    String mask = maskField.getText();
    // A mask is accepted when NetworkHosts.ipStringToInts can parse it; on failure the stored mask
    // is left unchanged.
    if (NetworkHosts.ipStringToInts(mask) != null) {
      connectionWizard.getConnectionInfo().setLocalMask(mask);
      return true;
    }
    return false;
  }

  @Override
  public void processNext() {
    if (validateMask() == false) {
      connectionWizard
          .setError(context.skin.findStringTableEntry("connection.wizard.manual.4.Error.1"));
      maskField.requestFocusInWindow();
    }
    else {
      String header =
          context.skin.findStringTableEntry("connection.wizard.manual.results.header");
      String help = context.skin.findStringTableEntry("connection.wizard.manual.results.help");

      wizard.setControlStates(true, true, false, true);
      firstVisit = false;
      new MessagePane(connectionWizard, this).showMessage(header, help);
    }
  }

  @Override
  public void processFinish() {
    ProxySettings.getInstance().setConfigured(false);
    ProxySettings.getInstance().saveSettings(context, connectionWizard.getConnectionInfo());
    connectionWizard.markFinished();
    connectionWizard.hide();
  }

  @Override
  public void processBack() {
    // After the results message, Back rebuilds this pane so the mask form shows again. Before it,
    // the mask is kept if valid, and the active flag picks the previous test step; that flag is
    // set true by the proxy settings step and false by the port settings step.
    if (!firstVisit) {
      (new HostMaskPane(connectionWizard, context)).initialize();
    }
    else {
      validateMask();
      if (connectionWizard.getConnectionInfo().isActive()) {
        new ProxyTestPane(connectionWizard, context).initialize();
      }
      else {
        new PortTestPane(connectionWizard, context).initialize();
      }
    }
  }
}
