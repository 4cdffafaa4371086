/*
 * A skinned label that draws its text turned a quarter turn counter-clockwise, reading from bottom
 * to top, for the vertical zone banner.
 */
package qnext.client.live;

import com.zalrelix.skin.ComponentTemplate;
import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.SkinFrame;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class ZoneRotatedText extends InstanceLabel {

  // ---------------------------------------------------------------------------
  public ZoneRotatedText(SkinFrame skinFrame, ComponentTemplate componentTemplate,
      FrameLabel frameComponent) {
    super(skinFrame, componentTemplate, frameComponent, new Insets(0, 0, 0, 0));
    setOpaque(false);
  }
  // ---------------------------------------------------------------------------
  public Dimension getPreferredSize(){
    // Swapping the dimensions fits the rotated text, so a preferred size of 120 by 16 becomes 16
    // by 120.
    Dimension dimension = super.getPreferredSize(); // Flip the height and the width.
    int temp = dimension.width;
    dimension.width = dimension.height;
    dimension.height = temp;
    return dimension;
  }
  // ---------------------------------------------------------------------------
  public void paintComponent(Graphics g) {
    Rectangle bounds = getBounds();
    FontMetrics metrics = g.getFontMetrics();
    Font origFont = g.getFont();
    g.setFont(origFont.deriveFont(AffineTransform.getRotateInstance(-Math.PI / 2)));
    Dimension pDimension = getPreferredSize();
    // x centres the rotated line: with a width of 30, a preferred width of 16 and an ascent of 12,
    // the baseline sits at 7 + 12 - 2 = 17. The string starts 40 pixels above the bottom and runs
    // upward. super.paintComponent is never called, so only this string is drawn.
    g.drawString(getText(), (bounds.width - pDimension.width) / 2 + metrics.getAscent() - 2, bounds.height - 40);
    // Restores the font so that later painting with this Graphics is not rotated.
    g.setFont(origFont);
  }
  // ---------------------------------------------------------------------------
}
