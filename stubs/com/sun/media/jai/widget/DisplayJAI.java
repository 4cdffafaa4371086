/*
 * Stand-in for the JAI image display widget (Java Advanced Imaging is not served by a package
 * registry). It is a plain renderer: a Swing panel that shows an image, enough for the
 * video_test demo dialog to run. It is not the JAI library.
 */
package com.sun.media.jai.widget;

import java.awt.Graphics;
import java.awt.image.RenderedImage;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class DisplayJAI extends JPanel
{
	private RenderedImage source = null;

	public DisplayJAI()
	{
		super(null);
	}

	/**
	 * Draws the image set on the panel, if any, at the top left corner.
	 */
	protected void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		if (source instanceof BufferedImage)
			graphics.drawImage((BufferedImage) source, 0, 0, null);
	}
}
