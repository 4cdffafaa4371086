package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
 * ComponentContainer stores skin configuration related to a container component in the skin.
 * 
 */
public class ComponentContainer extends ComponentTemplate
{
	private ImageIcon baseImage = null;
	/**
	 * This flag is set only by setEdgeClip, and output prints the clip only when it is true.
	 */
	private boolean hasEdgeClip = false;
	private int[] edgeClip = { 0, 0, 0, 0 };

	/* constructor */
	public ComponentContainer()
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
		}
		if (hasEdgeClip == true)
		{
			System.out.println("\tImage Clip:" + "\n" + "\t\tL-" + edgeClip[SkinBorder.EDGE_LEFT] + "\n" + "\t\t" + "T-" + edgeClip[SkinBorder.EDGE_TOP] + "\n" + "\t\t" + "R-" + edgeClip[SkinBorder.EDGE_RIGHT] + "\n" + "\t\t" + "B-" + edgeClip[SkinBorder.EDGE_BOTTOM]);
		}
		System.out.println("");
	}

	/* get the base image of the container */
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

	/* return edge clip array */
	public int[] getEdgeClip()
	{
		// This returns the stored array. Writes through it change the clip but leave hasEdgeClip
		// false.
		return edgeClip;
	}

	/* set individual edge clip value */
	protected void setEdgeClip(int index, int clip)
	{
		hasEdgeClip = true;
		edgeClip[index] = clip;
	}

	/* container image edge clip setter status */
	protected boolean isEdgeClipSet()
	{
		return hasEdgeClip;
	}

}
