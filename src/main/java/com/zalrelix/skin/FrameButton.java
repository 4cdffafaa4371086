package com.zalrelix.skin;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * This class is the button skin component
 */
public class FrameButton extends FrameComponent
{
	private boolean defaultButton = false;
	private boolean toggle = false;
	private ImageIcon iconImage = null;
	/**
	 * The count starts at 1 so that output()'s frame height division works before it is set.
	 * Setting it to 0 makes that division fail.
	 */
	private int iconImageCount = 1;
	/**
	 * The slots are, in order, normal, rollover, pushed and disabled.
	 */
	private int[] iconImageIndices = { 0, 0, 0, 0 };
	private Transition transition = null;
	/**
	 * The mnemonic is created up front and never reassigned, so getMnemonic never returns null.
	 */
	private Mnemonic mnemonic = new Mnemonic();

	/**
	 * Output debug info
	 */	
	@Override
	public void output()
	{
		super.output();
		System.out.println("\t\tDefault Button: "+this.defaultButton);
		System.out.println("\t\tToggle Button: "+this.toggle);
		System.out.println("\tIcon Image: "+this.iconImage);
		if(this.iconImage != null)
		{
			System.out.println("\tIcon Image width: "+this.iconImage.getIconWidth());
			System.out.println("\tIcon Image height: "+this.iconImage.getIconHeight());
			System.out.println("\tIcon Frame height: "+(this.iconImage.getIconHeight()/this.iconImageCount));
		}
		System.out.println("\tIcon Image Frames: "+this.iconImageCount);
		System.out.println("\tIcon Image Indices:\n\t\tNormal-"+this.iconImageIndices[0]+"\n\t\t"+"Rollover-"+this.iconImageIndices[1]+
			"\n\t\t"+"Pushed-"+this.iconImageIndices[2]+"\n\t\tDisabled-"+this.iconImageIndices[3]);
		System.out.println("");
	}
	

	/**
	 * Get the mnemonic
 	* @return Mnemonic mnemonic
	 */
	public Mnemonic getMnemonic()
	{
		return this.mnemonic;
	}

	/**
	 * Realize the component and add it to the indicated component
	 * @param frame SkinFrame
	 * @param parent JComponent
	 */
	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
		// locate the template
		ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
		// The template ID must resolve to a ComponentButton. Otherwise a SkinException names the
		// unknown ID or the class that was found.
		if(template == null)
			throw new SkinException("Unknown template ID: "+getTemplate());
		if(!(template instanceof ComponentButton))
			throw new SkinException("ComponentButton expected: found "+template.getClass());

		// create the instance (button or toggle)
		InstanceQuery instance;
		// The toggle flag must be set before realize, since it selects the instance type here.
		// Both types take the same arguments.
		if(this.toggle)
			instance = new InstanceToggleButton(frame, (ComponentButton)template, this, 
				getBorderInsets(frame.getSkin(), template));
		else
			instance = new InstanceButton(frame, (ComponentButton)template, this, 
				getBorderInsets(frame.getSkin(), template));
				
		// Bounding is switched on before realizeParent and realizeComponent run.
		setSkinBounded(true);			// force bounds
		
		// and add it to the parent
		realizeParent(parent, instance);

		// and add the skin items to the result
		realizeComponent(frame.getSkin(), instance, template);
	}


	/**
	 * Get the transition info
 	 * @return Transition transition
	 */	
	public Transition getTransition()
	{
		return this.transition;
	}

	/**
	 * Set the transition info
	 * @param transition Transition
	 */	
	protected void setTransition(Transition transition)
	{
		this.transition = transition;
	}

	/**
	 * Get the default status of the button
	 * @return boolean default button
	 */	
	public boolean isDefaultButton()
	{
		return this.defaultButton;
	}

	/**
	 * Set the default status of the button
	 * @param defaultButton boolean
	 */	
	protected void setDefaultButton(boolean defaultButton)
	{
		this.defaultButton = defaultButton;
	}

	/**
	 * Get the toggle status of the button
	 * @return boolean toggle
	 */	
	public boolean getToggle()
	{
		return this.toggle;
	}

	/**
	 * Set the toggle status of the button
 	 * @param toggle boolean
 	 */	
 	public void setToggle(boolean toggle)
 	{
 		this.toggle = toggle;
 	}

	/**
	 * Get the icon image associated with the button
	 * @return ImageIcon image
	 */	
	public ImageIcon getIconImage()
	{
		return this.iconImage;
	}

	/**
	 * Set the icon strip 
	 * @param imageCount int
	 * @param imageIndices int[]
	 */	
 	public void setIcon(int imageCount, int[] imageIndices)
 	{
 		// The count is set first. Indices beyond the fourth are dropped, a shorter array leaves
 		// the remaining slots unchanged, and a null array throws.
 		setIconImageCount(imageCount);
 		for(int index = 0; index < imageIndices.length; ++index)
 			setIconImageIndex(index, imageIndices[index]);
 	}
 
	/**
	 * Set the icon image for the component
	 * @param data byte[]
	 */	
	protected void setIconImage(byte[] data)
	{
		if(data != null)
			this.iconImage = Skin.findImage(data);
	}


	/**
	 * Get the image count for the button
 	 * @return int icon frames
	 */	
	public int getIconImageCount()
	{
		return this.iconImageCount;
	}

	/**
	 * Set the icon image count
	 * @param count int
	 */	
	protected void setIconImageCount(int count)
	{
		this.iconImageCount = count;
	}

	/**
	 * Get the icon image index
 	 * @return int index
	 */	
	public int getIconImageIndex(int index)
	{
		// Out-of-range state IDs return -1 instead of throwing.
		if(index < 0 || index >= this.iconImageIndices.length)
			return -1;
			
		return this.iconImageIndices[index];
	}

	/**
	 * Set the index
	 * @param index int stateID
	 * @param value int
	 */	
	protected void setIconImageIndex(int index, int value)
	{
		if(index < 0 || index >= this.iconImageIndices.length)
			return;

		this.iconImageIndices[index] = value;
	}
}
