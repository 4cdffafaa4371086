package com.zalrelix.skin;

import java.awt.Color;

/**
 * ComponentList stores skin configuration related to each list in the skin.
 * It stores the selection colors of the list.
 * 
 */
public class ComponentList extends ComponentTemplate
{

	/**
	 * The selection defaults to black on white. output reads the RGB parts, so the setters must
	 * not be given null.
	 */
	private Color selectForeground = Color.BLACK;
	private Color selectBackground = Color.WHITE;

	/* constructor */
	public ComponentList()
	{
		super();
	}

	/* dumps configured data to the stream */
	@Override
	public void output()
	{
		super.output();
		System.out.println("\tSelection Foreground: " + selectForeground.getRed() + "." + selectForeground.getGreen() + "." + selectForeground.getBlue());
		System.out.println("\tSelection Background: " + selectBackground.getRed() + "." + selectBackground.getGreen() + "." + selectBackground.getBlue());
		System.out.println("");
	}

	/* get the selection foreground color of this component */
	public Color getSelectForeground()
	{
		return selectForeground;
	}

	/* set the selection foreground color of this component */
	protected void setSelectForeground(Color color)
	{
		selectForeground = color;
	}

	/* get the selection background color of this component */
	public Color getSelectBackground()
	{
		return selectBackground;
	}

	/* set the selection background color of this component */
	protected void setSelectBackground(Color color)
	{
		selectBackground = color;
	}

}
