package qnext.services.cpanel;

import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.server.QnextServerCore;

/**
 * Keeps at most one ContactWindow per contact UID, and the ordered list of subscribers that fill
 * each new window.
 */
public final class ContactWindowManager {
	/**** This is a list of the registered contact subscribers. ****/
	private final ArrayList<ContactSubscriber> subscribers = new ArrayList<ContactSubscriber>();

    /**** This is a table of contact windows indexed by contact UID. ****/
    private final Hashtable<Integer, ContactWindow> contactWindows = new Hashtable<Integer, ContactWindow>();
        
	/**** This is an internal reference to the server context. ****/
	private QnextServerCore serverContext;
	
	/**** Constructor ****/
	public ContactWindowManager(QnextServerCore serverContext) {
		this.serverContext = serverContext;
	}
    
	/**** This function registers a new contact panel. ****/
	public void registerContactPanel(ContactSubscriber subscriber, int index) {
		synchronized (subscribers) {
			if (!subscribers.contains(subscriber)) {
				// Duplicates are ignored. An index past the end appends, so index 9 with 3
				// subscribers inserts at 3. The index must not be negative, since it is not
				// clamped and ArrayList.add throws.
				subscribers.add((index > subscribers.size() ? subscribers.size() : index), subscriber);
			}
		}
	}
	
	/**** This function returns an array of all the known contact subscribers. ****/
	public ContactSubscriber[] getContactSubscriberList() {
		synchronized (subscribers) {
			ContactSubscriber[] array = new ContactSubscriber[subscribers.size()];
			subscribers.toArray(array);
			return (array);
		}
	}
    
    /**** This function returns an array of all the known contact windows. ****/
    public ContactWindow[] getContactWindowList() {
        // The lock is held for the whole copy, so the size and the elements come from one state.
        synchronized (contactWindows) {
            ContactWindow[] array = new ContactWindow[contactWindows.size()];
            int index = 0;
            Enumeration<ContactWindow> e = contactWindows.elements();
            while(e.hasMoreElements()) {
                array[index++] = e.nextElement();
            }
            return (array);
        }
    }
    
    /**** This function removes an existing contact window. ****/
    protected void removeContactWindow(int contactUID) {
        synchronized (contactWindows) {
            contactWindows.remove(contactUID);
        }
    }
    
    /**** This function returns a contact window for the specified contact if one exists. If one doesn't exist, a new window is created, registered
     **** in the list, but not yet shown.
     ****/
    public ContactWindow getContactWindow(int contactUID) {
        Skin.validateThread();
        
        synchronized (contactWindows) {
            ContactWindow contactWindow = contactWindows.get(contactUID);
            if (contactWindow == null) {
                /**** Create and initialize a new contact window. ****/
                contactWindow = new ContactWindow(serverContext, contactUID);
                // Subscribers run in list order, before the window is put in the table. Within
                // this loop, getExistingContactWindow for this UID still returns null.
                ContactSubscriber[] contactSubscribers = getContactSubscriberList();
                for (int i = 0; i < contactSubscribers.length; i++)
                    contactSubscribers[i].initializeContactWindow(contactWindow);
                
                /**** Register the contact window. ****/
                contactWindows.put(contactUID, contactWindow);
            }
            
            /**** Return the contact window. ****/
            return (contactWindow);
        }
    }
    
    /**** This function returns a contact window for the selected ID if one is already registered. If one is not registered,
     **** null is returned.
     ****/
    public ContactWindow getExistingContactWindow(int contactUID) {
        synchronized (contactWindows) {
            return (contactWindows.get(contactUID));
        }
    }
    
    /**** This function returns a contact pane for the specified subscriber. If the contact pane already exists, it is returned.
     **** If the contact pane does NOT already exist, null is returned.
     ****/
    public ContactPane findContactPane(ContactSubscriber subscriber, int contactUID) {
        ContactWindow contactWindow = getExistingContactWindow(contactUID);
        if (contactWindow != null) {
            ContactPane[] contactPanes = contactWindow.getTabContactPanes(subscriber);
            // Only the first matching pane is returned, even when a subscriber owns several.
            return ((contactPanes.length > 0 ? contactPanes[0] : null));
        }
        return (null);
    }
}
