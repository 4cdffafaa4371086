package com.zalrelix.skin;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * A BackgroundImage clips to the screen real estate owned by a component and draws a
 * background image according to a BackgroundImageSettings used during creation.
 *
 */

public class BackgroundImage {

	/**
	 * Calculates the number of times background image must be pasted within the visible region in the specified.
	 * @param	mode	Indicates stretch, position,or tile image fill mode.
	 * @param	length	Contains the Visible width or height.
	 * @param	longExtent	Contains the width or height of background image to be filled in the visible region. 
	 * @return	The number of times the background image must be pasted within the visible region.
	 */
	private static int tileCount(int mode,int length,int longExtent) {
		// Compute the number of times the background image must be
		// pasted within the visable region in the specified dimension.
		switch(mode) {
		case BackgroundImageSettings.BACKGROUND_STRETCH:
		case BackgroundImageSettings.BACKGROUND_POSITION:
			return 1;
			
		case BackgroundImageSettings.BACKGROUND_TILE:
			// Ceiling division: a length of 250 with 100-pixel tiles gives 2, plus 1 for the
			// partial remainder, so 3 tiles. longExtent must not be zero; paintComponent rejects
			// icons smaller than one pixel before calling this.
			int count = length / longExtent;
			if ((length % longExtent) > 0) count++;
			return count;
		}
		// FILL mode and unknown modes produce no tiles.
		return 0;
	} // tileCount()
	
	/**
	 * Determines the size of the background image within the visible region in the specified dimension for drawing.
	 * @param	mode	Indicates stretch, position,or tile image fill mode.
	 * @param	length	Contains the Visible width or height.
	 * @param	longExtent	Contains the width or height of background image to be filled in the visible region. 
	 * @return	The size of the background image within the visible region.
	 */
	private static int tileSize(int mode,int length,int longExtent) {
		// Compute the size of the background 
		switch(mode) {
		case BackgroundImageSettings.BACKGROUND_STRETCH:
			return length;
			
		case BackgroundImageSettings.BACKGROUND_POSITION:
		case BackgroundImageSettings.BACKGROUND_TILE:
			return longExtent;
		} // switch
		// Unknown modes give -1. FILL mode never gets here because paintComponent returns before
		// sizing tiles.
		return -1;
	}  // tileSize()
		
	/**
	 * Calculates the offset of the background image within the visible region 
	 * @param	mode	Indicates stretch, position,or tile image fill mode.
	 * @param	justify		When mode is position, indicates Left Top, Center, or Right, Bottom justification.
	 * @param	tileSize	The size of the background image within the visible region in the specified dimension.
	 * @param	length		Contains the Visible width or height.
	 * @param	index		The tile offset of the image from UL. 
	 * @return	The size of the background image initial offset within the visible region.
	 */	
	private static int justifyOffset(int mode,int justify,int tileSize,int length,int index) {
		// Compute the justification offset in the specified dimension.
		switch(mode) {
		case BackgroundImageSettings.BACKGROUND_STRETCH:
			return 0;
			
		case BackgroundImageSettings.BACKGROUND_TILE:
			// Tiles sit edge to edge: with 100-pixel tiles, tile 2 starts at 200.
			return index * tileSize;
			
		case BackgroundImageSettings.BACKGROUND_POSITION:
			switch(justify) {
			// 1 places the image flush right or bottom: a length of 300 with a tile of 100 gives
			// an offset of 200. Any other value except 2 falls through to offset 0, which is left
			// or top.
			case 1:
				// Right or bottom justification.
				return length - tileSize;
			// Centered: (300 - 100) / 2 = 100. An image larger than the region gives a negative
			// offset, so it is clipped on both sides.
			case 2:
				// Centered.
				return (length - tileSize) / 2;
			}
			break;
		} // switch
		return 0;
	} // justifyOffset()

	/**
	 * public static Rectangle paintComponent()
	 * <br>
	 * Paints the background image defined by a BackgroundImageSettings object within a component's 
	 * viewable region taking into account the position within the viewport if applicable.
	 * @param	settings		BackgroundImageSettings used when painting the background image.
	 * @param	component		The component being painted.
	 * @param	g				Graphics used for painting.
	 * @param	insets			Insets used to determine the visible region of the component if is not in a viewport.
	 * @param   fillBackground	When set to true, indicates that the component's background should be filled if
	 * 							the background image is stretch to fill, positioned, or not available.
	 * @param	paintImage		Indicates if the image should be clearly painted (true), or only return area where the 
	 *							component whill be painted (false).
	 */
	public static Rectangle paintComponent(BackgroundImageSettings settings,JComponent component,Graphics g,Insets insets,boolean fillBackground,boolean paintImage) {

		ImageIcon image = settings.getBackgroundImage();
		// Must have image if not fill mode.
		if (settings.getBackgroundMode() != BackgroundImageSettings.BACKGROUND_FILL) {
			// Without a usable image only FILL mode can paint, so null means nothing was drawn.
			if (image == null) return null;
			// Validate image size.
			if ((image.getIconWidth() < 1) || (image.getIconHeight() < 1)) return null;
		}

		// Default the view port to the component's size.
		Rectangle viewPort = component.getBounds();

		// Is component in a scroll pane?
		if (component.getParent() instanceof JViewport) {

			// Clip image to viewport.
			JViewport viewport = (JViewport)component.getParent();
			// In a scroll pane only the visible part of the view is painted, at view coordinates,
			// so the image stays fixed relative to the viewport while the content scrolls.
			viewPort = viewport.getViewRect();
		} else {
			// Get the visible region of the component.
			viewPort.x = insets.left;
			// Outside a viewport the region is in the component's own coordinates, starting inside
			// the insets; the parent-relative x and y from getBounds are replaced.
			viewPort.y = insets.top;
			// Width and height become zero or negative when the insets exceed the size. In TILE
			// mode that yields no tiles.
			viewPort.width = viewPort.width - (insets.left + insets.right);
			viewPort.height = viewPort.height - (insets.top + insets.bottom);
		} // if

		// Fill the background?
		if (fillBackground || (settings.getBackgroundMode() == BackgroundImageSettings.BACKGROUND_FILL)) {
			// Paint the component's background color in the visible region.
			if (paintImage) {
				// The color is filled even when an image is drawn over it, so transparent parts of
				// the image show the component's background.
				g.setColor(component.getBackground());
				g.fillRect(viewPort.x,viewPort.y,viewPort.width,viewPort.height);
			}
			// Return the visible area.
			if (settings.getBackgroundMode() == BackgroundImageSettings.BACKGROUND_FILL) return viewPort;
		} // if
		
		// Determine the horizontal and vertical constraints.
		int hTiles = tileCount(settings.getBackgroundMode(),viewPort.width,image.getIconWidth());
		// These calls dereference image. That is only safe here because the FILL-mode return above
		// comes first, and only FILL mode allows a null image.
		int vTiles = tileCount(settings.getBackgroundMode(),viewPort.height,image.getIconHeight());
		
		// Determine the horizontal and vertical constraints size.
		int hSize = tileSize(settings.getBackgroundMode(),viewPort.width,image.getIconWidth());		
		// STRETCH sizes its single tile to the whole region, while POSITION and TILE keep the
		// image's own size. When no tile is produced the method returns null rather than an empty
		// rectangle.
		int vSize = tileSize(settings.getBackgroundMode(),viewPort.height,image.getIconHeight());
		
		// Compute the area where the background will be painted.
		Rectangle area = null;
		
		// Determine background image offsets.
		int anchorX = settings.getOffset().x;
		// The same offset shifts every tile in every mode.
		int anchorY = settings.getOffset().y;
		
		// Tile the background image as required to fill the viewport.
		for (int h = 0; h < hTiles; h++) {	
			// Calculate the horizontal offset for the tile.
			int hOffset = justifyOffset(settings.getBackgroundMode(),settings.getBackgroundHJustify(),hSize,viewPort.width,h);			
			// Each column is filled top to bottom; tiles differ only by index.
			for (int v = 0; v < vTiles; v++) {
				// Calculate the vertical offset for the tile.
				int vOffset = justifyOffset(settings.getBackgroundMode(),settings.getBackgroundVJustify(),vSize,viewPort.height,v);	
				
				// Compute a rectangle to be painted.
				Rectangle paintTo = new Rectangle(viewPort.x + hOffset + anchorX,viewPort.y + vOffset + anchorY,hSize,vSize);
				
				// Paint the background image in the clipped area?
				if (paintImage) {
					// The image is scaled to the tile rectangle; in STRETCH mode that rectangle is
					// the whole visible region.
					g.drawImage(image.getImage(),paintTo.x,paintTo.y,paintTo.width,paintTo.height,null);
				}
				// Combine the paintTo rectangles to get the total area painted.
				area = (area == null) ? paintTo : area.union(paintTo);
			} // for
		} // for

		// Return the total area painted.
		return area;
		
	}
}//BackGroundImage
