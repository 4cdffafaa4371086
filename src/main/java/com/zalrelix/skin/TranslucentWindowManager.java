package com.zalrelix.skin;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Pools TranslucentWindow instances per owner window, so popups reuse a window instead of creating
 * one each time. An owner's pool is disposed once it has been idle longer than EXPIRY_MILLIS.
 */
public class TranslucentWindowManager {

    // Amount of milliseconds that must pass before a cached window is disposed
    private static final int EXPIRY_MILLIS = 60 * 1000;

    // Stored windows
    private static Hashtable<Window, ArrayList<TranslucentWindow>> cachedWindows = new Hashtable<Window, ArrayList<TranslucentWindow>>();

    // Tracking of last use of each window
    private static Hashtable<Window, Long> lastUsed = new Hashtable<Window, Long>();

    /**
     * Creates the pool on the first request for a parent, so a later release of a window with that
     * owner has a pool to return to. Hands out the first pooled window, or a new one when the pool
     * is empty.
     */
    protected static synchronized TranslucentWindow acquireWindow(Window parent) {

        // Validate the existence of a store for this parent
        ArrayList<TranslucentWindow> stored = cachedWindows.get(parent);

        if (stored == null) {
            stored = new ArrayList<TranslucentWindow>();
            cachedWindows.put(parent, stored);
        }

        TranslucentWindow retVal;
        if (stored.size() > 0) {

            retVal = stored.get(0);

            stored.remove(retVal);

            // Reuse restarts the parent's idle timer.
            lastUsed.put(parent, System.currentTimeMillis());

        } else {

            retVal = new TranslucentWindow(parent);

        }

        return retVal;

    }

    /**
     * Runs under the class lock, since it is only called from synchronized releaseWindow. Expiry
     * is tracked per parent, so all windows of one parent are disposed together. Example:
     * EXPIRY_MILLIS is 60 * 1000 = 60000, so a parent last touched 61 s ago is dropped.
     */
    private static void disposeExpired() {

        // Run through our list of last used windows, and check expired status
        for (Iterator iterator = lastUsed.keySet().iterator(); iterator.hasNext(); ) {

            Window key = (Window) iterator.next();
            Long value = lastUsed.get(key);

            if ((System.currentTimeMillis() - value.longValue()) > EXPIRY_MILLIS) {

                // Remove from last used
                iterator.remove();

                ArrayList cached = cachedWindows.get(key);

                // Dispose all the windows associated with this key
                for (int i = 0; i < cached.size(); i++) ((TranslucentWindow) cached.get(i)).dispose();

                // Remove from cache
                cachedWindows.remove(key);

            }

        }

    }

    protected static synchronized void releaseWindow(TranslucentWindow window) {

        Window parent = window.getOwner();

        // Do not allow windows of this type to be recycled...these parents have no parent chain
        if (parent instanceof TranslucentPopup.DefaultFrame) {

            // Windows owned by TranslucentPopup.DefaultFrame are disposed at once and never
            // pooled.
            window.dispose();
            return;
        }

        ArrayList stored = cachedWindows.get(parent);

        if (stored != null) {

            // Push the release time on the window -- this is what we use to expire
            // them later.
            lastUsed.put(parent, System.currentTimeMillis());

            // Put back into the list
            stored.add(window);
        } else {

            // The parent's pool has already expired, so the window cannot be pooled.
            window.dispose();
        }

        // Review all windows and kill expired windows
        disposeExpired();

    }

}
