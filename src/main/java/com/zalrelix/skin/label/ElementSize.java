package com.zalrelix.skin.label;

/** Describes the dimensions of text. */
public final class ElementSize {
  private double width;
  private int ascent;
  private int height;

  /**
   * Arguments come as width, height, ascent. Width is fractional string bounds; height and ascent
   * are integer font metrics.
   */
  protected ElementSize(double width, int height, int ascent) {
    this.width = width;
    this.height = height;
    this.ascent = ascent;
  }

  /** Access width. */
  protected double getWidth() {
    return width;
  }

  /** Access height. */
  protected int getHeight() {
    return height;
  }

  /** Access ascent. */
  protected int getAscent() {
    return ascent;
  }
}
