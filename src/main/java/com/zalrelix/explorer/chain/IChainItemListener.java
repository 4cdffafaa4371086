/*
 * Callbacks ChainMouseAdapter uses to report presses and popup triggers by item ID.
 */
package com.zalrelix.explorer.chain;

import java.awt.event.MouseEvent;

public interface IChainItemListener
{
	public void chainItemSelected(int id, MouseEvent event);
	public void chainItemContext(int id, MouseEvent event);
}
