package com.zalrelix.skin;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * A separator whose image could not be loaded (width -1) paints and returns.
 */
public class InstanceMenuSeperatorTest
{
	@Test(timeout = 5000)
	public void brokenIconPaintReturns()
	{
		InstanceMenuSeperator separator = new InstanceMenuSeperator(new ImageIcon(new byte[0]));
		separator.setSize(60, 4);

		Graphics g = new BufferedImage(60, 4, BufferedImage.TYPE_INT_ARGB).getGraphics();
		separator.paintComponent(g);
		g.dispose();
	}
}
