/*
 * Lays out an item cell that must hold exactly two children: an image at index 0 and a text
 * component at index 1. The image sits at the top at its preferred size, centred across the inner
 * width. The text goes below it after a 4-pixel gap and is stretched to the full inner width. With
 * any other child count nothing is placed, and the preferred size is just the vertical insets.
 * Constraints are ignored, the minimum size is a fixed 1x1 and the maximum is unbounded.
 */
package com.zalrelix.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

public class DeskItemLayout implements LayoutManager2 {

	private Dimension minimumSize;
	private int gap = 4;
	private int fixedWidth;
	
	public DeskItemLayout(int itemWidth) {
		
		minimumSize = new Dimension(1,1);
		
		this.fixedWidth = itemWidth;
	}
	
	public void addLayoutComponent(String name, Component comp) {
	}


	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		Dimension size = new Dimension(0,0);		
		// Uses the children's preferred heights, as layoutContainer does. The width is the fixed
		// width without insets, while the height includes insets. Example: image 48, gap 4, text
		// 30, insets 3 and 2 give a height of 87.
		if (parent.getComponentCount() == 2) {
			Component image = parent.getComponent(0);
			Component text  = parent.getComponent(1);
			
			size.width = fixedWidth;
			size.height = image.getPreferredSize().height + gap  + text.getPreferredSize().height;
		}
		size.height += insets.top + insets.bottom;
		return size;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return minimumSize;
	}
	
	public void layoutContainer(Container parent) {
	
		// The tree lock keeps the child list from changing while the bounds are set.
		synchronized (parent.getTreeLock()) {

			Insets insets = parent.getInsets();
			
			if (parent.getComponentCount() == 2) {
				// Inner width, used both to centre the image and as the text width. Example: width
				// 94 and insets 2 and 2 give 90, so a 48-wide image goes at x = 2 + (90 - 48) / 2
				// = 23.
				int avail = parent.getSize().width - 
						(insets.left + insets.right);
				Component image = parent.getComponent(0);
				Component text  = parent.getComponent(1);
				
				Dimension size = image.getPreferredSize();
				parent.getComponent(0).setBounds(
						insets.left + (avail - size.width) / 2,
						insets.top,
						size.width,
						size.height);
			 
				Dimension textSize = text.getPreferredSize();
				parent.getComponent(1).setBounds(
								insets.left, 
								insets.top + size.height + gap, 
								avail,
								textSize.height);
			}
		}
	}

	public void addLayoutComponent(Component comp, Object constraints) {
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}

}
