package com.zalrelix.skin.label;

/**
 * Elements start to end inclusive, drawn one direction; width in pixels.
 */
public final class Segment { 
    protected int start;
    protected int end;
    protected double width;
    protected boolean rightToLeft;


protected Segment(int start, int end, double width, boolean rightToLeft) {
    this.start = start;
    this.end = end;
    this.width = width;
    this.rightToLeft = rightToLeft;
}
}
