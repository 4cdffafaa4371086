/*
 * A modeless skinned dialog for viewing and editing the current account's linked, sorted,
 * highlighted and notify flags and its idle time, alongside a read-only description of the proxy
 * connection state. The constructor builds the dialog and looks up its components once. show()
 * copies the account's values into the fields, and the skin's OK action routes through parseAction
 * into saveSettings, which writes them back and tells the core the configuration changed. The
 * constructor and the public show, hide and parseAction methods call Skin.validateThread first.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JFrame;

import qnext.client.MainMenuBar;
import qnext.client.proxy.ProxyConnection;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;

/**
 * Implementing ApplicationCallback lets the skin deliver the dialog's action expressions to
 * parseAction.
 */
public final class AccountStateDialog implements ApplicationCallback {

  /**
   * The engine reference.
   */
  private QnextServerCore client = null;

  /**
   * The dialog.
   */
  private SkinDialog dialog = null;

  /**
   * Linked checkbox
   */
  private InstanceCheckBox linkCheckBox = null;

  /**
   * Sorted checkbox.
   */
  private InstanceCheckBox sortCheckBox = null;

  /**
   * Hilighted checkbox.
   */
  private InstanceCheckBox hilightCheckBox = null;

  /**
   * Notify checkbox.
   */
  private InstanceCheckBox notifyCheckBox = null;

  /**
   * Idle time field.
   */
  private InstanceTextField idleField = null;

  /**
   * Ok button.
   */
  private InstanceQuery okButton = null;

  /**
   * Constructor.
   * 
   * @param core the engine.
   */
  public AccountStateDialog(QnextServerCore core) {
    Skin.validateThread();
    this.client = core;
    try {
      // If building fails, the exception is only printed and dialog may still be null, which is
      // why show, hide, dispose and isDialogVisible test it before use.
      buildDialog();
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Determine if the dialog is visible.
   * 
   * @return true/false
   */
  public boolean isDialogVisible() {
    if (dialog != null) {
      return dialog.isVisible();
    }
    return false;
  }

  /**
   * Show the dialog.
   */
  public void show() {
    Skin.validateThread();
    if (dialog != null) {
      // Fields are reloaded from the account only when the dialog is hidden, so calling show() on
      // an already open dialog keeps the user's unsaved edits.
      if (!dialog.isVisible()) {
        refreshFromSettings();
      }
      dialog.setVisible(true);
    }
  }

  /**
   * Hide the dialog.
   */
  public void hide() {
    Skin.validateThread();
    if (dialog != null) {
      dialog.setVisible(false);
    }
  }

  /**
   * Dispose of the dialog.
   */
  public void dispose() {
    if (dialog != null) {
      dialog.dispose();
    }
  }

  /**
   * Restore the dialog to the current settings.
   */
  private void refreshFromSettings() {

    // Get data
    Account acct = this.client.getAccountManager().getCurrentEntry();

    // Set fields
    this.linkCheckBox.setSelected(acct.isLinked());
    this.sortCheckBox.setSelected(acct.isSorted());
    this.hilightCheckBox.setSelected(acct.isHighlighted());
    this.notifyCheckBox.setSelected(acct.isNotifyEnabled());
    // The idle time is shown as decimal text, so 15 appears as "15"; saveSettings parses it back
    // with Integer.parseInt.
    this.idleField.setText(Integer.toString(acct.getIdleTime()));
    // Focus is requested after the fields are filled, so it lands on the OK button rather than on
    // a field.
    this.okButton.getBaseComponent().requestFocusInWindow();

  }

  /**
   * Build the dialog.
   * 
   * @throws Exception x.
   */
  private void buildDialog() throws Exception {

    // Get parent frame.
    JFrame parentFrame = client.getFrame();
    // The currently active window becomes the parent when it is a JFrame; if another dialog is
    // active or no window is active, the client's main frame is kept.
    Window currWin = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        .getActiveWindow();
    if (currWin instanceof JFrame)
      parentFrame = (JFrame) currWin;

    // Create the dialog.
    this.dialog = new SkinDialog(this.client.skin, this, parentFrame,
        "ACCOUNT_STATE", false, null);

    // Get field references
    this.linkCheckBox = this.dialog.getSkinContentPane()
        .findComponent("ACCOUNT_STATE.link", InstanceCheckBox.class);
    this.sortCheckBox = this.dialog.getSkinContentPane()
        .findComponent("ACCOUNT_STATE.sort", InstanceCheckBox.class);
    this.hilightCheckBox = this.dialog.getSkinContentPane()
        .findComponent("ACCOUNT_STATE.hilight", InstanceCheckBox.class);
    this.notifyCheckBox = this.dialog.getSkinContentPane()
        .findComponent("ACCOUNT_STATE.notify", InstanceCheckBox.class);
    this.idleField = this.dialog.getSkinContentPane()
        .findComponent("ACCOUNT_STATE.idle", InstanceTextField.class);
    this.okButton = this.dialog.getSkinContentPane().findComponent("ok");

    // Set help line.
    InstanceLabel help = this.dialog.getSkinContentPane()
        .findComponent("PORT_STATUS.help", InstanceLabel.class);
    InstanceLabel status = this.dialog.getSkinContentPane()
        .findComponent("PORT_STATUS.status", InstanceLabel.class);
    // The help and status labels are set from the proxy state only here, at build time; show()
    // does not refresh them, so they describe the state as it was when the dialog was built.
    switch (this.client.getProxyConnection().currentState()) {
    case ProxyConnection.STATE_OPEN:
      help
          .setText(this.client.skin.findStringTableEntry("connection.body.open"));
      status
          .setText(this.client.skin.findStringTableEntry("connection.incoming.open"));
      break;
    case ProxyConnection.STATE_OPEN_PROXY:
      help
          .setText(this.client.skin.findStringTableEntry("connection.body.open"));
      status
          .setText(this.client.skin.findStringTableEntry("connection.incoming.open.proxy"));
      break;
    case ProxyConnection.STATE_PROXY:
      help
          .setText(this.client.skin.findStringTableEntry("connection.body.proxy"));
      status.setText(this.client.skin
          .findStringTableEntry("connection.incoming.proxy"));
      break;
    case ProxyConnection.STATE_CLOSED:
      help
          .setText(this.client.skin.findStringTableEntry("connection.body.close"));
      status.setText(this.client.skin
          .findStringTableEntry("connection.incoming.close"));
      break;
    // For any other state the labels keep whatever text the skin gave them.
    default:

      break;
    }

  }

  /**
   * Save the dialog settings.
   */
  private void saveSettings() {

    // Get data
    Account acct = this.client.getAccountManager().getCurrentEntry();

    // Set field
    acct.setLinked(this.linkCheckBox.isSelected());
    acct.setSorted(this.sortCheckBox.isSelected());
    acct.setHighlighted(this.hilightCheckBox.isSelected());
    acct.setNotifyEnabled(this.notifyCheckBox.isSelected());
    // Text that is not a whole number, such as "abc" or an empty field, makes parseInt throw. That
    // is swallowed, so the idle time keeps its previous value while the four flags are still saved
    // and notifyConfigChanged still runs.
    String idle = this.idleField.getText();
    try {
      acct.setIdleTime(Integer.parseInt(idle));
    } catch (Throwable x) {
    }

    // Notify of changes.
    this.client.notifyConfigChanged();

  }

  /**
   * Parse an action from the skin.
   * 
   * @param query the query that on which the event occurred.
   * @param params all parameters in the expression.
   * @param nparams the number of parameters.
   */
  public void parseAction(InstanceQuery query, String[] params, int nparams) {
    Skin.validateThread();
    // params[2] carries the action word, so expressions with fewer than three parameters, or with
    // words other than "wizard" and "ok", do nothing.
    if (nparams > 2) {
      if (params[2].equalsIgnoreCase("wizard")) {

        // Go to network configuration wizard.
        this.client.qnextApp.getMainMenu().handleMenuAction(MainMenuBar.ID_CONNECTION,
            null);

      } else if (params[2].equalsIgnoreCase("ok")) {

        // Save the state.
        saveSettings();

        // Hide the dialog.
        hide();
      }
    }
  }
}
