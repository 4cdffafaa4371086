package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
 * ComponentCheckBox stores skin configuration related to each checkbox component in the skin.
 * It stores the base image it uses and its images indeces for each of 6 states.
 * 
 */
public class ComponentCheckBox extends ComponentTemplate
{

	private ImageIcon baseImage = null;
	private int baseImageCount = 0;

	/**
	 * Output labels the slots as 0 on, 1 rollover on, 2 off, 3 disabled on and 4 disabled off.
	 * Slot 5 is never printed.
	 */
	private int[] imageIndices = { 0, 0, 0, 0, 0, 0 };

	/* constructor */
	public ComponentCheckBox()
	{
		super();
	}

	/* dumps configured data to the stream */
	@Override
	public void output()
	{
		super.output();
		System.out.println("\tImage: " + baseImage);
		if (baseImage != null)
		{
			System.out.println("\tImage width: " + baseImage.getIconWidth());
			System.out.println("\tImage height: " + baseImage.getIconHeight());
			// Integer division, so it is printed only when baseImageCount is non-zero.
			if (baseImageCount != 0)
				System.out.println("\tFrame height: " + (baseImage.getIconHeight() / baseImageCount));
		}
		System.out.println("\tImage Frames: " + baseImageCount);
		System.out.println("\tImage Indices:" + "\n" + "\t\tState On-" + imageIndices[0] + "\n" + "\t\t" + "State Off-" + imageIndices[2] + "\n" + "\t\t" + "Disabled On-" + imageIndices[3] + "\n" + "\t\t" + "Disabled Off-" + imageIndices[4] + "\n" + "\t\t" + "Roll Over On-" + imageIndices[1]);
		System.out.println("");
	}

	/* get the image index of the specified state */
	public int getImageIndex(int state)
	{
		// An out-of-range state gives -1, and setImageIndex ignores it silently.
		int result = -1;
		if ((state >= 0) && (state < imageIndices.length))
		{
			result = imageIndices[state];
		}
		return result;
	}

	/* set the image index of the specified state */
	protected void setImageIndex(int state, int index)
	{
		if ((state >= 0) && (state < imageIndices.length))
		{
			imageIndices[state] = index;
		}
	}

	/* get the base image of the checkbox */
	public ImageIcon getBaseImage()
	{
		return baseImage;
	}

	/* sets the value for baseImage and loads in the image data from imageData */
	protected void loadBaseImage(byte[] imageData)
	{
		if (imageData != null)
		{
			baseImage = Skin.findImage(imageData);
		}
	}

	/* get the number of image frames in the checkbox image */
	public int getBaseImageCount()
	{
		return baseImageCount;
	}

	/* specify the number of frames in the checkbox source image */
	protected void setBaseImageCount(int count)
	{
		baseImageCount = count;
	}

}
