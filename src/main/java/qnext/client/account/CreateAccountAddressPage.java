/*
 * Shows the address and phone page of the account wizard (pane CREATE_ACCOUNT_4). initialize looks
 * up nine text fields, fills them from AccountDialog's numbered field values and focuses the
 * address field. saveFields writes the values back under the same indices, truncated to fixed
 * lengths. Finish saves and starts the dialog's save without calling validateInput. Back saves and
 * builds a new details page. The AccountDialog is the only store of values: each navigation
 * constructs a fresh page and calls initialize, so nothing is kept in the page itself.
 */
package qnext.client.account;

import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServerCore;

public class CreateAccountAddressPage
		extends WizardPane
{
	// DATA-->
	private QnextServerCore context;
	/**
	 * Holds the numbered field values shared by every wizard page; the indices used here must
	 * match those the other pages and the save expect.
	 */
	private AccountDialog accountDialog;

	private InstanceTextField addressField = null;
	private InstanceTextField cityField = null;
	private InstanceTextField stateField = null;
	private InstanceTextField countryField = null;
	private InstanceTextField zipField = null;
	private InstanceTextField homeField = null;
	private InstanceTextField cellField = null;
	private InstanceTextField businessField = null;
	private InstanceTextField faxField = null;
	// <--DATA

	// CONSTRUCTORS-->
	public CreateAccountAddressPage ( AccountDialog accountDialog, QnextServerCore context )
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
		wizard.setWizardPane ( "CREATE_ACCOUNT_4", this );
		// The third flag is false here while the details page passes true; this page defines no
		// processNext.
		wizard.setControlStates ( true, true, false, true );

		// Component names go through Wizard.convertComponentForChild before lookup, as on the
		// other wizard pages.
		addressField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.address" ), InstanceTextField.class );
		cityField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.city" ), InstanceTextField.class );
		stateField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.state" ), InstanceTextField.class );
		countryField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.country" ), InstanceTextField.class );
		zipField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.zip" ), InstanceTextField.class );
		homeField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.home" ), InstanceTextField.class );
		cellField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.cell" ), InstanceTextField.class );
		businessField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.business" ), InstanceTextField.class );
		faxField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.fax" ), InstanceTextField.class );

		// Copy in data from the wizard
		String val = accountDialog.getFieldValue ( 11 );
		addressField.setText ( val );
		val = accountDialog.getFieldValue ( 9 );
		cityField.setText ( val );
		val = accountDialog.getFieldValue ( 10 );
		stateField.setText ( val );
		val = accountDialog.getFieldValue ( 8 );
		countryField.setText ( val );
		val = accountDialog.getFieldValue ( 12 );
		zipField.setText ( val );
		val = accountDialog.getFieldValue ( 13 );
		homeField.setText ( val );
		val = accountDialog.getFieldValue ( 16 );
		cellField.setText ( val );
		val = accountDialog.getFieldValue ( 14 );
		businessField.setText ( val );
		val = accountDialog.getFieldValue ( 15 );
		faxField.setText ( val );

		// Start on the first field
		( addressField.getBaseComponent () ).requestFocusInWindow ();
	}
	// <--INITIALIZATION

	// WIZARDPANE-->
	private void saveFields ()
	{
		// Copy out data
		accountDialog.setFieldValue ( 11,
								accountDialog.truncate ( addressField.getText (), 255 ) );
		accountDialog.setFieldValue ( 9,
								accountDialog.truncate ( cityField.getText (), 64 ) );
		accountDialog.setFieldValue ( 10,
								accountDialog.truncate ( stateField.getText (), 64 ) );
		accountDialog.setFieldValue ( 8,
								accountDialog.truncate ( countryField.getText (), 64 ) );
		accountDialog.setFieldValue ( 12,
								accountDialog.truncate ( zipField.getText (), 32 ) );
		accountDialog.setFieldValue ( 13,
								accountDialog.truncate ( homeField.getText (), 64 ) );
		accountDialog.setFieldValue ( 16,
								accountDialog.truncate ( cellField.getText (), 64 ) );
		accountDialog.setFieldValue ( 14,
								accountDialog.truncate ( businessField.getText (), 64 ) );
		accountDialog.setFieldValue ( 15,
								accountDialog.truncate ( faxField.getText (), 64 ) );
	}
	@Override
	public void processFinish ()
	{
		// Fields are saved first so that the save sees the current edits.
		saveFields ();
		accountDialog.startSave ();
	}
	@Override
	public void processBack ()
	{
		// Saving before going back keeps this page's edits when the user returns, since the next
		// AddressPage reloads from the dialog.
		saveFields ();
		CreateAccountDetailsPage pg = new CreateAccountDetailsPage ( accountDialog, context );
		pg.initialize ();
	}
	// <--WIZARDPANE
}
