package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;

/**
 * This class is the table skin component template related attributes
 */
public class ComponentTable extends ComponentTemplate
{
	/**
	 * Both title images stay null until a setter gets non-null data, so callers of the getters
	 * must handle null.
	 */
	private ImageIcon titleImage = null;
	private ImageIcon titleRolloverImage = null;
	/**
	 * Selection and title colours default to black text on a white background.
	 */
	private Color selectForeground = Color.black;
	private Color selectBackground = Color.white;
	private Color titleForeground = Color.black;			
	private Color titleBackground = Color.white;			
	private Color gridColor = Color.lightGray;			
	private boolean showVertical = true;			
	private boolean showHorizontal = true;			
	/**
	 * This Dimension belongs to the table template; the X and Y setters change its width and
	 * height in place.
	 */
	private Dimension intercellSpacing = new Dimension(1, 1);
	/**
	 * The font stays null until setTitleFont is called. output() reads its name, style and size,
	 * so it must be set first.
	 */
	private Font titleFont = null;			
	private String titleBorder = null;			
		

	/**
	 * Output debug info
	 */	
	@Override
	public void output()
	{
		super.output();
		// Colours print as red.green.blue in decimal, so Color.lightGray prints 192.192.192.
		System.out.println("\tTitle Font: '"+this.titleFont.getName()+"' Style: "+this.titleFont.getStyle()+" Size: "+this.titleFont.getSize());
		System.out.println("\tTitle Border: "+this.titleBorder);
		System.out.println("\tSelection Foreground: "+this.selectForeground.getRed()+"."+this.selectForeground.getGreen()+
			"."+this.selectForeground.getBlue());
		System.out.println("\tSelection Background: "+this.selectBackground.getRed()+"."+this.selectBackground.getGreen()+
			"."+this.selectBackground.getBlue());
		System.out.println("\tTitle Foreground: "+this.titleForeground.getRed()+"."+this.titleForeground.getGreen()+
			"."+this.titleForeground.getBlue());
		System.out.println("\tTitle Background: "+this.titleBackground.getRed()+"."+this.titleBackground.getGreen()+
			"."+this.titleBackground.getBlue());
		System.out.println("\tGrid Color: "+this.gridColor.getRed()+"."+this.gridColor.getGreen()+"."+this.gridColor.getBlue());
		System.out.println("\tHorizontal Lines: "+this.showHorizontal);
		System.out.println("\tVertical Lines: "+this.showVertical);
		System.out.println("\tIntercell Spacing: "+this.intercellSpacing.width+","+this.intercellSpacing.height);
		System.out.println("");
	}

	/**
	 * Get the selection foreground color
	 * @return Color selected text color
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
	 * @return Color selected background color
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
	 * Get the title foreground color
 	 * @return Color color
	 */	
	public Color getTitleForeground()
	{
		return this.titleForeground;
	}

	/**
	 * Set the title foreground color
	 * @param titleForeground Color
	 */	
	protected void setTitleForeground(Color titleForeground)
	{
		this.titleForeground = titleForeground;
	}
	
	/**
	 * Get the title background color
 	 * @return Color color
	 */	
	public Color getTitleBackground()
	{
		return this.titleBackground;
	}

	/**
	 * Set the title background color
	 * @param titleBackground Color
	 */	
	protected void setTitleBackground(Color titleBackground)
	{
		this.titleBackground = titleBackground;
	}

	/**
	 * Get the title image
	 * @return ImageIcon image
	 */	
	public ImageIcon getTitleImage()
	{
		return this.titleImage;
	}

	/**
	 * Set the title image
	 * @param data byte[]
	 */	
	protected void setTitleImage(byte[] data)
	{
		// Null data leaves the current image as it is, so this setter cannot clear it back to
		// null.
		if(data != null)
			this.titleImage = Skin.findImage(data);
	}

	/**
	 * Get the title rollover image
	 * @return ImageIcon image
	 */	
	public ImageIcon getTitleRolloverImage()
	{
		return this.titleRolloverImage;
	}

	/**
	 * Set the title rollover image
	 * @param data byte[]
	 */	
	protected void setTitleRolloverImage(byte[] data)
	{
		// As with the title image, null data keeps the earlier rollover image.
		if(data != null)
			this.titleRolloverImage = Skin.findImage(data);
	}

	/**
	 * Get the grid color
 	 * @return Color color
	 */	
	public Color getGridColor()
	{
		return this.gridColor;
	}

	/**
	 * Set the grid color
	 * @param gridColor Color
	 */	
	protected void setGridColor(Color gridColor)
	{
		this.gridColor = gridColor;
	}
	
	/**
	 * Get whether vertical lines should be shown
 	 * @return boolean show if true
	 */	
	public boolean getShowVertical()
	{
		return this.showVertical;
	}

	/**
	 * Set whether the show vertical lines should be shown
	 * @param boolean show vertical
	 */	
	protected void setShowVertical(boolean showVertical)
	{
		this.showVertical = showVertical;
	}
	
	/**
	 * Get whether horizontal lines should be shown
 	 * @return boolean show if true
	 */	
	public boolean getShowHorizontal()
	{
		return this.showHorizontal;
	}

	/**
	 * Set whether the show horizontal lines should be shown
	 * @param boolean show horizontal
	 */	
	protected void setShowHorizontal(boolean showHorizontal)
	{
		this.showHorizontal = showHorizontal;
	}
	
	/**
	 * Return X intercell spacing
 	 * @return int X intercellspacing
	 */	
	public int getIntercellSpacingX()
	{
		return this.intercellSpacing.width;
	}

	/**
	 * Set X intercellspacing 
	 * @param int X intercellspacing 
	 */	
	protected void setIntercellSpacingX(int x)
	{
		// Only the width changes. The height in the same Dimension is kept.
		this.intercellSpacing.width = x;
	}
	
	/**
	 * Return Y intercell spacing
 	 * @return int Y intercellspacing
	 */	
	public int getIntercellSpacingY()
	{
		return this.intercellSpacing.height;
	}

	/**
	 * Set Y intercellspacing 
	 * @param int Y intercellspacing 
	 */	
	protected void setIntercellSpacingY(int y)
	{
		this.intercellSpacing.height = y;
	}
	
  	/**
 	  * Get the title font
  	  * @return Font title font
	  */
	public Font getTitleFont()
	{
		return this.titleFont;
	}

 	/**
 	 * Set the title font
	 * @param Font title font
     */
	protected void setTitleFont(Font titleFont)
	{
		this.titleFont = titleFont;
	}
	
	/**
	 * Get the title border
 	 * @return String border
	 */	
	public String getTitleBorder()
	{
		return this.titleBorder;
	}

	/**
	 * Set the title border
	 * @param String titleBorder 
	 */	
	protected void setTitleBorder(String titleBorder)
	{
		this.titleBorder = titleBorder;
	}
	
}
