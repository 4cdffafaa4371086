/*
 * Collects hit rectangles for text drawn between an opening and a closing address element. At the
 * close, it builds a HyperReference from them and registers it with the label's hyperlinks.
 */
package com.zalrelix.skin.label;

import java.awt.Rectangle;
import java.util.ArrayList;

/** An internal tracking class used while rendering hyperlinks. */
public final class HyperTracker {
  ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();
  private ElementAddress currentAddress = null;

  protected void addRectangle(double x, double y, Element element) {
    if (currentAddress != null) {
      int x1 = (int) x;
      // y is the baseline, so the top is y minus the ascent. For example, baseline 40, ascent 12
      // and height 15 give a rectangle at y 28 that is 16 high.
      int y1 = (int) (y - element.getSize().getAscent());
      int width = (int) (element.getSize().getWidth());
      int height = element.getSize().getHeight() + 1;

      Rectangle rc = new Rectangle(x1, y1, width, height);
      rectangles.add(rc);
    }
  }

  protected void track(RichLabel instance, Element element) {
    if (element.getType() == Element.TYPE_ADDRESS) {
      // Opening clears the rectangles left over from the previous link.
      if (element.isOpening()) {
        // Clear the rectangle.
        rectangles.clear();
        // Save current address.
        currentAddress = (ElementAddress) element;
      } else if (currentAddress != null) {
        // A closing element with no recorded opener is ignored.
        Rectangle rcs[] = new Rectangle[rectangles.size()];
        rectangles.toArray(rcs);
        HyperReference ref = new HyperReference(currentAddress.getURL(), currentAddress.getID());
        ref.setRectangles(rcs);

        instance.hyperlinks.addReference(ref);
      }
    }
  }
}
