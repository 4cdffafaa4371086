/*
 * Breaks a label's element list into lines that fit a bounds rectangle. Each layoutNextLine call
 * consumes elements from a shared index, sets that line's start, exclusive end, width, ascent and
 * baseline, and adds to running totals of height and widest width. Callers read the getters
 * between calls and stop once hasNext is false.
 */
package com.zalrelix.skin.label;

import com.zalrelix.skin.Skin;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
* Layout and iterate through text lines.
*/
public final class LineIterator {
	private int elementIndex = 0;
	private int lineStart = 0;
	private int lineEnd = 0;
	private double lineAscent = 0;
	private double lineWidth = 0;
	private double baseline = 0;
	private boolean hasContent = false;
	private boolean hasTrailingSpace = false;
	private boolean overflow = false;
	private double totalHeight = 0;
	private double maxWidth = 0;
    private ArrayList<Element> elements;
	private Rectangle bounds;
	private boolean wrapping = false;
	private Graphics graphics;
	/**
	 * Stays -1 until a direction marker is read; resetLine leaves it alone, so it carries over to
	 * later lines.
	 */
	private int forcedDirection = -1;

protected LineIterator(Graphics graphics, ArrayList<Element> elements, Rectangle bounds, boolean wrapping) {
    this.elements = elements;
	this.bounds = bounds;
	this.wrapping = wrapping;
	this.graphics = graphics;
}

protected boolean hasNext() {
	return elementIndex < elements.size();
}

private void resetLine() {
	lineStart = elementIndex;
	lineEnd = lineStart;
	lineAscent = 0;
	lineWidth = 0;
	hasContent = false;
	hasTrailingSpace = false;
	overflow = false;
}

protected boolean isContentPending() {
	return hasContent;
}

protected boolean isTrailingSpace() {
	return hasTrailingSpace;
}

protected boolean isOverflowing() {
	return overflow;
}

protected int getLineStart() {
	return lineStart;
}

protected int getLineEnd() {
	return lineEnd;
}

protected int getTotalHeight() {
	return (int)totalHeight;
}

protected int getMaxWidth() {
	return (int)maxWidth;
}

protected int getAscent() {
	return (int)lineAscent;
}

protected int getBaseline() {
	return (int)baseline;
}

protected int getLineWidth() {
	return (int)lineWidth;
}
protected int getForcedDirection() {
	return forcedDirection;
}
/**
* Removes the width of the last space before the line end, unless text comes after it.
*/
private void trimTrailingSpace() {
    // Other element types between the space and the line end are passed over, so a space followed
    // only by markup still counts as trailing.
    for(int i = lineEnd - 1; i >= lineStart; --i) {
        Element element = elements.get(i);
		if (element.getType() == Element.TYPE_SPACE) {
            lineWidth -= element.getSize().getWidth();
            break;
        } else if (element.getType() == Element.TYPE_TEXT) {
            break;
        } else {
            continue;
        }
    }
}
/**
* Layout next line.
*/
protected void layoutNextLine() {
	resetLine();
	boolean lineBreak = false;
	while (hasNext()) {
        Element element = elements.get(elementIndex++);
		ElementSize size = element.getSize();
        if (size != null) {
            // The index is already incremented, so a difference of 1 means the line's first
            // element, which is never wrapped away. Example: width 100 with text 60, space 5, text
            // 50 wraps before the second text, and trimming then leaves a line width of 60.
            if (lineWidth + size.getWidth() > bounds.width && elementIndex - lineStart != 1 && wrapping) {
                // A space at the wrap point is skipped after the loop rather than starting the
                // next line.
                lineBreak = element.getType() == Element.TYPE_SPACE;
                --elementIndex;
                break;
            }
		    lineWidth += size.getWidth();
		    // The tallest element sets the line height, and the baseline offset comes from that
		    // same element's ascent.
		    if (size.getHeight() > lineAscent) {
			    lineAscent = size.getHeight();
			    baseline = size.getAscent();
            }
			overflow |= lineWidth > bounds.width;
		} else {
			hasContent |= element.getType() != Element.TYPE_TEXT && element.getType() != Element.TYPE_SPACE;
            if (element.getType() == Element.TYPE_LINE_BREAK && wrapping) {
                // A break that is the first element of its line gives that otherwise empty line
                // one font height.
                if (elementIndex - 1 == lineStart) {    
                    lineAscent += graphics.getFontMetrics().getHeight();
                }
                break; 
            } else if (element.getType() == Element.TYPE_LEFT_TO_RIGHT) {
                forcedDirection = Skin.JUSTIFY_LEFT;
            } else if (element.getType() == Element.TYPE_RIGHT_TO_LEFT) {
                forcedDirection = Skin.JUSTIFY_RIGHT;
            }
        }
    } 
	// The end is exclusive and includes a line break that ended the line, since that break was
	// already consumed.
	lineEnd = elementIndex;
	elementIndex += lineBreak ? 1 : 0;
	trimTrailingSpace();
	totalHeight += lineAscent;
	maxWidth = Math.max(maxWidth, lineWidth);
	overflow |= totalHeight > bounds.height;
}
}
