package com.zalrelix.skin.label;

import java.awt.Point;
import java.awt.Rectangle;

/** Hyperlink data that is accessed via {@link Hyperlinks}. */
public final class HyperReference {
  private Rectangle[] rectangles = null;
  private String url;
  private int id;
  private Object userObject;

  protected HyperReference(String url, int id) {
    this.url = url;
    this.id = id;
  }
  /** Association object. */
  public void setUserObject(Object value) {
    userObject = value;
  }

  /** Association object. */
  public Object getUserObject() {
    return userObject;
  }
  /** Return if the given co-ordinate falls within the reference. */
  public boolean contains(Point pt) {
    // A reference with no rectangles never matches. A link broken across lines has one rectangle
    // per piece.
    if (rectangles != null) {
      for (int loop = 0; loop < rectangles.length; loop++) {
        if (rectangles[loop].contains(pt))
          return true;
      }
    }

    return false;
  }

  /**
   * Stores the array as given.
   */
  protected void setRectangles(Rectangle[] array) {
    rectangles = array;
  }

  protected Rectangle[] getRectangles() {
    return rectangles;
  }

  /** Return linked URL. */
  public String getURL() {
    return url;
  }

  /** Return unique identifier. */
  public int getID() {
    return id;
  }
}
