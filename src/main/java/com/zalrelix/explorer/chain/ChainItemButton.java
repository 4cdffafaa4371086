/*
 * Chain item rendered as a skinned template button showing an icon, with frame icon states
 * supplied by the caller.
 */
package com.zalrelix.explorer.chain;

import com.zalrelix.skin.FrameButton;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public class ChainItemButton extends ChainItem
{
	// Properties
	private String templateName;
	private ImageIcon icon;
	private int iconImageCount;
	private int[] iconStates;

	public ChainItemButton(IChainItemListener listener, int id, String templateName, ImageIcon icon, int iconImageCount, int[] iconStates, String tooltip)
	{
		super(listener, id, tooltip);
		this.templateName = templateName;
		this.icon = icon;
		this.iconImageCount = iconImageCount;
		this.iconStates = iconStates;
	}

	@Override
	public InstanceQuery createComponent(Skin skin)
	{
		InstanceButton button = skin.utility.createTemplateButton(templateName);
		button.setIcon(icon);
		button.setToolTipText(getTooltip());
		// Keeps clicks on the chain from taking keyboard focus.
		button.setFocusable(false);
		// The ID client property lets Chain and ChainMouseAdapter map this button back to its item
		// for hiding and mouse events.
		button.putClientProperty(Chain.propertyIdKey, getID());
		((FrameButton) button.getFrameComponent()).setIcon(iconImageCount, iconStates);
		return button;
	}
}
