/*
 * Holds a custom mouse cursor: a name, an image decoded from bytes through Skin.findImage, and a
 * hot spot. The setters fill these in, createCursor builds the AWT cursor from them, and
 * getReference returns it, or the default cursor until one exists.
 */
package com.zalrelix.skin;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public class SkinCursor {
	private ImageIcon image = null;		// Image reference
	/**
	 * Starts at the image's top-left corner until the setters move it.
	 */
	private Point hotSpot = new Point(0, 0);
	private String name = "Anonymous";
	private Cursor cursor = null;		// Actual cursor object during runtime

	public void output() {

		System.out.println("\tName: "+name);
		System.out.println("\tHotSpot X: "+hotSpot.x);
		System.out.println("\tHotSpot Y: "+hotSpot.y);
		System.out.println("\tImage Width: "+image.getIconWidth());
		System.out.println("\tImage Height: "+image.getIconHeight());
	}

	protected void createCursor() {
		try
		{
		// Needs setImageData first: with no image, the call fails, the exception is printed, and
		// cursor stays null.
		cursor = Toolkit.getDefaultToolkit().createCustomCursor(image.getImage(), hotSpot, name);
	}
	catch (Exception e)
{	
e.printStackTrace();
}
	}

	public Cursor getReference() {
		// A null cursor means createCursor was not called or failed, so callers still get a usable
		// cursor.
		if (cursor == null)
			return Cursor.getDefaultCursor();
		return cursor;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return toString();
	}

	protected void setName(String arg)  {
		name = arg;
	}

	public ImageIcon getImage() {
		return image;
	}

	protected void setImageData(byte[] arg)  {
		if (arg != null)
			image = Skin.findImage(arg);
	}

	public Point getHotSpot() {
		return hotSpot;
	}

	protected void setHotSpotX(int arg)  {
		hotSpot.x = arg;
	}

	protected void setHotSpotY(int arg)  {
		hotSpot.y = arg;
	}
}
