/*
 * Creates TranslucentPopup instances for Swing and keeps a registry of the popups that are
 * currently active. activatePopup and deactivatePopup update that registry and then tell
 * registered listeners, so lookups by window or owner find a popup only between those two calls.
 * Both lists are synchronized wrappers, and reads copy the active list to an array before
 * searching it.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Popup;
import javax.swing.PopupFactory;

public class TranslucentPopupFactory extends PopupFactory {

    private final List<TranslucentPopup> activePopups = Collections.synchronizedList(new ArrayList<TranslucentPopup>());
    private final List<TranslucentPopupListener> listeners = Collections.synchronizedList(new ArrayList<TranslucentPopupListener>());

    @Override
    public Popup getPopup(Component owner, Component contents, int x, int y) throws IllegalArgumentException {
        // Each call builds a new popup. It is not registered here; it joins activePopups only
        // through activatePopup.
        return new TranslucentPopup(owner, contents, x, y);
    }

    public void addListener(TranslucentPopupListener listener) {

        listeners.add(listener);

    }

    public void removeListener(TranslucentPopupListener listener) {

        listeners.remove(listener);

    }

    /**
     * Notify all listeners a popup has been activated or deactivated.
     *
     * @param popup    The popup this notification pertains to.
     * @param activate <b>true</b> for activated, <b>false</b> for deactivated.
     */
    private void notifyListeners(TranslucentPopup popup, boolean activate) {

        // Listeners run on a snapshot, so one may add or remove listeners during notification
        // without breaking the loop.
        TranslucentPopupListener[] set = listeners.toArray(new TranslucentPopupListener[0]);

        for (int i = 0; i < set.length; i++) {
            set[i].popupActivated(popup, activate);
        }

    }

    protected void activatePopup(TranslucentPopup popup) {
        activePopups.add(popup);
        notifyListeners(popup, true);
    }

    protected void deactivatePopup(TranslucentPopup popup) {
        // Listeners are notified even if the popup was never registered.
        activePopups.remove(popup);
        notifyListeners(popup, false);
    }

    public TranslucentPopup get(Window popup) {

        TranslucentPopup[] popups = getActivePopups();

        for (int i = 0; i < popups.length; i++) {
            // The window is compared by identity; null is returned when none matches.
            if (popups[i].getPopupWindow() == popup) {
                return popups[i];
            }
        }

        return null;

    }

    public TranslucentPopup getActivePopup(Window owner) {

        synchronized (activePopups) {

            TranslucentPopup[] popups = new TranslucentPopup[activePopups.size()];
            activePopups.toArray(popups);

            for (int i = 0; i < popups.length; i++) {

                // If several popups share an owner, the earliest activated one wins.
                if (popups[i].getPopupWindow().getOwner() == owner) return popups[i];

            }

            return null;

        }

    }

    public TranslucentPopup getActivePopup() {
        synchronized (activePopups) {
            // Because activatePopup appends, this is the most recently activated popup, or null
            // when none is active.
            return activePopups.size() == 0 ? null : activePopups.get(activePopups.size() - 1);
        }
    }

    public TranslucentPopup[] getActivePopups() {

        synchronized (activePopups) {
            TranslucentPopup[] popups = new TranslucentPopup[activePopups.size()];
            activePopups.toArray(popups);
            return popups;
        }

    }

}
