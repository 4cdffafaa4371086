package com.zalrelix.explorer.chain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Lays components out left to right. When the last one passes the right edge, it zero-sizes items
 * from the front, keeping the newest ones. The menu is enabled only when something is hidden.
 */
public class ChainLayout implements LayoutManager2
{
	// Properties
	private Dimension minimumSize = new Dimension(1, 1);
	private Chain chain;
	private int leftOffset;
	private int topOffset;

	public ChainLayout(Chain chain, int leftOffset, int topOffset)
	{
		// Assign the chain
		this.chain = chain;
		this.leftOffset = leftOffset;
		this.topOffset = topOffset;
	}

	public void addLayoutComponent(String name, Component component)
	{
		// We don't track individual components, the chain does
	}

	public void removeLayoutComponent(Component component)
	{
		// We don't track individual components, the chain does
	}

	/**
	 * The height is the tallest child plus topOffset above and below. For a tallest child of 20
	 * and an offset of 3 it is 26.
	 */
	public Dimension preferredLayoutSize(Container Container)
	{
		// Initialize an empty dimension
		Component[] components = Container.getComponents();
		Dimension dimension = new Dimension(0, 0);

		// Calculate the preferred height
		for (int index = 0; index < components.length; index++)
			dimension.height = Math.max(dimension.height, components[index].getPreferredSize().height);

		// Calculate the preferred width
		dimension.width = Container.getSize().width;

		// Calculate vertical offsets
		dimension.height += topOffset * 2;

		return dimension;
	}

	public Dimension minimumLayoutSize(Container Container)
	{
		return minimumSize;
	}

	/**
	 * Overflow means the last component ends beyond width-4 and at least one item follows the
	 * menu. Without an item after the menu it never overflows.
	 */
	private boolean isOverflowing(Container chainContainer, int width, int fixedCount)
	{
		int count = chainContainer.getComponentCount();
		if (count <= (fixedCount + 1))
			return false;
		Component component = chainContainer.getComponent(count - 1);
		return (component.getX() + component.getWidth()) > (width - 4);
	}

	public void layoutContainer(Container chainContainer)
	{
		// Child bounds are read and set here, so this runs under the AWT tree lock.
		synchronized (chainContainer.getTreeLock())
		{
			Insets borders = chainContainer.getInsets();
			int count = chainContainer.getComponentCount();
			Dimension size = chainContainer.getSize();
			int height = size.height - (borders.top + borders.bottom);
			int width = size.width - borders.right;
			int x = borders.left + leftOffset;
			int fixedCount = chain.getFixedCount();

			// Lay out the Components based on their size
			for (int index = 0; index < count; index++)
			{
				Component component = chainContainer.getComponent(index);

				// If the component isn't visible then skip it
				if (!component.isVisible())
					continue;

				// Adjust the component accordingly
				Dimension componentSize = component.getPreferredSize();
				// Centres each child in the height left after insets. A 20-high child in 30 gets
				// y=5.
				component.setBounds(x, borders.top + (height - componentSize.height) / 2, componentSize.width, componentSize.height);
				x += componentSize.width;
			}

			// Check for and remove buttons until no longer overflowing or out of buttons
			boolean hasMoreButtons = false;
			boolean overflowing = isOverflowing(chainContainer, width, fixedCount);
			while (overflowing)
			{
				// Assume this is the last cycle; if a visible button is hidden below we check again
				overflowing = false;
				// Steps over separators and hides the earliest item that still has width.
				for (int index = (fixedCount + 1); index < count; index += 2)
				{
					Component component = chainContainer.getComponent(index);

					// If the component still has a width then it is a visible button to hide
					if (component.getWidth() > 0)
					{
						// Flag that there are hidden buttons
						hasMoreButtons = true;

						// Temp object to hold the width of the removed buttons
						int move = component.getWidth();

						// Reset the width to zero effectively making them invisible as well as removing them from
						// the layout and adjustments to their x values
						component.setBounds(0, 0, 0, 0);

						// Check to see and exclude the separator if that is what is at the next index
						if (index < (count - 1))
						{
							// The item's trailing separator is hidden with it. The last item has
							// none.
							move += chainContainer.getComponent(index + 1).getWidth();
							chainContainer.getComponent(index + 1).setBounds(0, 0, 0, 0);
						}

						// Each element beyond the current index must be picked up and moved to the left by
						// the width of the removed buttons
						for (int adjustIndex = (index + 2); adjustIndex < count; adjustIndex++)
						{
							Component adjustComponent = chainContainer.getComponent(adjustIndex);
							adjustComponent.setLocation(adjustComponent.getX() - move, adjustComponent.getY());
						}

						// Check to see if still overflowing
						overflowing = isOverflowing(chainContainer, width, fixedCount);

						// Break of the for loop so that repeats can occur
						break;
					}
				}
			}

			// Enable or disable the toggle depending on if there are hidden buttons
			if (fixedCount < count)
				chainContainer.getComponent(fixedCount).setEnabled(hasMoreButtons);
		}
	}

	public void addLayoutComponent(Component component, Object constraints)
	{
		// We don't track individual components, the chain does
	}

	public Dimension maximumLayoutSize(Container container)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container target)
	{
		// We currently don't need to take any action
	}
}
