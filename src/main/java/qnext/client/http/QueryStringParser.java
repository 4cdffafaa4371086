package qnext.client.http;

import java.util.StringTokenizer;

/**
 * Parses a query string from a GET or POST method.
 * This class only contains a static method used for
 *  parsing the data.
 */
public final class QueryStringParser {

   /**
    * Parses the query string parameters.
    *
    * @param request The HTTP request object.
    * @param params An array of bytes containing the data.
    * @return true if successful, false otherwise.
    */
   protected static boolean parseParameters(Request request, byte[] params) {
      StringTokenizer pieces = new StringTokenizer(new String(params), "&");
      while (pieces.hasMoreTokens()) {
         String piece = pieces.nextToken();
         StringTokenizer keyval = new StringTokenizer(piece, "=");
         // Pieces that split into exactly two tokens are kept, and "d=" gives d with an empty value.
         // Since repeated "=" collapse, "a==1" still gives a=1, while "b" or "c=2=3" are dropped.
         if (keyval.countTokens() == 1 && piece.endsWith("=")) {
            request.putQuery(Request.urlDecode(keyval.nextToken()), "");
            continue;
         }
         if (keyval.countTokens() != 2) {
            continue;
         }
         request.putQuery(Request.urlDecode(keyval.nextToken()),
                          Request.urlDecode(keyval.nextToken()));
      }
      // The result is always true, whatever the input.
      return true;
   }

}
