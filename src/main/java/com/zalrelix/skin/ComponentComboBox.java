package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.ImageIcon;

/**
 * ComponentComboBox stores skin configuration related to each combobox component in the skin.
 * It stores the base image it uses and its images indeces for each of 4 states, its selection colors, 
 * and the names of the button and edit border components to use with it.
 * 
 */
public class ComponentComboBox extends ComponentTemplate
{

	private Color selectForeground = Color.BLACK;
	private Color selectBackground = Color.WHITE;
	private ImageIcon baseImage = null;
	private int baseImageCount = 0;
	/**
	 * The defaults point the normal, rollover, pushed and disabled states at frames 0-3, so a
	 * four-frame strip works without setting the indices.
	 */
	private int[] imageIndices = { 0, 1, 2, 3 };
	private int[] edgeClip = { 0, 0, 0, 0 };
	private String editBorder = null;
	private String button = null;
	/**
	 * There are no setters for the margins. The getters return the stored Insets themselves, so
	 * changes made through them are what this configuration holds.
	 */
	private Insets margins = new Insets(0, 0, 0, 0);
	private Insets dropMargins = new Insets(0, 0, 0, 0);
	private boolean textOpaque = false;
	private boolean buttonStretched = false;

	/* dump configured data to the stream */
	@Override
	public void output()
	{
		super.output();
		System.out.println("\tButton: " + button);
		System.out.println("\tInner Margins: " + margins);
		System.out.println("\tDrop Margins: " + dropMargins);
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
		System.out.println("\tImage Button Stretched: " + buttonStretched);
		System.out.println("\tImage Indices:" + "\n" + "\t\tNormal-" + imageIndices[0] + "\n" + "\t\t" + "Rollover-" + imageIndices[1] + "\n" + "\t\t" + "Pushed-" + imageIndices[2] + "\n" + "\t\t" + "Disabled-" + imageIndices[3]);
		System.out.println("\tText Area Opaque: " + textOpaque);
		// Colors print as red.green.blue. A null color passed to a setter makes this throw.
		System.out.println("\tSelection Foreground: " + selectForeground.getRed() + "." + selectForeground.getGreen() + "." + selectForeground.getBlue());
		System.out.println("\tSelection Background: " + selectBackground.getRed() + "." + selectBackground.getGreen() + "." + selectBackground.getBlue());
		System.out.println("");
	}

	/* return image index of a state */
	public int getImageIndex(int state)
	{
		int result = -1;
		if ((state >= 0) && (state < imageIndices.length))
		{
			result = imageIndices[state];
		}
		return result;
	}

	/* set image index of a state */
	protected void setImageIndex(int state, int index)
	{
		if ((state >= 0) && (state < imageIndices.length))
		{
			imageIndices[state] = index;
		}
	}

	/* accessor for the base image */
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

	/* accessor method for image count */
	public int getBaseImageCount()
	{
		return baseImageCount;
	}

	/* specify the number of frames in the combobox source image */
	protected void setBaseImageCount(int count)
	{
		baseImageCount = count;
	}

	/* accessor method for selection foreground color */
	public Color getSelectForeground()
	{
		return selectForeground;
	}

	/* specify the selection foreground color */
	protected void setSelectForeground(Color color)
	{
		selectForeground = color;
	}

	/* accessor method for selection background color */
	public Color getSelectBackground()
	{
		return selectBackground;
	}

	/* specify the selection background color */
	protected void setSelectBackground(Color color)
	{
		selectBackground = color;
	}

	/* accessor method for the name of a button for this combobox */
	public String getButton()
	{
		return button;
	}

	/* set the name of a button for this combobox */
	protected void setButton(String name)
	{
		button = name;
	}

	/* accessor method for the name of the edit box border */
	public String getEditBorder()
	{
		return editBorder;
	}

	/* specify the name of the edit border to use with this combobox */
	protected void setEditBorder(String name)
	{
		editBorder = name;
	}

	/* return the margins of the combobox */
	public Insets getMargins()
	{
		return margins;
	}

	/* return the margins for the dropdown list */
	public Insets getDropMargins()
	{
		return dropMargins;
	}

	/* get the text opaque flag for this combobox */
	public boolean getTextOpaque()
	{
		return textOpaque;
	}

	/* set the text opaque flag for the combobox */
	protected void setTextOpaque(boolean flag)
	{
		textOpaque = flag;
	}

	/* get combobox button stretch flag */
	public boolean getButtonStretched()
	{
		return buttonStretched;
	}

	/* set combobox button stretch flag */
	protected void setButtonStretched(boolean flag)
	{
		buttonStretched = flag;
	}

	/* return edge clip array */
	public int[] getEdgeClip()
	{
		// This returns the stored array, so writes through it change this configuration.
		return edgeClip;
	}

	/* set individual edge clip value */
	protected void setEdgeClip(int index, int clip)
	{
		// Indices 0-3 only. Unlike the button and container, no flag records that a clip was set.
		edgeClip[index] = clip;
	}
}
