/*
 * Keeps a list of peer-event listeners and hands each posted event to every listener in the list.
 * Adding and removing are synchronized on the handler, and postEvent passes the delivery loop to
 * Toolbox.invokeAndWait, copying the list under the same lock before calling listeners.
 */
package qnext.client.events;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

public final class PeerEventHandler {
    private ArrayList<PeerEventListener> listeners = new ArrayList<PeerEventListener>();
    
    public PeerEventHandler() {
    }
    /**
     * A listener already in the list is not added again, and false is returned.
     */
    public synchronized boolean addListener(PeerEventListener listener) {
        try {
            if(listeners.contains(listener)) {
                return false;
            } else {
                return listeners.add(listener);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public synchronized boolean removeListener(PeerEventListener listener) {
        try {
            return listeners.remove(listener);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public void postEvent(final PeerEvent event) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                Object[] listenerArray;
                synchronized(PeerEventHandler.this) {
                    // The copy is taken under the lock, but listeners run outside it, so a
                    // listener may add or remove listeners during delivery without a
                    // ConcurrentModificationException; such changes apply from the next event.
                    listenerArray = listeners.toArray();
                }
                for(int i = 0; i < listenerArray.length; i++) {
                    ((PeerEventListener)listenerArray[i]).updateEvent(event);
                }
            }
        });
    }
}
