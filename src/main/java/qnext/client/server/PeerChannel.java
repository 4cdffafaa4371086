package qnext.client.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;

/**
 * Reads and writes framed messages (strings, raw bytes and serialized
 * objects) over the socket of a peer thread, and relays proxy traffic from
 * that socket to a linked proxy socket.
 */
public final class PeerChannel {

    /**
     * Timeout for idle proxy connections.
     */
    private static final int PROXY_TIMEOUT_MS = 9 * 60 * 1000;

    /**
     * Give up reading raw bytes if no new data arrives within this interval.
     * 
     * This interval does not apply to proxy links.
     */
    private static final int READ_STALL_MS = 90000;

    /**
     * Buffer size used when relaying proxy data.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * The strings sent to indicate the beginning of a message.
     */
    private static final String STRING_PREFIX = "{DFS}";
    private static final String RAW_PREFIX = "{DFR}";
    private static final String OBJECT_PREFIX = "{DFO}";

    /**
     * Identifying constants for all possible incoming message types.
     */
    private static final int TYPE_STRING = 0;
    private static final int TYPE_RAW = 1;
    private static final int TYPE_OBJECT = 2;
    private static final int TYPE_UNKNOWN = 3;

    /**
     * Owning thread, its socket and the socket's streams.
     */
    private PeerThread peerThread;
    private PeerSocket socketWrapper;
    private InputStream input = null;
    private OutputStream output = null;

    /**
     * Buffer variables used for text input management.
     */
    private char[] charBuffer = new char[2048];
    private int charCount = 0;

    /**
     * Detected UTF-16 byte order (-1 while unknown) and the pending pair of
     * bytes for the UTF-16 decoder.
     */
    private int byteOrder = -1;
    private int[] pendingBytes = { -1, -1 };

    /**
     * Quick reference to top-level controller.
     */
    private QnextServerCore server;

    /**
     * Public constructor.
     * 
     * @param socketWrapper
     *            Socket for peer connection.
     * @param thread
     *            Owning thread controller.
     * @throws IOException
     */
    public PeerChannel(PeerSocket socketWrapper, PeerThread thread)
            throws IOException {
        this.peerThread = thread;
        this.socketWrapper = socketWrapper;
        this.server = thread.getEngine();
        try {
            this.input = socketWrapper.getSocket().getInputStream();
            this.output = socketWrapper.getSocket().getOutputStream();
        } catch (Exception ex) {
            throw new IOException("Unable to open socket streams: " + ex);
        }
    }

    /**
     * Return the un-wrapped output stream from our peer socket.
     * 
     * @return The output stream.
     */
    protected OutputStream getOutputStream() {
        return this.output;
    }

    /**
     * Return the un-wrapped input stream from our peer socket.
     * 
     * @return The input stream.
     */
    protected InputStream getInputStream() {
        return this.input;
    }

    /**
     * Write a chunk of text in the given encoding.
     * 
     * @param s
     *            The text to convert and write.
     * @param charset
     *            The encoding to use.
     * @throws IOException
     */
    private void writeString(String s, String charset) throws IOException {
        byte conversionBytes[] = s.getBytes(charset);
        if (!this.writeBytes(conversionBytes, 0, conversionBytes.length, false)) {
            throw new IOException("Unable to write string");
        }
    }

    /**
     * Write a serialized object to the output stream, preceded by its length.
     * 
     * @param obj
     *            Object to send.
     * @return True if the write worked, false on any error.
     */
    protected boolean writeObject(Object obj) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(obj);
            oos.flush();

            byte[] bytes = os.toByteArray();

            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os2, "UTF-16");
            osw.write(PeerChannel.OBJECT_PREFIX + bytes.length + "\n");
            osw.flush();
            os2.write(bytes);

            byte[] bytes2 = os2.toByteArray();

            // Write the data with a possible delay (due to throttle).
            this.server.getThrottle(this.peerThread.getRouteType()).write(
                    this.output, bytes2, 0, bytes2.length,
                    this.peerThread.isVisible());

            if (this.server.hasDebugToken("broadcast")) {
                System.out.println("{" + this.peerThread.toString() + "} "
                        + ">>" + " OBJECT: " + obj.toString());
            }
            osw.close();
            oos.close();
            os2.close();
            os.close();

            this.peerThread.getMonitor().setEnabled(false);
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }

    /**
     * Write a memory stream.
     * 
     * @param bs
     *            The stream to write.
     * @param writeLength
     *            Whether to embed a length.
     * @return True for successful write.
     */
    protected boolean writeStream(ByteArrayOutputStream bs, boolean writeLength) {
        byte[] bytes = bs.toByteArray();
        return this.writeBytes(bytes, 0, bs.size(), writeLength);
    }

    /**
     * Write a series of bytes.
     * 
     * @param bytes
     *            The array containing the bytes to write.
     * @param offset
     *            The offset within the buffer.
     * @param count
     *            The number of bytes to write.
     * @param writeLength
     *            Whether to precede the data with a length string.
     * @return True for successful write.
     */
    protected boolean writeBytes(byte[] bytes, int offset, int count,
            boolean writeLength) {
        if (count == 0) return true;
        if (bytes == null) return false;

        try {
            if (writeLength) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-16");
                osw.write(PeerChannel.RAW_PREFIX + count + "\n");
                osw.flush();
                os.write(bytes, offset, count);

                byte[] bytes2 = os.toByteArray();

                // Write the data with a possible delay (due to throttle).

                this.server.getThrottle(this.peerThread.getRouteType()).write(
                        this.output, bytes2, 0, bytes2.length,
                        this.peerThread.isVisible());
                os.close();
                osw.close();
            } else {

                // Write the data with a possible delay (due to throttle).

                this.server.getThrottle(this.peerThread.getRouteType()).write(
                        this.output, bytes, offset, count,
                        this.peerThread.isVisible());
            }

            if (this.server.hasDebugToken("broadcast")) {
                System.out.println("{" + this.peerThread.toString() + "} "
                        + ">>" + " RAW: " + count + " bytes");
            }

            this.peerThread.getMonitor().setEnabled(false);
        } catch (IOException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Write a line to the output stream. This line will be terminated with a
     * CRLF.
     * 
     * @param s
     *            The line to write.
     * @param prefixed
     *            Whether to precede the line with the string prefix.
     * @param utf8
     *            Whether to use UTF-8 or UTF-16.
     * @return True for successful write.
     */
    protected boolean writeLine(String s, boolean prefixed, boolean utf8) {
        if (this.socketWrapper == null || s == null) return false;

        if (this.server.hasDebugToken("broadcast")) {
            System.out.println("{" + this.peerThread.toString() + "} " + ">>"
                    + " " + s);
        }

        try {
            this.writeString((prefixed ? PeerChannel.STRING_PREFIX : "") + s
                    + "\r\n", utf8 ? "utf-8" : "UTF-16");
        } catch (IOException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Based on the first two bytes in the character buffer, decide whether
     * the peer is sending UTF-16, and in which byte order. A zero byte next to
     * a non-zero byte is taken as UTF-16 without a BOM; those two bytes are
     * kept for the UTF-16 decoder. A BOM is recognized and dropped.
     * 
     * @return -1 if not UTF-16, 0 for little-endian, 1 for big-endian.
     */
    private int detectByteOrder() {
        if (this.charBuffer[0] == 0 && this.charBuffer[1] > 0) {

            // Big-endian without a BOM. Hang on to the two bytes
            // so they are decoded as the first character.

            this.pendingBytes[0] = this.charBuffer[0];
            this.pendingBytes[1] = this.charBuffer[1];
            return 1;
        } else if (this.charBuffer[0] > 0 && this.charBuffer[1] == 0) {
            this.pendingBytes[0] = this.charBuffer[0];
            this.pendingBytes[1] = this.charBuffer[1];
            return 0;
        } else if (this.charBuffer[0] == 0xfe && this.charBuffer[1] == 0xff) {

            // Big-endian BOM. Don't need to save it.

            return 1;
        } else if (this.charBuffer[0] == 0xff && this.charBuffer[1] == 0xfe) {

            // Little-endian BOM. Don't need to save it.

            return 0;

        } else return -1;
    }

    /**
     * Read a line of UTF-16 text from the input stream. The CR characters will
     * be discarded.
     * 
     * @param theByteOrder
     *            0 for little-endian, 1 for big-endian.
     * @return String read from the stream, or null on end of data.
     * @throws IOException
     */
    private String readUtf16Line(int theByteOrder) throws IOException {
        int b = 0;

        while (true) {
            if (this.pendingBytes[0] < 0) {
                this.pendingBytes[0] = this.input.read();
            }
            if (this.pendingBytes[0] < 0) return null;

            if (this.pendingBytes[1] < 0) {
                this.pendingBytes[1] = this.input.read();
            }
            if (this.pendingBytes[1] < 0) return null;

            if (theByteOrder == 0) {
                b = this.pendingBytes[0] + (this.pendingBytes[1] << 8);
            } else {
                b = this.pendingBytes[1] + (this.pendingBytes[0] << 8);
            }

            this.pendingBytes[0] = -1;
            this.pendingBytes[1] = -1;

            // Carriage returns are discarded.

            if (b == 13) continue;
            this.charBuffer[this.charCount] = (char) b;

            // Break on LF or when we run out of space.

            if (this.charBuffer[this.charCount] == '\n'
                    || this.charCount >= this.charBuffer.length - 1) {

                String s = this.takeLine();
                this.byteOrder = -1;
                return s;
            }
            this.charCount++;
        }
    }

    /**
     * Read a line of text one byte at a time. After the first two bytes, check
     * whether they indicate UTF-16; if so, the rest of the line is read with
     * the UTF-16 decoder.
     * 
     * @return A string read from the stream, or null on end of data.
     * 
     * @throws IOException
     */
    private String readLine() throws IOException {
        if (this.byteOrder >= 0) {

            // The byte order is already known.

            return this.readUtf16Line(this.byteOrder);
        }

        while (true) {
            int b = this.input.read();
            if (b < 0) return null;

            this.charBuffer[this.charCount] = (char) b;

            // After receiving the first two bytes, check whether
            // the stream is UTF-16.

            if (this.charCount == 1) {
                this.byteOrder = this.detectByteOrder();

                // Read the rest of the line in UTF-16 mode.

                if (this.byteOrder >= 0) {
                    this.charCount = 0;
                    return this.readUtf16Line(this.byteOrder);
                }
            }
            if (b == 13) continue;
            if (this.charBuffer[this.charCount] == '\n'
                    || this.charCount >= this.charBuffer.length - 1) {
                break;
            }
            this.charCount++;
        }

        return this.takeLine();
    }

    /**
     * The buffered line up to the last character stored, without a line feed
     * there; the buffer is then empty.
     */
    private String takeLine() {
        int len = (this.charBuffer[this.charCount] == '\n') ? this.charCount
                : this.charCount + 1;
        String s = new String(this.charBuffer, 0, len);
        this.charCount = 0;
        return s;
    }

    /**
     * Read raw bytes from this peer's input stream, giving up if no data
     * arrives for too long.
     * 
     * @param count
     *            Number of bytes to read.
     * @return Array of bytes read, or null on end of data or stall.
     * 
     * @throws IOException
     */
    protected byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        int offset = 0;
        long lastData = System.currentTimeMillis();
        this.peerThread.getMonitor().setEnabled(false);
        while (true) {
            try {
                int i = (offset >= count) ? 0 : this.input.read(bytes, offset,
                        count - offset);

                // A return of -1 is a definitive socket closed
                // indication.

                if (i < 0) return null;

                // Reset the last-read time so we can monitor for
                // timeouts.

                else if (i > 0) {
                    lastData = System.currentTimeMillis();
                }
                offset += i;
                if (offset >= count) break;
            } catch (SocketTimeoutException e) {

                // Read timeouts are tolerated until no data has
                // arrived for the stall interval.

                long now = System.currentTimeMillis();
                if ((now - lastData) > READ_STALL_MS) return null;
            }
        }
        return bytes;
    }

    /**
     * Read the given number of bytes and deserialize them into an object.
     * 
     * @param length
     *            Length in bytes of the serialized object.
     * @return The object, or null if it could not be read.
     * 
     * @throws IOException
     */
    private Object readObjectPayload(int length) throws IOException {
        byte bytes[] = this.readBytes(length);
        Object obj = null;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(bytes);

            // Deserialize with the peer thread's own object stream.

            PeerObjectInputStream ois = new PeerObjectInputStream(
                    this.peerThread, is);
            obj = ois.readObject();
        } catch (Throwable ex) {
        }

        return obj;
    }

    /**
     * Determines what type of message the header line represents.
     * 
     * @param header
     *            The header of a message.
     * @return One of the TYPE_xxx constants; TYPE_UNKNOWN for a missing or
     *         unprefixed header.
     */
    private int messageType(String header) {
        if (header != null) {
            if (header.startsWith(PeerChannel.STRING_PREFIX)) {
                return PeerChannel.TYPE_STRING;
            } else if (header.startsWith(PeerChannel.RAW_PREFIX)) {
                return PeerChannel.TYPE_RAW;
            } else if (header.startsWith(PeerChannel.OBJECT_PREFIX)) {
                return PeerChannel.TYPE_OBJECT;
            }
        }
        return PeerChannel.TYPE_UNKNOWN;
    }

    /**
     * Relay everything read from our socket to the given proxy socket until
     * end of data, timeout, abort of our thread, or loss of the linked proxy
     * thread's socket. Afterwards the linked thread's socket is closed.
     */
    public void manageProxy(Socket proxySocket) throws IOException {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO,
                "Proxy management entered for: " + this.peerThread);

        PeerThread friend = this.peerThread.getProxyThread();

        byte[] bytes = new byte[BUFFER_SIZE];
        int b = 0;

        OutputStream os = proxySocket.getOutputStream();

        // Threads in state 2 are relayed through throttle 3.
        ThrottledWriter tw = this.peerThread.getRouteType() != 2 ? this.server
                .getThrottle(this.peerThread.getRouteType())
                : this.server.getThrottle(3);

        long lastData = System.currentTimeMillis();
        while (true) {
            try {
                if (this.peerThread.isAborted()) break;

                // If the connection stays idle too long, exit.

                if (System.currentTimeMillis() - lastData > PROXY_TIMEOUT_MS) {
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO,
                            "Proxy read timeout: " + this.peerThread);
                    throw new Exception("Proxy read timeout");
                } else b = this.input.read(bytes);

                // A return of -1 is a definitive socket closed
                // indication.

                if (b >= 0) {
                    if (friend.getConnection().hasSocket() == false) {
                        break;
                    }

                    if (b > 0) {
                        lastData = System.currentTimeMillis();

                        // Forward the proxy data without interpreting it.

                        tw.write(os, bytes, 0, b, this.peerThread.isVisible());
                    }
                } else break;
            } catch (SocketTimeoutException e) {
            } catch (Exception ex) {
                break;
            }
        }

        DebugLoggers.getLogger(LogCategory.PROXY).log(
                Level.INFO,
                "Proxy management exiting: " + this.peerThread
                        + " (parent abort=" + this.peerThread.isAborted()
                        + ")");

        if (friend.getConnection().hasSocket()) {
            friend.getConnection().closeSocket();
        }
    }

    /**
     * Wait for an incoming message to arrive on the input stream.
     * 
     * @return A byte array, a String, or a deserialized object; null on end of
     *         data or a bad length.
     * @throws IOException
     */
    protected Object readMessage() throws IOException {
        String header = this.readLine();

        int type = this.messageType(header);

        if (type == PeerChannel.TYPE_RAW) {
            header = header.substring(PeerChannel.RAW_PREFIX.length());
        } else if (type == PeerChannel.TYPE_OBJECT) {
            header = header.substring(PeerChannel.OBJECT_PREFIX.length());
        }

        /*
         * A line without a prefix is returned as it is. Strings are not
         * length-prefixed, so they are returned without the prefix.
         */

        if (type == PeerChannel.TYPE_UNKNOWN) {
            return header;
        } else if (type == PeerChannel.TYPE_STRING) {
            return header.substring(PeerChannel.STRING_PREFIX.length());
        }

        /*
         * Get the number of bytes to come in this message.
         */
        int count = 0;
        try {
            count = Integer.decode(header).intValue();
        } catch (Exception ex) {
            return null;           
        }

        if (type == PeerChannel.TYPE_RAW) {
            return this.readBytes(count);
        } else if (type == PeerChannel.TYPE_OBJECT) {
            return this.readObjectPayload(count);
        }

        return null;
    }

    /**
     * Close the input and output streams, then close the socket.
     * 
     * @param disconnecting
     *            If true, leave the streams open.
     * @throws IOException
     */
    public void close(boolean disconnecting) throws IOException {

        if (!disconnecting) {
            if (this.input != null) this.input.close();
            if (this.output != null) this.output.close();
        }

        this.input = null;
        this.output = null;
        this.socketWrapper.closeSocket();
    }
}
