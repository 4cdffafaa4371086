package com.zalrelix.comm.http;

import org.apache.mina.common.IoSession;
import com.zalrelix.comm.handler.io.DrainingInputStream;
import com.zalrelix.comm.util.NameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.util.ArrayList;

/**
 * Class that helps decoding HTTP headers from response.
 * This class supports partial instances of {@link InputStream}.
 */
public class HttpMessageReader {
    /** Number of retries to read status line */
    private static final int MAX_RETRIES = 10;

    /** Private constructor for thsi class */
    private HttpMessageReader()
    {}

    /**
     * Read bytes up to and including LF.
     * null means no bytes could be read before end of stream.
     */
    public static byte[] readLineBytes(InputStream propIn) throws IOException
    {
        // Reads one byte at a time so nothing past the LF is consumed; the stream stays positioned
        // at the start of the next line, which is why partial streams work here.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int next;
        while ((next = propIn.read()) >= 0)
        {
            buffer.write(next);
            // Both sides are cast to byte. The LF is kept in the result, so callers can tell a
            // terminated line from one cut short by end of stream.
            if ((byte)next == (byte)'\n')
                break;
        }
        //return null if no data was sent to buffer
        return buffer.size()==0 ? null : buffer.toByteArray(); 
    }
    /**
     * Read bytes from the input stream until either EOF or EOL.
     * Return null at EOS. This method does not return EOL bits.
     */
    public static String readLine(InputStream propIn, String asciiStr) throws IOException
    {
        byte[] bytes = readLineBytes(propIn);
        if (bytes == null)
            return null;
        int cutTail = 0;
        //strip CRLF at the end if exist. 
        int len = bytes.length;
        // Only a trailing LF or CRLF is stripped; a lone CR is kept. For example, "OK\r\n" has len
        // 4, cutTail 2, and yields "OK".
        if (len>0 && bytes[len-1]=='\n')
        { //remove \n
            cutTail=1;

            //remove if there's \r
            if (len>1 && bytes[len-2]=='\r')
                cutTail++;
        }
        return new String(bytes,0,len-cutTail,asciiStr);
    }
    /**
     * Get all Header lines from {@link InputStream}, while continuation lines
     * are appended to the previous header value separated by a space.
     * Reading stops at the first empty line or at the end of the stream.
     */
    public static NameValuePair[] readHeaders(InputStream propIn) throws IOException
    {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String headerName = null;
        StringBuffer value = null;
        String line;
        //read until empty line is found
        while ((line = readLine(propIn, HttpMessage.ASCII_CHARSET))!=null && line.trim().length()>0)
        {
            // The line is never empty here because whitespace-only lines end the loop. A
            // continuation line before any header is silently dropped, since value is still null.
            if (line.charAt(0)==' ' || line.charAt(0)=='\t'){ 
                if (value!=null) { //if the line starts with a space, append to previous line
                    value.append(' ');
                    value.append(line.trim());
                }
            } else{ //add previous header to the list
                // The previous header is stored only when a new one starts, so continuation lines
                // can still extend it.
                if (headerName!=null)
                    pairs.add(new NameValuePair(headerName, value.toString()));

                // Splits at the first colon only, so "Host: a:80" gives the name "Host" and the
                // value "a:80".
                int pos = line.indexOf(":");
                if (pos<0)
                    throw new ProtocolException("Unable to parse header: "+line);

                headerName = line.substring(0, pos).trim();
                value = new StringBuffer(line.substring(pos+1).trim());
            }//else
        }//while
        
        // Stores the last header, which no following line flushed.
        if (headerName!=null)
            pairs.add(new NameValuePair(headerName, value.toString()));

        return pairs.toArray(new NameValuePair[pairs.size()]);
    }//read

    /**
     * Read chunked data from reader, translate to String
     */
    @SuppressWarnings("deprecation")
    public static String readChunkedBody(InputStream propIn) throws IOException {
        // Each chunk-size line is followed by that many bytes of data and a CRLF. Reading stops
        // at a chunk of size 0 or at end of stream; any trailer after the last chunk is not read.
        ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream();
        //while readLine return null, means stream ended in the middle
        //a size of 0 marks the end of the chunks
        String line;
        while ((line = readLine(propIn, HttpMessage.ASCII_CHARSET))!=null)
        {
            int semi = line.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            if (size == 0)
                break;
            byte[] chunk = new byte[size];
            int off = 0;
            int n;
            while (off < size && (n = propIn.read(chunk, off, size - off)) >= 0)
                off += n;
            bodyBuf.write(chunk, 0, off);
            if (off < size)
                break;
            //consume the CRLF that ends the chunk data
            readLine(propIn, HttpMessage.ASCII_CHARSET);
        }

        return bodyBuf.toString();
    }
    /**
     * Get values of the Proxy-Authenticate headers.
     * @param propIn data stream
     *
     */
    public static String[] getProxyAuthenticate(InputStream propIn) throws IOException
    {
        NameValuePair[] pairs = HttpMessageReader.readHeaders(propIn);
        ArrayList<String> values = new ArrayList<String>();
        NameValuePair pair;
        for (int i=0; i<pairs.length;i++)
        {
            pair = pairs[i];
            // Case-insensitive match, as HTTP header names are.
            if (pair.getName().equalsIgnoreCase("Proxy-Authenticate"))
                values.add(pair.getValue());
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * "Drain" the stream: read it through a draining wrapper until it
     * reaches the end.
     */
    public static void drain(final InputStream in) throws IOException
    {
        final DrainingInputStream drainer = new DrainingInputStream(in);
        final byte[] drainBuf = new byte[1024];
        // Data is discarded until read returns -1.
        while (drainer.read(drainBuf) >= 0)
            ;
    }
    /**
     * Reads status line (exhausting first empty lines if found nad
     * returns its value.
     */
    public static int readStatusCode(final IoSession session, final InputStream inStream) throws IOException, ProtocolException
    {
        String line = null;
        //from rfc2616 4.1 Message Types, we MAY ignore at least one empty line
        //if some servers will try to put more...
        for (int retry = 0; ; ++retry) 
        {
            line = HttpMessageReader.readLine(inStream, HttpMessage.ASCII_CHARSET);
            if ((line == null) && (retry == 0))
                throw new IOException("The server "+session.getServiceAddress()+" failed to respond");
            if ((null != line) && HttpMessageReader.StatusLine.isStatusLine(line))
                return new HttpMessageReader.StatusLine(line).getStatusCode();
            if ((line == null) || (retry >= MAX_RETRIES)) {
                throw new ProtocolException("The server "+session.getServiceAddress()+" failed to respond with a valid HTTP response");
            }// if
            // otherwise skip line and retry reading
        }// for

    }
    /**
     * Parses the status code of the given status line.
     * Throws if the line is null or is not a valid status line.
     */
    public static int parseStatusCode(String line) throws IOException
    {
        // line never changes, so a non-null line that is not a status line loops until retry
        // reaches MAX_RETRIES and then throws ProtocolException.
        for (int retry = 0; ; ++retry) 
        {
            if ((line == null) && (retry == 0))
                throw new IOException("The server failed to respond");
            if ((null != line) && HttpMessageReader.StatusLine.isStatusLine(line))
                return new HttpMessageReader.StatusLine(line).getStatusCode();
            if ((line == null) || (retry >= MAX_RETRIES))
                throw new ProtocolException("The server  failed to respond with a valid HTTP response");
        }// for

    }
    /**
     * Encapsulates models the HTTP status of a HTTP request.
     */
    public static class StatusLine {
        /** The status code. */
        private final int code;
        
        /**
         * Parses a <em>status line</em> as defined in HTTP/1.1. <br>
         * According with the spec (RFC 2616, sec. 6.1), the usual status
         * line format is:
         * <pre>
         *    StatusLine     = Status-Line
         *    Status-Line    = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
         *    HTTP-Version   = "HTTP" "/" 1*DIGIT "." 1*DIGIT
         *    Status-Code    = 3DIGIT
         *    Reason-Phrase  = *&lt;TEXT, excluding CR, LF&gt;
         * </pre>
         * <br>
         * 
         * @param statusLine The HTTP status line to parse.
         */
        public StatusLine(String statusLine) throws ProtocolException {
            int length = statusLine.length();
            int at = 0;
            int start = 0;
            try {
                // A line that is empty, all whitespace or too short throws
                // StringIndexOutOfBoundsException, which is turned into a ProtocolException below.
                while (Character.isWhitespace(statusLine.charAt(at))) {
                    at++;
                }
                start = at;
                at += 4; // "HTTP".length()

                if (!"HTTP".equals(statusLine.substring(start, at))) {
                    throw new ProtocolException("Status-Line '" + statusLine + "' does not start with HTTP");
                }
                
                // HTTP-Version
                at = statusLine.indexOf(" ", at);
                // indexOf returns -1 when there is no space after "HTTP".
                if (at <= 0) {
                    throw new ProtocolException("Unable to parse HTTP-Version from the status line: " + "'" + statusLine + "'"); 
                }
                // Skips repeated spaces. If the line ends in spaces, charAt throws and the line is
                // rejected as invalid.
                while (statusLine.charAt(at) == ' ') {
                    at++;
                }

                // Status-Code 
                int to = statusLine.indexOf(" ", at);
                // With no reason phrase, the code runs to the end of the line. For "HTTP/1.1 200
                // OK", at=9 and to=12, giving "200".
                if (to < 0) {
                    to = length;
                }
                try {
                    // parseInt accepts any integer, not only three digits.
                    code = Integer.parseInt(statusLine.substring(at, to));
                } catch (NumberFormatException e) {
                    throw new ProtocolException("Unable to parse status code from status line: " + "'" + statusLine + "'");
                }
            } catch (StringIndexOutOfBoundsException e) {
                throw new ProtocolException("Status-Line '" + statusLine + "' is not valid");
            }
            // Reason-Phrase is not currently parsed
        }
        
        /**
         * Returns the status code.
         * @return statusCode.
         */
        public final int getStatusCode() {
            return code;
        }
        
        /**
         * Checks if line is start status line.
         * @param statusLine The HTTP status line to check.
         */
        public static boolean isStatusLine(String statusLine) {
            try {
                int at = 0;
                while (Character.isWhitespace(statusLine.charAt(at))) {
                    at++;
                }
                // Only the "HTTP" prefix is checked; the version and the code are checked by the
                // constructor.
                return "HTTP".equals(statusLine.substring(at, at + 4));
            } catch (StringIndexOutOfBoundsException e) {
                return false;
            }
        }
    }
}
