/*
 * Popup menu that starts with an empty, zero-width border instead of the default one.
 */
package com.zalrelix.skin;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;

public class SkinPopupMenu extends JPopupMenu
{
	
	public SkinPopupMenu()
	{
		super();
		
		// Make menu border disappear.
		this.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
	}
}
