/*
 * Holds one same-direction run of label elements: inclusive start and end indices, summed width
 * and direction.
 */
package com.zalrelix.skin.label;

public final class Segment { 
    protected int start;
    protected int end;
    protected double width;
    protected boolean leftToRight;


protected Segment(int start, int end, double width, boolean leftToRight) {
    this.start = start;
    this.end = end;
    this.width = width;
    this.leftToRight = leftToRight;
}
}
