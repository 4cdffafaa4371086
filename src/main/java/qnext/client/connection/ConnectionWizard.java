package qnext.client.connection;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;

import java.awt.Dimension;

import javax.swing.JFrame;

import qnext.client.dialog.AlertDialog;
import qnext.client.portmapping.ConnectionInfo;
import qnext.client.portmapping.ProxySettings;
import qnext.client.server.QnextServerCore;

/**
 * Modal wizard that opens on ConnectionChoicePane. If it closes without markFinished, the saved
 * proxy settings are marked not configured and saved with null info.
 */
public class ConnectionWizard extends Wizard
  {
  // application instance
  private QnextServerCore app = null;

  // flag set when the automatic analysis completes
  private boolean finished = false;

  // connection info
  private ConnectionInfo connectionInfo = null;

  // flag indicating whether background task is executing
  private boolean busy = false;

  // constructor
  public ConnectionWizard(QnextServerCore app, JFrame parent)
    {
    super(app.skin, parent, app.skin.findStringTableEntry("connection.wizard.title"),
      new Dimension(app.skin.findIntegerTableEntry("PS.CONNECTION.width", 420), app.skin.findIntegerTableEntry("PS.CONNECTION.height", 350)));
    // Construction and show() both call Skin.validateThread before touching the skin.
    Skin.validateThread();
    this.app = app;
    this.connectionInfo = ProxySettings.getInstance().getSettings();
    }

  // called to see if closure okay
  public boolean processClose()
    {
    // attempt to close if not busy
    return !busy;
    }

  // set busy state
  public void setBusy(boolean busy)
    {
    // While true, processClose refuses to close the wizard.
    this.busy = busy;
    }

  // get connection info
  public ConnectionInfo getConnectionInfo()
    {
    return connectionInfo;
    }

  // check if restart is okay with user
  public static boolean confirmRestart(QnextServerCore app)
    {
    // prepare alert buttons
    String[] buttons = new String[2];
    // Button 0 is restart, so only that choice returns true; cancel or any other result returns
    // false.
    buttons[0] = app.skin.findStringTableEntry("restart");
    buttons[1] = app.skin.findStringTableEntry("cancel");

    // get alert prompt
    String prompt = app.skin.findStringTableEntry("connection.wizard.alert");

    // perform alert
    return AlertDialog.doAlert(app, Skin.findImage("Common.Question"), "notify", app.getFrame(),
      prompt, app.skin.findStringTableEntry("connection.wizard.alert.title"), buttons, 1) == 0;
    }

  // called by subordinate dialog panes to signal completion of the wizard
  public void markFinished()
    {
    finished = true;
    }

  // see if wizard was completed
  public boolean isFinished()
    {
    return finished;
    }

  // show wizard
  public void show()
    {
    Skin.validateThread();

    // load first form
    new ConnectionChoicePane(this, app).initialize();

    // allow parent to process, will end when pane hides
    super.show();
    // super.show() returns once the pane hides; the wizard is disposed before the settings reset
    // below.
    super.dispose();

    // reset settings if not finished
    if (!finished)
      {
      // set not configured
      ProxySettings.getInstance().setConfigured(false);

      // save connection
      ProxySettings.getInstance().saveSettings(app, null);
      }
    }
  }
