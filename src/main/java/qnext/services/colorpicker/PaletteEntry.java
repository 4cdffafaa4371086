/*
 * Holds a named set of base colors and, when constructed, pre-renders an icon of swatches for the
 * palette menu.
 */
package qnext.services.colorpicker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public final class PaletteEntry {
	
	private static final int swatchHeight = 14;
	private static final int swatchSize = 14;
	private static final int swatchGap = 2;
	
	private static final Color borderColor = new Color (192, 192, 192);
	private Color colors [];
	private String name;
	private ImageIcon icon;
	
	protected PaletteEntry (String name, Color colors []) {
		
		this.name = name;
		// The array is stored as passed, and getColors returns that same array.
		this.colors = colors;
		renderIcon ();
		
	}
	
	protected Color [] getColors () {
		
		return colors;
		
	}

	protected String getName () {
		
		return name;
		
	}
	
	protected ImageIcon getIcon () {
		
		return icon;
		
	}
	
	private void renderIcon () {
		
		// The image is 128 pixels wide and each swatch takes 14 pixels plus a 2-pixel gap, so
		// eight colors end at x = 126.
		BufferedImage image = new BufferedImage (128, swatchHeight, BufferedImage.TYPE_INT_BGR);
		Graphics g = image.createGraphics ();
		g.setColor (Color.WHITE);
		g.fillRect (0, 0, image.getWidth (), image.getHeight ());
		
		for (int index = 0, x = 0; index < colors.length; index++, x += swatchSize + swatchGap) {
			g.setColor (colors [index]);
			g.fillRect (x, 0, swatchSize, swatchSize);
			g.setColor (borderColor);
			// Drawing at size minus one keeps the outline inside the 14-pixel swatch.
			g.drawRect (x, 0, swatchSize - 1, swatchSize - 1);
		}
		
		icon = new ImageIcon (image);
		
	}

}
