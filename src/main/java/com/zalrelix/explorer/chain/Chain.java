package com.zalrelix.explorer.chain;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Holds the home item, an optional lead item, the menu item and the appended items. build() lays
 * them out in a fixed order: home, lead, menu, then the items with a separator between each pair.
 */
public class Chain
{
	// Constants
	protected static final String propertyIdKey = "PROPERTY_ID";

	// Properties
	private Skin skin;
	private ChainItem homeItem;
	private ChainItem leadItem;
	private ChainItem separatorItem;
	private ChainItem menuItem;
	private final List<ChainItem> items = Collections.synchronizedList(new ArrayList<ChainItem>());

	public Chain(Skin skin, ChainItem homeItem, ChainItem leadItem, ChainItem separatorItem, ChainItem menuItem)
	{
		this.skin = skin;
		this.homeItem = homeItem;
		this.leadItem = leadItem;
		this.separatorItem = separatorItem;
		this.menuItem = menuItem;
	}

	protected Skin getSkin()
	{
		return skin;
	}

	private InstanceQuery[] createQueries()
	{
		// Build query list
		ArrayList<InstanceQuery> queryList = new ArrayList<InstanceQuery>();
		// homeItem and menuItem must be non-null. Only leadItem is checked for null.
		queryList.add(homeItem.createComponent(skin));

		// Add the lead item if any
		if (leadItem != null)
			queryList.add(leadItem.createComponent(skin));

		// Add the menu
		queryList.add(menuItem.createComponent(skin));

		// Add all the items
		synchronized (items)
		{
			// Separators go only between items, so n items give 2n-1 components. For three items
			// the order is item, separator, item, separator, item.
			for (int index = 0; index < items.size(); index++)
			{
				queryList.add(items.get(index).createComponent(skin));
				if (index < items.size() - 1)
					queryList.add(separatorItem.createComponent(skin));
			}
		}

		// Convert to queries array
		InstanceQuery[] queries = new InstanceQuery[queryList.size()];
		queryList.toArray(queries);
		return queries;
	}

	public ChainItem[] getHiddenItems(Container chainContainer)
	{
		ArrayList<ChainItem> hiddenItems = new ArrayList<ChainItem>();

		// Determine the first button's index
		Component[] components = chainContainer.getComponents();
		// Home is at 0, lead (if any) at 1 and menu at getFixedCount(), so items start one past
		// the menu and sit on every other index. With a lead item, items are at 3, 5, 7 and so on.
		for (int index = getFixedCount()+1; index < components.length; index += 2)
		{
			// Start looking through the components, every other component from here will be a button
			if (components[index].getWidth() != 0 || !(components[index] instanceof InstanceButton))
				continue;
			InstanceButton button = (InstanceButton) components[index];
			if (!(button.getClientProperty(propertyIdKey) instanceof Integer))
				continue;
			ChainItem item = getChainItem(((Integer) button.getClientProperty(propertyIdKey)).intValue());
			if (item != null)
				hiddenItems.add(item);
		}

		// Clean up and return
		ChainItem[] items = new ChainItem[hiddenItems.size()];
		hiddenItems.toArray(items);
		return items;
	}

	public ChainItem getChainItem(int id)
	{
		// Is the requested item the home item
		if (id == ChainItem.HOME)
			return homeItem;
		if (id == ChainItem.MENU)
			return menuItem;

		// Find the correct chain item
		synchronized (items)
		{
			for (int index = 0; index < items.size(); index++)
				if (items.get(index).getID() == id)
					return items.get(index);
		}
		// Returns null for an unknown id, and also for a separator, which has no entry in the
		// list.
		return null;
	}

	protected int getFixedCount()
	{
		// Number of components before the menu, which is also the menu's index: 1 without a lead
		// item, 2 with one.
		return 1 + (leadItem == null ? 0 : 1);
	}

	public void build(JComponent chainContainer)
	{
		// Clear the chain UI
		chainContainer.removeAll();

		// Create all the queries
		InstanceQuery[] queries = createQueries();

		// Create and initialize a single adapter
		ChainMouseAdapter mouseAdapter = new ChainMouseAdapter(this);

		// Use the queries to build the UI and attach the adapter
		for (int index = 0; index < queries.length; index++)
		{
			chainContainer.add(queries[index].getBaseComponent());
			// One adapter serves every component and finds the item through the id client
			// property.
			queries[index].getBaseComponent().addMouseListener(mouseAdapter);
		}

		// Assign the layout
		int leftOffset = skin.findConstantInteger("Style.Chain.Horizontal.Offset", 0);
		int topOffset = skin.findConstantInteger("Style.Chain.Vertical.Offset", 0);
		ChainLayout layout = new ChainLayout(this, leftOffset, topOffset);
		chainContainer.setLayout(layout);
		// ChainLayout gives the container's current width as the preferred width, so only the
		// height changes here.
		chainContainer.setPreferredSize(layout.preferredLayoutSize(chainContainer));
	}

	public void append(ChainItem item)
	{
		items.add(item);
	}

	/**
	 * The container stays empty until build() is called again.
	 */
	public void clear(JComponent chainContainer)
	{
		items.clear();
		chainContainer.removeAll();
	}

	/**
	 * Removes every item after anchorItem, and anchorItem itself if inclusive. For [a,b,c,d],
	 * truncate(b,false) gives [a,b] and truncate(b,true) gives [a]. If the anchor is not in the
	 * list, nothing changes.
	 */
	public void truncate(ChainItem anchorItem, boolean inclusive)
	{
		synchronized (items)
		{
			// First we find the index of the anchor item
			int anchor = items.indexOf(anchorItem);

			// If the anchor item is actually somewhere in the list then remove all beyond it
			if (anchor >= 0)
			{
				int offset = (inclusive ? 0 : 1);
				// Each removal shifts the tail left, so the same index is removed until the list
				// is anchor+offset long.
				while (items.size() > anchor + offset)
					items.remove(anchor + offset);
			}
		}
	}
}
