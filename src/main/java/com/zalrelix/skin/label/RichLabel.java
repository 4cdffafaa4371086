/*
 * Holds a rich label's parsed elements and paints or measures them. setText splits the markup at
 * newlines into line-break elements and Paragraph output. Changing text, font or color marks the
 * layout stale, and the next paint resolves attributes and measures every element once. paint then
 * lays out lines with LineIterator, splits each line into same-direction runs with findSegment,
 * places them from computeStartX and draws each run's text through drawBuffer, recording hyperlink
 * rectangles along the way. It returns the used size whether or not it draws.
 */
package com.zalrelix.skin.label;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
* A piece of text which can be displayed with different colors, fonts and attributes, all in the same line or block.
* Parses a richtext string, converting it into interpreted entries, line breaks and spaces.
*/
public final class RichLabel {
private static final String ellipsis = "...";
private final ArrayList<Element> elements = new ArrayList<Element>();
private Font font = null;
private Color color = Color.BLACK;
/**
 * False until prepareElements has resolved attributes and sizes; setText, setFont and setColor
 * clear it.
 */
private boolean layoutValid = false;
public Hyperlinks hyperlinks = new Hyperlinks();
private int initialAscent = 0;

public void setText(String richText) {
    elements.clear();
	layoutValid = false;
    parseMarkup(richText);
}

public void setFont(Font font) {
    if (this.font != font) {
        this.font = font;
	    layoutValid = false;
	}
}

public void setColor(Color color) {
    if (this.color != color) {
        this.color = color;
	    layoutValid = false;
	}
}
/**
* Search backwards for the first element of the specified type starting at the specified endIndex.
*/
protected Element findElement(int type, int endIndex) {
	// endIndex is inclusive and must be below the element count; returns null when no element at
	// or before it matches.
	for(int i = endIndex; i >= 0; --i) {
        Element element = elements.get(i);
		if (element.getType() == type) {
			return element;
		}
	}
	return null;
}

protected void addElement(Element element) {
	elements.add(element);
}

private void parseMarkup(String richText) {
	Paragraph paragraph = new Paragraph(this);
	StringTokenizer stringTokenizer = new StringTokenizer(richText, "\n", true);
	while (stringTokenizer.hasMoreTokens()) {
		String s = stringTokenizer.nextToken();
		// Delimiters come back as their own tokens, so each newline becomes one break element and
		// consecutive newlines give consecutive breaks.
		if (s.equals("\n")) {
			addElement(new Element(Element.TYPE_LINE_BREAK));
		} else {
			paragraph.parseText(s);
		}
	}
}

private void prepareElements(Graphics g) {
	// One attribute set starts from the label's font and color and is carried through the elements
	// in order, so each element sees the state left by the formatting before it.
	AttributeSet attributeSet = new AttributeSet(this);
	attributeSet.setFont(font);
	attributeSet.setColor(color);
	hyperlinks.reset();
	for(int i = 0; i < elements.size(); ++i) {
		Element element = elements.get(i);
		element.apply(this, i, attributeSet);
		element.saveAttributes(attributeSet);
		element.measure(g);
	}
	layoutValid = true;
}
private void drawBuffer(Graphics g, Rectangle bounds, StringBuffer linebuf, double x, double baseline, double width, boolean underline, boolean leftToRight, boolean clip) {
    if (linebuf.length() > 0) {
		int index = 0;
		// When leftToRight is false, x marks the run's right end, so the text starts width pixels
		// to its left.
		if (!leftToRight) {
			x -= width;
		}
		String stringLine = linebuf.toString();
		// Ellipsis case: the prefix grows one character at a time while x plus the width of prefix
		// and "..." stays left of the right edge, then steps back one to the last prefix that
		// fitted. A run starting at or past the right edge draws nothing.
		if (clip && x + width > bounds.x + bounds.width) {
			if (x < bounds.x + bounds.width) {
				int k = g.getFontMetrics().stringWidth(ellipsis);
				while(x + k < bounds.x + bounds.width) {
					if (++index >= stringLine.length()) {
						break;
					}
					k = g.getFontMetrics().stringWidth(stringLine.substring(0, index) + ellipsis);
				}
				index = Math.max(0, index - 1);
				g.drawString(stringLine.substring(0, index) + ellipsis, (int)x, (int)baseline);
			}
		} else {
    		g.drawString(stringLine, (int)x, (int)baseline);
		}
		linebuf.delete(0, linebuf.length());
        // The underline spans the full run width even when the text was shortened.
        if (underline) {
            g.drawLine((int)x, (int)baseline + 2, (int)(x + width), (int)baseline + 2);
        }
    }
}
private double computeStartX(LineIterator lineIterator, Rectangle clip, int alignment, boolean ltr) {
    // A direction marker overrides the requested alignment for the line holding it and every later
    // line.
    if (lineIterator.getForcedDirection() >= 0) {
        alignment = lineIterator.getForcedDirection();
    }
    double startX;
    // For a left-to-right component startX is the line's left edge; otherwise it is the right
    // edge, since runs are then placed leftward. Example: clip x 0, width 200, line width 81,
    // centered: (200 - 81) / 2 in int arithmetic gives 59 left to right, and (200 + 81) / 2 gives
    // 140 right to left.
    switch(alignment) {
        case Skin.JUSTIFY_RIGHT:
    			if (ltr) {
            		startX = clip.x + clip.width - lineIterator.getLineWidth();
    			} else {
            		startX = clip.x + clip.width;
    			}
            break;
        case Skin.JUSTIFY_CENTER:
			if (ltr) {
            	startX = clip.x + (clip.width - lineIterator.getLineWidth()) / 2;
			} else {
            	startX = clip.x + (clip.width + lineIterator.getLineWidth()) / 2;
			}
        	break;
        default:
    		if (ltr) {
            	startX = clip.x;
			} else {
            	startX = clip.x + lineIterator.getLineWidth();
			}
        	break;
    }
	return startX;
}
private Segment findSegment(int startIndex, int endIndex, boolean ltr) {
    int lastSpaceIndex = -1;
    int i;
    double width = 0;
    int found = 0;
    boolean leftToRight = ltr;
    // The first type 1 element fixes the direction from isLeftToRight(). The segment ends before the
    // next type 1 element that differs. Only widths of type 1 and 9 elements are summed.
    for(i = startIndex; i < endIndex; ++i) {
        Element element = elements.get(i);
        if (element.isSpace()) {
            if (element.getType() == Element.TYPE_TEXT) {
                if (found != 0) {
                    if (((ElementText)element).isLeftToRight() != leftToRight) {
                        break;
                    }
                } else {
                    leftToRight = ((ElementText)element).isLeftToRight();
                    found = 1;
                }
                lastSpaceIndex = -1;
                width += element.getSize().getWidth();
            } else if (element.getType() == Element.TYPE_SPACE) {
                lastSpaceIndex = i;
                width += element.getSize().getWidth();
            }
        }
    }
    // For a run against the component direction, the last space after its final text is left out
    // and its width removed, so that space is placed with the next run.
    if (lastSpaceIndex >= 0 && ltr != leftToRight) {
        i = lastSpaceIndex;
        width -= elements.get(i).getSize().getWidth();
    }
    // end is inclusive: the index just before the differing text, or endIndex minus one.
    return new Segment(startIndex, i - 1, width, leftToRight);
}
public int getInitialAscent() {
    return initialAscent;
}
/**
* @param g graphics context
* @param bounds total area of display
* @param borders buffer on outside of bounds
* @param alignment horizontal alignment
* @param paint true -> paint, false -> just measure
* @return actual used width and height in pixels.
*/
public Dimension paint(Graphics g, Rectangle bounds, Insets borders, int alignment, boolean wrapping, boolean paint, int selectedId, boolean pushed, Color[] colors, boolean allActive) {
	Skin.prepareGraphics(g);
	hyperlinks.configure(selectedId, pushed, colors, allActive);
	if (!layoutValid) {
		prepareElements(g);
	}
	// The clip sits at the border offsets, not at bounds.x and bounds.y, so coordinates count from
	// the graphics origin.
	Rectangle clip = new Rectangle(borders.left, borders.top, bounds.width - borders.right - borders.left, bounds.height - borders.top - borders.bottom);
	LineIterator lineIterator = new LineIterator(g, elements, clip, wrapping);
    g.setFont(font);
    g.setColor(color);
	boolean underline = false;
	int y = clip.y;
	Shape originalClip = null;
	boolean clipping = false;
	HyperTracker hyperTracker = new HyperTracker();
	boolean componentLTR = Skin.getComponentOrientation().isLeftToRight();
	while (lineIterator.hasNext()) {
		lineIterator.layoutNextLine();
		// Set only while y is still at the top of the clip. When not painting, y never advances,
		// so every line overwrites it.
		if (y == clip.y) {
			initialAscent = lineIterator.getBaseline();
		}
		if (paint) {
    		// The clip is set once, at the first overflowing line, and kept for all later lines;
    		// the previous clip is restored after the loop.
    		if (lineIterator.isOverflowing() && !clipping) {
    			/* Clip just long lines */
    			originalClip = g.getClip();
    			Rectangle clipRectangle = clip;
    			if (originalClip != null) {
        			/* Intersect with the existing clip */
    				clipRectangle = clip.intersection(originalClip.getBounds());
    			}
        		g.setClip(clipRectangle.x, clipRectangle.y, clipRectangle.width, clipRectangle.height);
    			clipping = true;
    		}
			double baseline = y + lineIterator.getBaseline();
			/* Compute initial starting point */
            double startX = computeStartX(lineIterator, clip, alignment, componentLTR);
			double width = 0;
			StringBuffer linebuf = new StringBuffer();
			Segment segment;
			// Each pass covers one run; the update moves to the element after the run's end.
			for(int offset = lineIterator.getLineStart(); offset < lineIterator.getLineEnd(); offset = segment.end, ++offset) {
                double lastx = startX;
                segment = findSegment(offset, lineIterator.getLineEnd(), componentLTR);
                // A run against the component direction is drawn from its far end. Example:
                // left-to-right component, startX 10, right-to-left run of width 40: startX
                // becomes 50, drawBuffer subtracts 40 to draw at 10, and afterwards startX is 10 +
                // 40.
                if (segment.leftToRight != componentLTR) {
                    if (segment.leftToRight) {   
                        startX -= segment.width;    
                    } else {
                        startX += segment.width; 
                    }
                } 
                for(int i = segment.start; i <= segment.end; ++i) {
                    Element element = elements.get(i);
                	hyperTracker.track(this, element);
        			// The text gathered so far is flushed with the old font, then startX advances
        			// by its width in the run's direction before the new attributes take effect.
        			if (element.isFormatting()) {
        				drawBuffer(g, clip, linebuf, startX, baseline, width, underline, segment.leftToRight,  clipping && !wrapping);
                        startX += segment.leftToRight ? width : -width;
        				width = 0;
        				g.setFont(element.getAttributes().getFont());
        				g.setColor(element.getAttributes().getColor());
        				underline = element.getAttributes().isUnderline();
        			} else {
        				String s = element.getText();
        				if (s != null) {
        					linebuf.append(s);
        				}
        				if (element.getSize() != null) {
                            // The box starts at the element's left edge: right after the gathered
                            // text when left to right, or the element's own width further left
                            // when right to left.
                            hyperTracker.addRectangle(startX + (segment.leftToRight ? width : -(width + element.getSize().getWidth())), baseline, element);
        					width += element.getSize().getWidth();
        				}
        			}
        		}
    			drawBuffer(g, clip, linebuf, startX, baseline, width, underline, segment.leftToRight, clipping && !wrapping);
                startX = lastx + (componentLTR ? segment.width : -segment.width);
        		width = 0;
            }
			y += lineIterator.getAscent();
		}
	}
	if (paint) {
		hyperlinks.finish();
	}
	if (clipping) {
		g.setClip(originalClip);
	}
	int h = lineIterator.getTotalHeight();
	/* An empty label still takes the height of one line */
	if (lineIterator.getTotalHeight() == 0) {
		h = g.getFontMetrics().getHeight();
	}
	// Width is the widest line; height is the sum of line heights plus one.
	return new Dimension(lineIterator.getMaxWidth(), h + 1);
}
}
