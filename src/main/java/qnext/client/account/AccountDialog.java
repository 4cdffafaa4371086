package qnext.client.account;

import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JFrame;

import qnext.client.internal.LoginResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

/**
 * Create or edit account wizard
 *
 */
public final class AccountDialog
    extends Wizard
{
    /**
     * Minimum password length
     */
    private static final int MIN_PASSWORD_LENGTH    = 6;
    
    /**
     * Maximum field length
     */
    private static final int MAX_FIELD_LENGTH   = 32;
    
    /**
     * Minimum username length
     */
    private static final int MIN_USERNAME_LENGTH = 3;
    
    /**
     * Maximum password length
     */
    private static final int MAX_PASSWORD_LENGTH    = 32;
    
    /**
     * Confirm field index
     */
    protected static final int CONFIRM_FIELD_INDEX  = -1;
    
    /**
     * Client session manager
     */
    private QnextServerCore session  = null;
    
    /**
     * Logon callback
     */
    private LogonDialog logonCallback   = null;
    
    /**
     * List of editable fields
     */
    private String[] fieldValues    = new String[18];
    
    /**
     * Confirm field value
     */
    private String confirmValue = "";
    
    /**
     * Edit mode
     */
    private boolean editMode   = false;
    
    /**
     * Saving state
     */
    private boolean saving  = false;
    
    /**
     * Account being updated
     */
    Account account = null;
    
    /**
     * Auto logon state
     */
    private boolean autoLogon   = true;
    
    /**
     * Save local state
     */
    private boolean saveLocal   = true;
    
    /**
     * Constructor
     */
    public AccountDialog(QnextServerCore sessionManager, JFrame parent, boolean edit)
    {
        //
        //  Construct the parent class
        //
        
        super(sessionManager.skin, parent, sessionManager.skin.findStringTableEntry
        (
            edit ? "edit.account" : "create.account"), new Dimension
            (
                sessionManager.skin.findIntegerTableEntry
                (
                    "PS.CREATE_ACCOUNT.width", 
                    390
                ),
                sessionManager.skin.findIntegerTableEntry
                (
                    "PS.CREATE_ACCOUNT.height", 
                    408
                )
            )
        );
        
        // Construction and show must run on the skin's thread. The SaveWorker and the background
        // load then run on other threads.
        Skin.validateThread();
                
        //
        //  Save the session
        //
        
        this.session = sessionManager;
        
        //
        //  Save the edit mode state
        //
        
        this.editMode = edit;
        
        //
        //  Initialize the data fields
        //
        
        for (int i = 0; i < fieldValues.length; ++i)
        {
            // Every field starts as "" so that validation length checks and updates never meet
            // null. Index 0 is the user name and index 1 is the password.
            fieldValues[i] = "";
        }
        
        //
        //  Check for edit mode
        //
        
        if (edit)
        {
            //
            //  Fill out the data fields
            //
            
            loadAccountForEdit(true);
        }
    }
    
    /**
     * Constructor
     */
    public AccountDialog(QnextServerCore sessionManager, JFrame parent, LogonDialog callback)
    {
        //
        //  Construct this copy of the create account dialog
        //
        
        this(sessionManager, parent, false);
        
        //
        //  Save the callback
        //
        
        this.logonCallback = callback;
    }
    
    /**
     * Show the dialog.
     */
    @Override
    public void show()
    {
        // A fresh credentials page is built on every show, including the re-show after a failed
        // update.
        Skin.validateThread();

        //
        //  Create the first page
        //
        
        CreateAccountCredentialsPage page = new CreateAccountCredentialsPage(this, session);
        page.initialize();
        
        //
        //  Initialize disabled buttons if needed
        //
        
        if (!isOkButtonEnabled())
        {
            // In edit mode the constructor disables OK until the background load finishes.
            // Navigation stays disabled too, until loadAccountDetails re-enables it in its finally
            // block.
            setControlStates(false, false, false, false);
        }
        
        //
        //  Show the dialog
        //
        
        super.show();
        
        //
        //  Fix up any instances of a sized window in the dialog
        //
        
        SkinWindow.updateSizedWindow(dialog, true, true);
    }
    
    /**
     * Hide the dialog.
     */
    @Override
    public void hide()
    {
        super.hide();
        // Disposed on every hide.
        dispose();
    }
    
    /**
     * Get the edit mode state.
     */
    protected boolean isEditMode()
    {
        return editMode;
    }
    
    /**
     * Set the enabled state of the OK button.
     */
    protected void setOkButtonEnabled(boolean state)
    {
        // Called both from the UI thread and from the background load thread.
        new SWOP(SWOP.OP_ENABLE_DIALOG, dialog, Boolean.valueOf(state), true).go();
    }
    
    /**
     * Get the enabled state of the OK button.
     */
    protected boolean isOkButtonEnabled()
    {
        // This reports the dialog's enabled state, which setOkButtonEnabled sets.
        return dialog.isEnabled();
    }
    
    /**
     * Get the auto logon state.
     */
    protected boolean isAutoLogon()
    {
        return autoLogon;
    }
    
    /**
     * Set the auto logon state.
     */
    protected void setAutoLogon(boolean state)
    {
        autoLogon = state;
    }
    
    /**
     * Get the save local state.
     */
    protected boolean isSaveLocal()
    {
        return saveLocal;
    }
    
    /**
     * Set the save local state.
     */
    protected void setSaveLocal(boolean state)
    {
        saveLocal = state;
    }
    
    /**
     * Get a field value.
     */
    protected String getFieldValue(int index)
    {
        // CONFIRM_FIELD_INDEX (-1) maps to the separate confirmation value. Any other index
        // outside 0..17 throws ArrayIndexOutOfBoundsException.
        return (index == CONFIRM_FIELD_INDEX ? confirmValue : fieldValues[index]);
    }
    
    /**
     * Set a field value.
     */
    protected void setFieldValue(int index, String value)
    {
        // Same mapping as getFieldValue. The confirmation value is never stored in fieldValues, so
        // it is never sent to the server.
        if (index == CONFIRM_FIELD_INDEX)
        {
            confirmValue = value;
        }
        
        else
        {
            fieldValues[index] = value;
        }
    }
    
    /**
     * Validate the input fields.
     */
    protected boolean validateInput()
    {
        //
        //  Get the validation error
        //
        
        String validationError = getValidationError();
        
        //
        //  Check for a validation error
        //
        
        if (validationError != null)
        {
            //
            //  Show the validation error
            //
            
            setError(validationError);
        }
        
        //
        //  Return the validation state
        //

        return validationError == null;
    }
    
    /**
     * Get the validation error.
     */
    private String getValidationError()
    {
        //
        //  Get the field values
        //
        
        String userName = getFieldValue(0);
        String passWord = getFieldValue(1);
        String confirmationName = getFieldValue(CONFIRM_FIELD_INDEX);
        
        //
        //  Check the user name
        //
        
        if ((userName.length() < MIN_USERNAME_LENGTH) || (userName.length() > MAX_FIELD_LENGTH))
        {
            // The user name must be 3 to 32 characters inclusive. "ab" fails, with %1 replaced by
            // "3" and %2 by "32" in the skin message.
            return Toolbox.replaceAll(Toolbox.replaceAll
            (
                session.skin.findStringTableEntry("create.Username_length"), "%1", 
                Integer.toString(MIN_USERNAME_LENGTH)), "%2", Integer.toString(MAX_FIELD_LENGTH)
            );
        }
        
        //
        //  Validate the user name
        //
        
        if (userName.indexOf('\'') >= 0 || userName.indexOf('"') >= 0 || userName.indexOf('%') >= 0)
        {
            // A user name may not contain a single quote, a double quote or a percent sign.
            return session.skin.findStringTableEntry("create.Username_contains");
        }
        
        //
        //  Check the password length
        //
        
        if ((passWord.length() < MIN_PASSWORD_LENGTH) || (passWord.length() > MAX_PASSWORD_LENGTH))
        {
            // The password must be 6 to 32 characters inclusive. "abc12" (5 characters) fails, and
            // "abc123" passes this step.
            return Toolbox.replaceAll(Toolbox.replaceAll
            (
                session.skin.findStringTableEntry("create.Password_length"), "%1", 
                Integer.toString(MIN_PASSWORD_LENGTH)), "%2", Integer.toString(MAX_PASSWORD_LENGTH)
            );
        }
        
        //
        //  Check the confirmation name
        //
        
        if ((confirmationName.length() < MIN_PASSWORD_LENGTH) ||
            (confirmationName.length() > MAX_PASSWORD_LENGTH)
        )
        {
            // The confirmation's length is checked before equality, so a short confirmation
            // reports its length, not a mismatch.
            return Toolbox.replaceAll(Toolbox.replaceAll
            (
                session.skin.findStringTableEntry("create.Confirm_length"), "%1", 
                Integer.toString(MIN_PASSWORD_LENGTH)), "%2", Integer.toString(MAX_PASSWORD_LENGTH)
            );
        }
        
        //
        //  Check the password and confirmation
        //
        
        if (!passWord.equals(confirmationName))
        {
            // The comparison is exact and case-sensitive.
            return session.skin.findStringTableEntry("create.Password_and_Confirmation");
        }
        
        //
        //  Ensure that the user and password differ
        //
        
        if (userName.equals(passWord))
        {
            // Also case-sensitive, so user "Alpha1" with password "alpha1" passes.
            return session.skin.findStringTableEntry("create.Password_must_differ");
        }
        
        //
        //  Valid values
        //
        
        return null;
    }
    
    /**
     * Truncate input data to the maximum length.
     */
    protected String truncate(String data, int length)
    {
        // Returns the string unchanged up to the limit. truncate("abcdefgh", 5) returns "abcde". A
        // negative length throws from substring.
        if (data.length() <= length)
        {
            return data;
        }
        
        else
        {
            return data.substring(0, length);
        }
    }
    
    /**
     * Start the account save process.
     */
    protected void startSave()
    {
        Skin.validateThread();

        // The flag blocks a second save while one is running. SaveWorker clears it in finally,
        // whatever the outcome.
        if (saving == false)
        {
            //
            //  Prevent duplicate saves
            //
            
            saving = true;
            
            //
            //  Disable the navigation buttons
            //
            
            setControlStates(false, false, false, false);
            
            //
            //  Create and start the creation worker
            //
            
            SaveWorker worker = new SaveWorker(this);
            // The save runs off the UI thread because it makes one or more blocking server calls.
            worker.start();
        }
    }
    
    /**
     * Worker thread to create the account.
     */
    private class SaveWorker
        extends Thread
    {
        /**
         * Owner page
         */
        private AccountDialog owner; 
        
        /**
         * Constructor
         */
        private SaveWorker(AccountDialog page)
        {
            //
            //  Set the thread name
            //
            
            setName("Account creation worker thread");
            
            //
            //  Save the owner
            //
            
            this.owner = page;
        }
        
        /**
         * Run the creator.
         */
        @Override
        public void run()
        {
            // Edit mode updates the current account with the session and private IDs stored during
            // logon. Create mode registers an account if none is pending
            // and then logs in to fill out its details.
            try
            {
                //
                //  Prepare the user name and password
                //
                
                String userName = getFieldValue(0);
                // The password is read from field 1, which validation has already required to
                // equal the confirmation.
                String pwd = getFieldValue(1);
                
                //
                //  Check for edit mode
                //
                
                if (editMode)
                {
                    //
                    //  Get the current account
                    //
                    
                    Account account = 
                        session.getAccountManager().getCurrentEntry();
                    
                    //
                    //  Update the status message
                    //
                    
                    owner.setStatus(session.skin.findStringTableEntry
                    (
                        "create.Updating_account_user"));
                    
                    //
                    //  Attempt to update the account in question
                    //
                    
                    ServerResponse response = session.serverLayer.accountUpdate
                    (
                        account.getUid(), account.getSessionId(), 
                        account.getPrivateId(), fieldValues
                    );
                    
                    //
                    //  Check the account update status
                    //
                    
                    boolean accountUpdated = false;
                    
                    //
                    //  Check for a successful update
                    //
                    
                    if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
                    {
                        //
                        //  Set the update state
                        //
                        
                        accountUpdated = ((Boolean)response.getServerData()).booleanValue();
                    }
                    
                    //
                    //  Update the status message
                    //
                    
                    owner.setStatus(session.skin.findStringTableEntry
                    (
                        "create.Synchronizing"));
                    
                    //
                    //  Load the current account data
                    //
                    
                    loadAccountForEdit(false);
                    
                    //
                    //  Check for a successful account update
                    //
                    
                    if (accountUpdated == false)
                    {
                        //
                        //  Display the error message
                        //
                        
                        setError(response.getErrorString());
                        
                        //
                        //  Re-enable the navigation buttons
                        //
                        
                        new SWOP(SWOP.OP_SHOW_WIZARD, owner, Boolean.TRUE, true).go();
                    }
                    
                    //
                    //  Account data was changed
                    //
                    
                    else
                    {
                        //
                        //  Synchronize the account description
                        //
                        
                        account.searchAndUpdateDescription(true);
                        
                        //
                        //  Update the local account data from the field values
                        //
                        
                        account.setEupEnabled(isSaveLocal());
                        // Local flags are copied only after the server has accepted the update.
                        account.setQuickAccessPanel(isAutoLogon());
                        account.setPassword(pwd);
                        
                        //
                        //  Check for a name change
                        //
                        
                        boolean accountNameChanged = account.getName().equals(fieldValues[0])
                            ? false : true;
                            
                        //
                        //  Account name was changed
                        //
                        
                        if (accountNameChanged)
                        {
                            //
                            //  Update the local record
                            //
                            
                            account.setName(fieldValues[0]);
                            
                            //
                            //  Get the first peer node of the current account
                            //
                            
                            PeerNode peer = session.getAccountManager().getCurrentEntry().getPeers().getWorldNode();
                            
                            //
                            //  Stop the peer threads
                            //
                            
                            peer.threads.shutdownThreads(true, true, false);
                            
                            //
                            //  Reconnect the peer
                            //
                            
                            session.startReconnect(peer);
                            
                            //
                            //  Update the name on the peer record
                            //
                            
                            int uid = account.getUid();
                            // The user's own peer record is found by UID. If none exists, the
                            // rename is kept only on the Account.
                            PeerNode peer2 = account.getPeers().findNodeByUid(uid);
                            if (peer2 != null)
                            {
                                //
                                //  Update the peer record
                                //
                                
                                peer2.setName(account.getName());
                                // Listeners are told about the renamed node before the tools and
                                // status bar are refreshed.
                                session.notifyNodeChanged(peer2);
                                
                                //
                                //  Update the tools and the status
                                //
                                
                                session.getLiveContent().updateTools();
                                session.qnextApp.updateStatus();
                            }
                        }
                        
                        //
                        //  Show the account updated status
                        //
                        
                        String statusMessage2 =
                            Toolbox.replaceAll(Toolbox.replaceAll(session.skin.findStringTableEntry
                            (
                                "create.Update"), "%1", account.getName()), "%2", 
                            Integer.toString(account.getUid()));

                        // The name shown here is the one just stored on the account.
                        owner.setStatus(statusMessage2);
                        
                        //
                        //  Update the navigation buttons
                        //
                        
                        new SWOP(SWOP.OP_SHOW_WIZARD, owner, Boolean.FALSE, true).go();
                        
                        //
                        //  Save the configuration data
                        //
                        
                        session.notifyConfigChanged();
                    }
                }
                
                //
                //  Registering a new user
                //
                
                else
                {
                    //
                    //  Check whether the account still needs registering
                    //
                    
                    boolean registered = false;
                    // The account field outlives a single save. If an earlier registration
                    // succeeded but the later update failed, it is still set, and only
                    // verifyAndUpdate is retried. "unregistered" records whether this run tried to
                    // register.
                    boolean unregistered = (account == null) ? true : false;
                    
                    //
                    //  Register the account if there is none yet
                    //
                    
                    if (account == null)
                    {
                        //
                        //  Update the status message
                        //
                        
                        owner.setStatus(session.skin.findStringTableEntry
                        (
                            "create.Registering_account"));
                        
                        //
                        //  Try to register an account
                        //
                        
                        ServerResponse response = session.serverLayer.accountRegister
                        (
                            userName, 
                            pwd
                        );
                        
                        //
                        //  Get the resulting UID
                        //
                        
                        Integer responseData = (Integer)response.getServerData();
                        
                        //
                        //  Check for a successful creation and UID
                        //
                        
                        registered = ((response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) && (responseData != null) &&
                            (responseData.intValue() > 0)) ? true : false;
                        
                        //
                        //  Account registered
                        //
                        
                        if (registered)
                        {
                            //
                            //  Create the new account record
                            //
                            
                            account = new Account(session.getAccountManager());
                            
                            //
                            //  Add the account to the list of accounts
                            //
                            
                            session.getAccountManager().addEntry(account);
                            
                            //
                            //  Set the account fields
                            //
                            
                            account.setName(userName);
                            // The UID comes from the registration reply.
                            account.setUid(responseData);
                            account.setEupEnabled(isSaveLocal());
                            account.setQuickAccessPanel(isAutoLogon());
                            
                            //
                            //  Select the account in the logon dialog
                            //
                            
                            Toolbox.invokeAndWait
                            (
                                new Runnable()
                                {
                                    // Run through invokeAndWait because selectAccount requires the
                                    // UI thread. The account is selected in the logon list before
                                    // the configuration is saved.
                                    public void run()
                                    {
                                        if (logonCallback != null)
                                        {
                                            // selectAccount also clears the logon password field.
                                            logonCallback.selectAccount(account);
                                        }
                                    }
                                }
                            );
                            
                            //
                            //  Save the account to the file
                            //
                            
                            session.notifyConfigChanged();
                        }
                        
                        //
                        //  Error while creating the account
                        //
                        
                        else
                        {
                            //
                            //  Display the error message
                            //
                            
                            setError(response.getErrorString());
                            
                            //
                            //  Re-enable the navigation buttons
                            //
                            
                            new SWOP(SWOP.OP_SHOW_WIZARD, owner, Boolean.TRUE, true).go();
                        }
                    }
                    
                    //
                    //  Check for a valid account
                    //
                    
                    if ((unregistered == false) || 
                        ((unregistered == true) && (registered == true)))
                    {
                        //
                        //  Update the status message
                        //
                        
                        owner.setStatus(session.skin.findStringTableEntry
                        (
                            "create.Updating_new_account"));
                        
                        //
                        //  Update the newly created account
                        //
                        
                        if (verifyAndUpdate(account, pwd))
                        {
                            //
                            //  Show the account added status
                            //
                            
                            String statusMessage =
                                Toolbox.replaceAll(Toolbox.replaceAll(session.skin.findStringTableEntry
                                (
                                    "create.Account_added"), "%1", account.getName()), "%2", 
                                Integer.toString(account.getUid()));
                            
                            // A successful create always reports through the logon dialog's status
                            // line.
                            logonCallback.setStatusMessage(statusMessage, false);
                            
                            //
                            //  Update the navigation buttons
                            //
                            
                            new SWOP(SWOP.OP_SHOW_WIZARD, owner, Boolean.FALSE, true).go();
                            
                            //
                            //  Prevent accidental use of the left behind account
                            //
                            
                            account = null;
                        }
                        
                        else
                        {
                            //
                            //  Re-enable the navigation buttons
                            //
                            
                            new SWOP(SWOP.OP_SHOW_WIZARD, owner, Boolean.TRUE, true).go();
                        }
                    }
                }
            }
            
            finally
            {
                //
                //  Release the saving flag
                //
                
                saving = false;
            }
        }
    }
    
    /**
     * Actually verify and update the new account on the server.
     */
    private boolean verifyAndUpdate(Account account, String pwd)
    {
        //
        //  Try to log on to the new account
        //
        
        ServerResponse response = session.serverLayer.accountLogin
        (
            account.getUid(), pwd, 
            session.getProxyFlags(), 
            new ArrayList<String>(),
            session.getNetworkPolicy().getTcpPort(), false
        );
        
        //
        //  Check the response data
        //
        
        LoginResponse responseData = (LoginResponse)response.getServerData();
        
        // Login validity uses the same rule as LogonDialog.performLogon: code 1 and positive
        // session and private IDs.
        boolean validated = (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED);
        
        if (validated)
        {
            validated &= (responseData.sessionID > 0 && responseData.privateID > 0);
        }
        
        //
        //  Check for a successful authentication
        //
        
        if (validated)
        {
            //
            //  Try to update the new account
            //
            
            ServerResponse response2 = session.serverLayer.accountUpdate
            (
                account.getUid(),
                responseData.sessionID,
                responseData.privateID,
                fieldValues
            );
            
            //
            //  Check the response
            //
            
            if (response2.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
            {
                // The update counts only when the reply code is 1 and its data is Boolean true.
                validated = ((Boolean)response2.getServerData()).booleanValue();
                
                if (!validated)
                {
                    setError(response2.getErrorString());
                }
            }
            
            //
            //  Error in the operation
            //
            
            else
            {
                //
                //  Set the validated state to false
                //
                
                validated = false;
                
                //
                //  Display the error message
                //
                
                setError(response2.getErrorString());
            }
            
            //
            //  Log out of the session used for the update
            //
            
            session.serverLayer.accountLogout
            (
                account.getUid(),
                responseData.sessionID,
                responseData.privateID
            );
        }
        
        else
        {
            //
            //  Display the error message
            //
            
            setError(response.getErrorString());
        }
        
        // False when the login or the update failed. Either way, a session opened by the login has
        // already been logged out above.
        return validated;
    }
    
    /**
     * Load the current account data for another thread.
     */
    private void loadAccountDetails()
    {
        // This may run on the background task thread or on SaveWorker's thread, never needing the
        // UI thread. The search is keyed by the current account's UID.
        try
        {
            //
            //  Get the current account
            //
            
            Account account = 
                session.getAccountManager().getCurrentEntry();
            
            //
            //  Create the account search request
            //
            
            AccountSearchRequest[] criteria =
                new AccountSearchRequest[] { new AccountSearchRequest
                (
                    Integer.toString(account.getUid()), 1, 1, 
                    1)
                };
            
            //
            //  Result records
            //
            
            DataRecord[] accountRecords = null;
            
            //
            //  Query the account records
            //
            
            ServerResponse response = session.serverLayer.userSearch
            (
                criteria, 
                false
            );
            
            //
            //  Check for a successful query operation
            //
            
            if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
            {
                //
                //  Get the result data
                //
                
                accountRecords = (DataRecord[])response.getServerData();
            }
            
            //
            //  Check for an error status
            //
            
            if (accountRecords == null)
            {
                // Early returns still run the finally block, so OK and navigation come back even
                // when nothing loaded.
                return;
            }
            
            //
            //  Check for a single record result
            //
            
            if (accountRecords.length != 1)
            {
                // Anything other than exactly one record leaves the fields as they were.
                return;
            }
            
            //
            //  Load the field values
            //
            
            //  User name
            
            setFieldValue(0, accountRecords[0].getValue2());
            
            //  Password
            
            setFieldValue(1, account.getPassword());
            
            //  Password confirmation
            
            setFieldValue(CONFIRM_FIELD_INDEX, account.getPassword());
            
            // Indices 2 to 17 take getValue3 to getValue18 in order, except index 15 takes
            // getValue17 and index 16 takes getValue16.
            setFieldValue(2, accountRecords[0].getValue3());
            setFieldValue(3, accountRecords[0].getValue4());
            setFieldValue(4, accountRecords[0].getValue5());
            setFieldValue(5, accountRecords[0].getValue6());
            setFieldValue(6, accountRecords[0].getValue7());
            setFieldValue(7, accountRecords[0].getValue8());
            setFieldValue(8, accountRecords[0].getValue9());
            setFieldValue(9, accountRecords[0].getValue10());
            setFieldValue(10, accountRecords[0].getValue11());
            setFieldValue(11, accountRecords[0].getValue12());
            setFieldValue(12, accountRecords[0].getValue13());
            setFieldValue(13, accountRecords[0].getValue14());
            setFieldValue(14, accountRecords[0].getValue15());
            setFieldValue(15, accountRecords[0].getValue17());
            setFieldValue(16, accountRecords[0].getValue16());
            setFieldValue(17, accountRecords[0].getValue18());
        }

        finally
        {
            //
            //  Enable the OK button
            //

            setOkButtonEnabled(true);

            //
            //  Re-enable the navigation buttons
            //

            new SWOP(SWOP.OP_SHOW_WIZARD, AccountDialog.this, Boolean.TRUE, true).go();
        }
    }
    
    /**
     * Prepare to edit an existing account.
     */
    private void loadAccountForEdit(boolean background)
    {
        //
        //  Check if edit mode is not enabled
        //
        
        if (!editMode)
        {
            // Loading applies only to edit mode.
            return;
        }
        
        //
        //  Check if there is no current account
        //
        
        if (session.getAccountManager().hasPrevious() == false)
        {
            // Without a current account, the fields stay "" and OK keeps its current state.
            return;
        }
        
        //
        //  Run this in a different thread
        //
        
        if (background)
        {
            //
            //  Disable the OK button
            //
            
            setOkButtonEnabled(false);
            
            //
            //  Set the default auto login state
            //
            
            setAutoLogon(session.getAccountManager().getCurrentEntry().isQuickAccessPanel());
            
            //
            //  Set the default save local state
            //
            
            setSaveLocal(session.getAccountManager().getCurrentEntry().isEupEnabled());
            
            //
            //  Create and start the worker thread
            //
            
            new BackgroundTask("Get Account Details", true)
            {
                // This task loads the server values. The auto-logon and save-local defaults above
                // were set synchronously before it started.
                @Override
                public void performTask()
                {
                    //
                    //  Load the account details
                    //
                    
                    loadAccountDetails();
                }
            }.start();
        }
        
        //
        //  Run this in the same thread
        //
        
        else
        {
            //
            //  Load the account details
            //
            
            loadAccountDetails();
        }
    }
}
