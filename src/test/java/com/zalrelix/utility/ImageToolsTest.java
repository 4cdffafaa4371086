/*
 * Exercises ImageTools on temporary PNG files: a 110 by 100 image must shrink into a 30 by 24 box,
 * and writing a 4 by 4 image as image/png must report success.
 */
package com.zalrelix.utility;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Test;

public class ImageToolsTest
{
	@Test
	public void thumbnailFitsItsBox() throws Exception
	{
		File file = File.createTempFile( "avatar", ".png" );
		file.deleteOnExit();
		ImageIO.write( new BufferedImage( 110, 100, BufferedImage.TYPE_INT_RGB ), "png", file );

		ImageIcon thumbnail = ImageTools.createThumbnail( file, 30, 24 );
		// Only upper bounds are checked, so any rounding or aspect handling that stays inside 30
		// by 24 passes.
		assertTrue( thumbnail.getIconWidth() <= 30 && thumbnail.getIconHeight() <= 24 );
	}

	@Test
	public void imageToFileReportsSuccess() throws Exception
	{
		File file = File.createTempFile( "avatar", ".png" );
		file.deleteOnExit();
		assertTrue( ImageTools.imageToFile( new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB ), "image/png", null, 0.0f, file ) );
	}
}
