/*
 * A menu separator drawn from an image: its preferred height is the image height, and painting
 * tiles the image across the width, stretching each tile to the component height. Without an image
 * it keeps Swing's size and draws nothing, not even the item border.
 */
package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSeparator;

public class InstanceMenuSeperator extends JSeparator {

	ImageIcon icon = null;
	
	public InstanceMenuSeperator(ImageIcon _icon) {
		
		this.icon = _icon;
		
	}
	
	public Dimension getPreferredSize() {
		
		Dimension dim = super.getPreferredSize();
		
		if (this.icon == null) {
			return (dim);
		}
		
		dim.height = this.icon.getIconHeight();
		
		return (dim);
		
	}
	
	public Dimension getPreferredSize(JComponent _c) {
	    
	    return (this.getPreferredSize());
	    
	}
	
	/**
	 * A one-pixel minimum width lets the separator shrink sideways while keeping its full height.
	 */
	public Dimension getMinimumSize() {
		
		return (new Dimension(1, this.getPreferredSize().height));
		
	}
	
	protected void paintComponent(Graphics g) {

		Skin.validateThread();
		
		if (this.icon == null) {
			return;
		}
		
		int x0 = 0;
		Rectangle bounds = this.getBounds();
		
		SkinMenu.paintItemBorder(g, this);
		
		if (SkinMenu.isInPopupMenu(this)) {
			// Inside a popup menu the tiling starts one pixel in.
			x0 = 1;
		}
		
		// The loop steps by the icon width, so a zero or negative width would never advance.
		if (this.icon.getIconWidth() <= 0) {
			return;
		}
		
		// Example: width 50, icon width 8, start 1 gives tiles at 1, 9, up to 41; the last covers
		// to 49.
		for (int x = x0; x < bounds.width - 1; x += this.icon.getIconWidth()) {
			g.drawImage(this.icon.getImage(), x, 0, x + this.icon.getIconWidth(), bounds.height, 0, 0, this.icon.getIconWidth(), this.icon.getIconHeight(), null);
		}
		
	}
	
}
