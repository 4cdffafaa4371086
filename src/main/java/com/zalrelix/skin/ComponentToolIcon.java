package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
 * This class is the icon skin component template related attributes
 */
public class ComponentToolIcon extends ComponentTemplate
{
	private ImageIcon baseImage = null;
	/**
	 * This is the number of frames in baseImage. output() divides the image height by it, so 64
	 * pixels over 4 frames gives 16-pixel frames. A count of 0 skips that line.
	 */
	private int baseImageCount = 0;
	/**
	 * The four slots are, in order, normal, rollover, pushed and disabled, as output() labels
	 * them.
	 */
	private int[] imageIndices = { 0, 0, 0, 0 };
	/**
	 * These two values print as the selection offset pair. Out-of-range reads return -1, which
	 * looks the same as a stored -1.
	 */
	private int[] offsets = { 1, 1 };
	private int[] textOffsets = { 0, 0 };
	private Transition transition = null;
	
	/**
	 * Output debug info
	 */	
	@Override
	public void output()
	{
		super.output();
		System.out.println("\tImage: "+this.baseImage);
		if(this.baseImage != null)
		{
			System.out.println("\tImage width: "+this.baseImage.getIconWidth());
			System.out.println("\tImage height: "+this.baseImage.getIconHeight());
			if(this.baseImageCount != 0)
				System.out.println("\tFrame height: "+(this.baseImage.getIconHeight()/this.baseImageCount));
		}
		System.out.println("\tImage Frames: "+this.baseImageCount);
		System.out.println("\tImage Indices:\n\t\tNormal-"+this.imageIndices[0]+"\n\t\t"+"Rollover-"+this.imageIndices[1]+
			"\n\t\t"+"Pushed-"+this.imageIndices[2]+"\n\t\tDisabled-"+this.imageIndices[3]);
		System.out.println("\tSelection offsets: "+this.offsets[0]+","+this.offsets[1]);
		System.out.println("\tText offsets: "+this.textOffsets[0]+","+this.textOffsets[1]);
		System.out.println("");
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
	 * Get the image index
 	 * @return int index
	 */	
	public int getImageIndex(int index)
	{
		// An index outside 0-3 returns -1 instead of throwing, so callers must test for -1.
		if(index < 0 || index >= this.imageIndices.length)
			return -1;
			
		return this.imageIndices[index];
	}

	/**
	 * Set the image index
	 * @param stateID int index
	 * @param value int
	 */	
	protected void setImageIndex(int stateID, int value)
	{
		// An out-of-range state ID is ignored without any error.
		if(stateID < 0 || stateID >= this.imageIndices.length)
			return;

		this.imageIndices[stateID] = value;
	}

	/**
	 * Get the base image
	 * @return ImageIcon image
	 */	
	public ImageIcon getBaseImage()
	{
		return this.baseImage;
	}

	/**
	 * Set the base image
	 * @param data byte[]
	 */	
	protected void setBaseImage(byte[] data)
	{
		if(data != null)
			this.baseImage = Skin.findImage(data);
	}

	/**
	 * Get the base image count
	 * @return int images
	 */	
	public int getBaseImageCount()
	{
		return this.baseImageCount;
	}

	/**
	 * Set the base image count
	 * @param count int
	 */	
	protected void setBaseImageCount(int count)
	{
		this.baseImageCount = count;
	}
	
	/**
	 * Get the offsets
	 * @param index int offset index
	 */	
	public int getOffset(int index)
	{
		if(index < 0 || index >= this.offsets.length)
			return -1;
			
		return this.offsets[index];
	}

	/**
	 * Set the offsets
	 * @param index int offset index
	 * @param value int offset
	 */	
	protected void setOffset(int index, int value)
	{
		// Indices other than 0 and 1 are ignored.
		if(index < 0 || index >= this.offsets.length)
			return;

		this.offsets[index] = value;
	}	
	
	/**
	 * Get the text offsets
	 * @param index int text offset index
	 */	
	public int getTextOffset(int index)
	{
		if(index < 0 || index >= this.textOffsets.length)
			return -1;
			
		return this.textOffsets[index];
	}

	/**
	 * Set the text offsets
	 * @param index int text offset index
	 * @param value int offset
	 */	
	protected void setTextOffset(int index, int value)
	{
		if(index < 0 || index >= this.textOffsets.length)
			return;

		this.textOffsets[index] = value;
	}	
	
}
