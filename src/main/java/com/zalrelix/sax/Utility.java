/*
 * Escapes and unescapes the XML special characters in strings and passes whitespace removal to
 * ExpressionEvaluator.
 */
package com.zalrelix.sax;

import com.zalrelix.utility.ExpressionEvaluator;

public class Utility {

  private static String replaceText(String s, String oldStr, String newStr) {
    // String.replaceAll treats oldStr as a regular expression.
    return s.replaceAll(oldStr, newStr);
  }
  
  public static String xmlEncode(String s) {
    // The ampersand is escaped first so the ampersands added by later entities are not escaped
    // again.
    s = replaceText(s, "&", "&amp;");
    s = replaceText(s, "<", "&lt;");
    s = replaceText(s, ">", "&gt;");
    s = replaceText(s, "\r", "&#x0D;");
    s = replaceText(s, "\n", "&#x0A;");
    s = replaceText(s, "\"", "&quot;");
    s = replaceText(s, "'", "&apos;");
    // Remaining control characters, such as tabs, are removed; CR and LF were already turned into
    // entities.
    return s.replaceAll("\\p{Cntrl}", "");
  }
  
  public static String xmlDecode(String s) {
    // Order is important
    s = replaceText(s, "&lt;", "<");
    s = replaceText(s, "&gt;", ">");
    s = replaceText(s, "&#x0D;", "\r");
    s = replaceText(s, "&#x0A;", "\n");
    s = replaceText(s, "&quot;", "\"");
    s = replaceText(s, "&apos;", "'");
    // '&amp;' is decoded after the other entities, so "&amp;lt;" becomes "&lt;" and not "<".
    s = replaceText(s, "&amp;", "&");
    // &nbsp; becomes a plain space.
    s = replaceText(s, "&nbsp;", " ");
    return s;
  }
  
  public static String trimWhiteSpace(String s) {
    return ExpressionEvaluator.removeWhiteSpace(s);
  }
  
  
}
