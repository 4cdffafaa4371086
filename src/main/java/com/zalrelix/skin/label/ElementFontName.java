/*
 * Font family tag; an opening element swaps the family and keeps the style and size, and a closing
 * one puts back the font its opener saved.
 */
package com.zalrelix.skin.label;

import java.awt.Font;

/** Font name formatting element. */
public class ElementFontName extends Element {
  private String name;
  private Font savedFont = null;

  protected ElementFontName() {
    super(TYPE_FONT_NAME, false);
  }

  protected ElementFontName(String name) {
    super(TYPE_FONT_NAME, true);
    this.name = name;
  }

  protected String getName() {
    return name;
  }

  @Override
  protected void apply(RichLabel inst, int index, AttributeSet attributes) {
    if (isOpening()) {
      savedFont = attributes.getFont();

      // Bold and italic come from the counters rather than the old font, so nested style tags stay
      // in effect under the new family.
      applyFont(attributes, name, attributes.isBold(), attributes.isItalic(), attributes.getFont()
          .getSize());
    } else {
      // Restores the whole saved Font object, not just the family, and does nothing if findElement
      // returns null.
      ElementFontName twin = (ElementFontName) inst.findElement(TYPE_FONT_NAME, index - 1);
      if (twin != null) {
        attributes.setFont(twin.savedFont);
      }
    }
  }
}
