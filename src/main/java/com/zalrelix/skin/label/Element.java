/*
 * Holds the tag code, the opening or closing flag, the occurrence count, the measured size and a
 * snapshot of the text attributes for one rich label element. As elements are walked in order,
 * apply changes one shared AttributeSet, and saveAttributes keeps a copy of it for this element.
 * measure then uses that copy's font, so saveAttributes must run before measure. Bold and italic
 * use counters rather than flags, so nested tags of the same kind close correctly.
 */
package com.zalrelix.skin.label;

import com.zalrelix.skin.FontMapper;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * The base class for all rich label elements that contribute to the display and configuration of text.
 */
public class Element {
  /**
   * Type codes passed to the constructors; isFormatting treats every code except TEXT, SPACE and
   * LINE_BREAK as formatting.
   */
  protected static final int TYPE_NONE = 0;
  protected static final int TYPE_TEXT = 1;
  protected static final int TYPE_BOLD = 2;
  protected static final int TYPE_ITALIC = 3;
  protected static final int TYPE_UNDERLINE = 4;
  protected static final int TYPE_ADDRESS = 5;
  protected static final int TYPE_COLOR = 6;
  protected static final int TYPE_FONT_SIZE = 7;
  protected static final int TYPE_FONT_NAME = 8;
  protected static final int TYPE_SPACE = 9;
  protected static final int TYPE_LINE_BREAK = 10;
  protected static final int TYPE_LEFT_TO_RIGHT = 11;
  protected static final int TYPE_RIGHT_TO_LEFT = 12;

  private int type = TYPE_NONE;
  private boolean opening = false;
  private int occurrence = 1;
  private ElementSize size = null;
  private AttributeSet attributes = null;

  /**
   * Leaves opening false, for elements such as text and spaces that have no open or close form.
   */
  protected Element(int type) {
    this.type = type;
  }

  protected Element(int type, boolean opening) {
    this.type = type;
    this.opening = opening;
  }

  protected int getType() {
    return type;
  }

  protected boolean isOpening() {
    return opening;
  }

  protected void incrementOccurrence() {
    occurrence += 1;
  }

  protected int getOccurrence() {
    return occurrence;
  }

  protected ElementSize getSize() {
    return size;
  }

  protected void setSize(ElementSize size) {
    this.size = size;
  }

  /** Creates a font through {@link FontMapper} and applies it to the attributes. */
  protected void applyFont(AttributeSet attributes, String name, boolean bold, boolean italic,
      int size) {
    // Font.BOLD and Font.ITALIC are distinct bits, so adding them gives the combined style; bold
    // and italic together yield BOLD|ITALIC.
    attributes.setFont(FontMapper.getInstance().createFont(name, (bold ? Font.BOLD : 0) + (italic ? Font.ITALIC : 0),
        size));
  }

  /**
   * Only spaces are measured here: the width is that of one " " in the saved font, with the height
   * and ascent taken from its metrics.
   */
  protected void measure(Graphics g) {
    if (type == TYPE_SPACE) {
      g.setFont(getAttributes().getFont());

      Rectangle2D rc = g.getFontMetrics().getStringBounds(" ", g);

      size = new ElementSize(rc.getWidth(), g.getFontMetrics().getHeight(), g.getFontMetrics()
          .getAscent());
    }
  }

  /**
   * Applies this element's formatting to the attribute set.
   * 
   * @param label the label owning the element
   * @param index index of the element
   * @param attributes the attribute set to update
   */
  protected void apply(RichLabel label, int index, AttributeSet attributes) {
    // A bold or italic element rebuilds the font from the current family and size, so a font must
    // already be set. For example, with nested bold tags the count goes 1, 2, 1, 0, and text after
    // the inner close stays bold.
    switch (type) {
      case TYPE_BOLD:
        attributes.addBold(opening ? 1 : -1);
        applyFont(attributes, attributes.getFont().getFamily(), attributes.isBold(),
            attributes.isItalic(), attributes.getFont().getSize());
        break;
      case TYPE_ITALIC:
        attributes.addItalic(opening ? 1 : -1);
        applyFont(attributes, attributes.getFont().getFamily(), attributes.isBold(),
            attributes.isItalic(), attributes.getFont().getSize());
        break;
      case TYPE_UNDERLINE:
        // Decrement or increment the underline counter.
        attributes.addUnderline(opening ? 1 : -1);
        break;
    }
  }

  protected void saveAttributes(AttributeSet attributes) {
    // The copy keeps this element's view fixed while later elements go on changing the shared set.
    this.attributes = attributes.copy();
  }

  protected AttributeSet getAttributes() {
    return attributes;
  }

  protected boolean isFormatting() {
    return type != TYPE_TEXT && type != TYPE_SPACE && type != TYPE_LINE_BREAK;
  }

  protected boolean isSpace() {
    return type == TYPE_SPACE;
  }

  /**
   * Returns null for every type except a space.
   */
  protected String getText() {
    return type == TYPE_SPACE ? " " : null;
  }
}
