package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
 * This class is the frame border and border attributes
 */
public class FrameBorder
{
	private String name = "";			// ID
	private ImageIcon image = null;
	/**
	 * Both clip arrays hold four values in the order left, top, right, bottom.
	 */
	private int[] edgeClip = { 0, 0, 0, 0 };
	private int[] drawClip = { 0, 0, 0, 0 };	// border draw area

	/**
	 * Get the name
 	 * @return String name
	 */	
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Set the frame id
	 * @param name String
	 */	
	protected void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Output debug info
	 */	
	public void output()
	{
		System.out.println("\tBorder ID: "+this.name);
		System.out.println("\tBorder Image: "+this.image);
		System.out.println("\tBorder Data Clip:\n\t\tL-"+this.edgeClip[SkinBorder.EDGE_LEFT]+"\n\t\t"+"T-"+this.edgeClip[SkinBorder.EDGE_TOP]+
			"\n\t\t"+"R-"+this.edgeClip[SkinBorder.EDGE_RIGHT]+"\n\t\t"+"B-"+this.edgeClip[SkinBorder.EDGE_BOTTOM]);
		System.out.println("\tBorder Image Clip:\n\t\tL-"+this.drawClip[SkinBorder.EDGE_LEFT]+"\n\t\t"+"T-"+this.drawClip[SkinBorder.EDGE_TOP]+
			"\n\t\t"+"R-"+this.drawClip[SkinBorder.EDGE_RIGHT]+"\n\t\t"+"B-"+this.drawClip[SkinBorder.EDGE_BOTTOM]);
		System.out.println("");
	}

	/**
	 * Get the border image
	 * @return ImageIcon image
	 */	
	public ImageIcon getImage()
	{
		return this.image;
	}

	/**
	 * Set the border image
	 * @param data byte[]
	 */	
	protected void setImage(byte[] data)
	{
		// Null data keeps the current image.
		if(data != null)
			this.image = Skin.findImage(data);
	}

	/**
	 * Get the edge clip
	 * @return int[] edge (LEFT, TOP, RIGHT, BOTTOM)
	 */	
	public int[] getEdgeClip()
	{
		// This returns the internal array, so a caller writing to it changes this border.
		return this.edgeClip;
	}

	/**
	 * Set the edge clip
	 * @param index int whichEdge (LEFT, TOP, RIGHT, BOTTOM)
	 * @param value int
	 */	
	protected void setEdgeClip(int index, int value)
	{
		// The index must be 0-3. There is no range check, so other values throw
		// ArrayIndexOutOfBoundsException.
		this.edgeClip[index] = value;
	}

	/**
	 * Get the draw clip
	 * @return int[] edge (LEFT, TOP, RIGHT, BOTTOM)
	 */	
	public int[] getDrawClip()
	{
		return this.drawClip;
	}

	/**
	 * Set the draw clip
	 * @param index int whichEdge (LEFT, TOP, RIGHT, BOTTOM)
	 * @param value int
	 */	
	protected void setDrawClip(int index, int value)
	{
		this.drawClip[index] = value;
	}
	
}
