/*
 * A run of text with a direction flag, measured in the font saved for it.
 */
package com.zalrelix.skin.label;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/** Text formatting element. */
public class ElementText extends Element {
  private String text = null;
  private boolean leftToRight = true;

  protected ElementText(String text, boolean leftToRight) {
    super(TYPE_TEXT);
    this.text = text;
    this.leftToRight = leftToRight;
  }

  @Override
  protected void measure(Graphics g) {
    // Width comes from getStringBounds, while height and ascent come from the font metrics.
    // HyperTracker later uses these to place link rectangles.
    g.setFont(getAttributes().getFont());
    Rectangle2D rc = g.getFontMetrics().getStringBounds(text, g);
    setSize(new ElementSize(rc.getWidth(), g.getFontMetrics().getHeight(), g.getFontMetrics()
    .getAscent()));
  }

  @Override
  protected boolean isSpace() {
    return true;
  }

  @Override
  protected String getText() {
    return text;
  }

  protected boolean isLeftToRight() {
    return leftToRight;
  }
}
