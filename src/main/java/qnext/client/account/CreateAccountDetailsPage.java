/*
 * Shows the personal details page of the account wizard (pane CREATE_ACCOUNT_3): names, gender and
 * date of birth. initialize loads these from AccountDialog. It parses the stored date as
 * "yyyy.mm.dd", clamps each part and shows unknown parts as empty. validateAndSave writes the
 * names and gender back. It accepts a date only if all three parts are set or none are, and stores
 * it in the same dotted form. Finish, Back (to subscription) and Next (to address) all leave this
 * page only when validateAndSave succeeds.
 */
package qnext.client.account;

import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import qnext.client.server.QnextServerCore;

public class CreateAccountDetailsPage
		extends WizardPane
{
	// DATA-->
	private QnextServerCore context;
	private AccountDialog accountDialog;

	private InstanceTextField firstNameField = null;
	private InstanceTextField middleNameField = null;
	private InstanceTextField lastNameField = null;
	private InstanceComboBox genderBox = null;
	private InstanceTextField dayField = null;
	private InstanceComboBox monthBox = null;
	private InstanceTextField yearField = null;
	// <--DATA

	// CONSTRUCTORS-->
	public CreateAccountDetailsPage ( AccountDialog accountDialog, QnextServerCore context )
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
		wizard.setWizardPane ( "CREATE_ACCOUNT_3", this );
		wizard.setControlStates ( true, true, true, true );

		firstNameField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.firstname" ), InstanceTextField.class );
		middleNameField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.middlename" ), InstanceTextField.class );
		lastNameField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.lastname" ), InstanceTextField.class );
		genderBox = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.gender" ), InstanceComboBox.class );
		dayField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.day" ), InstanceTextField.class );
		monthBox = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.month" ), InstanceComboBox.class );
		yearField = accountDialog.getSkinFrame ().getSkinContentPane ().findComponent ( Wizard.convertComponentForChild ( "CREATE.year" ), InstanceTextField.class );

		// Copy in data from the wizard
		String val = accountDialog.getFieldValue ( 2 );
		firstNameField.setText ( val );
		val = accountDialog.getFieldValue ( 4 );
		middleNameField.setText ( val );
		val = accountDialog.getFieldValue ( 3 );
		lastNameField.setText ( val );
		val = accountDialog.getFieldValue ( 6 );
		// Gender index comes from field 6 clamped to 0..2, so "5" selects 2; a non-number such as
		// "" keeps 0.
		int sel = 0;
		try
		{
			sel = Integer.parseInt ( val );
			sel = Math.min ( Math.max ( sel, 0 ), 2 );
		}
		catch ( Exception exc )
		{}
		genderBox.setFrameItemSelected ( sel );

		// Get the various date values
		val = accountDialog.getFieldValue ( 7 );
		int qyear = 0;
		int qmonth = 0;
		int qday = 0;
		try
		{
			qyear = Integer.parseInt ( val.substring ( 0, 4 ) );
			qmonth = Integer.parseInt ( val.substring ( 5, 7 ) );
			qday = Integer.parseInt ( val.substring ( 8, 10 ) );
		}
		catch ( Exception exc )
		{}
		// Clamp the values to their valid ranges
		int y = Math.min ( Math.max ( 1899, qyear ), Calendar.getInstance ().get ( Calendar.YEAR ) );
		int m = Math.min ( Math.max ( 0, qmonth ), 12 );
		int d = Math.min ( Math.max ( 0, qday ), 31 );

		// Copy the values into the UI
		if ( y == 1899 ) yearField.setText ( "" );
		else yearField.setText ( Integer.toString ( y ) );
		// Month 0 selects the first combo item when the month is unknown.
		monthBox.setFrameItemSelected ( m );
		if ( d == 0 ) dayField.setText ( "" );
		else dayField.setText ( Integer.toString ( d ) );

		// Start on the first field
		( firstNameField.getBaseComponent () ).requestFocusInWindow ();
	}
	// <--INITIALIZATION

	// WIZARDPANE-->
	@Override
	public void activate ()
	{}
	private boolean validateAndSave ()
	{
		// Copy out data
		accountDialog.setFieldValue ( 2, accountDialog.truncate ( firstNameField.getText (), 64 ) );
		accountDialog.setFieldValue ( 4, accountDialog.truncate ( middleNameField.getText (), 64 ) );
		accountDialog.setFieldValue ( 3, accountDialog.truncate ( lastNameField.getText (), 64 ) );
		String val = "";
		if ( genderBox.getSelectedItem () instanceof FrameItem )
		{
			FrameItem fi = ( FrameItem ) ( genderBox.getSelectedItem () );
			// A gender value of 0 is stored as an empty string rather than "0".
			if ( fi.getValue () > 0 ) val = Integer.toString ( fi.getValue () );
		}
		accountDialog.setFieldValue ( 6, val );

		// Get the date fields
		int y = 0;
		int d = 0;
		int m = 0;
		try
		{
			y = Integer.parseInt ( yearField.getText () );
		}
		catch ( Exception exc )
		{}
		if ( monthBox.getSelectedItem () instanceof FrameItem )
		{
			FrameItem fi = ( FrameItem ) monthBox.getSelectedItem ();
			m = fi.getValue ();
		}
		try
		{
			d = Integer.parseInt ( dayField.getText () );
		}
		catch ( Exception exc )
		{}

		// Validate them
		int yr = Calendar.getInstance ().get ( Calendar.YEAR );
		// Out-of-range parts collapse to 0, e.g. a year of 1850 or one later than the current
		// year.
		if ( ( y < 1900 ) || ( y > yr ) ) y = 0;
		if ( ( m < 0 ) || ( m > 12 ) ) m = 0;
		if ( ( d < 0 ) || ( d > 31 ) ) d = 0;
		// Either all three parts are set or none are: 1980/0/4 fails with an error, while 0/0/0
		// passes and is later stored as empty.
		boolean valid = ( ( ( ( y != 0 ) || ( m != 0 ) ) || ( d != 0 ) ) );
		valid = ( ( !valid ) || ( ( y != 0 ) && ( m != 0 ) ) && ( d != 0 ) );
		if ( !valid )
		{
			// The error text is a fixed English string rather than a skin string-table entry.
			accountDialog.setError ( "Invalid date of birth" );
			return false;
		}

		// Produce the date string
		NumberFormat f = new DecimalFormat ( "00" );
		String ds = f.format ( d );
		String ms = f.format ( m );
		f = new DecimalFormat ( "0000" );
		String ys = f.format ( y );
		val = ( ys + "." + ms + "." + ds );
		// An all-zero date is stored as an empty string; otherwise the same dotted string is kept.
		if ( val.equals ( "0000.00.00" ) ) val = "";
		else val = ( ( ( ys + "." ) + ms ) + "." + ds );

		// Save the value
		accountDialog.setFieldValue ( 7, val );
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
		// Back from this page goes to the subscription page, not the credentials page.
		if ( validateAndSave () )
		{
			CreateAccountSubscriptionPage pg = new CreateAccountSubscriptionPage ( accountDialog, context );
			pg.initialize ();
		}
	}
	@Override
	public void processNext ()
	{
		if ( validateAndSave () )
		{
			CreateAccountAddressPage pg = new CreateAccountAddressPage ( accountDialog, context );
			pg.initialize ();
		}
	}
	// <--WIZARDPANE
}
