package qnext.client.account;

import qnext.client.Qnext;
import qnext.client.dialog.LogonWaitDialog;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.protocol.ErrorCodes;

/**
 * Background logon and splash handler.
 */
public class LogonStarter
{
    /**
     * Logon succeeded
     */
    private static final int RESULT_SUCCESS  = 0;
    
    /**
     * Logon failed
     */
    private static final int RESULT_FAILED   = 1;
    
    /**
     * Logon cancelled
     */
    private static final int RESULT_CANCELLED    = 2;
    
    /**
     * Show the logon wait dialog.
     */
    private LogonWaitDialog showAccountDialog(LogonDialog logonDialog, Account account, QnextServerCore session)
    {
        //
        //  Hide the Qnext splash if visible
        //

        session.qnextApp.hideSplash();

        //
        //  Create the logon wait dialog
        //

        LogonWaitDialog logonWaitDialog = new LogonWaitDialog(logonDialog, account, session);

        //
        //  Show the logon wait dialog
        //

        logonWaitDialog.showBlocking();

        //
        //  Check for a received result
        //

        if (logonWaitDialog.isResultReceived())
        {
            //
            //  Show the Qnext splash
            //

            session.qnextApp.showSplash();
        }

        //
        //  Return the dialog
        //

        return logonWaitDialog;
    }
    
    /**
     * Show the logon dialog and finish the logon.
     */
    private boolean finishLogon(LogonDialog logonDialog, QnextServerCore session)
    {
        //  Show the logon dialog
    
        logonDialog.show();
    
        //  If success, set the splash to indicate that services are being
        //  finalized.
        
        if (logonDialog.isLogonSucceeded())
        {
            // The finalizing splash appears only after a successful manual logon.
            session.qnextApp.setSplashMessage
            (
                Qnext.getString("splash.finalizing.services"));
            session.qnextApp.showSplash();
        }
                
        // Logged whether or not the logon succeeded.
        session.logProxyRequirement();

        return logonDialog.isLogonSucceeded();
    }
    
    /**
     * Try to automatically log on to the last used account.
     */
    private int tryAutoLogon(LogonDialog logonDialog, QnextServerCore session)
    {
        //
        //  Get the selected account UID
        //
        
        int MainUID = session.getAccountManager().getSelection();
        
        // A selected UID of 0 means no account is selected, so automatic logon is skipped.
        if (MainUID == 0)
        {
            return RESULT_FAILED;
        }
        
        //  Get the selected account
        
        Account account = session.getAccountManager().findEntryById(MainUID);
        
        if (account == null)
        {
            return RESULT_FAILED;
        }
        
        //  An account that signed out is not logged on automatically.

        if (!account.isActive())
        {
            return RESULT_FAILED;
        }

        //  No saved password, no automatic logon.
        
        if (account.getPassword() == null)
        {
            // Without a stored password, the logon dialog is shown instead.
            return RESULT_FAILED;
        }
        
        //  Update the splash window.
        
        session.qnextApp.setSplashMessage
        (
            Qnext.getString("splash.automatic.login"));
        
        //  Perform the logon.
        
        int errorCode = logonDialog.performLogon
        (
            account,
            account.getPassword(),
            false
        );
            
        //  Successful
        
        if (errorCode == ErrorCodes.OPERATION_COMPLETED)
        {
            //  Do not keep the password saved for an instance login.
            
            if (account.isInstanceLogin())
            {
                // An instance login's password is used for this session but not kept saved.
                account.setPasswordSaved(false);
            }
            
            // On success, the proxy requirement is logged on both the direct path and the
            // wait-dialog path.
            session.logProxyRequirement();
            
            //
            //  Set the message to show we're finalizing services.
            //
            
            session.qnextApp.setSplashMessage
            (
                Qnext.getString("splash.finalizing.services"));
            
            // A -2029 reply is not handled here, because processSignOut was false. It falls
            // through to RESULT_FAILED and the logon dialog is shown.
            return RESULT_SUCCESS;
        }
        
        //  Show the logon wait window for this error code.
        
        else if (errorCode == ErrorCodes.LOGIN_DISABLED)
        {
            //  show the logon wait window.
        
            LogonWaitDialog waitDialog = showAccountDialog(logonDialog, account,
                session);
        
            //  If the user cancelled, return RESULT_CANCELLED
        
            if (waitDialog.isResultReceived() == false)
            {
                // Closing the wait dialog without a result counts as a cancellation. startLogon
                // then reports false without showing the logon dialog.
                return RESULT_CANCELLED;
            }

            //  Otherwise, we get a logon status.
        
            else
            {
                //  Failed, return RESULT_FAILED
                
                if (waitDialog.isLogonOk() == false)
                {
                    // A received failure shows the logon dialog, just like any other failed
                    // automatic logon.
                    return RESULT_FAILED;
                }
                
                //  Successfully logged on; do not keep the password saved
                //  for an instance login.
                
                else
                {
                    if (account.isInstanceLogin())
                    {
                        account.setPasswordSaved(false);
                    }
                    
                    session.logProxyRequirement();

                    //
                    //  Set the message to show we're finalizing services.
                    //

                    session.qnextApp.setSplashMessage(Qnext.getString("splash.finalizing.services"));
                    
                    //  Return to continue processing.
                    
                    return RESULT_SUCCESS;
                }
            }
        }
        
        //  Logon failure, return RESULT_FAILED ...
        
        return RESULT_FAILED;
    }
    
    /**
     * Start the logon dialog.
     */
    public void startLogon(QnextServerCore session)
    {
        //  Create the logon dialog
        
        LogonDialog logonDialog = new LogonDialog(session);
        
        //  Try to log on automatically.
        
        int autoLogonResult = tryAutoLogon(logonDialog, session);
        
        //  Logon was cancelled.
        
        if (autoLogonResult == RESULT_CANCELLED)
        {
            //  Tell the dialog that we cancelled
            
            session.qnextApp.logonCheckComplete(false);
        }
            
        //  Logon or authentication failed, show the dialog.
        
        else if (autoLogonResult == RESULT_FAILED)
        {
            //  Hide the splash screen because we're showing the logon dialog.
        
            session.qnextApp.hideSplash();
        
            //  Start the logon
        
            finishLogon(logonDialog, session);
        }
        
        //  Successful autologon
        
        else
        {
            //  Notify that we completed
            
            session.qnextApp.logonCheckComplete(true);
        }
    }
}
