/*
 * Abstract base for chain bar entries, holding a listener, integer ID and tooltip that subclasses
 * use when building their skinned component.
 */
package com.zalrelix.explorer.chain;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;

public abstract class ChainItem
{
	// Constants
	public static final int HOME = -2;
	public static final int MENU = -1;
	public static final int SEPERATOR = 0;

	// Properties
	private IChainItemListener listener;
	private String tooltip;
	private int id;

	public ChainItem()
	{
	}

	public ChainItem(IChainItemListener listener, int id, String tooltip)
	{
		this.listener = listener;
		this.id = id;
		this.tooltip = tooltip;
	}

	public abstract InstanceQuery createComponent(Skin skin);

	public int getID()
	{
		return id;
	}

	public IChainItemListener getListener()
	{
		return listener;
	}

	public String getTooltip()
	{
		// Empty text becomes null, like a missing tooltip.
		return (tooltip != null && tooltip.length() > 0 ? tooltip : null);
	}
}
