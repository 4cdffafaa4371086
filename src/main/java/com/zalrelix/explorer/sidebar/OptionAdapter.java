package com.zalrelix.explorer.sidebar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Adapter class which attaches a mouse listener to a component to inform
 * listeners of mouse actions
 *
 */
public class OptionAdapter extends MouseAdapter {

	/** label */
	private OptionLabel label;

	/**
	 * Creates a option adapter for an option label using a component
	 * as its delegate
	 * 
	 * @param label
	 *            option label
	 * @param delegate
	 *            component for mouse handlers
	 */
	public OptionAdapter(OptionLabel label, JComponent delegate) {
		this.label = label;
		// Registers itself on the delegate, so creating the adapter is enough and the caller need
		// not keep the reference.
		delegate.addMouseListener(this);
	}

	/**
	 * Mouse is pressed on the text label. Inform listener that an option
	 * has been selected.
	 * 
	 * @param e
	 *            event
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// Let listener know option has been selected
		IOptionListener listener = label.getOption().getListener();
		// Fires on press, not on click. A link option may still carry a null listener, and then
		// pressing does nothing.
		if (listener != null) {
			listener.optionSelected(this.label);
		}
	}

}
