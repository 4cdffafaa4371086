/*
 * Runs a dialog that adds an account by its numeric user ID. The "add" action disables the add
 * button and starts a background worker. The worker parses the ID, rejects one the account manager
 * already holds, asks the server for the account name, then creates and registers the Account and
 * hides the dialog. The "search" action opens an AccountSearchDialog and copies the chosen
 * record's first value into the ID field. Callers construct the dialog, call showAndClose, then
 * read getRetrievedAccount, which stays null unless a lookup succeeded.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

public final class AddAccountDialog implements ApplicationCallback
{
	// DATA-->
	private SkinDialog dialog = null;
	private QnextServerCore context;

	// SkinControl
	private InstanceTextField accountField = null;

	// Button
	private InstanceButton addButton = null;

	/**
	 * Set on the UI path in parseAction and cleared by the worker thread, so it is volatile; it
	 * keeps a second add from starting while one is running.
	 */
	private volatile boolean busy = false;
	/**
	 * Written only by the worker, and only after the new account has been added to the account
	 * manager.
	 */
	private Account retrievedAccount = null;
	private StatusControl statusControl = null;
	// <--DATA

	// CONSTRUCTOR-->
	public AddAccountDialog ( QnextServerCore context,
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

		// The dialog is disposed as soon as setVisible returns; on success the worker hides it
		// through setRetrievedAccount.
		dialog.setVisible ( true );
		dialog.dispose ();
	}
	// <--EXTERNAL METHODS

	// INTERFACE APPLICATIONCALLBACK-->
	public void parseAction ( InstanceQuery query, String [] terms, int count )
	{
		Skin.validateThread ();

		// Break down the action
		if ( count > 2 )
		{
			if ( terms [ 2 ].equalsIgnoreCase ( "add" ) )
			{
				// A click while a worker is already running is ignored rather than queued.
				if ( !busy )
				{
					busy = true;
					addButton.setEnabled ( false );

					( new RetrieveAccountWorker () ).start ();
				}
			}
			else if ( terms [ 2 ].equalsIgnoreCase ( "search" ) )
			{
				// Get a search dialog
				String title = context.skin.findStringTableEntry ( "search.title" );
				String header = context.skin.findStringTableEntry ( "search.header.retrieve" );
				String source = context.skin.findStringTableEntry ( "search.help.account" );
				AccountSearchDialog dlg = new AccountSearchDialog ( context, dialog, title, header, source );
				dlg.showAndDispose ();

				// Transfer the selection if any
				DataRecord sel = dlg.getSelected ();
				if ( sel != null )
				{
					// Only the record's first value is copied, and only when the search returned a
					// selection.
					accountField.setText ( sel.getValue1 () );
					addButton.requestFocusInWindow ();
				}
			}
		}
	}
	// <--INTERFACE APPLICATIONCALLBACK

	// ACCESSORS-->
	protected Account getRetrievedAccount ()
	{
		return retrievedAccount;
	}
	/**
	 * Called from the worker thread, so the dialog is hidden through a SWOP (OP_SHOW_DIALOG with
	 * FALSE) instead of a direct setVisible call.
	 */
	private void setRetrievedAccount ( Account retrievedAccount )
	{
		this.retrievedAccount = retrievedAccount;

		// Close the dialog
		( new SWOP ( SWOP.OP_SHOW_DIALOG, dialog,
					 Boolean.FALSE, true ) ).go ();
	}
	// <--ACCESSORS

	// INTERNAL METHODS-->
	private void buildDialog ( javax.swing.JFrame frame )
			throws Exception
	{
		// Create the base dialog and setup all the skin components
		dialog = new SkinDialog ( context.skin, this, frame, "ADD_ACCOUNT", null, true, null );
		accountField = dialog.getSkinContentPane ().findComponent ( "ADD_ACCOUNT.account", InstanceTextField.class );
		addButton = dialog.getSkinContentPane ().findComponent ( "ADD_ACCOUNT.add", InstanceButton.class );
		InstanceLabel statusLabel = dialog.getSkinContentPane ().findComponent ( "Status", InstanceLabel.class );
		statusControl = new StatusControl ( statusLabel );

		// Setup the status control
		Color colorErr = context.skin.resolveColor ( "Status.Error.Color", new Color ( 128, 0, 0 ) );
		// Identity 2 is the error style that setStatusText uses for failures.
		statusControl.registerIdentity ( 2, "error", colorErr );
	}

	// Assigns the new status text
	private void setStatusText ( String text, boolean error )
	{
		if ( error )
		{
			// The plain status is emptied first so that only the timed error message shows.
			statusControl.setStatus ( "" );
			statusControl.setTimedStatus ( 2, text );
		}
		else statusControl.setStatus ( text );
	}
	// <--INTERNAL METHODS

	// NESTED CLASSES-->
	private class RetrieveAccountWorker
			extends Thread
	{
		// CONSTRUCTORS-->
		private RetrieveAccountWorker ()
		{
			this.setName ( "Retrieve account worker thread" );
		}
		// <--CONSTRUCTORS

		// THREAD-->
		@Override
		public void run ()
		{
			try
			{
				// Parse the value
				int uid = 0;
				String msg;
				try
				{
					// The text is trimmed before parsing, so " 1234 " gives 1234, while "abc" or
					// an empty field throws NumberFormatException and shows the invalid-format
					// message.
					uid = Integer.valueOf ( accountField.getText ().trim () ).intValue ();
					// An ID that is already known is rejected locally, without any server request.
					if ( context.getAccountManager ().findEntryById( uid ) == null )
					{
						// Query the server for the name
						setStatusText ( context.skin.findStringTableEntry ( "addacct.Querying_server_for" ), false );
						ServerResponse res = context.serverLayer.userName ( uid );
						if ( res.getErrorCode () == ErrorCodes.OPERATION_COMPLETED )
						{
							// On success the server data is the account name, cast to String.
							String name = ( String ) ( res.getServerData () );
							Account acc = new Account ( context.getAccountManager () );
							// The entry is added to the manager before its name and ID are set.
							context.getAccountManager ().addEntry( acc );
							acc.setName ( name );
							acc.setUid ( uid );

							// Tell the application about the change
							context.notifyConfigChanged ();

							// Now we are done
							setRetrievedAccount ( acc );
						}
						else
						{
							// Error out
							msg = context.skin.findStringTableEntry ( "addacct.Unable_to_access_an" );
							// The %1 placeholder in the message is replaced by the ID, e.g. 1234.
							msg = Toolbox.replaceAll ( msg, "%1", Integer.toString ( uid ) );
							setStatusText ( msg, true );
						}
					}
					else
					{
						// Error out
						setStatusText ( context.skin.findStringTableEntry ( "addacct.The_account_already" ), true );
					}
				}
				catch ( NumberFormatException exc )
				{
					// Error out
					setStatusText ( context.skin.findStringTableEntry ( "addacct.Invalid_format_for_an" ), true );
				}
			}
			finally
			{
				// This runs on every exit, including unexpected exceptions, so busy is cleared and
				// the button is re-enabled through a SWOP off the UI thread.
				busy = false;
				( new SWOP ( SWOP.OP_ENABLE_COMPONENT, addButton, Boolean.TRUE, true ) ).go ();
			}
		}
		// <--THREAD
	}
	// <--NESTED CLASSES
}
