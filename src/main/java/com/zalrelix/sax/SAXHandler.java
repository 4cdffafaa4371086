/*
 * Base class for configuration consumers: each callback does nothing and each hook passes its
 * input through, so subclasses override only what they need. Handler calls initialize once at
 * construction. For each element it calls the preprocess hook, then both startElement forms, then
 * characters for any non-blank text, and at the end tag the preprocess hook and both endElement
 * forms. Static helpers turn attribute strings into booleans, colors and key constants.
 */
package com.zalrelix.sax;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//***********************************************************************************
//***** XML Handler
//***********************************************************************************

public class SAXHandler {
  private Handler           handler           = null;
  
  //*****************************************************************************
  //***** Implementation
  //*****************************************************************************
  
  protected final void initialize(Handler handler) throws SAXException {
    this.handler = handler;
  }
  
  //*****************************************************************************
  //***** Input preprocessing
  //*****************************************************************************
  
  public String preprocessStartElement(String name) throws SAXException {
    // Returning a different name changes which token the element is looked up as.
    return name;
  }
  
  public String preprocessEndElement(String name) throws SAXException {
    return name;
  }
  
  /**
   * While true, element text is neither delivered nor used to run an include.
   */
  public boolean isProcessingBlocked() throws SAXException {
    return false;
  }
  
  //*****************************************************************************
  //***** Processing callbacks
  //*****************************************************************************
  
  public void startDocument() throws SAXException {}
  
  public void endDocument() throws SAXException {}
  
  public void startElement(int token) throws SAXException {}
  
  public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {}
  
  public void endElement(int token) throws SAXException {}
  
  public void endElement(String uri, String localName, String name) throws SAXException {}
  
  public void characters(String s) throws SAXException {}

  //*****************************************************************************
  //***** Parsing info
  //*****************************************************************************
  
  public int[] getTokenPath() {
    return handler.getTokenPath();
  }
  
  public final boolean tokenPath(int[] path) {
    // Returns false until initialize has linked a Handler.
    return handler != null && handler.tokenPath(path);
  }
  
  //*****************************************************************************
  //***** Attribute parsing helpers
  //*****************************************************************************
  
  public static boolean parseBoolean(String s) {
    // Only "true" in any letter case, with surrounding whitespace ignored, gives true; anything
    // else gives false.
    return s.trim().compareToIgnoreCase("true") == 0;
  }
  
  public static Color parseEncodedColor(String s) throws SAXException {
    StringTokenizer toks = new StringTokenizer(s, ",");
    // Expects exactly three comma-separated parts, as in "255, 128, 0" for Color(255, 128, 0).
    if (toks.countTokens() != 3) throw new SAXException("Invalid color data: " + s);
    int r = new Integer(toks.nextToken().trim());
    int g = new Integer(toks.nextToken().trim());
    int b = new Integer(toks.nextToken().trim());
    return new Color(r, g, b);
  }
  
  public static int parseVKey(String s) {
    try {
      // Reads a public static field by name, such as VK_ENTER; an unknown name prints the stack
      // trace and yields 0.
      Field f = KeyEvent.class.getField(s);
      return f.getInt(null);
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }
  
  public static int parseVModifier(String s) {
    try {
      // Same lookup on ActionEvent, for names such as CTRL_MASK.
      Field f = ActionEvent.class.getField(s);
      return f.getInt(null);
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }
  
}
