/*
 * Restricts a Swing styled document to a maximum length and, optionally, to an input mask with one
 * pattern per character position. The constructor splits the mask string into these patterns.
 * insertString and remove build the text that would result and drop the edit unless every
 * character fits the pattern at its index. insertString also rewrites accepted characters through
 * filterChar, then fills in any literal the next position calls for.
 */
package com.zalrelix.skin;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

public class TemplateDocument extends DefaultStyledDocument {
    /**
     * Zero means no limit. With a non-empty mask it equals the number of mask positions, so the
     * length check in insertString keeps text within the mask array.
     */
    private int maxLength;
    private String[] mask = null;

    public TemplateDocument(int length, int lines, String maskString) {
        super();

        // A mask overrides the given length. parseMask runs once to count positions and again to
        // fill the array. A mask that parses to nothing gives 0, which leaves length unlimited and
        // the mask null.
        if (maskString != null) {
            length = parseMask(maskString, null);
            if (length > 0) {
                mask = new String[length];
                parseMask(maskString, mask);
            }
        }
        this.maxLength = length;
    }

    /**
     * Returns the number of positions and, when maskArray is non-null, stores each position's
     * pattern. A bracketed group is one pattern, and a ']' right after '%' does not close it. '%'
     * with its next character is one pattern, and any other character is a literal. Example:
     * "[%a%9]-%9" gives "%a%9", "-" and "%9", so 3.
     */
    private int parseMask(String maskString, String[] maskArray) {
        int length = 0;

        for (int i = 0; i < maskString.length(); i++) {
            if (maskString.charAt(i) == '[') {
                int j = i + 1;
                while (j < maskString.length()) {
                    if (maskString.charAt(j) != ']' || maskString.charAt(j - 1) == '%') {
                        j++;
                        continue;
                    }
                    if (maskArray != null) {
                        maskArray[length] =
                                maskString.substring(i + 1, j);
                    }
                    length++;
                    i = j;
                    break;
                }
                if (j >= maskString.length()) {
                    // Unterminated group runs to the end of the mask
                    if (maskArray != null) {
                        maskArray[length] =
                                maskString.substring(i + 1, j);
                    }
                    length++;
                    i = maskString.length();
                }
            }
            else {
                if (maskArray != null) {
                    maskArray[length] = "" + maskString.charAt(i);
                }
                if (maskString.charAt(i) == '%') {
                    if (i < maskString.length() - 1) {
                        if (maskArray != null) {
                            maskArray[length] += maskString.charAt(i + 1);
                        }
                        i++;
                    }
                }
                length++;
            }
        }

        return length;
    }

    /**
     * Returns c, possibly case-converted, if any alternative in the pattern accepts it, else 0;
     * the first match wins. "%a" and "%A" take a letter and force lower or upper case, "%9" takes
     * a digit, "%." takes anything, and '%' with any other character, or a plain character, takes
     * exactly that character. Example: "%a%9" maps 'Q' to 'q', keeps '5' and rejects '-'.
     */
    private char filterChar(String maskString, char c) {
        for (int i = 0; i < maskString.length(); i++) {
            char m = maskString.charAt(i);

            if (m == '%') {
                if (i + 1 == maskString.length()) {
                    return 0;
                }
                else {
                    char s = maskString.charAt(i + 1);

                    switch (s) {
                        case 'a':
                            if (Character.isLetter(c)) {
                                return Character.toLowerCase(c);
                            }
                            break;
                        case 'A':
                            if (Character.isLetter(c)) {
                                return Character.toUpperCase(c);
                            }
                            break;
                        case '9':
                            if (Character.isDigit(c)) {
                                return c;
                            }
                            break;
                        case '.':
                            return c;
                        default: {
                            if (c == s) {
                                return c;
                            }
                        }
                        break;
                    }

                    // Skips the code character so it is not read again as a literal.
                    i++;  // skip to the next character
                }
            }
            else {
                if (c == m) {
                    return c;
                }
            }
        }

        return 0;
    }

    private boolean matchesMask(String value) {
        if (mask != null) {
            char c[] = value.toCharArray();

            for (int i = 0; i < c.length; i++) {
                char ch = c[i];
                if (filterChar(mask[i], ch) == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * When the position now at the end holds a pattern not starting with '%', that pattern is
     * typed as a literal. It goes through insertString, so consecutive literals chain. Example:
     * with mask "%9%9-%9%9", typing two digits adds "-".
     */
    private void insertLiteral(AttributeSet attributes)
            throws BadLocationException
    {
        if (mask != null && getLength() < mask.length) {
            String literal = mask[getLength()];
            if (!literal.startsWith("%")) {
                insertString(getLength(), literal, attributes);
            }
        }
    }

    @Override
    public void remove(int offset, int length) throws BadLocationException {
        // Later characters shift left, so they must still fit the patterns at their new indexes or
        // the removal is ignored. Example: with mask "%9-%9" and text "1-2", deleting "1" leaves
        // "-2", whose '-' fails "%9".
        try {
            String value = "";

            if (offset > 0) {
                value += getText(0, offset);
            }

            if (getLength() > offset + length) {
                value += getText(offset + length, getLength() - (offset +
                        length));
            }

            if (!matchesMask(value)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.remove(offset, length);
    }

    @Override
    public void insertString(int offset, String value,
        AttributeSet attributes)
        throws BadLocationException
    {
        if (value == null) {
            return;
        }

        // An insert that would pass the limit is dropped whole, not truncated.
        if (maxLength > 0 && getLength() + value.length() > maxLength) {
            return;
        }

        // The full resulting text is checked because the characters after offset move to new
        // positions.
        if (mask != null) {
            // check for filter match
            String filteredString =
                    getText(0, offset) + value +
                    getText(offset, getLength() - offset);

            if (!matchesMask(filteredString)) {
                // entered character doesn't match
                return;
            }
            else {
                // Accepted characters are mapped again to apply the case rules of their target
                // positions.
                String s = "";
                char c[] = value.toCharArray();

                for (int i = 0; i < c.length; i++) {
                    s += filterChar(mask[offset + i], c[i]);
                }

                value = s;
            }
        }

        super.insertString(offset, value, attributes);
        insertLiteral(attributes);
    }
}
