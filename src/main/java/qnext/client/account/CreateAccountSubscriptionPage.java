/*
 * Shows the wizard page (pane CREATE_ACCOUNT_2) with two check boxes. The qa box is bound to the
 * dialog's auto-logon flag and the email box to its save-local flag, not to numbered field values.
 * validateAndSave always returns true, so Finish, Back (to credentials) and Next (to details)
 * always proceed after copying both flags.
 */
package qnext.client.account;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServerCore;

public class CreateAccountSubscriptionPage
		extends WizardPane
{
	// DATA-->
	private QnextServerCore context;
	private AccountDialog accountDialog;

	private InstanceCheckBox emailCheckBox = null;
	private InstanceCheckBox qaCheckBox = null;
	// <--DATA

	// CONSTRUCTORS-->
	public CreateAccountSubscriptionPage ( AccountDialog accountDialog, QnextServerCore context )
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
		wizard.setWizardPane ( "CREATE_ACCOUNT_2", this );
		wizard.setControlStates ( true, true, true, true );

		qaCheckBox = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.subscribe.qa" ), InstanceCheckBox.class );
		emailCheckBox = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.subscribe.email" ), InstanceCheckBox.class );

		// Initialize
		qaCheckBox.setSelected ( accountDialog.isAutoLogon () );
		emailCheckBox.setSelected ( accountDialog.isSaveLocal () );
	}
	// <--INITIALIZATION

	// WIZARDPANE-->
	private boolean validateAndSave ()
	{
		accountDialog.setAutoLogon ( qaCheckBox.isSelected () );
		accountDialog.setSaveLocal ( emailCheckBox.isSelected () );
		return true;
	}
	@Override
	public void processFinish ()
	{
		if ( validateAndSave () ) accountDialog.startSave ();
	}
	@Override
	public void processBack ()
	{
		if ( validateAndSave () )
		{
			CreateAccountCredentialsPage pg = new CreateAccountCredentialsPage ( accountDialog, context );
			pg.initialize ();
		}
	}
	@Override
	public void processNext ()
	{
		if ( validateAndSave () )
		{
			CreateAccountDetailsPage pg = new CreateAccountDetailsPage ( accountDialog, context );
			pg.initialize ();
		}
	}
	// <--WIZARDPANE
}
