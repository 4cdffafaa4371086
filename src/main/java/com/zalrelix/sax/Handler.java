/*
 * Adapts SAX events into token-based callbacks on a SAXHandler. Each element name is mapped to its
 * index in the token name list and kept on a stack of open elements. The text gathered for an
 * element is forwarded when it closes. Elements named include or embed are never pushed. The text
 * of an include element names a document that the owning Parser parses with this same handler, so
 * that document's elements arrive inline, with its comma-separated name=value parameters
 * substituted into text while nested.
 */
package com.zalrelix.sax;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class Handler extends DefaultHandler {
  /**
   * Stack of token indices for the open known elements, with tokenCount as its size; nesting is
   * bounded by the 1024 slots.
   */
  private int[]           tokenStack  = new int[1024];
  private int             tokenCount  = 0;
  /**
   * Maps each token name to its position in the constructor's list; a repeated name keeps its last
   * position.
   */
  private Hashtable<String, Integer> tokenIds    = new Hashtable<String, Integer>();
  private StringBuffer    textBuffer  = new StringBuffer(4096);
  private SAXHandler      listener;
  private Parser          parser;
  /**
   * Set by an opening include tag and cleared by the next start tag or when the include runs, so
   * only an include with no child elements triggers one.
   */
  private boolean         includePending  = false;
  private int             includeDepth    = 0;
  /**
   * One parameter table per active include, innermost last; includeDepth tracks its size.
   */
  private ArrayList<Hashtable<String, String>>  paramStack  = new ArrayList<Hashtable<String, String>>();
  
  protected Handler(Parser parser, SAXHandler listener, String[] tokenNames) throws SAXException {
    this.parser = parser;
    this.listener = listener;
    registerTokenNames(tokenNames);
    listener.initialize(this);
  }
  
  private void registerTokenNames(String[] list) throws SAXException {
    if (list == null) throw new SAXException("setTokenNames() called with null list");
    if (list.length == 0) throw new SAXException("setTokenNames() called with empty list");
    for (int i = 0; i < list.length; i++) tokenIds.put(list[i], i);
  }
  
  public int[] getTokenPath() {
    int[] tokens = new int[tokenCount];
    System.arraycopy(tokenStack, 0, tokens, 0, tokenCount);
    return tokens;
  }
  
  /**
   * Matches path against the top of the stack, outermost first: with open tokens [2, 5, 7], path
   * [5, 7] compares slots 1 and 2 and returns true, while [2, 5] returns false.
   */
  public boolean tokenPath(int[] path) {
    if (tokenCount < path.length) return false;
    for (int i = 0; i < path.length; i++) {
      if (path[i] != tokenStack[tokenCount - path.length + i]) return false;
    }
    return true;
  }
  
  //*****************************************************************************
  //***** Overrides of DefaultHandler functions
  //*****************************************************************************

  @Override
  public void startDocument() throws SAXException {
    listener.startDocument();
  }
  
  @Override
  public void endDocument() throws SAXException {
    listener.endDocument();
  }
  
  private boolean isIncludeTag(String name, boolean openingTag) {
    if (name.equals("embed")) return true;
    if (name.equals("include")) {
      if (openingTag) includePending = true;
      return true;
    }
    return false;
  }
  
  private void resetText() {
    textBuffer.setLength(0);
    includePending = false;
  }
  
  @Override
  public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
    // Text seen before a child element starts is discarded, so only text directly before an end
    // tag reaches the listener.
    resetText();
    name = listener.preprocessStartElement(name);
    Integer index = tokenIds.get(name);
    if (index == null) {
      // Include and embed tags are not pushed, so endElement must skip the pop for them.
      if (isIncludeTag(name, true)) return;
      throw new SAXException("Unknown configuration token: " + name);
    } else {
      tokenStack[tokenCount++] = index;
      listener.startElement(uri, localName, name, atts);
      listener.startElement(index);
    }
  }
  
  private void handleInclude(String value) throws SAXException {
    resetText();
    Hashtable<String, String> params = new Hashtable<String, String>();
    // Everything after the first comma is split into parameters: "part.xml,param.a=1,param.b=2"
    // parses part.xml with param.a mapped to 1 and param.b to 2; a piece with no '=' or a leading
    // '=' is dropped.
    int pos = value.indexOf(',');
    if (pos >= 0) {
      String paramList = value.substring(pos);
      value = value.substring(0, pos);
      StringTokenizer toks = new StringTokenizer(paramList, ",", false);
      while (toks.hasMoreTokens()) {
        String tok = toks.nextToken();
        pos = tok.indexOf('=');
        if (pos > 0 && pos < tok.length()) params.put(tok.substring(0, pos), tok.substring(pos + 1));
      }
    }
    paramStack.add(params);
    includeDepth++;
    // The included document is parsed synchronously with this same handler, so its elements land
    // on the same token stack above the include's parent.
    parser.processInclude(value);
    includeDepth--;
    paramStack.remove(paramStack.size() - 1);
  }
  
  private String substituteParams(String s) {
    if (s.indexOf("param.") >= 0) {
      // Only the innermost include's parameters are applied.
      Hashtable<String, String> stackTable = paramStack.get(includeDepth - 1);
      String[] keys = new String[stackTable.size()];
      int i = 0;
      for (Enumeration<String> e = stackTable.keys(); e.hasMoreElements();) {
        keys[i] = e.nextElement();
        i++;
      }
      Arrays.sort(keys);
      // Keys are replaced in descending sorted order, so a key such as param.ab is substituted
      // before its prefix param.a.
      for (int n = keys.length - 1; n >= 0; n--) {
        s = Toolbox.replaceAll(s, keys[n], stackTable.get(keys[n]));
      }
    }
    return s;
  }
  
  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    String s = textBuffer.toString();
    if (includeDepth > 0) {
      s = substituteParams(s);
    }
    // Text is delivered only when it has non-whitespace content; blank text stays buffered until
    // the next start tag clears it.
    if (s.trim().length() > 0 && s.length() != 0) {
      if (!listener.isProcessingBlocked()) {
        // An include with text hands off to handleInclude and returns early; nothing was pushed
        // for it, so nothing is popped.
        if (includePending) {
          handleInclude(s);
          return;
        }
        listener.characters(s);
      }
      textBuffer.setLength(0);
    }
    // Include and embed end tags also return here, keeping pushes and pops balanced.
    if (includePending || isIncludeTag(name, false)) return;
    name = listener.preprocessEndElement(name);
    listener.endElement(uri, localName, name);
    // The token is read from the stack top before the pop, so listeners see the element being
    // closed.
    listener.endElement(tokenStack[tokenCount - 1]);
    tokenCount--;
  }
  
  @Override
  public void characters(char[] src_array, int offset, int length) {
    // SAX may split one run of text over several calls, so the chunks are appended until the
    // element ends.
    textBuffer.append(src_array, offset, length);
  }

}
