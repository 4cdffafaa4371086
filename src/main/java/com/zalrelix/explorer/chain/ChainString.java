/*
 * Plain holder for a listener, label text, tooltip and ID; unlike ChainItem it builds no component
 * and returns the tooltip unchanged, even when empty.
 */
package com.zalrelix.explorer.chain;

public class ChainString
{
	// Properties
	private IChainItemListener listener;
	private String text;
	private String tooltip;
	private int id;

	public ChainString(IChainItemListener listener, String text, String tooltip, int id)
	{
		this.listener = listener;
		this.text = text;
		this.tooltip = tooltip;
		this.id = id;
	}

	public IChainItemListener getListener()
	{
		return listener;
	}

	public String getText()
	{
		return text;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public int getID()
	{
		return id;
	}
}
