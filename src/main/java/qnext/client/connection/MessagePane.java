package qnext.client.connection;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

/**
 * Shows a header and a text in the CONNECTION_WIZARD_INFO form. Navigation and actions go to the
 * delegate; with a null delegate they do nothing.
 */
public class MessagePane extends WizardPane
  {
  // holds wizard
  private ConnectionWizard wizard = null;

  // holds the current delegate, if any
  private WizardPane delegate = null;

  // constructor
  public MessagePane(ConnectionWizard wizard, WizardPane delegate)
    {
    super(wizard);
    this.wizard = wizard;
    this.delegate = delegate;
    }

  // show pane
  public void showMessage(String header, String message)
    {
    // show form
    wizard.setWizardPane("CONNECTION_WIZARD_INFO", this);

    // prepare labels
    InstanceLabel lblHead = wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("header"), InstanceLabel.class);
    InstanceLabel lblHelp = wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("help"), InstanceLabel.class);

    // store strings
    lblHead.setText(header);
    lblHelp.setText(message);

    // remove status
    wizard.setStatus("");

    // refresh frame size
    SkinWindow.updateSizedWindow(wizard.getSkinFrame(), true, true);
    }

  // called on next
  public void processNext()
    {
    if (delegate != null)
      delegate.processNext();
    }

  // called on back
  public void processBack()
    {
    if (delegate != null)
      delegate.processBack();
    }

  // called on finish
  public void processFinish()
    {
    if (delegate != null)
      delegate.processFinish();
    }

  // pass actions through to the delegate
  public void parseAction(InstanceQuery query, String[] args, int index)
    {
    // Forwarded instead of passed to the parent, so the delegate's own parseAction, with its
    // command checks, handles every action on this pane.
    if (delegate != null)
      delegate.parseAction(query, args, index);
    }
  }
