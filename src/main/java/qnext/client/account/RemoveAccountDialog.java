/*
 * Runs a dialog that deletes a stored account chosen from a combo box. The "remove" action
 * disables the button and starts a worker. For a validated account, the worker first checks the
 * typed password by logging in and straight back out. It then deletes the account's directory,
 * removes the entry from the account manager, reports the change and refills the combo box. The
 * busy flag and the finally block make sure only one removal runs at a time and that the button is
 * always restored.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import qnext.client.internal.LoginResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.protocol.ErrorCodes;

public final class RemoveAccountDialog implements ApplicationCallback
{
	// DATA-->
	private SkinDialog dialog = null;
	private QnextServerCore context;

	// SkinControl
	private InstanceComboBox accountBox = null;
	private InstancePassword passwordField = null;

	// Button
	private InstanceButton removeButton = null;

	/**
	 * Volatile because parseAction reads it and the worker thread clears it.
	 */
	private volatile boolean busy = false;
	private StatusControl statusControl = null;
	// <--DATA

	// CONSTRUCTOR-->
	public RemoveAccountDialog ( QnextServerCore context,
								 javax.swing.JFrame frame )
	{
		Skin.validateThread ();

		this.context = context;
		try
		{
			buildDialog ( frame );
		}
		catch ( Exception exc )
		{
			exc.printStackTrace ();
		}
	}
	// <--CONSTRUCTOR

	// EXTERNAL METHODS-->
	public void showAndClose ()
	{
		Skin.validateThread ();

		dialog.setVisible ( true );
		dialog.dispose ();
	}
	// <--EXTERNAL METHODS

	// INTERFACE APPLICATIONCALLBACK-->
	public void parseAction ( InstanceQuery query, String [] terms, int count )
	{
		// Break down the action
		if ( count > 2 )
		{
			if ( ( terms [ 2 ].equalsIgnoreCase ( "remove" ) ) && ( !busy ) )
			{
				busy = true;
				removeButton.setEnabled ( false );

				( new RemoveAccountWorker () ).start ();
			}
		}
	}
	// <--INTERFACE APPLICATIONCALLBACK

	// INTERNAL METHODS-->
	private void buildDialog ( javax.swing.JFrame frame )
			throws Exception
	{
		// Create the base dialog and setup all the skin components
		dialog = new SkinDialog ( context.skin, this, frame, "REMOVE_ACCOUNT", null, true, null );
		java.awt.Point loc = dialog.getLocation ();
		// Moves the dialog 20 pixels right and down from its initial position.
		dialog.setLocation ( loc.x + 20, loc.y + 20 );

		accountBox = dialog.getSkinContentPane ().findComponent ( "REMOVE_ACCOUNT.accounts", InstanceComboBox.class );
		passwordField = dialog.getSkinContentPane ().findComponent ( "REMOVE_ACCOUNT.password", InstancePassword.class );
		removeButton = dialog.getSkinContentPane ().findComponent ( "REMOVE_ACCOUNT.remove", InstanceButton.class );
		InstanceLabel statusLabel = dialog.getSkinContentPane ().findComponent ( "Status", InstanceLabel.class );
		statusControl = new StatusControl ( statusLabel );

		// Setup the status control
		java.awt.Color colorErr = context.skin.resolveColor ( "Status.Error.Color", new java.awt.Color ( 128, 0, 0 ) );
		statusControl.registerIdentity ( 2, "error", colorErr );

		// Fill in the accounts box
		reloadAccounts ();
	}

	// Assigns the new status text
	private void setStatusText ( String text, boolean error )
	{
		if ( error )
		{
			statusControl.setStatus ( "" );
			statusControl.setTimedStatus ( 2, text );
		}
		else statusControl.setStatus ( text );
	}

	// Reloads the list of accounts
	private void reloadAccounts ()
	{
		// invokeAndWait lets the worker thread call this while the combo box is rebuilt
		// synchronously on the Swing thread.
		Toolbox.invokeAndWait ( new Runnable ()
		{
			public void run ()
			{
				if ( accountBox != null )
				{
					accountBox.removeAllItems ();
					// Manager entry 0 is never listed, so combo index i always maps to manager
					// entry i + 1.
					for ( int l = 1; l < context.getAccountManager ().getCount(); l++ )
					{
						String lbl = LogonDialog.accountDisplayName ( context.getAccountManager ().getEntry ( l ) );
						accountBox.addItem ( lbl );
						// The entry whose uid equals the current ID is preselected.
						if ( context.getAccountManager ().getCurrentId() == context.getAccountManager ().getEntry ( l ).getUid () )
							accountBox.setSelectedItem ( lbl );
					}
				}
			}
		} );
	}
	// <--INTERNAL METHODS

	// NESTED CLASSES-->
	private class RemoveAccountWorker
			extends Thread
	{
		// CONSTRUCTORS-->
		private RemoveAccountWorker ()
		{
			this.setName ( "Remove account worker thread" );
		}
		// <--CONSTRUCTORS

		// THREAD-->
		@Override
		public void run ()
		{
			try
			{
				// Find the selected account
				int cb = accountBox.getSelectedIndex () + 1;
				if ( cb < 1 )
				{
					setStatusText ( context.skin.findStringTableEntry ( "removeacct.No_account_has_been" ), true );
					return;
				}
				Account acc = context.getAccountManager ().getEntry ( cb );
				// A missing entry ends the worker silently, though finally still re-enables the
				// button.
				if ( acc == null ) return;

				// Perform authentication check if necessary
				if ( acc.isValidated () )
				{
					String pwd = new String ( passwordField.getPassword () );
					( new SWOP ( SWOP.OP_SET_PASSWORD_TEXT, passwordField, "", true ) ).go ();

					// Login to check credentials
					setStatusText ( context.skin.findStringTableEntry ( "removeacct.Authenticating" ), false );
					// The login passes an empty list and false along with the proxy flags and TCP
					// port.
					ServerResponse res = context.serverLayer.accountLogin ( acc.getUid (), pwd, context.getProxyFlags (), new java.util.ArrayList<String> (), context.getNetworkPolicy ().getTcpPort (), false );
					LoginResponse lres = ( LoginResponse ) res.getServerData ();
					boolean loggedIn = ( res.getErrorCode () == ErrorCodes.OPERATION_COMPLETED );
					// Success also requires both a positive sessionID and a positive privateID in
					// the login response.
					if ( loggedIn ) loggedIn = ( ( lres.sessionID > 0 ) && ( lres.privateID > 0 ) );
					if ( !loggedIn )
					{
						setStatusText ( context.skin.findStringTableEntry ( "removeacct.The_account" ), true );
						return;
					}
					else
					{
						// Log back out
						context.serverLayer.accountLogout ( acc.getUid (), lres.sessionID, lres.privateID );
						acc.setValidated ( false );
					}
				}

				// Tell the user
				String msg = Toolbox.replaceAll (
								Toolbox.replaceAll (
										context.skin.findStringTableEntry ( "removeacct.status" ),
										"%1",
										acc.getName () ),
								"%2",
								Integer.toString ( acc.getUid () ) );
				// The plain status is emptied first; the timed status uses identity 0 rather than
				// the error identity 2.
				statusControl.setStatus ( "" );
				statusControl.setTimedStatus ( 0, msg );

				// Now actually delete
				acc.deleteRecursively ( context.getAccountDirectory ( acc ) );
				context.getAccountManager ().removeEntry( acc );
				context.notifyConfigChanged ();

				// Update the UI
				reloadAccounts ();
			}
			finally
			{
				// Runs on every exit, including early returns, so the remove button always comes
				// back.
				busy = false;

				new SWOP ( SWOP.OP_ENABLE_COMPONENT, removeButton, Boolean.TRUE, true ).go ();
			}
		}
		// <--THREAD
	}
	// <--NESTED CLASSES
}
