/*
 * Signs the given user out of the server and logs them straight back in, from a skinned dialog.
 * The "ok" action disables both buttons and starts a SignOutWorker. The worker retries the
 * sign-out for up to 15 seconds and then retries the login for up to 15 seconds, keeping the last
 * login response for resolveResponse. If both succeed it marks the dialog signed out and hides it.
 * Otherwise it shows a timed message and, in either case, re-enables the buttons. While the
 * buttons are disabled, the hide listener refuses to close the dialog.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JFrame;

import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.protocol.ErrorCodes;

public class SignOutDialog implements ApplicationCallback
{
    
    /**
     * Caps each of the two retry phases. With a 1.5-second wait before each attempt, a phase makes
     * at most about ten attempts, fewer when server calls take time.
     */
    private static final int TIMEOUT_MS = 15000;

    private QnextServerCore session =
        null;

    private SkinDialog dialog = 
        null;

    /**
     * Overwritten by every login attempt, so after a failed phase it holds the last failed
     * response. It stays null if the sign-out phase never succeeded.
     */
    private ServerResponse loginResponse;

    private int userId;

    private String password;

    private StatusControl status =
        null;
    
    private InstanceButton signOutButton;

    private InstanceButton cancelButton;
    
    /**
     * Set by the worker only after both phases succeed. It lets the hide listener allow closing
     * even though the buttons are still disabled at that moment.
     */
    private boolean signedOut =
        false;

    /**
     * Builds the sign out dialog.
     *  
     * @param server the server that the sign out is for
     * @param parent the parent frame
     * @param userId the ID of the user on the server
     * @param password the user's password
     */
    public SignOutDialog(QnextServerCore server, JFrame parent, int userId, String password)
    {
        // The credentials are kept for the worker, which passes the same user ID and password to
        // both the sign-out and the login calls.
        this.session =
            server;
        this.userId =
            userId;
        this.password =
            password;
        try
        {
            setUp(parent);
        }
        catch (Exception e)
        {
            // A failure in setUp is only printed. The listener registration below then depends on
            // the dialog having been created.
            e.printStackTrace();
        }
        this.dialog.addSkinFrameListener(new SkinFrameAdapter()
        {
            @Override
            public boolean windowHide()
            {
                // Returning false vetoes the hide. A close is refused while a worker holds the
                // buttons disabled, unless the dialog has already been marked signed out.
                return SignOutDialog.this.signedOut || SignOutDialog.this.signOutButton.isEnabled();
            }
        });
    }

    /**
     * Returns the response of the last login attempt, if one was made, otherwise the given response.
     * 
     * @param response the fallback response
     * @return the last login response, or the given response
     */
    protected ServerResponse resolveResponse(ServerResponse response)
    {
        return (this.loginResponse != null ? this.loginResponse : response);
    }

    /**
     * Displays the sign out dialog.
     */
    protected void show()
    {        
        if (this.dialog != null)
        {
            this.dialog.setVisible(true);
        }
    }

    /**
     * Disposes the sign out dialog.
     */
    protected void dispose()
    {
        if (this.dialog != null)
        {
            this.dialog.dispose();
        }
    }
    
    void setUp(JFrame parent) throws Exception
    {
        this.dialog =
            new SkinDialog(
                this.session.skin,
                this,
                parent,
                "LOGOPTIONS",
                true,
                null);
        this.signOutButton =
            this.dialog.getSkinContentPane().findComponent(
                "LOGOPTIONS.signout",
                InstanceButton.class);
        this.cancelButton =
            this.dialog.getSkinContentPane().findComponent(
                "Cancel",
                InstanceButton.class);
        // Initialize the status control.
        InstanceLabel bar =
            this.dialog.getSkinContentPane().findComponent(
                "Status",
                InstanceLabel.class);
        this.status =
            new StatusControl(bar);
        Color errorColor =
            this.session.skin.resolveColor("Status.Error.Color", new Color(0x80, 0x0, 0x0));
        this.status.registerIdentity(2, "error", errorColor);
    }

    /**
     * Both buttons are switched together through SWOP, because this is also called from the worker
     * thread in its finally block.
     */
    private void setSignOutEnabled(boolean enable)
    {
        (new SWOP(SWOP.OP_ENABLE_COMPONENT, this.signOutButton, Boolean.valueOf(enable), true)).go();
        (new SWOP(SWOP.OP_ENABLE_COMPONENT, this.cancelButton, Boolean.valueOf(enable), true)).go();
    }

    public void parseAction(InstanceQuery source, String[] argv, int argc)
    {
        if ((argc > 2) && argv[2].equalsIgnoreCase("ok"))
        {
            // The enabled state of the sign-out button is the only guard against starting a second
            // worker, since it is disabled just before the worker starts.
            if (this.signOutButton.isEnabled())
            {
                setSignOutEnabled(false);
                (new SignOutWorker()).start();
            }
        }
    }

    private void setStatusMessage(final String status, final boolean autoClear)
    {
        if (autoClear)
        {
            this.status.setStatus("");
            this.status.setTimedStatus(2, status);
        }
        else
            this.status.setStatus(status);
    }

    /**
     * Signs the user out and logs the user back in.
     */
    private class SignOutWorker extends Thread
    {
        /**
         * The one and only constructor.
         */
        private SignOutWorker()
        {
            super();
            this.setName("Signout worker thread");
        }

        /**
         * Repeatedly tries to sign the user out, then to log the user in again.
         */
        public void run()
        {
            boolean loggedOut =
                false;
            try
            {
                // wait requires holding the monitor of the object being waited on, which here is
                // the worker thread object itself. Nothing shown calls notify on it, so each wait
                // simply pauses for 1.5 seconds.
                synchronized (this)
                {
                    setStatusMessage(
                        SignOutDialog.this.session.skin.findStringTableEntry("logoptions.1"),
                        false);
                    // Repeatedly try to log the user out.
                    long start =
                        System.currentTimeMillis();
                    while ((System.currentTimeMillis() - start) < TIMEOUT_MS)
                    {
                        try
                        {
                            // The pause comes before every attempt, so the first sign-out request
                            // goes out about 1.5 seconds after the action. An interrupt just cuts
                            // the pause short.
                            wait(1500);
                        }
                        catch (InterruptedException e)
                        {
                            // Ignored.
                        }
                        ServerResponse resp =
                            SignOutDialog.this.session.serverLayer.shutdownSelf(
                                SignOutDialog.this.userId,
                                SignOutDialog.this.password);
                        // Only OPERATION_COMPLETED ends the loop early. Any other code is retried
                        // until the time limit passes.
                        if (resp.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
                        {
                            setStatusMessage("", false);
                            loggedOut =
                                true;
                            break;
                        }
                    }
                    if (loggedOut)
                    {
                        // Repeatedly try to log the user back in.
                        boolean loggedIn =
                            false;
                        setStatusMessage(
                            SignOutDialog.this.session.skin.findStringTableEntry("logoptions.3"),
                            false);
                        start =
                            System.currentTimeMillis();
                        while ((System.currentTimeMillis() - start) < TIMEOUT_MS)
                        {
                            try
                            {
                                wait(1500);
                            }
                            catch (InterruptedException e)
                            {
                                // Ignored.
                            }
                            // The login uses the session's current proxy flags and TCP port, with
                            // an empty list for the fourth argument.
                            SignOutDialog.this.loginResponse =
                                SignOutDialog.this.session.serverLayer.accountLogin(
                                    SignOutDialog.this.userId,
                                    SignOutDialog.this.password,
                                    SignOutDialog.this.session.getProxyFlags(),
                                    new ArrayList<>(),
                                    SignOutDialog.this.session.getNetworkPolicy().getTcpPort(),
                                    true);
                            if (SignOutDialog.this.loginResponse.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
                            {
                                loggedIn =
                                    true;
                                break;
                            }
                        }
                        if (loggedIn)
                        {
                            // Hide the dialog - we're done.
                            setStatusMessage("", false);
                            // signedOut is set before the hide request, so the hide listener sees
                            // it even though the buttons are still disabled at that point.
                            SignOutDialog.this.signedOut =
                                true;
                            (new SWOP(SWOP.OP_SHOW_DIALOG, SignOutDialog.this.dialog, Boolean.FALSE, true)).go();
                        }
                        else
                        {
                            // Give up but let the user know.
                            setStatusMessage(
                                SignOutDialog.this.session.skin.findStringTableEntry("logoptions.4"),
                                true);
                        }
                    }
                    else
                    {
                        // Alert the user. Leaving the dialog open lets them try again, if they desire.
                        setStatusMessage(
                            SignOutDialog.this.session.skin.findStringTableEntry("logoptions.2"),
                            true);
                    }
                }
            }
            finally
            {
                // Runs on every path, including success, so the buttons are enabled again once the
                // worker finishes.
                setSignOutEnabled(true);
            }
        }
    }
}
