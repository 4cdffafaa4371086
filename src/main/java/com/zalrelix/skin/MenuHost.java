/*
 * Ties a component to a popup menu or a window, and turns a menu lock on that component on while
 * the popup or window is shown and off once it goes away. One constructor listens to the popup
 * menu; the other listens to the window's window and component events, and only the field it sets
 * is non-null. Each show sends lockMenu(true). The first hide or close detaches every listener and
 * then sends lockMenu(false), so one instance serves a single show-and-hide cycle.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MenuHost implements PopupMenuListener, ComponentListener,
		WindowListener {

	private JComponent component;
	private JPopupMenu popupMenu;
	private Window window;

	public MenuHost(JComponent component, JPopupMenu popupMenu) {
		this.component = component;
		this.popupMenu = popupMenu;
		this.popupMenu.addPopupMenuListener(this);
	}

	public MenuHost(JComponent component, Window window) {
		this.component = component;
		this.window = window;
		this.window.addWindowListener(this);
		this.window.addComponentListener(this);
	}

	/**
	 * Passes the component, its runtime class, the name setMenuLock and the flag boxed in a
	 * one-element array to Toolbox.objectReflection, so no compile-time component type is needed
	 * here.
	 */
	private void lockMenu(boolean locked) {
		Toolbox.objectReflection(this.component, this.component.getClass(),
				"setMenuLock", new Object[] { Boolean.valueOf(locked) });
	}

	/**
	 * Only one of popupMenu and window is ever set, so the branch taken matches the constructor
	 * that registered the listeners.
	 */
	private void detachListener() {
		if (popupMenu != null)
			popupMenu.removePopupMenuListener(this);
		else if (window != null) {
			window.removeComponentListener(this);
			window.removeWindowListener(this);
		}
	}

	public void componentResized(ComponentEvent event) {
	}

	public void componentMoved(ComponentEvent event) {
	}

	public void componentShown(ComponentEvent event) {
		this.lockMenu(true);
	}

	public void componentHidden(ComponentEvent event) {
		this.detachListener();
		this.lockMenu(false);
	}

	/**
	 * A window that is hidden and then closed reaches this path twice. Removing listeners that are
	 * already gone has no effect in AWT, and lockMenu(false) is sent again.
	 */
	public void windowClosed(WindowEvent event) {
		this.detachListener();
		this.lockMenu(false);
	}

	public void windowOpened(WindowEvent event) {
	}

	public void windowClosing(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		this.lockMenu(true);
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		this.detachListener();
		this.lockMenu(false);
	}

	public void popupMenuCanceled(PopupMenuEvent event) {
	}

}
