package qnext.client.connection;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.Toolbox;

import qnext.client.portmapping.ConnectionInfo;
import qnext.client.server.QnextServerCore;

/**
 * First wizard pane. "automatic" runs the analyzer and shows its results in a MessagePane;
 * "manual" opens ConnectionTypePane. The parent's parseAction runs after either, for every action.
 */
public class ConnectionChoicePane extends WizardPane
  {
  // holds wizard
  private ConnectionWizard wizard = null;

  // application instance
  private QnextServerCore app = null;

  // constructor
  public ConnectionChoicePane(ConnectionWizard wizard, QnextServerCore app)
    {
    super(wizard);
    this.wizard = wizard;
    this.app = app;
    }

  // show pane
  public void initialize()
    {
    // show form
    wizard.setWizardPane("CONNECTION_WIZARD_1", this);

    // set button states
    wizard.setControlStates(true, false, false, false);
    }

  // overridden to parse finish action
  public void processFinish()
    {
    // hide the wizard
    wizard.hide();
    }

  // process back
  public void processBack()
    {
    // show the first form
    new ConnectionChoicePane(wizard, app).initialize();
    }

  // show automatic connection results
  private void showResults(ConnectionAnalyzer analyzer)
    {
    // prepare parameters
    String header = "";
    String help = "";
    ConnectionInfo info = analyzer.getConnectionInfo();

    // check if failed
    if (analyzer.isCancelled())
      {
      // prepare failed message
      header = app.skin.findStringTableEntry("connection.wizard.auto.error.header");
      help = app.skin.findStringTableEntry("connection.wizard.auto.error.text");

      // update button states
      wizard.setControlStates(true, true, false, false);
      }
    else
      {
      // prepare results message
      header = app.skin.findStringTableEntry("connection.wizard.auto.results.header");
      help = app.skin.findStringTableEntry("connection.wizard.auto.results.help");

      // prepare upnp state
      String upnp = "";
      // No braces: the first else belongs to the upnp state check, the second to isUpnpAvailable.
      // Available with state 2 gives upnp.1, available otherwise gives upnp.3, and unavailable
      // gives upnp.2.
      if (analyzer.isUpnpAvailable())
        if (info.getUpnp() == 2)
          upnp = app.skin.findStringTableEntry("connection.wizard.auto.results.upnp.1");
        else
          upnp = app.skin.findStringTableEntry("connection.wizard.auto.results.upnp.3");
      else
        upnp = app.skin.findStringTableEntry("connection.wizard.auto.results.upnp.2");

      // prepare outgoing state
      String out = (info.getOutgoing() == 0) ?
        app.skin.findStringTableEntry("connection.wizard.auto.results.out.1") :
         app.skin.findStringTableEntry("connection.wizard.auto.results.out.2");

      // prepare incoming state
      String inc = "";
      // A passing incoming test takes priority over the upnp state when choosing the text.
      if (analyzer.isIncomingOk())
        inc = app.skin.findStringTableEntry("connection.wizard.auto.results.inc.1");
      else if (info.getUpnp() == 2)
        inc = app.skin.findStringTableEntry("connection.wizard.auto.results.inc.2");
      else
        inc = app.skin.findStringTableEntry("connection.wizard.auto.results.inc.3");

      // prepare notes
      String notes = "";
      if (analyzer.isIncomingOk())
        notes = app.skin.findStringTableEntry("connection.wizard.auto.results.notes.1");
      else
        notes = app.skin.findStringTableEntry("connection.wizard.auto.results.notes.2");

      // format help message
      help = Toolbox.replaceAll(help, "%1", upnp);
      help = Toolbox.replaceAll(help, "%2", out);
      help = Toolbox.replaceAll(help, "%3", inc);
      help = Toolbox.replaceAll(help, "%4", notes);

      // enable only finish
      wizard.setControlStates(false, false, false, true);
      }

    // show message
    MessagePane messagePane = new MessagePane(wizard, this);
    // This pane is the delegate, so Back rebuilds a fresh choice pane and Finish hides the wizard,
    // ending ConnectionWizard.show().
    messagePane.showMessage(header, help);
    }

  // read user action
  public void parseAction(InstanceQuery query, String[] args, int index)
    {
    // read command entry
    if (index > 2)
      {
      // check if automatic
      if (args[2].equalsIgnoreCase("automatic"))
        {
        // execute automatic connection process
        ConnectionAnalyzer analyzer = new ConnectionAnalyzer(app, wizard.getSkinFrame().getWindow());
        // Blocks until the analysis dialog hides. Marking finished only when not cancelled keeps
        // ConnectionWizard from resetting the saved settings on close. args[2] is read only when
        // index is above 2.
        analyzer.showAndAnalyze();

        // check if successful
        if (!analyzer.isCancelled())
          wizard.markFinished();

        // show analysis results
        showResults(analyzer);
        }
      else if (args[2].equalsIgnoreCase("manual"))
        {
        // create next form
        new ConnectionTypePane(wizard, app).initialize();
        }
      }

    // parent dispatches to action process methods
    super.parseAction(query, args, index);
    }
  }
