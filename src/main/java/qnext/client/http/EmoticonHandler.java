package qnext.client.http;

import qnext.client.server.QnextServerCore;
import qnext.services.emoticon.Emoticon;

/**
 * An implementaion of an HTTP Resource Listener that responds
 * to requests for emoticons.
 */
public final class EmoticonHandler
implements HTTPResourceListener {

   private static String emoticonPathPrefix = "/emoticons/";

   /**
    * Constructor.
    */
   public EmoticonHandler() {

   }

   /**
    * Is called when the HTTP request given by "path" is received.
    *
    * @param server The server core running the server on which the HTTP
    *               transaction took palce.
    * @param conn The HTTPConnect object involved with the current HTTP transaction.
    * @param path The resource path being requested.
    * @return true if the resource has been handled, false if not.
    */
   public boolean onResourceRequest(QnextServerCore server, HTTPConnect conn, String path) {
      try {
         // The prefix match is case-sensitive, unlike the other handlers, which lowercase the path
         // before comparing.
         if (!path.startsWith(emoticonPathPrefix)) {
            return false;
         }
         // Everything after the prefix must be a plain integer, e.g. "/emoticons/12" gives 12. Any
         // other suffix throws, and the catch below reports the request as unhandled.
         int idx = Integer.parseInt(path.substring(emoticonPathPrefix.length()));         // The index for the image.
         Emoticon emoticon = server.getEmoticonManager().get(idx);
         if (emoticon == null) {
            return false;
         }
         // We found a suitable emoticon. Send it out.
         if (server.hasDebugToken("http"))
            System.out.println ("HTTP request to send: " + path);
         conn.response.send(emoticon.getData(), MimeTypes.getMimeType(emoticon.getFilename()), emoticon.getTime(), true);
         return true;
      }
      catch (Exception ex) {
         // Any failure, including a bad index or lookup error, yields false so another listener
         // may still answer.
         return false;
      }

   }

}
