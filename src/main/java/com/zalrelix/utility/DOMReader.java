/*
 * Parses an XML stream into a namespace-aware DOM Document, reporting every failure as an
 * IOException.
 */
package com.zalrelix.utility;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DOMReader
 {

  // --- Methods ---
  public static Document parseXML (InputStream inputStream) throws IOException
   {
    try
     {
      // Namespace aware, so that nodes carry their local names
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(inputStream);
     }
    catch (IOException e)
     {
      // I/O errors pass through as they are, not wrapped a second time.
      throw e;
     }
    catch (Exception e)
     {
      // Parser setup and parse errors keep their message and become the cause.
      IOException exception = new IOException(e.getMessage());
      exception.initCause(e);
      throw exception;
     }
   }

 }
