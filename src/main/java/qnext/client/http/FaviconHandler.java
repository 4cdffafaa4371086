package qnext.client.http;

import com.zalrelix.utility.FileTools;

import qnext.client.server.QnextServerCore;

/**
 * An implementaion of an HTTP Resource Listener that sends
 * the favicon.ico back to the client browser.
 */
public final class FaviconHandler
implements HTTPResourceListener {

   private static final String faviconPath = "/favicon.ico";
   private static final String faviconResourcePath = "qnext/resources/favicon.gif";

   /**
    * Constructor.
    */
   public FaviconHandler() {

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

      // This is a case-insensitive suffix test, so "/img/FAVICON.ICO" also matches.
      if (!path.toLowerCase().endsWith(faviconPath)) {
         return false;
      }
      byte[] buffer = FileTools.extractFile(server.getJarPath(), faviconResourcePath);
      // If the jar lacks the resource, the request is left for other listeners.
      if (buffer == null) {
         return false;
      }
      try {
         long lastModifiedTime = FileTools.getFileTime(server.getJarPath(), faviconResourcePath);
         // The MIME type is looked up from the requested name, not from the bundled resource's
         // name.
         conn.response.send(buffer, MimeTypes.getMimeType(faviconPath), lastModifiedTime, true);
      }
      catch (Throwable ex) {
         // Failing to read the time or send the file reports the request as unhandled.
         return false;
      }
      return true;
   }

}
