/*
 * Filters text line by line, keeping each line that contains the filter regardless of case.
 */
package com.zalrelix.utility;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ContentSearch
 {

  // --- Methods ---
  private static boolean containsText (String input, String filter)
   {
    // Lowercases only the input; the filter must already be lowercase.
    return (input.toLowerCase().indexOf (filter) >= 0);
   }

  public static boolean performContentComparison (String input, String filter)
   {

    // Case-insensitive containment test
    return (containsText (input, filter.toLowerCase()));

   }

  public static Object[] performContentSearch (String input, String filter)
   {

    // Ignore empty filter condition
    filter = filter.trim().toLowerCase();
    // A blank or whitespace-only filter returns an empty array instead of matching every line.
    if (filter.length() == 0) return (new String[0]);

    // For all lines in target
    StringTokenizer lines = new StringTokenizer (input, "\n");
    ArrayList<String> filteredContent = new ArrayList<String>();
    while (lines.hasMoreTokens())
     {
      String line = lines.nextToken();
      if (performContentComparison (line, filter)) filteredContent.add (line);
     }

    // Return filtered result set
    return (filteredContent.toArray());

   }

 }
