package qnext.client;

import com.zalrelix.skin.SkinApplication;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import qnext.client.server.QnextServerCore;

/**
 * The constructor registers this listener on the window, so constructing it is enough.
 */
public class WindowBoundsListener implements ComponentListener {
    private QnextServerCore context;
    private SkinApplication window;
    private int boundsKey;

    public WindowBoundsListener(QnextServerCore context, SkinApplication window, int boundsKey) {
        this.context = context;
        this.window = window;
        this.boundsKey = boundsKey;
        window.addComponentListener(this);
    }

    /**
     * Stores the window bounds in the user settings while the window state is 3.
     */
    private void saveBounds() {
        // Bounds are saved only while getWindowState() returns 3. Moves and resizes in any other
        // state are ignored. boundsKey selects the stored slot.
        if(window.getWindowState() == 3) {
            context.getAccountManager().getCurrentEntry().setBounds(window.getBounds(), boundsKey);
            context.notifyConfigChanged();
        }
    }

    /**
     * Invoked when the component's size is changed.
     */
    public void componentResized(ComponentEvent e) {
        saveBounds();
    }

    /**
     * Invoked when the component's position is changed.
     */
    public void componentMoved(ComponentEvent e) {
        saveBounds();
    }

    /**
     * Invoked when the component's visibility is changed.
     */
    public void componentShown(ComponentEvent e) {
    }

    /**
     * Invoked when the component's visibility is changed.
     */
    public void componentHidden(ComponentEvent e) {
    }
}
