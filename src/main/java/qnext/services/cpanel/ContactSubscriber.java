package qnext.services.cpanel;

/**
 * A plug-in that fills each new ContactWindow with its panes.
 */
public interface ContactSubscriber {
	/**** This function adds the subscriber's panes to a new contact window. ****/
	public void initializeContactWindow(ContactWindow window);
}
