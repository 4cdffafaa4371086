/*
 * Opening or closing link tag; it sets or clears the link id that AttributeSet uses to choose the
 * link color and underline.
 */
package com.zalrelix.skin.label;

/** Address formatting element. */
public class ElementAddress extends Element {
  private String url = null;
  private int id;

  protected ElementAddress() {
    super(TYPE_ADDRESS, false);
  }

  protected ElementAddress(String url, int id) {
    super(TYPE_ADDRESS, true);
    this.url = url;
    this.id = id;
  }

  protected String getURL() {
    return url;
  }

  protected int getID() {
    return id;
  }

  @Override
  protected void apply(RichLabel inst, int index, AttributeSet attributes) {
    if (isOpening()) {
      attributes.setLinkId(id);
    } else {
      // Resets the id to 0, so the id of an enclosing link is not restored.
      attributes.setLinkId(0);
    }
  }
}
