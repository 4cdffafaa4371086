package com.zalrelix.skin;

import java.awt.event.MouseEvent;

/**
 * This interface handles the rollover and repainting for containers
 *
 */
public interface ContainerRolloverListener
{
	/**
	 * Handle the repaint requests for the container items
	 * @param previousItem Object
	 * @param currentItem Object
	 */
	public void repaintContainerItems(Object previousItem, Object currentItem);

	
	/**
	 * Return the current item ID
	 * @param event MouseEvent 
	 * @return Object item
	 */
	public Object getContainerItem(MouseEvent event);
}
