/*
 * Shows the first account wizard page (pane CREATE_ACCOUNT_1): username, password and its
 * confirmation, email, and a share-email check box. Each input is editable only while the dialog's
 * OK button is enabled. Next and Finish both copy the inputs into AccountDialog and go on only if
 * validateInput accepts them. Next opens the subscription page and Finish starts the save. This
 * page has no Back handler.
 */
package qnext.client.account;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServerCore;

public class CreateAccountCredentialsPage
		extends WizardPane
{
	// DATA-->
	private QnextServerCore context;
	private AccountDialog accountDialog;

	// First page
	private InstanceTextField usernameField = null;
	private InstancePassword passwordField = null;
	private InstancePassword password2Field = null;
	private InstanceTextField emailField = null;
	private InstanceCheckBox shareEmailCheckBox = null;
	// <--DATA

	// CONSTRUCTORS-->
	public CreateAccountCredentialsPage ( AccountDialog accountDialog, QnextServerCore context )
	{
		super ( accountDialog );
		this.accountDialog = accountDialog;
		this.context = context;
	}
	// <--CONSTRUCTORS

	// INITIALIZATION-->
	@Override
	public void initialize ()
	{
		Skin.validateThread ();
		wizard.setWizardPane ( "CREATE_ACCOUNT_1", this );
		// The fourth control flag follows the dialog's edit mode; the others are fixed for this
		// page.
		wizard.setControlStates ( true, false, true, accountDialog.isEditMode () );

		usernameField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.username" ), InstanceTextField.class );
		passwordField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.password" ), InstancePassword.class );
		password2Field = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.password2" ), InstancePassword.class );
		emailField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.email" ), InstanceTextField.class );
		shareEmailCheckBox = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.shareemail" ), InstanceCheckBox.class );

		// Copy in the user ID
		String val = accountDialog.getFieldValue ( 0 );
		usernameField.setText ( val );
		// The same isOkButtonEnabled check is applied to every input on this page.
		usernameField.setEnabled ( accountDialog.isOkButtonEnabled () );

		// Copy in data from the wizard
		val = accountDialog.getFieldValue ( 1 );
		passwordField.setText ( val );
		passwordField.setEnabled ( accountDialog.isOkButtonEnabled () );
		// Index -1 holds the second password entry, round-tripped like the other fields.
		val = accountDialog.getFieldValue ( -1 );
		password2Field.setText ( val );
		password2Field.setEnabled ( accountDialog.isOkButtonEnabled () );

		// Copy in the email address
		val = accountDialog.getFieldValue ( 5 );
		emailField.setText ( val );
		emailField.setEnabled ( accountDialog.isOkButtonEnabled () );

		// Plug in the email box
		val = accountDialog.getFieldValue ( 17 );
		// The stored value "0" means the box is checked; any other value leaves it unchecked,
		// matching the "0"/"1" that saveFields writes.
		shareEmailCheckBox.setSelected ( val.equalsIgnoreCase ( "0" ) );
		shareEmailCheckBox.setEnabled ( accountDialog.isOkButtonEnabled () );

		// Start on the first field
		( usernameField.getBaseComponent () ).requestFocusInWindow ();
	}
	// <--INITIALIZATION

	// WIZARDPANE-->
	private void saveFields ()
	{
		// Copy out data
		accountDialog.setFieldValue ( 0,
								accountDialog.truncate ( usernameField.getText (), 50 ) );
		// Passwords are stored untruncated, unlike the username (50) and email (255).
		accountDialog.setFieldValue ( 1,
								new String ( passwordField.getPassword () ) );
		accountDialog.setFieldValue ( -1, new String ( password2Field.getPassword () ) );
		accountDialog.setFieldValue ( 5,
								accountDialog.truncate ( emailField.getText (), 255 ) );
		accountDialog.setFieldValue ( 17,
								( shareEmailCheckBox.isSelected () ) ? ( "0" ) : ( "1" ) );
	}
	@Override
	public void processFinish ()
	{
		saveFields ();
		// A failed validation leaves the user on this page with nothing saved to the server.
		if ( accountDialog.validateInput () ) accountDialog.startSave ();
	}
	@Override
	public void processNext ()
	{
		saveFields ();
		if ( accountDialog.validateInput () )
		{
			CreateAccountSubscriptionPage pg = new CreateAccountSubscriptionPage ( accountDialog, context );
			pg.initialize ();
		}
	}
	// <--WIZARDPANE
}
