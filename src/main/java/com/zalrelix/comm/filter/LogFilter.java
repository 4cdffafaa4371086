/*
 * A MINA filter that writes session events to the "Session" log category and can also copy each
 * session's received and sent byte buffers into per-session files. Each event handler logs when
 * its event name occurs in the keyword string, then passes the event on to the next filter
 * unchanged. sessionOpened creates two dump files and stores their streams as session attributes,
 * messageReceived and messageSent append to those streams, and sessionClosed closes them. Dumping
 * therefore depends on sessionOpened having run first for the session.
 */
package com.zalrelix.comm.filter;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.SessionDumper;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFilter extends IoFilterAdapter {
   private static final int MODE_OFF = 0;

   private static final int MODE_BIN = 1;

   private static final int MODE_TEXT = 2;

   private static final boolean ENABLED = true;

   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_S");

   /**
    * Read once when the class loads; while the Session category is off, isTraced returns false for
    * every event whatever the keyword.
    */
   public static final boolean SESSION_LOG_ENABLED = CommLogger.getLogger().canLogInfo("Session");

   /**
    * Directory for the dump files, taken from the LogDataFilePath tag (dev/log/comm is passed as
    * the fallback) and created if missing; while it is null, every instance gets MODE_OFF.
    */
   private static File logDir;

   /**
    * Session attribute keys start with the class name so they do not collide with attributes set
    * by other filters.
    */
   private static final String OUT_DUMP_ATTR;

   private static final String IN_DUMP_ATTR;

   static {
      if (ENABLED) {
         String val = CommLogger.getLogger().getTag("LogDataFilePath", "dev/log/comm");
         if (null != val) {
            logDir = new File(val);
            if (!logDir.exists()) {
               logDir.mkdirs();
            }
         }
         else {
            logDir = null;
         }
      }
      OUT_DUMP_ATTR = LogFilter.class.getName() + ".OutDump";
      IN_DUMP_ATTR = LogFilter.class.getName() + ".InDump";
   }

   private static void logSessionEvent(IoSession s, String msg) {
      CommLogger.getLogger().traceInfo("Session", SessionDumper.dump(s) + msg);
   }

   /**
    * Builds the name host_port_time_In.log or host_port_time_Out.log, with the dots in the host
    * name replaced by underscores. For example, host a.b.c on port 4000 gives
    * "a_b_c_4000_<time>_In.log". A remote address that is not an InetSocketAddress gives
    * "_0_<time>_In.log".
    */
   private static File createDumpFile(IoSession s, boolean in) {
      String endpoint = "";
      int port = 0;
      if (s.getRemoteAddress() instanceof InetSocketAddress) {
         endpoint = ((InetSocketAddress) s.getRemoteAddress()).getHostName().replace('.', '_');
         port = ((InetSocketAddress) s.getRemoteAddress()).getPort();
      }
      String nowFormatted;
      // SimpleDateFormat is not thread-safe, and this single instance is shared by every session
      // and thread.
      synchronized (DATE_FORMAT) {
         nowFormatted = DATE_FORMAT.format(new Date());
      }
      String fileBase = endpoint + '_' + port + '_' + nowFormatted + '_' + (in ? "In" : "Out");
      final String EXT = ".log";

      String fileName = fileBase + EXT;
      File logFile = null;
      int counter = 0;
      // Tries base.log, then base_1.log up to base_99.log, which is 100 names in all. If
      // base_99.log also exists, the counter reaches 100 and the loop ends with logFile still
      // pointing at an existing file, so the check below returns null.
      while (counter < 100) {
         logFile = new File(logDir, fileName);
         if (false == logFile.exists()) {
            break;
         }
         fileName = fileBase + '_' + (++counter) + EXT;
      }

      if (null == logFile || true == logFile.exists()) {
         CommLogger.getLogger().traceErr("LogFilter", "Cannot create log file: " + logFile);
         return null;
      }

      return logFile;
   }

   /**
    * Catches Throwable, so a null file from createDumpFile or a file that cannot be opened gives a
    * null stream and does not make sessionOpened fail.
    */
   private static OutputStream openStream(File logFile) {
      OutputStream stream;
      try {
         stream = new LogFileStream(logFile);
      }
      catch (Throwable t) {
         CommLogger.getLogger().traceWarn("LogFilter", t.toString());
         stream = null;
      }

      return stream;
   }

   private final String filterKeyword;

   private final int dumpMode;

   /**
    * A null or blank keyword disables tracing. "bin" is checked before "text", so a parameter
    * containing both selects binary mode.
    */
   public LogFilter(String filterKeyword, String parameter) {
      this.filterKeyword = (null != filterKeyword && filterKeyword.trim().length() > 0 ? filterKeyword : null);

      if (null != logDir && null != parameter) {
         if (parameter.contains("bin")) {
            dumpMode = MODE_BIN;
         }
         else if (parameter.contains("text")) {
            dumpMode = MODE_TEXT;
         }
         else {
            dumpMode = MODE_OFF;
         }
      }
      else {
         dumpMode = MODE_OFF;
      }
   }

   /**
    * The test is a substring match of the event name inside the keyword. For example, keyword
    * "closed" traces both "closed" and "close" events, because "closed" contains "close".
    */
   private boolean isTraced(String filterName) {
      if (ENABLED && SESSION_LOG_ENABLED) {
         if (null != filterKeyword && filterKeyword.contains(filterName)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void sessionOpened(IoFilter.NextFilter nextFilter, IoSession session) {
      if (isTraced("opened")) {
         logSessionEvent(session, "OPENED");
      }

      // If a file cannot be created or opened, the attribute is set to null and dumpMessage skips
      // that direction.
      if (dumpMode != MODE_OFF) {
         // Open dump streams for incoming and outgoing data
         session.setAttribute(IN_DUMP_ATTR, openStream(createDumpFile(session, true)));
         session.setAttribute(OUT_DUMP_ATTR, openStream(createDumpFile(session, false)));
      }

      nextFilter.sessionOpened(session);
   }

   @Override
   public void sessionCreated(IoFilter.NextFilter nextFilter, IoSession session) {
      if (isTraced("created")) {
         logSessionEvent(session, "CREATED");
      }

      nextFilter.sessionCreated(session);
   }

   @Override
   public void sessionClosed(IoFilter.NextFilter nextFilter, IoSession session) {
      if (isTraced("closed")) {
         logSessionEvent(session, "CLOSED");
      }

      // Streams are closed before the event goes on, and closeDumps tolerates missing attributes
      // when dumping is off.
      closeDumps(session);

      nextFilter.sessionClosed(session);
   }

   @Override
   public void sessionIdle(IoFilter.NextFilter nextFilter, IoSession session, IdleStatus status) {
      if (isTraced("idle")) {
         logSessionEvent(session, "IDLE");
      }

      nextFilter.sessionIdle(session, status);
   }

   @Override
   public void exceptionCaught(IoFilter.NextFilter nextFilter, IoSession session, Throwable cause) {
      if (isTraced("exception")) {
         CommLogger.getLogger().traceWarn("Session", SessionDumper.dump(session) + "EXCEPTION", cause);
      }

      nextFilter.exceptionCaught(session, cause);
   }

   @Override
   public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session, Object message) {
      if (isTraced("received")) {
         logSessionEvent(session, "RECEIVED: " + message);
      }

      if (dumpMode != MODE_OFF) {
         dumpMessage(true, session, message);
      }
      nextFilter.messageReceived(session, message);
   }

   /**
    * The instanceof checks also reject null, covering sessions where dumping was off or a stream
    * failed to open.
    */
   private void closeDumps(IoSession s) {
      Object in, out;

      in = s.getAttribute(IN_DUMP_ATTR);
      out = s.getAttribute(OUT_DUMP_ATTR);

      if (null != in && in instanceof LogFileStream) {
         ((LogFileStream) in).close();
      }

      if (null != out && out instanceof LogFileStream) {
         ((LogFileStream) out).close();
      }
   }

   @Override
   public void messageSent(IoFilter.NextFilter nextFilter, IoSession session, Object message) {
      if (isTraced("sent")) {
         logSessionEvent(session, "SENT: " + message);
      }

      if (dumpMode != MODE_OFF) {
         dumpMessage(false, session, message);
      }

      nextFilter.messageSent(session, message);
   }

   @Override
   public void filterWrite(IoFilter.NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) {
      if (isTraced("write")) {
         logSessionEvent(session, "WRITE: " + writeRequest);
      }

      nextFilter.filterWrite(session, writeRequest);
   }

   @Override
   public void filterClose(IoFilter.NextFilter nextFilter, IoSession session) throws Exception {
      if (isTraced("close")) {
         logSessionEvent(session, "CLOSE: ");
      }

      nextFilter.filterClose(session);
   }

   /**
    * Only ByteBuffer messages are dumped; any other message type, or a missing stream, returns
    * without writing.
    */
   private void dumpMessage(boolean in, IoSession session, Object message) {
      Object streamObj;

      if (in) {
         streamObj = session.getAttribute(IN_DUMP_ATTR);
      }
      else {
         streamObj = session.getAttribute(OUT_DUMP_ATTR);
      }

      if (null == streamObj || !(streamObj instanceof OutputStream)) {
         return;
      }

      if (!(message instanceof ByteBuffer)) {
         return;
      }

      // Reading from a duplicate leaves the original buffer's position unchanged, so the next
      // filter still sees all of its remaining bytes.
      ByteBuffer dup = ((ByteBuffer) message).duplicate();
      DataOutputStream os = null;

      try {
         byte[] bytes = new byte[dup.remaining()];
         dup.get(bytes);
         os = new DataOutputStream((OutputStream) streamObj);
         // Text mode turns the raw bytes into a String with the platform default charset; binary
         // mode formats them with DbgEx.toString.
         String msg = dumpMode == MODE_TEXT ? new String(bytes) : DbgEx.toString(null, bytes, true);
         os.writeBytes(msg);
      }
      catch (IOException e) {
         // Most write errors never reach this catch, because LogFileStream logs its own I/O
         // failures instead of throwing them.
         CommLogger.getLogger().traceWarn("LogFilter", e);
      }
   }

   // File stream that logs I/O errors instead of throwing them
   private static final class LogFileStream extends FileOutputStream {
      /**
       * FileNotFoundException from here is caught and logged by openStream.
       */
      public LogFileStream(File logFile) throws FileNotFoundException {
         super(logFile);
      }

      @Override
      public void write(int b) {
         try {
            super.write(b);
         }
         catch (IOException e) {
            logIoError(e);
         }
      }

      @Override
      public void write(byte[] b, int off, int len) {
         try {
            super.write(b, off, len);
         }
         catch (IOException e) {
            logIoError(e);
         }
      }

      @Override
      public void close() {
         // Called from closeDumps when a session closes; a failure is logged so the close event
         // still reaches the next filter.
         try {
            super.close();
         }
         catch (IOException e) {
            logIoError(e);
         }
      }

      private void logIoError(Exception e) {
         CommLogger.getLogger().traceWarn("LogFilter", e.toString());
      }
   }
}
