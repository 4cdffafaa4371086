package com.zalrelix.skin;

import java.awt.Color;

/**
 * This class is the text component template attributes
 */
public class ComponentTextEdit extends ComponentTemplate
{
	private Color selectForeground = Color.black;
	private Color selectBackground = Color.white;
	/**
	 * The disabled background is not printed by output(), and unlike the other setters here its
	 * setter is public.
	 */
	private Color disabledBackground = Color.white;

	/**
	 * Output debug info
	 */	
	@Override
	public void output()
	{
		super.output();
		// Colours print as red.green.blue in decimal, so white prints 255.255.255.
		System.out.println("\tSelection Foreground: "+this.selectForeground.getRed()+"."+this.selectForeground.getGreen()+
			"."+this.selectForeground.getBlue());
		System.out.println("\tSelection Background: "+this.selectBackground.getRed()+"."+this.selectBackground.getGreen()+
			"."+this.selectBackground.getBlue());
		System.out.println("");
	}

	/**
	 * Get the selection foreground color
 	 * @return Color color
	 */	
	public Color getSelectForeground()
	{
		return this.selectForeground;
	}

	/**
	 * Set the selection foreground color
	 * @param selectForeground Color
	 */	
	protected void setSelectForeground(Color selectForeground)
	{
		this.selectForeground = selectForeground;
	}

	/**
	 * Get the selection background color
  	 * @return Color color
	 */	
	public Color getSelectBackground()
	{
		return this.selectBackground;
	}

	/**
	 * Set the selection background color
	 * @param selectBackground Color
	 */	
	protected void setSelectBackground(Color selectBackground)
	{
		this.selectBackground = selectBackground;
	}

	/**
	 * Get the disabled background color
  	 * @return Color color
	 */	
	public Color getDisabledBackground()
	{
		return this.disabledBackground;
	}

	/**
	 * Set the disabled background color
	 * @param disabledBackground Color
	 */	
	public void setDisabledBackground(Color disabledBackground)
	{
		this.disabledBackground = disabledBackground;
	}
}
