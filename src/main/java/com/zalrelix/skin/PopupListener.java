/*
 * Gives a popup window modal-like handling once monitor is called. It takes keyboard focus to the
 * component's root pane and watches mouse and window events across the whole toolkit. It hides the
 * popup when a press lands outside it, or when a window is deactivated or loses focus, and Escape
 * hides the shared factory's active popup. When the popup window is hidden, releaseFocus removes
 * every listener and restores the saved focus owner and traversal-key setting, so monitor and
 * componentHidden bracket one use. The shared PopupFactory must be a TranslucentPopupFactory,
 * because it is cast to that type.
 */
package com.zalrelix.skin;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

public class PopupListener implements AWTEventListener, ComponentListener, KeyListener {
    
    private JComponent component;
    private Window window;
    private boolean focusTraversalKeysEnabled;
    private JRootPane rootPane;
    private Component focusOwner;

    public PopupListener() {
    }

    /**
     * The toolkit listener is global, so it receives presses and window changes from every window
     * of the application, not only this one.
     */
    public void monitor(JComponent component, Window window) {
        this.component = component;
        this.window = window;
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
        window.addComponentListener(this);
        captureFocus();
    }
    
    /**
     * The current focus owner is recorded before the root pane requests focus; otherwise
     * releaseFocus would hand focus back to the root pane itself. Traversal keys are switched off
     * so that Tab and Shift+Tab arrive as key events instead of moving focus, and the old setting
     * is kept for the restore.
     */
    private void captureFocus() {
        focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        rootPane = SwingUtilities.getRootPane(component);
        if (rootPane != null) {
            rootPane.requestFocus(true);
            rootPane.addKeyListener(this);
            focusTraversalKeysEnabled = rootPane.getFocusTraversalKeysEnabled();
            rootPane.setFocusTraversalKeysEnabled(false);
        }
    }

    public void keyTyped(KeyEvent evt) {
    }

    public void keyPressed(KeyEvent evt) {
        // Both branches hide the active popup, whether or not it belongs to this window. The event
        // is marked consumed even when no popup is active.
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE && window.isVisible()) {
            TranslucentPopupFactory factory = (TranslucentPopupFactory)PopupFactory.getSharedInstance();
            TranslucentPopup popup = factory.getActivePopup();
            if (popup != null && popup.getPopupWindow() != window) {
                popup.hide();
             } else if (popup != null && popup.getPopupWindow() == window) {
                popup.hide();
            }
            evt.consume();
        }
    }

    public void keyReleased(KeyEvent evt) {
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
        releaseFocus();
    }

    /**
     * Focus returns to the saved owner only when the factory reports no active popup, so closing
     * one popup does not pull focus away from another that is still showing.
     */
    private void releaseFocus() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        window.removeComponentListener(this);
        if (rootPane != null) {
            rootPane.removeKeyListener(this);
            rootPane.setFocusTraversalKeysEnabled(focusTraversalKeysEnabled);
            if (focusOwner != null) {
                TranslucentPopupFactory factory = (TranslucentPopupFactory)PopupFactory.getSharedInstance();
                if (factory.getActivePopup() == null)
                    focusOwner.requestFocusInWindow();
            }
        }
    }

    private boolean isInside(Component c) {
        return window.isAncestorOf(c);
    }

    /**
     * Walks up the parent chain and stops at the first Applet or Window; meeting a JPopupMenu
     * before that means the component sits inside a popup menu.
     */
    private boolean isInPopup(Component c) {
        for (; c != null; c = c.getParent())
            if (c instanceof Applet || c instanceof Window)
                break;
            else if (c instanceof JPopupMenu)
                return true;
        return false;
    }

    private void hidePopup() {
        if (window != null && window.isVisible()) {
            TranslucentPopupFactory factory = (TranslucentPopupFactory)PopupFactory.getSharedInstance();
            Popup popup = factory.get(window);
            if (popup != null)
                popup.hide();
        }
    }

    /* AWTEventListener */
    
    public void eventDispatched(AWTEvent e) {
        // A press counts as outside only if its source is neither inside this window nor in a
        // JPopupMenu. Other mouse events, such as releases and clicks, fall to the default case
        // and are ignored.
        switch (e.getID()) {
        case WindowEvent.WINDOW_DEACTIVATED:
        case WindowEvent.WINDOW_LOST_FOCUS:
            hidePopup();
            break;
        case MouseEvent.MOUSE_PRESSED:
            Component c = (Component)e.getSource();
	        if (isInside(c) || isInPopup(c))
		        return;
            hidePopup();
            break;
        default:
            break;
        }
    }
}
