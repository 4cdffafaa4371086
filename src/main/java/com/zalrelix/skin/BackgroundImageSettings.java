package com.zalrelix.skin;

import com.zalrelix.utility.ImageTools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

/**
 * BackgroundImageSettings is used to define a components background image settings including
 * the mode and justification parameters.
 *
 */

public class BackgroundImageSettings {

	/**
	 * The background is loaded as a stretchable image.
	 */
	public final static int BACKGROUND_STRETCH = 0;
	
	/**
	 * The background is loaded and tiled across the background.
	 */
	public final static int BACKGROUND_TILE = 1;
	
	/**
	 * The background is loaded as a stretchable image with a specified justification.
	 */
	public final static int BACKGROUND_POSITION = 2;
	
	/**
	 * The background assume the color specified for the component when loading.
	 */
	public final static int BACKGROUND_FILL = 3;

	/**
	 * Contains the background image in the form of ImageIcon.
	 */
	private ImageIcon backgroundImage = null;
	
	/**
	 * Indicates how the background image is included with the component.
	 */	
	private int backgroundMode = BACKGROUND_STRETCH;
	
	/**
	 * Contains the horizontal position of the background image within the window.
	 */
	private int backgroundHJustify = 0;
	
	/**
	 * Contains the vertical position of the background image within the window.
	 */
	private int backgroundVJustify = 0;
	
	/**
	 * Contains the filespec of the file from which the image is loaded or the empty string if
	 * the file was not loaded though a file.
	 */
	private String backgroundImageFile = "";
	
	/**
	 * The offset to be applied to the background image.
	 */
	private Point offset = new Point(0,0);
	

	/**
	 * Returns the offset to be applied to the background image.
	 * @return	The offset to be applied to the background image..
	 */
	public Point getOffset() { return offset; }
	
	/**
	 * Establishes a new background image offset to use when painting the background image.
	 * @param	offset	The offset to be applied to the background image.
	 * @return	none
	 */
	public void setOffset(Point offset) { this.offset = offset; }


	/**
	 * Returns the background image.
	 * @return	Returns the background image.
	 */
	public ImageIcon getBackgroundImage() { return backgroundImage; }
	
	/**
	 * Returns the filespec of the file from which the image is loaded or the empty string if
	 * the file was not loaded though a file.
	 * @return filespec of the file from which the image is loaded.
	 */
	public String getBackgroundImageFile() {return backgroundImageFile; }
	
	/**
	 * Loads the background image from a file.  If either dimension is larger than half the screen
	 * size, then the image is scaled to be that size.  This produces an image thumbnail
	 * @param	filespec	The filespec of the file from which the image is loaded.
	 * @return	none.
	 */	
	public void setBackgroundImage(String filespec) {
		// Null is treated as no file, so this setter never stores a null file name.
		if (filespec == null) filespec = "";
		backgroundImageFile = filespec;
		// An empty filespec keeps the previous image and only clears the recorded file name.
		if (filespec.length() > 0) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Thumbnail limits are half the screen: on a 1920x1080 screen, 960x540.
			backgroundImage = ImageTools.createThumbnail(filespec,screenSize.width / 2,screenSize.height / 2);
		}
	}
	
	/**
	 * Loads the background image from an array of bytes.
	 * @param	image byte array from which to create an ImageIcon
	 * @return	none
	 */	
	public void setBackgroundImage(byte[] image) {
		if (image != null) {
			// A null array leaves the current image unchanged. The recorded file name is not
			// updated in either case, so it may still name an earlier file.
			backgroundImage = Skin.findImage(image);
		}
	}

	/**
	 * Loads the background image from an already created ImageIcon.
	 * @param	image	ImageIcon
	 * @return	none
	 */
	public void setBackgroundImage(ImageIcon image) {
		// Accepts null, which makes every mode except FILL paint nothing. The recorded file name
		// is left as it was.
		backgroundImage = image;
	}
	
	/**
	 * Returns the mode of operation for the background image.
	 * @return	The mode of operation for the background image.
	 */
	public int getBackgroundMode() { return backgroundMode; }
	
	/**
	 * Sets a new background mode to use for the current background image.
	 * @param	mode	New background mode.
	 * @return	none.
	 */
	public void setBackgroundMode(int mode) {
		// There is no range check. A value other than the four constants paints no image in
		// BackgroundImage, and paintComponent returns null.
		this.backgroundMode = mode;
	}
	
	/**
	 * Returns the horizontal position of the background image within the window.
	 * @return	The horizontal position of the background image within the window.
	 */
	public int getBackgroundHJustify() { return backgroundHJustify; }
	
	/**
	 * Sets a new horizontal justification to use when positioning the background image.
	 * @param	hJustify	New background horizontal justification.
	 * @return	none.
	 */
	public void setBackgroundHJustify(int hJustify) {
		// BackgroundImage reads 1 as right, 2 as centered and any other value as left. Only
		// POSITION mode uses it.
		this.backgroundHJustify = hJustify;
	}
	
	/**
	 * Returns the vertical position of the background image within the window.
	 * @return	The vertical position of the background image within the window.
	 */
	public int getBackgroundVJustify() { return backgroundVJustify; }
	
	/**
	 * Sets a new vertical justification to use when positioning the background image.
	 * @param	vJustify	New background vertical vJustification.
	 * @return	none.
	 */
	public void setBackgroundVJustify(int vJustify) {
		// BackgroundImage reads 1 as bottom, 2 as centered and any other value as top. Only
		// POSITION mode uses it.
		this.backgroundVJustify = vJustify;
	}		
}
