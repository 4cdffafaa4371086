/*
 * Chain item rendered as a skinned template button showing text instead of an icon, tagged with
 * its ID for lookup by Chain.
 */
package com.zalrelix.explorer.chain;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;

public class ChainItemString extends ChainItem
{
	// Properties
	private String templateName;
	private String text;

	public ChainItemString(IChainItemListener listener, int id, String templateName, String text, String tooltip)
	{
		super(listener, id, tooltip);
		this.templateName = templateName;
		this.text = text;
	}

	@Override
	public InstanceQuery createComponent(Skin skin)
	{
		InstanceButton button = skin.utility.createTemplateButton(templateName);
		button.setText(text);
		button.setToolTipText(getTooltip());
		button.setFocusable(false);
		// Same ID tag as ChainItemButton, read by getHiddenItems and the mouse adapter.
		button.putClientProperty(Chain.propertyIdKey, getID());
		return button;
	}

	public String getText()
	{
		return text;
	}
}
