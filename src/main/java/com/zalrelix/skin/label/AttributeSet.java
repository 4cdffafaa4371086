package com.zalrelix.skin.label;

import java.awt.Color;
import java.awt.Font;

/**
 * This class represents the current font and color attributes when rendering text.
 */
public final class AttributeSet {
  private Color color = null;
  private Font font = null;
  /**
   * Bold, italic and underline are nesting counters: an opening tag adds one, a closing tag
   * subtracts one, and the style is on while the count is above 0.
   */
  private int boldCount = 0;
  private int italicCount = 0;
  private int underlineCount = 0;
  private int linkId = 0;
  private RichLabel label;

  protected AttributeSet(RichLabel label) {
    this.label = label;
  }

  /**
   * Snapshot used by Element.saveAttributes. It shares the label and the colour and font
   * references, and copies the counters and link id.
   */
  protected AttributeSet copy() {
    AttributeSet as = new AttributeSet(label);
    as.color = color;
    as.font = font;
    as.boldCount = boldCount;
    as.italicCount = italicCount;
    as.underlineCount = underlineCount;
    as.linkId = linkId;
    return as;
  }
  /** Access hyperlink index value. */
  protected int getLinkId() {
    return linkId;
  }

  /** Set hyperlink index value. */
  protected void setLinkId(int linkId) {
    this.linkId = linkId;
  }
  /** Access current text color, or the link color inside a hyperlink. */
  protected Color getColor() {
    // Inside a link the hyperlink state decides the colour. The stored colour is kept and returns
    // once the link id is 0.
    return linkId > 0 ? label.hyperlinks.colorFor(linkId) : color;
  }
  /** Change text color. */
  protected void setColor(Color color) {
    this.color = color;
  }
  /** Access active font. */
  protected Font getFont() {
    return font;
  }

  /** Change font. */
  protected void setFont(Font font) {
    this.font = font;
  }
  /** Access bold setting. */
  protected boolean isBold() {
    return boldCount > 0;
  }
  /** Update bold setting. */
  protected void addBold(int count) {
    boldCount += count;
  }

  /** Access italic setting. */
  protected boolean isItalic() {
    return italicCount > 0;
  }

  /** Update italic setting. */
  protected void addItalic(int count) {
    italicCount += count;
  }

  /** Access underline setting. */
  protected boolean isUnderline() {
    // Inside a link, underline depends only on the link being active, ignoring the counter.
    return linkId > 0 ? label.hyperlinks.isActive(linkId) : underlineCount > 0;
  }

  /** Update underline setting. */
  protected void addUnderline(int count) {
    underlineCount += count;
  }
}
