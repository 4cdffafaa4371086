package qnext.client.url;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;

import qnext.client.server.QnextServerCore;

/**
 * This dialog prompts the user for an URL to open.
 */
public class OpenUrlDialog implements ApplicationCallback, QNURLConnector.ConnectionListener
{
    /**
     * Construct the dialog
     */
    public OpenUrlDialog(QnextServerCore server)
    {
        super();

        Skin.validateThread();

        this.server = server;

        try
        {
            // If building fails, dialog stays null; show, hide and close then do nothing.
            buildDialog();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The client server object
     */
    private QnextServerCore server   = null;
    private SkinDialog      dialog   = null;
    private InstanceTextField urlField = null;
    private StatusControl   statusControl  = null;

    /**
     * Make the dialog visible
     */
    public void show()
    {
        Skin.validateThread();

        if (dialog!=null)
        {
            // Fields and status are reset only when opening from hidden, so re-showing a visible
            // dialog keeps its input.
            if (!dialog.isVisible())
            {
                setStatusText("");
                clearFields();
            }

            dialog.setVisible(true);
        }
    }

    /**
     * Hide the dialog
     */
    public void hide()
    {
        Skin.validateThread();

        if (dialog!=null)
        {
            dialog.setVisible(false);
        }
    }

    /**
     * Dispose the dialog resources
     */
    public void close()
    {
        Skin.validateThread();

        if (dialog!=null)
            dialog.dispose();
    }

    /**
     * Clear the current field data
     */
    private void clearFields()
    {
        SWOP.go(new SWOP[]
        {
            new SWOP(SWOP.OP_ENABLE_COMPONENT,   urlField,   Boolean.TRUE),
            new SWOP(SWOP.OP_SET_TEXT_COMPONENT, urlField,   ""),
            new SWOP(SWOP.OP_REQUEST_FOCUS_COMPONENT, urlField,  null)
        }, true);
    }

    /**
     * Disable the URL field
     */
    private void disableUrlField()
    {
        urlField.setEnabled(false);
    }

    /**
     * Show an error
     */
    public void showError(String text)
    {
        if (statusControl!=null)
        {
            // The plain status is cleared so only the timed error shows.
            statusControl.setStatus("");
            statusControl.setTimedStatus(StatusControl.ERROR_ID, text);
        }
    }

    /**
     * Update the status text
     */
    public void setStatusText(String text)
    {
        if (statusControl!=null)
            statusControl.setStatus(text);
    }

    /**
     * Process a button press of arg
     *
     * @param q the query object
     * @param args the arguments (<i>[Dialog name] [Component name] [Component arg]</i>)
     * @param progress a progress callback
     */
    public void parseAction(InstanceQuery q, String args[], int progress)
    {
        Skin.validateThread();

        if (progress>2)
        {
            // The field is disabled after a successful open() call, so presses are ignored while
            // that connection is pending.
            if (!urlField.isEnabled())
                return;

            if (args[2].equalsIgnoreCase("open"))
            {
                String url = QNURL.paramDecode(urlField.getText().trim().toLowerCase());
                if (url.length()>0)
                {
                    if (!url.startsWith(QNURL.QNEXT_PROTOCOL+QNURL.PROTOCOL_SEPERATOR))
                        url = QNURL.QNEXT_PROTOCOL+QNURL.PROTOCOL_SEPERATOR+url;

                    try
                    {
                        setStatusText(server.skin.findStringTableEntry("openurl.Connecting")+url);
                        server.urlHandler.open(url, this);
                        // Reached only if open() parsed the URL. A parse error shows its message
                        // and clears the fields instead.
                        disableUrlField();//Don't allow duplicate entrys...
                    }
                    catch(QNURLException u)
                    {
                        showError(u.getMessage());
                        clearFields();
                    }
                }
            }
        }
    }

    /**
     * Build the dialog for display
     */
    private void buildDialog() throws Exception
    {
        dialog = new SkinDialog(server.skin, this, server.getFrame(), "OPEN_URL", false, null);
        urlField = dialog.getSkinContentPane().findComponent("OPEN_URL.url", InstanceTextField.class, true);

        InstanceLabel label = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        if (label!=null)
        {
           statusControl = new StatusControl(label);
           // Dark red is used when the skin defines no error colour.
           Color color = server.skin.resolveColor("Status.Error.Color", new Color(0x80, 0x00, 0x00));
           statusControl.registerIdentity(StatusControl.ERROR_ID, "error", color);
        }
    }

    /**
     * Connection attempt succeeded. In this case all we do is hide the dialog
     *
     * @param url the URL which connected.
     */
    public void connectionComplete(QNURL url)
    {
        // Called on the URL worker thread, not the dialog thread.
        new SWOP(SWOP.OP_SHOW_DIALOG, dialog, Boolean.FALSE, true).go();//Synchronous hide the dialog
    }

    /**
     * An error ocurred trying to open the dialog
     *
     * @param url the URL which has an occuring error
     * @param error the error
     */
    public void connectionError(QNURL url, int error)
    {
        // Also called on the URL worker thread. Every error code gives the same message with the
        // UID and zone.
        showError(server.skin.findStringTableEntry("openurl.Error") + url.getUID() + " - " + url.getZone());
        clearFields();
    }

    /**
     * This currently is not used.
     *
     * @param url the URL which changed its status
     * @param status the new status
     */
    public void connectionStatus(QNURL url, int status)
    {

    }
}
