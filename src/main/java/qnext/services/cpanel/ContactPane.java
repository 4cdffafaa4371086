package qnext.services.cpanel;

import javax.swing.JComponent;

/**
 * A tab pane shown in a ContactWindow, owned by a ContactSubscriber.
 */
public interface ContactPane {
	/**** This function returns the subscriber that owns this pane. ****/
	public ContactSubscriber getContactSubscriber();

	/**** This function is called when the pane becomes the selected tab. ****/
	public void activateContactPane(ContactWindow window, JComponent component);

	/**** This function shows the options of the pane. ****/
	public void displayOptions();

	/**** This function passes a window property change to the pane. ****/
	public void propertyChange(String key, Object value);

	/**** This function releases the pane when its window closes. ****/
	public void dispose();
}
