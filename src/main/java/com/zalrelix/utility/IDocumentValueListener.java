/*
 * A callback that maps a string value to a replacement string.
 */
package com.zalrelix.utility;

public interface IDocumentValueListener
 {

  // --- Methods ---
  public String processValue (String value);

 }
