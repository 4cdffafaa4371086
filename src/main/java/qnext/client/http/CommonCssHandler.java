package qnext.client.http;

import com.zalrelix.utility.FileTools;

import qnext.client.server.QnextServerCore;

/**
 * An implementaion of an HTTP Resource Listener that sends
 * out the common.css style sheet.
 */
public final class CommonCssHandler
implements HTTPResourceListener {

   private static String commonCssPath = "/common.css";
   private static final String commonCssResourcePath = "qnext/resources" + commonCssPath;

   /**
    * Constructor.
    */
   public CommonCssHandler() {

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

      // This is a case-insensitive suffix test, so any directory ending in "/common.css" matches.
      if (!path.toLowerCase().endsWith(commonCssPath)) {
         return false;
      }
      byte[] buffer = FileTools.extractFile(server.getJarPath(), commonCssResourcePath);
      if (buffer == null) {
         // If the jar lacks the style sheet, other listeners get a chance at the request.
         return false;
      }
      try {
         long lastModifiedTime = FileTools.getFileTime(server.getJarPath(), commonCssResourcePath);
         // No Content-Encoding is added, so the stored bytes are served as plain CSS.
         conn.response.send(buffer, MimeTypes.getMimeType(commonCssPath), lastModifiedTime, true);
      }
      catch (Throwable ex) {
         // An error reading the time or sending reports the request as unhandled.
         return false;
      }
      return true;
   }

}
