package com.zalrelix.utility;

public class StringUtils
 {

  // --- Methods ---

  // True when every character is printable 7-bit ASCII (space to '~'); null is not
  public static boolean isAsciiPrintable (String text)
   {
    if (text == null)
      return (false);

    for (int i = 0; i < text.length(); i++)
     {
      char c = text.charAt(i);
      if ((c < 32) || (c > 126))
        return (false);
     }

    return (true);
   }

 }
