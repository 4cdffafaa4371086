/*
 * Vertical layout for a container's visible children: preferredLayoutSize sums their preferred
 * heights and takes the widest preferred width, and layoutContainer walks the same children in the
 * same order with the same visibility test, so the two agree. The minimum size is the preferred
 * size.
 */
package qnext.gui.contacts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children of a contact row top to bottom, each at the full width of the
 * container and at its preferred height.
 */
public class ContactListLayout implements LayoutManager
{
	/**
	 * Constraints are ignored, and the children are read from the container on each call.
	 */
	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			width = Math.max(width, d.width);
			height += d.height;
		}
		// With insets of 2 on each side and visible children of 100x20 and 80x30, this gives
		// 104x54.
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int y = insets.top;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			int h = c.getPreferredSize().height;
			c.setBounds(insets.left, y, width, h);
			y += h;
		}
	}
}
