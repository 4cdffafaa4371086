/*
 * Turns one newline-free paragraph of markup into text, space and formatting elements on the
 * owning label. parseText splits on spaces and brackets, keeping the delimiters as tokens, then
 * feeds them through processToken. processToken may consume a whole bracketed tag and return the
 * tag's last index, so the loop resumes after it.
 */
package com.zalrelix.skin.label;

import com.zalrelix.skin.Skin;

import java.text.Bidi;
import java.util.StringTokenizer;

/**
* Generates TEXT and SPACE elements from portions of rich text.
* Tokens enclosed in brackets represent styles.
* Spaces are represented by SPACE entries.
*/
public final class Paragraph {
    private RichLabel richLabel;
    private Style style;

protected Paragraph(RichLabel richLabel) {
    this.richLabel = richLabel;
    style = new Style(richLabel);
}

private void addTextElement(Bidi bidi, String token) {
    // When the whole paragraph has one direction, every token takes it. For mixed paragraphs each
    // token gets its own Bidi with the component's default direction, and only that Bidi's
    // isLeftToRight result is kept.
    if (bidi.isLeftToRight()) {
        richLabel.addElement(new ElementText(token, true));
    } else if (bidi.isRightToLeft()) {
        richLabel.addElement(new ElementText(token, false));
    } else {
        bidi = new Bidi(token, Skin.getComponentOrientation().isLeftToRight() ? Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT : Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
        richLabel.addElement(new ElementText(token, bidi.isLeftToRight()));
    }
}
/**
* Returns the index of the last token consumed.
*/
private int processToken(String token[], int tIndex, Bidi bidi) {
    String s = token[tIndex];
    if (s.equals(" ")) {
        richLabel.addElement(new Element(Element.TYPE_SPACE));
    } else if (s.equals("[")) {
        StringBuffer sb = new StringBuffer();
        boolean success = false;
        int next = tIndex + 1;
        // Joins everything up to the next "]", spaces included, so "[color = red]" gives the tag
        // "color = red". Without a closing bracket, or with an unknown tag, the "[" becomes plain
        // text and the following tokens are parsed normally.
        while (next < token.length) {
            String part = token[next++];
            if (part.equals("]")) {
                success = style.applyTag(sb.toString().trim());
                break;
            } else {
                sb.append(part);
            }
        }
        if (success) {
            return next - 1;
        }
        addTextElement(bidi, s);
    } else {
        addTextElement(bidi, s);
    }
    return tIndex;
}

protected void parseText(String richText) {
    Bidi bidi = new Bidi(richText, Skin.getComponentOrientation().isLeftToRight() ? Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT : Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
    StringTokenizer stringTokenizer = new StringTokenizer(richText, " []", true);
    String token[] = new String[stringTokenizer.countTokens()];
    int i = 0;
	while (stringTokenizer.hasMoreTokens()) {
        token[i++] = stringTokenizer.nextToken();
    }
    for(i = 0; i < token.length; ++i) {
        i = processToken(token, i, bidi);
    }
}
}
