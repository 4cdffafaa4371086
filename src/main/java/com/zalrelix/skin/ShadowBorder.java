/*
 * Draws a drop shadow along the bottom and right edges of a component by copying slices of the
 * shared Border.Shadow image found through Skin.findImage, and reserves inset pixels on those
 * edges. One shared instance exists. getInstance loads the image on its first call, and
 * paintBorder uses it with no null check, so getInstance must run before any painting.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.border.AbstractBorder;

/**
 * Shadow border
 */

public final class ShadowBorder extends AbstractBorder {

	private final static int inset = 5;

	private static ShadowBorder instance;
	static {
		instance = new ShadowBorder();
	}

	private static ImageIcon image;

	public static ShadowBorder getInstance() {
		if (image == null)
			image = Skin.findImage("Border.Shadow");

		return instance;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int	height) {
		// With inset 5, this copies source columns 0 to 5 and rows 6 to 11 into the 5-by-5 square
		// that starts 5 pixels right of the bottom-left corner.
		g.drawImage(image.getImage(), x + inset, y + height - inset,
			x + inset + inset, y + height, 0, inset + 1, inset,
			inset + inset + 1, null, c);

		g.drawImage(image.getImage(), x + inset + inset, y + height - inset,
			x + width - inset, y + height, inset, inset + 1, inset + 1,
			inset + inset + 1, null, c);

		g.drawImage(image.getImage(), x + width - inset, y + inset,
			x + width, y + inset + inset,
			inset + 1, 0, inset + inset + 1, inset, null, c);

		g.drawImage(image.getImage(), x + width - inset, y + inset + inset,
			x + width, y + height - inset,
			inset + 1, inset, inset + inset + 1, inset + 1, null, c);

		// Bottom right corner
		g.drawImage(image.getImage(), x + width - inset, y + height - inset,
			x + width, y + height, inset + 1, inset + 1,
			inset + inset + 1, inset + inset + 1, null, c);
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(0, 0, inset, inset);
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = 0;
		insets.left = 0;
		insets.bottom = inset;
		insets.right = inset;
		return insets;
	}
}
