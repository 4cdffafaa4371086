package qnext.client.http;

import com.zalrelix.utility.FileTools;

import qnext.client.server.QnextServerCore;

/**
 * An implementaion of an HTTP Resource Listener that sends
 * the necessary Dojo scripts to the client browser.
 */
public final class DojoScriptHandler
implements HTTPResourceListener {

   private static final String dojoBasePath = "/_dojo_base.js";
   private static final String dojoBaseResourcePath = "qnext/resources/web/content" + dojoBasePath;

   private static final String dojo102Path = "/_dojo102.js";
   private static final String dojo102ResourcePath = "qnext/resources/web/content" + dojo102Path;


   /**
    * Constructor.
    */
   public DojoScriptHandler() {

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

      // Check for _dojo_base.js
      if (path.toLowerCase().endsWith(dojoBasePath)) {
         // If the resource is missing, the check moves on to the second script.
         byte[] buffer = FileTools.extractFile(server.getJarPath(), dojoBaseResourcePath);
         if (buffer != null) {
            try {
               long lastModifiedTime = FileTools.getFileTime(server.getJarPath(), dojoBaseResourcePath);
               // The bytes are sent exactly as stored, so the bundled file has to be gzip data
               // already. The header goes on before send so it belongs to this response.
               conn.response.addHeader("Content-Encoding", "gzip");
               conn.response.send(buffer, MimeTypes.getMimeType(dojoBasePath), lastModifiedTime, true);
               return true;
            }
            catch (Throwable ex) { }

         }
      }

      // Check for _dojo102.js
      if (path.toLowerCase().endsWith(dojo102Path)) {
         byte[] buffer = FileTools.extractFile(server.getJarPath(), dojo102ResourcePath);
         if (buffer != null) {
            try {
               long lastModifiedTime = FileTools.getFileTime(server.getJarPath(), dojo102ResourcePath);
               conn.response.addHeader("Content-Encoding", "gzip");
               // This uses the same gzip rule as above: the stored file must already be
               // compressed.
               conn.response.send(buffer, MimeTypes.getMimeType(dojo102Path), lastModifiedTime, true);
               return true;
            }
            catch (Throwable ex) {
               return false;
            }
         }
      }
      // This is reached when neither name matched or a resource could not be read.
      return false;
   }

}
