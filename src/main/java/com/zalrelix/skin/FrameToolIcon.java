/*
 * Holds the settings of a skinned tool icon button and builds either a toggle or a plain tool icon
 * instance from them. realize resolves this frame's template in the skin, requires a
 * ComponentToolIcon, and attaches the chosen instance directly to the parent. output prints the
 * icon image, its frame count and the frame index used for each button state.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class FrameToolIcon extends FrameComponent
{
	private boolean        toggle            = false;
	private ImageIcon      iconImage         = null;
	/**
	 * Number of frames stacked in the icon image. output divides the image height by it, so a
	 * 96-pixel-tall image with 4 frames gives 24-pixel frames.
	 */
	private int            iconImageCount    = 1;
	/**
	 * Frame index for each button state, in the order normal, rollover, pushed, disabled, as
	 * output labels them; every state starts at frame 0.
	 */
	private int []         iconImageIndices  = { 0, 0, 0, 0 };
	private boolean        showClipped       = true;
	private Transition     transition        = null;
	private Mnemonic       mnemonic          = new Mnemonic();

	@Override
	public void output()
	{
		super.output();

		System.out.println("\t\tToggle Button: " + toggle);
		System.out.println("\tIcon Image: " + iconImage);

		if(iconImage != null)
		{
			System.out.println("\tIcon Image width: " + iconImage.getIconWidth());
			System.out.println("\tIcon Image height: " + iconImage.getIconHeight());
			System.out.println("\tIcon Frame height: " + (iconImage.getIconHeight()/iconImageCount));
		}

		System.out.println("\tIcon Image Frames: " + iconImageCount);
		System.out.println("\tIcon Image Indices:\n\t\tNormal-" +
			iconImageIndices[0] + "\n\t\t" +
			"Rollover-" + iconImageIndices[1] + "\n\t\t" +
			"Pushed-" + iconImageIndices[2] + "\n\t\t" +
			"Disabled-" + iconImageIndices[3]);

		System.out.println("");
	}

	@Override
	protected void realize
	(
        	SkinFrame	   frame,
		JComponent         parent
	)
	throws SkinException
	{
		ComponentTemplate  base    = frame.getSkin().findTemplate(getTemplate());

		if(base == null)
			throw new SkinException("Unknown template ID: " + getTemplate());

		if(!(base instanceof ComponentToolIcon))
			throw new SkinException("ComponentToolIcon expected: found " + base.getClass());

		InstanceQuery  instance = null;
		
		// toggle picks the instance class; both classes receive this frame and the template's
		// border insets.
		if(toggle)
		{
			instance = new InstanceToggleIcon(frame,(ComponentToolIcon)base,this,
				getBorderInsets(frame.getSkin(),base));
		} else
		{
			instance = new InstanceToolIcon(frame,(ComponentToolIcon)base,this,
				getBorderInsets(frame.getSkin(),base));
		}

		setSkinBounded(true);
		realizeParent(parent,instance);
		realizeComponent(frame.getSkin(),instance,base);
	}

	public Mnemonic getMnemonic()
	{
		return(mnemonic);
	}

	public Transition getTransition()
	{
		return(transition);
	}

	protected void setTransition(Transition transition)
	{
		this.transition = transition;
	}

	public boolean getToggle()
	{
		return(toggle);
	}

	public void setToggle(boolean toggle)
	{
		this.toggle = toggle;
	}

	public boolean getShowClipped()
	{
		return(showClipped);
	}

	public void setShowClipped(boolean showClipped)
	{
		this.showClipped = showClipped;
	}

	public ImageIcon getIconImage()
	{
		return(iconImage);
	}

	/**
	 * A null argument leaves any current image in place; otherwise the bytes are resolved through
	 * Skin.findImage.
	 */
	protected void setIconImage(byte [] iconImage)
	{
		if(iconImage != null)
			this.iconImage = Skin.findImage(iconImage);
	}

	public int getIconImageCount()
	{
		return(iconImageCount);
	}

	protected void setIconImageCount(int iconImageCount)
	{
		this.iconImageCount = iconImageCount;
	}

	/**
	 * Slots outside the four states read as -1 instead of throwing.
	 */
	public int getIconImageIndex(int index)
	{
		if((index < 0)||(index >= this.iconImageIndices.length))
			return(-1);

		return(this.iconImageIndices[index]);
	}

	/**
	 * Writes outside the four slots are silently ignored.
	 */
	protected void setIconImageIndex(int index,int value)
	{
		if((index < 0)||(index >= this.iconImageIndices.length))
			return;

		this.iconImageIndices[index] = value;
	}
};
