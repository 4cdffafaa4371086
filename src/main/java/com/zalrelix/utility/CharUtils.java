/*
 * Tests whether a character is printable ASCII, codes 32 through 126.
 */
package com.zalrelix.utility;

public class CharUtils
 {

  // --- Methods ---
  public static boolean isAsciiPrintable (char ch)
   {
    return (ch >= 32 && ch < 127);
   }

 }
