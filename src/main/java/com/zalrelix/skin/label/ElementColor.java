/*
 * Color tag; an opening element remembers the color in force and sets its own, and a closing one
 * restores what its matching opener saved.
 */
package com.zalrelix.skin.label;

import java.awt.Color;

/** Color formatting element. */
public class ElementColor extends Element {
  private Color color = null;
  private Color savedColor = null;

  protected ElementColor() {
    super(TYPE_COLOR, false);
  }

  protected ElementColor(Color color) {
    super(TYPE_COLOR, true);
    this.color = color;
  }

  protected Color getColor() {
    return color;
  }

  @Override
  protected void apply(RichLabel instance, int index, AttributeSet attributes) {
    if (isOpening()) {
      savedColor = attributes.getColor();

      attributes.setColor(color);
    } else {
      // Uses findElement with index - 1 to find the opener; if none is found, the color is left as
      // it is.
      ElementColor twin = (ElementColor) instance.findElement(TYPE_COLOR, index - 1);
      if (twin != null) {
        attributes.setColor(twin.savedColor);
      }
    }
  }
}
