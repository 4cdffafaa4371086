/*
 * Told by the factory when a popup activates (true) or deactivates (false).
 */
package com.zalrelix.skin;

public interface TranslucentPopupListener {

    void popupActivated(TranslucentPopup popup, boolean activate);

}
