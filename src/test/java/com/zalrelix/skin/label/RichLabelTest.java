/*
 * Checks that a clicked link gives back its whole target after "a=", including its colons,
 * slashes, query mark and equals sign. The label is painted once into an off-screen image before
 * the link is hit-tested at point (1, 1), near the top-left corner where the text begins.
 */
package com.zalrelix.skin.label;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Locale;

import org.junit.Test;

import com.zalrelix.skin.Skin;

/**
 * Paints a label holding a link and clicks the link once.
 */
public class RichLabelTest
{
	@Test
	public void aClickedLinkGivesItsWholeAddress() throws Exception
	{
		Skin.initComponentOrientation(Locale.ENGLISH);
		RichLabel label = new RichLabel();
		label.setFont(new Font("Dialog", Font.PLAIN, 12));
		label.setText("[a=system:browser:http://host/page?id=7]open[/a]");

		Graphics g = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB).getGraphics();
		// The click is tested only after this paint into a 300 by 40 image, with zero insets, so
		// the link text starts at the image's top-left corner.
		label.paint(g, new Rectangle(0, 0, 300, 40), new Insets(0, 0, 0, 0), 0, false, true, 0, false,
			new Color[] { Color.BLUE, Color.RED, Color.GREEN }, false);

		assertEquals("system:browser:http://host/page?id=7", label.hyperlinks.processHyperlink(1, 1));
	}
}
