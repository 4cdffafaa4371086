package com.zalrelix.skin;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.JTextComponent;

/**
 * Selects all text of a field that gains the focus from the keyboard; a field clicked with the
 * mouse keeps the caret where the click put it.
 */
public class TextEditFocusListener implements FocusListener
{
	public void focusGained(FocusEvent e)
	{
		Object source = e.getSource();
		boolean fromMouse = false;

		if (source instanceof InstanceFocusTracker)
			fromMouse = ((InstanceFocusTracker)source).getMouseEvent();

		if (!fromMouse && !e.isTemporary() && (source instanceof JTextComponent))
			((JTextComponent)source).selectAll();
	}

	public void focusLost(FocusEvent e)
	{
		Object source = e.getSource();

		if (source instanceof InstanceFocusTracker)
			((InstanceFocusTracker)source).setMouseEvent(false);
	}
}
