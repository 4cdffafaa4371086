/*
 * Font size tag; an opening element keeps the family and style and sets its own point size, and a
 * closing one restores the font its opener saved.
 */
package com.zalrelix.skin.label;

import java.awt.Font;

/** Font size formatting element. */
public class ElementFontSize extends Element {
  private int fontSize;
  private Font savedFont = null;

  protected ElementFontSize() {
    super(TYPE_FONT_SIZE, false);
  }

  protected ElementFontSize(int fontSize) {
    super(TYPE_FONT_SIZE, true);
    this.fontSize = fontSize;
  }

  protected int getFontSize() {
    return fontSize;
  }

  @Override
  protected void apply(RichLabel instance, int index, AttributeSet attributes) {
    if (isOpening()) {
      // Saving the complete Font lets the closing element undo the size change in one step.
      savedFont = attributes.getFont();

      applyFont(attributes, attributes.getFont().getFamily(), attributes.isBold(),
          attributes.isItalic(), fontSize);
    } else {
      // Uses findElement with index - 1 to locate the opener; with no match, the current font
      // stays in place.
      ElementFontSize twin = (ElementFontSize) instance.findElement(TYPE_FONT_SIZE, index - 1);
      if (twin != null) {
        attributes.setFont(twin.savedFont);
      }
    }
  }
}
