package com.zalrelix.skin.label;

import java.awt.Font;

/** Font size formatting element. */
public class ElementFontSize extends Element {
  private int size2;
  private Font savedFont = null;

  protected ElementFontSize() {
    super(TYPE_FONT_SIZE, false);
  }

  protected ElementFontSize(int size2) {
    super(TYPE_FONT_SIZE, true);
    this.size2 = size2;
  }

  protected int getSize3() {
    return size2;
  }

  @Override
  protected void apply(RichLabel instance, int index, AttributeSet attributes) {
    if (isOpening()) {
      // The whole font is saved, so closing restores its size along with the bold and italic state
      // at opening.
      savedFont = attributes.getFont();

      applyFont(attributes, attributes.getFont().getFamily(), attributes.isBold(),
          attributes.isItalic(), size2);
    } else {
      // Restores the opening twin's saved font. If no twin is found, the size stays.
      ElementFontSize twin = (ElementFontSize) instance.findElement(TYPE_FONT_SIZE, index - 1);
      if (twin != null) {
        attributes.setFont(twin.savedFont);
      }
    }
  }
}
