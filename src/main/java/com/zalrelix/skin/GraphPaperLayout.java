/*
 * Places each child on a fixed grid stretched over the container's inner area: layoutContainer
 * maps the cell rectangle to pixels, trims the gaps from each side, then adds the optional pixel
 * offsets. Children without a Rectangle[] constraint are not moved, and the preferred size is
 * simply the parent's current size.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Lays components out on a grid of cells that is stretched over the container. Each component is
 * added with a Rectangle[2] constraint: the first rectangle gives its cells (x, y, width, height
 * in grid units), the second is added in pixels to the bounds those cells cover (left, top,
 * width, height).
 */
public class GraphPaperLayout implements LayoutManager2
{
	private Dimension gridSize;
	private int hgap;
	private int vgap;
	private Hashtable<Component, Rectangle[]> constraints = new Hashtable<Component, Rectangle[]>();

	public GraphPaperLayout(Dimension gridSize, int hgap, int vgap)
	{
		this.gridSize = gridSize;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(Component comp, Object constraint)
	{
		// Constraints of any other type are ignored, leaving any earlier constraint for the
		// component in place.
		if (constraint instanceof Rectangle[])
			constraints.put(comp, (Rectangle[])constraint);
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
		constraints.remove(comp);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return parent.getSize();
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return new Dimension(0, 0);
	}

	public Dimension maximumLayoutSize(Container parent)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container parent)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container parent)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container parent)
	{
	}

	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - (insets.left + insets.right);
			int height = parent.getHeight() - (insets.top + insets.bottom);

			for (int i = 0, count = parent.getComponentCount(); i < count; i++)
			{
				Component comp = parent.getComponent(i);
				Rectangle[] rects = constraints.get(comp);
				if ((rects == null) || (rects.length == 0) || (rects[0] == null))
					continue;

				Rectangle cells = rects[0];
				// Each edge is scaled from its cell index before dividing, so neighbouring cells
				// share edges: with width 100 and a grid 3 wide, cell 0 spans 0 to 33 and cell 1
				// spans 33 to 66.
				int x1 = insets.left + (cells.x * width) / gridSize.width;
				int y1 = insets.top + (cells.y * height) / gridSize.height;
				int x2 = insets.left + ((cells.x + cells.width) * width) / gridSize.width;
				int y2 = insets.top + ((cells.y + cells.height) * height) / gridSize.height;
				// Gaps come off both sides of the cell, so adjacent components end up 2*hgap
				// apart.
				Rectangle bounds = new Rectangle(x1 + hgap, y1 + vgap, (x2 - x1) - 2 * hgap, (y2 - y1) - 2 * vgap);

				// Offsets are added: a second rectangle of (0,0,-4,0) makes the component 4 pixels
				// narrower than its cells.
				if ((rects.length > 1) && (rects[1] != null))
				{
					bounds.x += rects[1].x;
					bounds.y += rects[1].y;
					bounds.width += rects[1].width;
					bounds.height += rects[1].height;
				}
				comp.setBounds(bounds);
			}
		}
	}
}
