/*
 * Ends or cancels a view's rename. Focus loss and Enter commit through endEditing, and Escape
 * abandons through cancelEditing. Enter is matched by character in keyTyped, Escape by key code in
 * keyPressed.
 */
package com.zalrelix.explorer;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class DeskItemViewAdapter implements FocusListener, KeyListener {

	private DeskItemView view;

	protected DeskItemViewAdapter(DeskItemView view) {
		this.view = view;
	}
	
	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		view.endEditing();
	}

	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == KeyEvent.VK_ENTER) {
			view.endEditing();
		}

	}

	public void keyPressed(KeyEvent e) {

		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			view.cancelEditing();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

}
