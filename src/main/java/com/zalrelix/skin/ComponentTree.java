package com.zalrelix.skin;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * This class is the tree component template attributes
 */
public class ComponentTree extends ComponentTemplate
{
	/**
	 * Selection colours default to black text on white.
	 */
	private Color selectForeground = Color.black;
	private Color selectBackground = Color.white;
	/**
	 * All four tree images stay null until a setter gets non-null data. output() prints sizes only
	 * for the images that are set.
	 */
	private ImageIcon expandImage = null;
	private ImageIcon collapseImage = null;
	private ImageIcon folderOpenImage = null;
	private ImageIcon folderClosedImage = null;
	/**
	 * The label is stored and read through protected methods only, and output() does not print it.
	 */
	private String label = null;			
		
	/**
	 * Output debug info
	 */	
	@Override
	public void output()
	{
		super.output();
		// Colours print as red.green.blue in decimal.
		System.out.println("\tSelection Foreground: "+this.selectForeground.getRed()+"."+this.selectForeground.getGreen()+
			"."+this.selectForeground.getBlue());
		System.out.println("\tSelection Background: "+this.selectBackground.getRed()+"."+this.selectBackground.getGreen()+
			"."+this.selectBackground.getBlue());
		System.out.println("\tExpand Image: "+this.expandImage);
		if(this.expandImage != null)
		{
			System.out.println("\tExpand Image width: "+this.expandImage.getIconWidth());
			System.out.println("\tExpand Image height: "+this.expandImage.getIconHeight());
		}
		System.out.println("\tCollapse Image: "+this.collapseImage);
		if(this.collapseImage != null)
		{
			System.out.println("\tCollapse Image width: "+this.collapseImage.getIconWidth());
			System.out.println("\tCollapse Image height: "+this.collapseImage.getIconHeight());
		}
		System.out.println("\tFolder Open Image: "+this.folderOpenImage);
		if(this.folderOpenImage != null)
		{
			System.out.println("\tFolder Open Image width: "+this.folderOpenImage.getIconWidth());
			System.out.println("\tFolder Open Image height: "+this.folderOpenImage.getIconHeight());
		}
		System.out.println("\tFolder Close Image: "+this.folderClosedImage);
		if(this.folderClosedImage != null)
		{
			System.out.println("\tFolder Close Image width: "+this.folderClosedImage.getIconWidth());
			System.out.println("\tFolder Close Image height: "+this.folderClosedImage.getIconHeight());
		}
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
	 * Get the expand image
	 * @return ImageIcon image
	 */	
	public ImageIcon getExpand()
	{
		// The getter is named getExpand, while its setter is setExpandImage.
		return this.expandImage;
	}

	/**
	 * Set the expand image
	 * @param data byte[]
	 */	
	protected void setExpandImage(byte[] data)
	{
		// Null data keeps the existing image. The same holds for the collapse and folder setters.
		if(data != null)
			this.expandImage = Skin.findImage(data);
	}

	/**
	 * Set the label
	 * @param label String
	 */	
	protected void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * Get the label
 	 * @return String label
	 */	
	protected String getLabel()
	{
		return this.label;
	}
	
	/**
	 * Get the collapse image
	 * @return ImageIcon image
	 */	
	public ImageIcon getCollapse()
	{
		return this.collapseImage;
	}

	/**
	 * Set the collapse image
	 * @param data byte[]
	 */	
	protected void setCollapseImage(byte[] data)
	{
		if(data != null)
			this.collapseImage = Skin.findImage(data);
	}

	/**
	 * Get the open folder image
	 * @return ImageIcon image
	 */	
	public ImageIcon getFolderOpen()
	{
		return this.folderOpenImage;
	}

	/**
	 * Set the open folder image
	 * @param data byte[]
	 */	
	protected void setFolderOpenImage(byte[] data)
	{
		if(data != null)
			this.folderOpenImage = Skin.findImage(data);
	}
	
	/**
	 * Get the closed folder image
	 * @return ImageIcon image
	 */	
	public ImageIcon getFolderClosed()
	{
		return this.folderClosedImage;
	}

	/**
	 * Set the closed folder image
	 * @param data byte[]
	 */	
	protected void setFolderClosedImage(byte[] data)
	{
		if(data != null)
			this.folderClosedImage = Skin.findImage(data);
	}
}
