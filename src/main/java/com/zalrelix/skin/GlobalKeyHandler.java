/*
 * Binds Escape on a SkinWindow. The first press closes any open popups; when none are open and
 * restoreWindow is set, it returns the enclosing SkinFrame to normal state. The constructor
 * registers the binding, which runs handleKey and then handleEscape.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class GlobalKeyHandler
{
	private SkinWindow		window		= null;
	private boolean                 restoreWindow   = false;

	public GlobalKeyHandler(SkinWindow window,boolean restoreWindow)
	{
		this.window 		= window;
		this.restoreWindow	= restoreWindow;

		bindKey(KeyEvent.VK_ESCAPE,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0));
	}

	private void handleKey(int key)
	{
		switch(key)
		{
			case KeyEvent.VK_ESCAPE:
				handleEscape();
				break;
		}
	}

	private void handleEscape()
	{
		// When closeAllPopups returns true the handling ends, so one press closes popups and a
		// later press restores the frame.
		if(window.closeAllPopups())
			return;

		if(restoreWindow)
		{
			// Walks up the parents to the nearest SkinFrame; if none is found, nothing happens.
			Component  parent = window.getParent();

			while(!(parent instanceof SkinFrame))
			{
				if(parent == null)
					break;

				parent = parent.getParent();
			}

			if(parent == null)
				return;

			((SkinFrame)parent).setWindowState(Frame.NORMAL);
		}
	}

	/**
	 * key is final so the anonymous action can capture it. WHEN_IN_FOCUSED_WINDOW fires the action
	 * while focus is anywhere in the window that holds this component.
	 */
	private void bindKey(final int key,KeyStroke keyStroke)
	{
		AbstractAction   action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				handleKey(key);
			}
		};

		window.registerKeyboardAction(action,keyStroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
};
