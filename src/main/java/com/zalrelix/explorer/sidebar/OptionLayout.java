package com.zalrelix.explorer.sidebar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the option labels out one under the other, edge to edge, with the given gap between them.
 */
public class OptionLayout implements LayoutManager {

	/** gap between two options */
	private int gap;

	/**
	 * Creates a new layout
	 * 
	 * @param gap
	 *            gap between two options
	 */
	public OptionLayout(int gap) {
		this.gap = gap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		int count = parent.getComponentCount();
		for (int n = 0; n < count; n++) {
			Dimension size = parent.getComponent(n).getPreferredSize();
			width = Math.max(width, size.width);
			height += size.height + (n > 0 ? gap : 0);
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - (insets.left + insets.right);
			int y = insets.top;
			int count = parent.getComponentCount();
			for (int n = 0; n < count; n++) {
				Component child = parent.getComponent(n);
				int height = child.getPreferredSize().height;
				child.setBounds(insets.left, y, width, height);
				y += height + gap;
			}
		}
	}
}
