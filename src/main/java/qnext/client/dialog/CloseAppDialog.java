package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceRadioButton;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import qnext.client.server.CloseSettings;
import qnext.client.server.QnextServerCore;

/**
 * This dialog is shown to request a close operation from the user.
 */
public class CloseAppDialog implements ApplicationCallback {

  /**
   * The engine reference.
   */
  private QnextServerCore client = null;

  /**
   * Dialog reference.
   */
  private SkinDialog dialog = null;

  /**
   * Close app radio button.
   */
  private InstanceRadioButton closeRadio = null;

  /**
   * Minimize app radio button.
   */
  private InstanceRadioButton minimizeRadio = null;

  /**
   * Show this dialog checkbox.
   */
  private InstanceCheckBox showCheckBox = null;

  /**
   * Current settings.
   */
  private CloseSettings settings = null;

  /**
   * Applied.
   */
  public boolean applied = false;

  /**
   * Constructor.
   * 
   * @param core the engine.
   * @param parentFrame the parent frame.
   */
  public CloseAppDialog(QnextServerCore core, JFrame parentFrame) {
    Skin.validateThread();
    this.client = core;

    // Get close settings.
    settings = client.getAccountManager().getCurrentEntry().settings;

    // Build the dialog.
    try {
      buildDialog(parentFrame);
    } catch (Exception x) {
      x.printStackTrace();
    }

  }

  /**
   * Show the dialog.
   */
  public void show() {
    Skin.validateThread();
    if (this.dialog != null) {
      this.dialog.setVisible(true);
    }
  }

  /**
   * Apply the dialog settings.
   */
  public void apply() {
    Skin.validateThread();
    // Settings are written only after an "apply" action has set applied, so an earlier call just
    // hides the dialog. applied is never reset, so every later call writes again.
    if (applied) {
      // 0 closes the application, 1 minimizes it.
      if (closeRadio.isSelected()) {
        settings.setCloseAction(0);
      } else {
        // Any state where close is not selected, including both radios clear, stores 1.
        settings.setCloseAction(1);
      }
      // The checkbox is the inverse of promptHidden: checked means the prompt keeps appearing.
      settings.setShowOnClose(showCheckBox.isSelected());
    }
    if (this.dialog != null) {
      this.dialog.setVisible(false);
    }
  }

  /**
   * Dispose of the dialog.
   */
  public void dispose() {
    Skin.validateThread();
    if (dialog != null) {
      dialog.dispose();
    }
  }

  /**
   * Build the dialog.
   * 
   * @param parentFrame the parent frame.
   * @throws Exception if the dialog cannot be built.
   */
  void buildDialog(JFrame parentFrame) throws Exception {

    // Build dialog.
    this.dialog = new SkinDialog(this.client.skin, this, parentFrame,
        "CLOSE_APP", true, null);

    // Get components
    this.closeRadio = this.dialog.getSkinContentPane()
        .findComponent("CLOSE_APP.close", InstanceRadioButton.class, true);
    this.minimizeRadio = this.dialog.getSkinContentPane()
        .findComponent("CLOSE_APP.minimize", InstanceRadioButton.class, true);
    this.showCheckBox = this.dialog.getSkinContentPane()
        .findComponent("CLOSE_APP.show", InstanceCheckBox.class, true);

    // Initialize settings.
    this.closeRadio.setSelected(settings.getCloseAction() == 0);
    // A stored close action other than 0 or 1 leaves both radios unselected. Applying then stores
    // 1 unless the user picks close.
    this.minimizeRadio.setSelected(settings.getCloseAction() == 1);
    this.showCheckBox.setSelected(settings.isShowOnClose());

    // Listen for unselect other option.
    this.closeRadio.addActionListener(new ActionListener() {
      // These two listeners keep the radios exclusive: choosing one clears the other.
      public void actionPerformed(ActionEvent e) {
        minimizeRadio.setSelected(false);
      }
    });

    // Listen for unselect other option.
    this.minimizeRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeRadio.setSelected(false);
      }
    });

  }

  /**
   * Parse an action.
   * 
   * @param query query.
   * @param params all parameters in the expression.
   * @param nparams the number of parameters.
   */
  public void parseAction(InstanceQuery query, String[] params, int nparams) {
    Skin.validateThread();

    if (nparams > 2) {
      if (params[2].equalsIgnoreCase("apply")) {
        applied = true;
        apply();
      }
    }
  }
}
