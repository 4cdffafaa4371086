package qnext.gui.contacts;

import javax.swing.JLabel;

/**
 * The label that shows a contact's state icon at the left of a contact row.
 */
public class ContactIconLabel extends JLabel
{
	public ContactIconLabel()
	{
		super();
	}
}
