package com.zalrelix.skin;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

/**
 * This class handles the rollover state of various containers like tables and trees
 *
 */
public class ContainerRollover implements MouseListener, MouseMotionListener
{
	/**
	 * Holding button 1 or 3 stops rollover updates on move and enter. Button 2 does not.
	 */
	private static final int BUTTON_MASK = (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK);

	private Object currentItem = null;
	private boolean clearOnPress = true;
	private ContainerRolloverListener listener;

	/**
	 * Constructor
	 * @param container JComponent
	 * @param listener ContainerRolloverListener
	 */
	protected ContainerRollover(JComponent container, ContainerRolloverListener listener)
	{
		// The constructor adds this object to the container as both mouse and motion listener.
		this.listener = listener;

		container.addMouseListener(this);
		container.addMouseMotionListener(this);
	}

	/**
	 * Set whether a mouse press should clear the rollover
	 * @param clearOnPress boolean
	 */
	protected void setClearOnPress(boolean clearOnPress)
	{
		this.clearOnPress = clearOnPress;
	}

	/**
	 * Get the current item
	 * @return Object item
	 */
	protected Object getCurrentItem()
	{
		return this.currentItem;
	}
	
	/**
	 * Cause a repaint for the given items
	 * @param previousItem Object
	 * @param currentItem Object
	 */
	private void repaintItems(Object previousItem, Object currentItem)
	{
		this.listener.repaintContainerItems(previousItem, currentItem);
	}

	/**
	 * Update item ID
	 * @param event MouseEvent
	 */
	private void updateItem(MouseEvent event)
	{
		Object previousItem = this.currentItem;
		this.currentItem = this.listener.getContainerItem(event);
		
		boolean repaint;
		// Items are compared with equals, so the listener's items need a suitable equals. A move
		// from null to null causes no repaint.
		if(previousItem != null)
			repaint = !previousItem.equals(this.currentItem);
		else
			repaint = this.currentItem != null;

		if(repaint)
			repaintItems(previousItem, this.currentItem);
	}

	/**
	 * clear item ID
	 */
	private void clearItem()
	{
		if(this.currentItem != null)
		{
			Object previousItem = this.currentItem;
			this.currentItem = null;
			// The previous item is passed as both arguments, so only the item losing the rollover
			// is repainted.
			repaintItems(previousItem, previousItem);
		}
	}

	/**
	 * unused callback for the mouse listener
	 * @param event MouseEvent
	 */
	public void mouseReleased(MouseEvent event)
	{
	}

	/**
	 * unused callback for the mouse listener
	 * @param event MouseEvent
	 */
	public void mouseClicked(MouseEvent event)
	{
	}
	
	/**
	 * unused callback for the mouse listener
	 * @param event MouseEvent
	 */
	public void mouseDragged(MouseEvent event)
	{
	}

	/**
	 * callback for the mouse listener
	 * @param event MouseEvent
	 */
	public void mousePressed(MouseEvent event)
	{
		// clearOnPress is true unless changed, so by default any press drops the rollover.
		if(this.clearOnPress)
			clearItem();
	}
	
	/**
	 * callback for the mouse listener
	 * @param event MouseEvent
	 */
	public void mouseMoved(MouseEvent event)
	{
		int modifiers = event.getModifiersEx();
		if((modifiers & BUTTON_MASK) == 0)
			updateItem(event);
	}
	
	/**
	 * callback for the mouse listener
	 * @param event MouseEvent
	 */
	public void mouseEntered(MouseEvent event)
	{
		int modifiers = event.getModifiersEx();
		if((modifiers & BUTTON_MASK) == 0)
			updateItem(event);
	}

	/**
	 * callback for the mouse listener
	 * @param event MouseEvent
	 */
	public void mouseExited(MouseEvent event)
	{
		// Leaving the container always clears the item, whatever buttons are down.
		clearItem();
	}
}
