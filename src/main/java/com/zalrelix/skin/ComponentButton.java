package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
 * ComponentButton stores skin configuration related to each button component in the skin.
 * It stores the base image it uses and its images indeces for each of 5 states.
 * 
 */
public class ComponentButton extends ComponentTemplate
{

	private ImageIcon baseImage = null;
	private ImageIcon defaultImage = null;
	private int baseImageCount = 0;
	private int defaultImageCount = 0;
	private boolean hasEdgeClip = false;
	private boolean defaultEnabled = false;
	private int[] edgeClip = { 0, 0, 0, 0 };
	/**
	 * Output labels the slots as 0 normal, 1 rollover, 2 pushed, 3 disabled and 4 default. Slot 5
	 * is never printed.
	 */
	private int[] imageIndices = { 0, 0, 0, 0, 0, 0 };
	private int[] defaultImageIndices = { 0, 0, 0, 0, 0 };
	/**
	 * There is one offset per axis (0 and 1), both defaulting to 1. getOffset returns -1 for any
	 * other axis.
	 */
	private int[] offsets = { 1, 1 };
	private Transition transition = null;

	/* constructor */
	public ComponentButton()
	{
		super();
	}

	/* dump configured data to the stream */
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
		if (hasEdgeClip == true)
		{
			System.out.println("\tImage Clip:" + "\n" + "\t\tL-" + edgeClip[SkinBorder.EDGE_LEFT] + "\n" + "\t\t" + "T-" + edgeClip[SkinBorder.EDGE_TOP] + "\n" + "\t\t" + "R-" + edgeClip[SkinBorder.EDGE_RIGHT] + "\n" + "\t\t" + "B-" + edgeClip[SkinBorder.EDGE_BOTTOM]);
		}
		System.out.println("\tImage Indices:" + "\n" + "\t\tNormal-" + imageIndices[0] + "\n" + "\t\t" + "Rollover-" + imageIndices[1] + "\n" + "\t\t" + "Pushed-" + imageIndices[2] + "\n" + "\t\t" + "Default-" + imageIndices[4] + "\n" + "\t\t" + "Disabled-" + imageIndices[3]);
		System.out.println("\tDefault Image: " + defaultImage);
		if (defaultImage != null)
		{
			System.out.println("\tDefault Image width: " + defaultImage.getIconWidth());
			System.out.println("\tDefault Image height: " + defaultImage.getIconHeight());
			// Integer division, so it is printed only when defaultImageCount is non-zero.
			if (defaultImageCount != 0)
				System.out.println("\tDefault Frame height: " + (defaultImage.getIconHeight() / defaultImageCount));
		}
		System.out.println("\tDefault Image Frames: " + defaultImageCount);
		System.out.println("\tDefault Image Indices:" + "\n" + "\t\tNormal-" + defaultImageIndices[0] + "\n" + "\t\t" + "Rollover-" + defaultImageIndices[1] + "\n" + "\t\t" + "Pushed-" + defaultImageIndices[2] + "\n" + "\t\t" + "Default-" + defaultImageIndices[4] + "\n" + "\t\t" + "Disabled-" + defaultImageIndices[3]);
		System.out.println("\tSelection offsets: " + offsets[0] + "," + offsets[1]);
		System.out.println("");
	}

	/* accessor for the transition associated with this button */
	public Transition getTransition()
	{
		return (transition);
	}

	/* updates the transition specified for this button */
	protected void setTransition(Transition transition)
	{
		this.transition = transition;
	}

	/* get image index */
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

	/* set image index */
	protected void setImageIndex(int state, int index)
	{
		if ((state >= 0) && (state < imageIndices.length))
		{
			imageIndices[state] = index;
		}
	}

	/* get base image */
	public ImageIcon getBaseImage()
	{
		return baseImage;
	}

	/* sets the value for baseImage if the given image is not null */
	protected void setBaseImage(ImageIcon image)
	{
		// A null image leaves the current image in place. loadBaseImage instead stores whatever
		// Skin.findImage returns.
		if (image != null)
		{
			baseImage = image;
		}
	}

	/* loads in the image data from imageData for baseImage */
	protected void loadBaseImage(byte[] imageData)
	{
		if (imageData != null)
		{
			baseImage = Skin.findImage(imageData);
		}
	}

	/* accessor method for image count */
	public int getBaseImageCount()
	{
		return baseImageCount;
	}

	/* specify the number of frames in the button source image */
	protected void setBaseImageCount(int count)
	{
		baseImageCount = count;
	}

	/* return edge clip array */
	public int[] getEdgeClip()
	{
		// This returns the stored array itself. Writes through it change this configuration but do
		// not set hasEdgeClip.
		return edgeClip;
	}

	/* set individual edge clip value */
	protected void setEdgeClip(int index, int clip)
	{
		// Indices 0-3 are left, top, right and bottom, as in output. An index outside 0-3 throws
		// after hasEdgeClip is already true.
		hasEdgeClip = true;
		edgeClip[index] = clip;
	}

	/* button image edge clip setter status */
	protected boolean isEdgeClipSet()
	{
		return hasEdgeClip;
	}

	/* get the default button image */
	public ImageIcon getDefaultImage()
	{
		return defaultImage;
	}

	/* sets the value for defaultImage and loads in the image data from imageData */
	protected void loadDefaultImage(byte[] imageData)
	{
		if (imageData != null)
		{
			defaultImage = Skin.findImage(imageData);
		}
	}

	/* get default button behavior flag */
	public boolean getDefaultEnabled()
	{
		return defaultEnabled;
	}

	/* set default button behavior */
	protected void setDefaultEnabled(boolean flag)
	{
		defaultEnabled = flag;
	}

	/* get the number of image frames in the default button image */
	public int getDefaultImageCount()
	{
		return defaultImageCount;
	}

	/* specify the number of frames in the default button source image */
	protected void setDefaultImageCount(int count)
	{
		defaultImageCount = count;
	}

	/* return the image index of a state */
	public int getDefaultImageIndex(int state)
	{
		int result = -1;
		if ((state >= 0) && (state < defaultImageIndices.length))
		{
			result = defaultImageIndices[state];
		}
		return result;
	}

	/* set image index of a state */
	protected void setDefaultImageIndex(int state, int index)
	{
		if ((state >= 0) && (state < defaultImageIndices.length))
		{
			defaultImageIndices[state] = index;
		}
	}

	/* get the offsets for the button contents */
	public int getOffset(int axis)
	{
		int result = -1;
		if ((axis >= 0) && (axis < offsets.length))
		{
			result = offsets[axis];
		}
		return result;
	}

	/* set the offsets of the button contents */
	protected void setOffset(int axis, int offset)
	{
		if ((axis >= 0) && (axis < offsets.length))
		{
			offsets[axis] = offset;
		}
	}

}
