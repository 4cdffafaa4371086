/*
 * Checks that DeskItemLayout's preferred height counts the image, a gap, the text and the border,
 * even though the panel has never been laid out.
 */
package com.zalrelix.explorer;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.junit.Test;

public class DeskItemLayoutTest
{
	@Test
	public void preferredHeightHoldsImageGapAndTextBeforeFirstLayout()
	{
		JPanel item = new JPanel(new DeskItemLayout(94));
		item.setBorder(BorderFactory.createEmptyBorder(3, 2, 2, 2));
		JPanel image = new JPanel();
		image.setPreferredSize(new Dimension(48, 48));
		JPanel text = new JPanel();
		text.setPreferredSize(new Dimension(90, 30));
		item.add(image);
		item.add(text);

		// Expected 87: image 48, a 4-pixel gap, text 30, then the border's top 3 and bottom 2; the
		// widths play no part in this sum.
		assertEquals(48 + 4 + 30 + 3 + 2, item.getPreferredSize().height);
	}
}
