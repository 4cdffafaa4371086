/*
 * Callbacks for one desk item. The shown code calls deskItemRenamed after an edit is committed and
 * deskItemTooltip for each tooltip request.
 */
package com.zalrelix.explorer;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public interface IDeskItemListener {

	public void deskItemActivated(DeskItemView view, MouseEvent e);
	public void deskItemContext(DeskItemView view, MouseEvent e);
	
	public void deskItemKeyPressed(DeskItemView view, KeyEvent e);
	public void deskItemKeyReleased(DeskItemView view, KeyEvent e);
	public void deskItemKeyTyped(DeskItemView view, KeyEvent e);
	

	/**
	 * Receives the edited text after the view has already restored its label.
	 */
	public void deskItemRenamed(DeskItemView view, String text);
	public void deskItemRename(DeskItemView view);
	public void deskItemDelete(DeskItemView view);
	public void deskItemActivate(DeskItemView view);

	/**
	 * Returning null makes the view use the item's fixed tooltip.
	 */
	public String deskItemTooltip(DeskItemView view, MouseEvent e);

}
