/*
 * Turns the inside of one bracketed markup tag into a formatting element on the owning label.
 * applyTag matches exact names for plain style switches and closing tags, and name prefixes for
 * color, font size, font name and link tags, whose values go through the parse helpers.
 */
package com.zalrelix.skin.label;

import com.zalrelix.sax.SAXHandler;
import com.zalrelix.utility.Toolbox;

public class Style {
private RichLabel richLabel;

protected Style(RichLabel richLabel) {
    this.richLabel = richLabel;
}

/**
 * These helpers take the value after the last '=' (the first '=' for an address) and trim it, so "fontsize = 12" gives 12. With
 * no '=' the whole tag is used. A failure is reported and returns false.
 */
private boolean parseColor(String s) {
	try {
		String color = s.substring(s.lastIndexOf('=') + 1).trim();
		richLabel.addElement(new ElementColor(SAXHandler.parseEncodedColor(color)));
	} catch (Exception e) {
		Toolbox.reportException(e.getMessage());
        return false;
	}
    return true;
}

private boolean parseFontSize(String s) {
	try {
		String size = s.substring(s.lastIndexOf('=') + 1).trim();
		// A non-numeric size such as "big" throws NumberFormatException, which is reported and
		// yields false.
		richLabel.addElement(new ElementFontSize(Integer.parseInt(size)));
	} catch (Exception e) {
		Toolbox.reportException(e.getMessage());
        return false;
	}
    return true;
}

private boolean parseFontName(String s) {
	try {
		String name = s.substring(s.lastIndexOf('=') + 1).trim();
		richLabel.addElement(new ElementFontName(name));
	} catch (Exception e) {
		Toolbox.reportException(e.getMessage());
        return false;
	}
    return true;
}

private boolean parseAddress(String s) {
	try {
		// Uses the first '=', so an address containing '=' keeps everything after it.
		String address = s.substring(s.indexOf('=') + 1).trim();
		// Each opening link takes the next index from the label's hyperlinks.
		richLabel.addElement(new ElementAddress(address, richLabel.hyperlinks.nextIndex()));
	} catch (Exception e) {
		Toolbox.reportException(e.getMessage());
        return false;
	}
    return true;
}
/**
* Adds the element for a markup tag, e.g. "b" from "[b]".
* Returns false if the tag is unknown.
*/
protected boolean applyTag(String tag) {
    // Prefix checks run in this order, so any tag starting with "a" that matched nothing earlier,
    // such as "about", becomes a link, while "/a" reaches its own exact check. A tag with a bad
    // value still returns true because the helpers' results are not used, so its brackets are
    // consumed and no element is added.
    if (tag.equals("b")) {
		richLabel.addElement(new Element(Element.TYPE_BOLD, true));
    } else if (tag.equals("/b")) {
		richLabel.addElement(new Element(Element.TYPE_BOLD, false));
    } else if (tag.equals("i")) {
		richLabel.addElement(new Element(Element.TYPE_ITALIC, true));
    } else if (tag.equals("/i")) {
		richLabel.addElement(new Element(Element.TYPE_ITALIC, false));
    } else if (tag.equals("u")) {
		richLabel.addElement(new Element(Element.TYPE_UNDERLINE, true));
    } else if (tag.equals("/u")) {
		richLabel.addElement(new Element(Element.TYPE_UNDERLINE, false));
    } else if (tag.startsWith("color")) {
        parseColor(tag);
    } else if (tag.equals("/color")) {
		richLabel.addElement(new ElementColor());
    } else if (tag.startsWith("fontsize")) {
        parseFontSize(tag);
    } else if (tag.equals("/fontsize")) {
		richLabel.addElement(new ElementFontSize());
    } else if (tag.startsWith("fontname")) {
        parseFontName(tag);
    } else if (tag.equals("/fontname")) {
		richLabel.addElement(new ElementFontName());
    } else if (tag.startsWith("a")) {
		parseAddress(tag);
    } else if (tag.equals("/a")) {
		richLabel.addElement(new ElementAddress());
    } else if (tag.equals("ltr")) {
        richLabel.addElement(new Element(Element.TYPE_LEFT_TO_RIGHT));
    } else if (tag.equals("rtl")) {
        richLabel.addElement(new Element(Element.TYPE_RIGHT_TO_LEFT));
    } else {
        return false;
    } 
    return true;
}
}
