package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import qnext.client.PeerConstants;
import qnext.client.internal.LoginResponse;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.ColonTokens;
import qnext.client.user.IpAddress;
import qnext.protocol.ErrorCodes;

/**
 * Logon dialog
 *
 */
public final class LogonDialog
    implements ApplicationCallback
{    
    /**
     * Logon window
     */
    private SkinApplication logonWindow = null;
    
    /**
     * Client session manager
     */
    private QnextServerCore session;
    
    /**
     * Accounts list
     */
    private InstanceComboBox accountsBox = null;
    
    /**
     * Password field
     */
    private InstancePassword passwordField = null;
    
    /**
     * Logon button
     */
    private InstanceButton logonButton = null;
    
    /**
     * Remember credentials check box
     */
    private InstanceCheckBox rememberCheckBox = null;
    
    /**
     * Logon in progress
     */
    private volatile boolean logonInProgress = false;
    
    /**
     * Logon succeeded
     */
    private boolean logonSucceeded = false;
    
    /**
     * Status control
     */
    private StatusControl statusControl = null;
    
    /**
     * Signout dialog
     */
    private SignOutDialog retryDialog;
        
    /**
     * Constructor
     */
    public LogonDialog(QnextServerCore sessionManager)
    {
        // The session must be stored before createWindow runs, because window creation reads its
        // skin, native link and account manager.
        this.session = sessionManager;

        // The dialog is built and driven from one thread only. Every public entry point repeats
        // this check before it touches components.
        Skin.validateThread();
        
        //
        //  Create the window
        //
        
        try
        {
            // A failure while building the window is only printed, and construction continues with
            // whatever fields were set before the failure.
            createWindow();
        }
        
        catch (Exception e)
        {
            //
            //  Print the exception
            //
            
            e.printStackTrace();
        }
        
        //  Add ourselves as a listener for the close event.
        
        logonWindow.addSkinFrameListener(new SkinFrameAdapter()
        {
            // This fires on every hide, including the hide that LogonWorker queues after a
            // successful logon. logonSucceeded is set before that hide, so the main window
            // receives true in that case.
            @Override
            public boolean windowHide()
            {
                //  Let the session know we're done logging on.
                
                session.qnextApp.logonCheckComplete(logonSucceeded);
                return true;
            }
        });
    }
    
    /**
     * Show the log on dialog.
     */
    public void show()
    {
        Skin.validateThread();

        // Before the window exists, show does nothing.
        if (logonWindow != null)
        {
            //
            //  Reset the remember state
            //
            
            if (rememberCheckBox != null)
            {
                // Each showing starts with "remember" unchecked, which overrides the checked
                // default set in createWindow. After a manual logon, the password is kept only if
                // the user ticks the box.
                rememberCheckBox.setSelected(false);
            }
            
            //
            //  Show the window
            //
            
            logonWindow.setVisible(true);
            logonWindow.toFront();
        }
    }
    
    /**
     * Get the logon state.
     */
    public boolean isLogonSucceeded()
    {
        return logonSucceeded;
    }
    
    /**
     * Set the logon state.
     */
    protected void setLogonSucceeded(boolean state)
    {
        this.logonSucceeded = state;
    }
    
    /**
     * Notify that an account has been added.
     */
    protected void addAccount(Account account)
    {
        Skin.validateThread();

        // The manager is updated first so that the rebuilt list contains the new entry.
        session.getAccountManager().addEntry(account);
        refreshAccountList(null);
        
        //
        //  Clear the password
        //
        
        if (passwordField != null)
        {
            passwordField.setText("");
        }
    }
    
    /**
     * Notify that an account has been selected.
     */
    protected void selectAccount(Account account)
    {
        Skin.validateThread();
        
        // The manager is not touched here. The account must already be in it, because the list
        // selects rows by matching UID.
        refreshAccountList(account);
        
        //
        //  Clear the password
        //
        
        if (passwordField != null)
        {
            passwordField.setText("");
        }
    }
    
    /**
     * Handle actions for this window
     */
    public void parseAction(InstanceQuery query, String[] tokens, int count)
    {
        // tokens[2] holds the action word, and queries with two or fewer tokens are ignored.
        // Action words are compared without regard to case.
        Skin.validateThread();

        //
        //  Check for an action parameter
        //
        
        if (count > 2)
        {
            //
            //  Check the parameter
            //
            
            if (tokens[2].equalsIgnoreCase("ok"))
            {
                //
                //  Initiate the logon process
                //
                
                if (logonInProgress == false)
                {
                    //
                    //  Set the logon state
                    //
                    
                    logonInProgress = true;
                    
                    //
                    //  Disable the logon button
                    //
                    
                    logonButton.setEnabled(false);
                    
                    //
                    //  Create and start the worker thread
                    //
                    
                    LogonWorker thread = new LogonWorker();
                    // The flag and the disabled button stop a second "ok" from starting another
                    // worker. Both are reset only in LogonWorker's finally block.
                    thread.start();
                }
            }
            
            //
            //  Check for create account
            //
            
            else if (tokens[2].equalsIgnoreCase("create"))
            {
                //
                //  Show the create account dialog
                //
                
                AccountDialog dialog = new AccountDialog(session, logonWindow.getFrame(), this);
                // Passing this dialog as the callback lets the wizard select a newly registered
                // account here and show its status line.
                dialog.show();
            }
            
            //
            //  Check for retrieve account
            //
            
            else if (tokens[2].equalsIgnoreCase("retrieve"))
            {
                //
                //  Show the add account dialog
                //
                
                AddAccountDialog dialog = new AddAccountDialog(session, logonWindow);
                // The retrieved account is read as soon as showAndClose returns. The list is
                // rebuilt only when an account came back.
                dialog.showAndClose();
                
                //
                //  Check for an account returned from the account query
                //
                
                if (dialog.getRetrievedAccount() != null)
                {
                    refreshAccountList(dialog.getRetrievedAccount());
                }
            }
            
            //
            //  Check for remove account
            //
            
            else if (tokens[2].equalsIgnoreCase("remove"))
            {
                //
                //  Account to select afterwards
                //
                
                Account accountToSelect = null;
                
                //
                //  Get the selected account
                //
                
                int index = accountsBox.getSelectedIndex() + 1;
                
                //
                //  Check for a valid selection
                //
                
                if (index >= 1)
                {
                    //
                    //  Get the selected account
                    //
                    
                    accountToSelect = session.getAccountManager().getEntry(index);
                }
                
                //
                //  Create the remove account dialog
                //
                
                RemoveAccountDialog dialog = new RemoveAccountDialog(session, logonWindow);
                // The selected account is captured before the remove dialog runs. If it survives,
                // the rebuilt list selects it again; if it was removed, its UID matches no row and
                // nothing is selected by UID. Combo row 0 corresponds to manager entry 1, so
                // adding one to the index turns "no selection" (-1) into 0 and skips the lookup.
                dialog.showAndClose();
                
                //
                //  Refresh the accounts list
                //
                
                refreshAccountList(accountToSelect);
            }
        }
    }
    
    /**
     * Get an account in display format
     *
     * @param account
     *            - account to display
     * @return the account name for display
     */
    public static String accountDisplayName(Account account)
    {
        //
        //  Return the displayable account name
        //

        return account.getName() + " - " + account.getUid();
    }
    
    /**
     * Rebuild the accounts list.
     */
    private void refreshAccountList(Account accountToSelect)
    {
        // This rebuilds the combo from manager entries starting at index 1, so combo position =
        // manager index - 1. parseAction and LogonWorker undo that shift by adding one. With a
        // null argument, the row whose UID equals the manager's selected UID is chosen; otherwise
        // the row matching the given account's UID is chosen.
        Skin.validateThread();

        // Does nothing when the accounts box was never found.
        if (accountsBox != null)
        {
            //
            //  Clear the list
            //
            
            accountsBox.removeAllItems();
            
            //
            //  Populate the list with available accounts
            //
            
            for (int i = 1; i < session.getAccountManager().getCount(); i++)
            {
                //
                //  Get the account display name
                //
                
                String name = accountDisplayName(session.getAccountManager().getEntry(i));
                
                //
                //  Add the account to the list
                //
                
                accountsBox.addItem(name);
                
                //
                //  Check if no account was specified
                //
                
                if (accountToSelect == null)
                {
                    //
                    //  Check for the currently selected account
                    //
                    
                    if (session.getAccountManager().getSelection() == session.getAccountManager().getEntry(i).getUid())
                    {
                        //
                        //  Select this account
                        //
                        
                        accountsBox.setSelectedItem(name);
                    }
                }
                
                //
                //  An account was specified
                //
                
                else
                {
                    //
                    //  Check for the specified account
                    //
                    
                    if (accountToSelect.getUid() == session.getAccountManager().getEntry(i).getUid())
                    {
                        // The match is by UID, not by object, so a separately built Account with
                        // the same UID still selects the existing row.
                        accountsBox.setSelectedItem(name);
                    }
                }
            }
        }
    }
    
    /**
     * Create the dialog window
     */
    private void createWindow()
        throws Exception
    {
        //
        //  Create the application system
        //
        
        logonWindow = new SkinApplication();
        
        //
        //  Initialize the instance of the skin system
        //
        
        logonWindow.initializeSkin
        (
            session.skin, 
            this, 
            "ACCOUNT_LOGON", 
            true,
            true
        );

        //
        //  Set the box icon
        //

        logonWindow.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
            
        //
        //  Disable the control menu
        //
        
        int nativeHandle = session.nativeLink.getWindowHandle(logonWindow.getTitle());
        // The native handle is looked up by window title, so this step must come after
        // initializeSkin has set up the window.
        session.nativeLink.setControlMenu(nativeHandle, true, false);
        
        //
        //  Get the main controls
        //
        
        accountsBox = logonWindow.getSkinContentPane().findComponent
        (
            "LOGON.accounts", InstanceComboBox.class
        );
        
        // Components are found by their skin names. The later calls in this method assume every
        // named component exists in the "ACCOUNT_LOGON" skin.
        passwordField = logonWindow.getSkinContentPane().findComponent
        (
            "LOGON.password", InstancePassword.class
        );
        
        logonButton = logonWindow.getSkinContentPane().findComponent
        (
            "LOGON.logon", InstanceButton.class
        );
        
        rememberCheckBox = logonWindow.getSkinContentPane().findComponent
        (
            "LOGON.remember", InstanceCheckBox.class
        );
        // Checked by default. Automatic logon runs before show unchecks the box, so an automatic
        // logon keeps the password saved unless the account is an instance login.
        rememberCheckBox.setSelected(true);
        
        //
        //  Request focus on the password field
        //
        
        passwordField.requestFocusInWindow();
        
        //
        //  Fill out the accounts list
        //
        
        refreshAccountList(null);
        
        //
        //  Create the status control
        //
        
        InstanceLabel statusLabel = logonWindow.getSkinContentPane().findComponent
        (
            "LOGON.status", InstanceLabel.class
        );
        // The status control wraps the skin's status label. All messages from setStatusMessage and
        // LogonWorker go through it.
        statusControl = new StatusControl(statusLabel);
        
        //
        //  Register for the error status
        //
        
        Color color = session.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
        // Identity 2 must match the identity that setStatusMessage passes to setTimedStatus. If
        // the skin has no "Status.Error.Color" entry, the fallback colour is dark red (128, 0, 0).
        statusControl.registerIdentity(2, "error", color);
    }
    
    /**
     * Show a status message.
     */
    protected void setStatusMessage(String message, boolean timed)
    {
        //
        //  Set the message on the status control
        //
        
        if (timed)
        {
            // The plain status is cleared first so that the timed error under identity 2 is the
            // only text shown.
            statusControl.setStatus("");
            statusControl.setTimedStatus(2, message);
        }
        
        else
        {
            // Every message, including an empty one, is also copied to the splash.
            statusControl.setStatus(message);
        }
        
        //
        //  Also set the message on the splash
        //
        
        session.qnextApp.setSplashMessage(message);
    }
    
    /**
     * Connect to the peers which are logged on from this machine.
     */
    private void connectPeers(String list)
    {
        // The list holds colon-separated UIDs. For example, "12:34:56" with active UID 34 queries
        // peers 12 and 56. Any failure (a non-numeric token, a null list, a failed redirect) is
        // printed and ends the method, and the logon result is left unchanged.
        try
        {
            //
            //  Prepare the user ID array
            //

            ArrayList<Integer> remoteUsers = new ArrayList<Integer>();

            // StringTokenizer treats adjacent colons as one delimiter, so "12::56" yields two
            // UIDs, not an empty token.
            StringTokenizer users = new StringTokenizer(list, ":");
            int userCount = users.countTokens();
            for (int i = 0; i < userCount; ++i)
            {
                int uid = Integer.parseInt(users.nextToken());

                //
                //  Do not include the local user's UID
                //

                if (uid != session.getActiveUid())
                {
                    // The local user's UID is excluded here and again in the peer loop below.
                    remoteUsers.add(uid);
                }
            }

            //
            //  Check if there are any remote users
            //

            if (remoteUsers.size() > 0)
            {
                //
                //  Query the user information
                //

                PulseResponse peerInformationResponse =
                    (PulseResponse)session.serverLayer.userRedirect
                    (remoteUsers).getServerData();

                //
                //  Check the data
                //

                for (int i = 0; i < peerInformationResponse.peers.length; ++i)
                {
                    //
                    //  Check each user ID
                    //

                    if (peerInformationResponse.peers[i].UID != session.getActiveUid())
                    {
                        //
                        //  Prepare the information
                        //

                        String ipList = peerInformationResponse.peers[i].ipList;
                        // Only tokens[1] of the peer's IP list is used, and only for its port.
                        String[] tokens = ColonTokens.splitColon(ipList, false);

                        IpAddress ipAddress = new IpAddress(tokens[1]);

                        // A connection is made only when exactly one of these two flags is true.
                        // Example: with direct connections allowed (directLine false), an address
                        // on port 443 without a colon prefix (proxyLine true) connects. With
                        // direct connections disallowed, the same peer does not connect.
                        boolean directLine = !session.isDirectAllowed() ? true : false;
                        boolean proxyLine = (!ColonTokens.isColonPrefixed(ipList) && 
                            ipAddress.getPort() == PeerConstants.WEB_PORT_SSL) ? true : false;
                        if (directLine != proxyLine)
                        {
                            //
                            //  Connect to the peer
                            //

                            session.getProxyManager().addProxy
                            (
                                peerInformationResponse.peers[i].UID,
                                null,
                                false
                            );
                        }
                    }
                }
            }
        }

        catch (Throwable ex)
        {
            //
            //  Log exceptions in this method
            //
            
            ex.printStackTrace();
        }
    }
    
    /**
     * Perform the logon.
     */
    public int performLogon(Account account, final String password, boolean processSignOut)
    {
        //
        //  Prepare the status message
        //
        
        String statusMessage = session.skin.findStringTableEntry("logon.Authenticating");

        //
        //  Show the authentication status message
        //
        
        setStatusMessage(statusMessage, false);
        
        //
        //  Send an account login request
        //
        
        ServerResponse response = 
            session.serverLayer.accountLogin
            (
                account.getUid(), password, 
                session.getProxyFlags(), 
                new ArrayList<String>(),
                session.getNetworkPolicy().getTcpPort(), true
            );
        
        //
        //  Check for retry error code
        //
        
        if ((processSignOut) && (response.getErrorCode() == ErrorCodes.ALREADY_LOGGED_IN))
        {
            //
            //  Show signout dialog in main thread
            //

            // invokeAndWait runs the sign-out dialog on the UI thread and blocks this thread until
            // the dialog has been shown and disposed. That guarantees retryDialog is assigned
            // before resolveResponse reads it.
            Toolbox.invokeAndWait
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        retryDialog = new SignOutDialog(session, logonWindow,
                            account.getUid(), password);
                        retryDialog.show();
                        retryDialog.dispose();
                    }
                }
            );

            //
            //  Update response data
            //

            response = retryDialog.resolveResponse(response);
        }
        
        //
        //  Check the response data
        //
        
        LoginResponse responseData = (LoginResponse)response.getServerData();
        
        // Success needs error code 1 and positive session and private IDs. Code 1 with sessionID 0
        // takes the error branch and shows the server's error string.
        boolean validated = (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED);
        
        if (validated)
        {
            validated &= (responseData.sessionID > 0 && responseData.privateID > 0);
        }
        
        if (validated)
        {
            //
            //  Find the index of the account in question
            //  
            
            int index = session.getAccountManager().indexOf(account);
            
            //
            //  Save the session and private IDs
            //
            
            account.setSessionId(responseData.sessionID);
            // The session ID is stored through setSessionId and the private ID through setPrivateId.
            // AccountDialog's edit save reads them back through getSessionId and getPrivateId as the
            // session and private IDs.
            account.setPrivateId(responseData.privateID);
            account.setValidated(true);
            // Signed in; Sign out clears this so the next start does not log on automatically.
            account.setActive(true);
            
            //
            //  Set the password
            //
            
            account.setPassword(password);
            
            //
            //  Move the account directory from the install path to the application data directory
            //
            
            if (FileTools.copyDirectory
                (
                    session.getInstallPath(),
                    QnextServerCore.getAppDataDirectory(), 
                    Integer.toString(account.getUid()))
            )
            {                
                //
                //  Remove the old directory
                //
                
                FileTools.deleteDirectory(new File(session.getInstallPath() + 
                    Integer.toString(account.getUid())));
            }
            
            //
            //  Replace the account
            //
            
            session.getAccountManager().select(index);
            
            //
            // Apply the values from the server.
            //
            
            session.getConfigSyncManager().onLoginData(responseData.values);
            
            //
            // Apply the configuration from the server.
            //
            
            session.getConfigSyncManager().applyConfiguration(responseData.configurationData);
            
            //
            //  Connect the peers which are logged on from this machine.
            //
            
            connectPeers(responseData.localUsers);
            
            //
            //  Set the remember state of the password
            //
            
            if (rememberCheckBox != null)
            {
                //
                //  Save the remember state of this dialog
                //
                
                account.setPasswordSaved(rememberCheckBox.isSelected());
            }
            
            //
            //  Without a check box, remember the password
            //
            
            else
            {
                // Without a check box, the password is always saved.
                account.setPasswordSaved(true);
            }
            
            // Initialize native always on top support.
            
            session.qnextApp.setNativeAlwaysOnTop(account.isAlwaysOnTop());
            
            //
            //  Clear the password
            //
            
            new SWOP(SWOP.OP_SET_PASSWORD_TEXT, passwordField, "", true).go();
            
            // The proxy manager is reset after the account state and peer connections above are
            // set up.
            session.getProxyManager().updateExternalProxies(false);
            
            //
            //  Perform the object fixup for the account peer information.
            //
            
            account.getPeers().refreshLastSeen();
        }
        
        //
        //  Display the error status
        //
        
        else
        {
            //
            //  Check for the retry error code
            //
            
            if (response.getErrorCode() != ErrorCodes.ALREADY_LOGGED_IN)
            {
                // The error stays on screen as a timed status. Code -2029 only clears the status:
                // either the sign-out dialog has already dealt with it, or the caller (automatic
                // logon) handles the failure itself.
                setStatusMessage(response.getErrorString(), true);
            }
            
            else
            {
                setStatusMessage("", false);
            }
        }
        
        // The raw server code is returned. Callers treat 1 as success, and LogonStarter also
        // checks for -2039.
        return response.getErrorCode();
    }
    
    /**
     * Logon worker thread.
     */
    private class LogonWorker
        extends Thread
    {
        /**
         * Constructor
         */
        private LogonWorker()
        {
            //
            //  Set the thread name
            //
            
            setName("Logon worker thread");
        }
        
        /**
         * Run the worker.
         */
        @Override
        public void run()
        {
            // This runs on its own thread so the server round trip does not block the dialog. An
            // empty password does nothing except the reset in finally.
            try
            {
                //
                //  Get the password
                //
                
                String password = new String(passwordField.getPassword());
                
                //
                //  Check for a password
                //
                
                if (password.length() != 0)
                {
                    //
                    //  Get the selected account index
                    //
                    
                    int index = accountsBox.getSelectedIndex() + 1;
                    
                    //
                    //  Check for a valid selection
                    //
                    
                    if (index < 1)
                    {
                        // Set directly instead of through setStatusMessage, so the splash text is
                        // left as it was.
                        statusControl.setStatus(session.skin.findStringTableEntry
                        (
                            "logon.No_account_has_been"
                        ));
                    }
                    
                    //
                    //  Valid account
                    //
                    
                    else
                    {
                        //
                        //  Attempt to log on
                        //
                        
                        Account account = session.getAccountManager().getEntry(index);
                        // processSignOut is true here, so a -2029 reply opens the sign-out dialog
                        // instead of failing outright.
                        int result = performLogon(account, password, true);
                        
                        //
                        //  Check the result
                        //
                            
                        if (result == ErrorCodes.OPERATION_COMPLETED)
                        {
                            // Set before the window is hidden so that the windowHide listener
                            // reports success.
                            logonSucceeded = true;
                            setStatusMessage("", false);
                            new SWOP(SWOP.OP_SHOW_FRAME, logonWindow, Boolean.FALSE, true).go();
                        }
                    }
                }
            }
            finally
            {
                //
                //  Reset the logon state
                //

                // The finally block runs even if performLogon throws, so the button always comes
                // back and a new attempt can start.
                logonInProgress = false;
                new SWOP(SWOP.OP_ENABLE_COMPONENT, logonButton, Boolean.TRUE, true).go();
            }
        }
    }
}
