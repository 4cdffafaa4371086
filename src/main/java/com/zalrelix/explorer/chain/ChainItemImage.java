/*
 * Chain item drawn as a skinned image; it sets no ID client property, so ChainMouseAdapter ignores
 * mouse events on it.
 */
package com.zalrelix.explorer.chain;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public class ChainItemImage extends ChainItem
{
	// Properties
	private ImageIcon icon;

	public ChainItemImage(ImageIcon icon)
	{
		// Every image item shares the SEPERATOR ID and has no listener.
		super(null, ChainItem.SEPERATOR, null);
		this.icon = icon;
	}

	@Override
	public InstanceQuery createComponent(Skin skin)
	{
		InstanceImage instanceImage = skin.utility.createTemplateImage();
		instanceImage.setIcon(icon);
		return instanceImage;
	}
}
