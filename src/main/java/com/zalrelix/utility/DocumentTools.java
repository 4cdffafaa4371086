/*
 * Reads text and attribute values from DOM nodes. Every attribute read goes through one string
 * getter that falls back to a default. When a listener is set, it transforms each of these values,
 * including the default. The typed getters pass their default in string form and parse the result,
 * so a listener edit or a malformed value that cannot be parsed falls back to the typed default.
 */
package com.zalrelix.utility;

import java.awt.Color;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocumentTools
 {

  // --- Constructors ---
  public DocumentTools()
   {
   }

  public DocumentTools (IDocumentValueListener listener)
   {
    this.listener = listener;
   }

  // --- Variables ---
  private IDocumentValueListener listener = null;

  // --- Methods ---
  public String getValue (Node node)
   {

    // Return text for a processing instruction node
    short type = node.getNodeType();
    // A processing instruction returns its own data, not its children.
    if (type == Node.PROCESSING_INSTRUCTION_NODE) return (node.getNodeValue());

    // Ignore possible children that are not text-related
    String text = "";
    // Joins only direct text, CDATA and notation children; nested elements are skipped, and a node
    // with none of these gives "".
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
     {
      short childType = child.getNodeType();
      if (childType == Node.CDATA_SECTION_NODE || childType == Node.TEXT_NODE || childType == Node.NOTATION_NODE)
       {
        text += child.getNodeValue();
       }
     }

    // Return value
    return (text);

   }

  public boolean attributeExists (NamedNodeMap attrs, String key)
   {
    return (attrs.getNamedItem (key) != null);
   }

  public String getValue (NamedNodeMap attrs, String key, String defaultValue)
   {

    // If node exists, then get its textual content
    Node node = attrs.getNamedItem (key);
    if (node != null)
     {
      String value = node.getNodeValue();
      // An attribute whose value is null keeps the default.
      if (value != null) defaultValue = value;
     }

    // It listener has been identified
    if (listener != null)
     {
      // The listener runs even when the attribute is absent, so the default is processed too.
      defaultValue = listener.processValue (defaultValue);
     }

    // Return value
    return (defaultValue);

   }

  public boolean getBooleanValue (NamedNodeMap attrs, String key, boolean defaultValue)
   {
    // Only the exact lowercase "true" counts as true; "TRUE" or "yes" gives false.
    return (getValue (attrs, key, Boolean.toString (defaultValue)).equals ("true"));
   }

  public int getIntegerValue (NamedNodeMap attrs, String key, int defaultValue)
   {
    try
     {
      // If the value, after any listener change, is not a valid integer, the unprocessed default
      // is returned.
      return (Integer.parseInt (getValue (attrs, key, Integer.toString (defaultValue))));
     }
    catch (Exception e)
     {
      return (defaultValue);
     }
   }

  public long getLongValue (NamedNodeMap attrs, String key, long defaultValue)
   {
    try
     {
      return (Long.parseLong (getValue (attrs, key, Long.toString (defaultValue))));
     }
    catch (Exception e)
     {
      return (defaultValue);
     }
   }

  public float getFloatValue (NamedNodeMap attrs, String key, float defaultValue)
   {
    try
     {
      return (Float.parseFloat (getValue (attrs, key, Float.toString (defaultValue))));
     }
    catch (Exception e)
     {
      return (defaultValue);
     }
   }

  public double getDoubleValue (NamedNodeMap attrs, String key, double defaultValue)
   {
    try
     {
      return (Double.parseDouble (getValue (attrs, key, Double.toString (defaultValue))));
     }
    catch (Exception e)
     {
      return (defaultValue);
     }
   }

  public static Color parseEncodedColor (String color) throws Exception
   {
    StringTokenizer st = new StringTokenizer (color, ",");
    if (st.countTokens() != 3) throw new Exception ("Invalid color data: " + color);
    // "255, 128,0" gives Color(255,128,0), since tokens are trimmed; Color throws for any
    // component outside 0..255.
    int r = new Integer (st.nextToken().trim()).intValue();
    int g = new Integer (st.nextToken().trim()).intValue();
    int b = new Integer (st.nextToken().trim()).intValue();
    return (new Color (r, g, b));
   }

  public Color getColorValue (NamedNodeMap attrs, String key, Color defaultValue)
   {
    // The default is encoded as "r,g,b", the same form parseEncodedColor reads, so the listener
    // sees it that way; any alpha is not carried over.
    String value = getValue (attrs, key, defaultValue.getRed()+","+defaultValue.getGreen()+","+defaultValue.getBlue());
    Color color;
    try
     {
      color = parseEncodedColor (value);
     }
    catch (Exception ex)
     {
      // Any parse failure is printed, and the default is returned.
      ex.printStackTrace();
      color = defaultValue;
     }
    return (color);
   }

 }
