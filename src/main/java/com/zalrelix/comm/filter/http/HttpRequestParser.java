package com.zalrelix.comm.filter.http;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.content.HttpRequestPacket;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Intercepts HTTP requests coming to the server and parses the request header.
 * If there are more data in the buffer after parsing, that should be a body of
 * a POST message
 * 
 */
public class HttpRequestParser {
    private HeaderLineReader headerParser = new HeaderLineReader();

    private static final int UNKNOWN = -1;
    private static final int START = 0;
    private static final int HEADERS_PARSED = 1;
    private static final int BODY = 2;
    private static final int LAST_CHUNK = 3;
    private static final int DONE = 4;

    private int state = START;

    /**
     * Set of headers of the request to parse
     */

    private final List<NameValuePair> headers = new LinkedList<NameValuePair>();

    /**
     * HTTP request message version
     */
    private String version;

    /**
     * Parts of the first line of the request
     */
    private String method;
    private String uri;
    private String protocol;

    /**
     * Number of bytes left to be read
     */
    private int remaining = UNKNOWN;

    private int getRemaining() {
        return remaining;
    }

    private String getMethod() {
        return method;
    }

    private String getProtocol() {
        return protocol;
    }

    private String getUri() {
        return uri;
    }

    private void setRemaining(final int length) {
        remaining = length;
    }

    private void setMethod(final String method) {
        this.method = method;
    }

    private void setUri(final String uri) {
        this.uri = uri;
    }

    private void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    /**
     * Add a header to the list of headers
     * 
     * @param header
     */
    private void addHeader(final NameValuePair header) {
        if (null == header) {
            throw new NullPointerException("header");
        }
        headers.add(header);
    }

    /**
     * Get a particular message header
     * 
     * @param name
     *            the name of the header
     * @return the value of the header, or <code>null</code> if it didn't exist
     * @throws NullPointerException
     *             if <code>name</code> is null
     */
    private String getHeaderValue(final String name) throws NullPointerException {
        if (name == null) {
            throw new NullPointerException("name");
        }

        for (final NameValuePair header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }

        return null;
    }

    private void setVersion(final String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    enum ParseResult {
        HEAD_PARSED, NEXT_CHUNK_PARSED, END_MESSAGE, NEED_MORE_DATA;
        public static ParseResult[] copyValues() {
            return values().clone();
        }
    }

    /**
     * Processing Message
     */
    private HttpRequest request;
    private HttpRequestPacket content;

    HttpRequest getRequest() {
        return request;
    }

    HttpRequestPacket getContent() {
        return content;
    }

    ParseResult parse(final ByteBuffer in) throws Exception {
        if (state == START) {
            if (!parseRequestLine(in)) {
                return ParseResult.NEED_MORE_DATA;
            }

            state = HEADERS_PARSED;
        }

        if (state == HEADERS_PARSED) {
            if (!parseHead(in)) {
                return ParseResult.NEED_MORE_DATA;
            }

            return ParseResult.HEAD_PARSED;
        }

        if (state == BODY) {
            if (hasBody()) {
                final int res = readBody(in);
                if (res == 0) {
                    return endMessage();
                } else {
                    if (res == 1) {
                        return ParseResult.NEXT_CHUNK_PARSED;
                    }
                    return ParseResult.NEED_MORE_DATA;
                }
            } else {
                return endMessage();
            }
        }

        return ParseResult.NEED_MORE_DATA;
    }

    private ParseResult endMessage() {
        setContent(new HttpRequestPacket(request, 0, null));
        state = DONE;
        return ParseResult.END_MESSAGE;
    }

    private boolean parseHeaders(final ByteBuffer in) throws Exception {
        // 
        // Parse message headers one by one
        // 
        for (;;) {
            final String headerLine = headerParser.readLine(in);
            if (headerLine == null) {
                return false;
            }
            if (headerLine.length() == 0) {
                break;
            }

            final NameValuePair nvp = headerParser.parseHeader(headerLine);
            if (nvp != null) {
                addHeader(nvp);
            }
        }
        return true;
    }

    private boolean parseHead(final ByteBuffer in) throws Exception {
        if (!parseHeaders(in)) {
            return false;
        }

        // !!! Setting http Request fields
        buildRequest();

        state = BODY;
        return true;
    }

    private void buildRequest() throws Exception {
        final String host = getHeaderValue("Host");

        if (host == null) {
            throw new IOException("Can not find Host header in to the resqust ");
        }

        final String location = getProtocol() + "://" + host + getUri();

        final URL altUrl = new URL(location);
        final HttpRequest httpReq = new HttpRequest(altUrl);

        setRequest(httpReq);
        for (final NameValuePair header : headers) {
            httpReq.addHeader(header);
            final String headerName = header.getName();
            final String headerValue = header.getValue();

            if (headerName.equalsIgnoreCase("Cookie")) {
                for (final String pair : headerValue.split(";")) {
                    final Cookie cookie = Cookie.decode(pair,
                            httpReq.getUrl());
                    if (cookie != null) {
                        httpReq.addCookie(cookie);
                    }
                }
            }

            if (headerName.equalsIgnoreCase("Content-Length")) {
                httpReq.setContentLength(Integer.parseInt(headerValue));
            }
        }
        httpReq.setMethod(getMethod());
    }

    private void setRequest(final HttpRequest httpReq) {
        if (request == null) {
            request = httpReq;
        } else {
            CommLogger.getLogger().traceWarn("HttpDec",
                    "Illegal Requset Message");
        }
    }

    private boolean parseRequestLine(final ByteBuffer in) throws IOException,
            ProtocolDecoderException {
        final int i = in.remaining();
        final String requestLine = headerParser.readLine(in);

        if (null == requestLine) {
            if (i > 1024) {
                throw new ProtocolDecoderException(
                        "Invalid header line (too long without CRLF)");
            }
            return false;
        }

        final String[] split = requestLine.split(" ");
        if (split.length < 3) {
            if (requestLine.length() > 0) {
                throw new ProtocolDecoderException("Can not parse request line "
                        + requestLine);
            }
            return parseRequestLine(in);
        }

        setMethod(split[0].toUpperCase());
        setUri(split[1].substring(0));

        final String[] verParts = split[2].split("/"); // "Protocol/Version" -
        // "HTTP/1.1"
        if (verParts.length != 2) {
            throw new ProtocolDecoderException("Can not parse status line "
                    + requestLine);
        }

        setProtocol(verParts[0]);
        setVersion(verParts[1]);

        return true;
    }

    /**
     * Check the HTTP request message if a there is a body
     * 
     * @return <code>true</code> if the request has a body
     */
    private boolean hasBody() {
        if (getMethod().equals("POST")
                && (isChunked() || request.getContentLength() > 0)) {
            return true;
        }

        return false;
    }

    private boolean isChunked() {
        final String headerValue = getHeaderValue("Transfer-Encoding");
        if (headerValue != null && headerValue.equalsIgnoreCase("chunked")) {
            return true;
        }

        return false;
    }

    /**
     * Read some body data (can be multiple parts if chunked)
     * 
     * @param in
     * @return -1 if we need to read more data, 0 if the body ready and 1 if a
     *         chunk ready
     * @throws IOException
     */
    private int readBody(final ByteBuffer in) throws IOException {
        if (isChunked()) {
            // Maybe we haven't read the chunk header yet
            if (getRemaining() == UNKNOWN) {
                // Look if we find an header line
                final String chunkLenLine = headerParser.readLine(in);
                if (chunkLenLine == null) {
                    // No, we don't have the length, wait for more data.
                    return UNKNOWN;
                } else {
                    // Yes we do
                    final int chunkSize = HeaderLineReader.parseChunkSize(chunkLenLine);
                    if (chunkSize < 0) {
                        throw new IOException(
                                "Invalid HTTP request - negative chunk size");
                    }
                    setRemaining(chunkSize);
                    if (getRemaining() == 0) {
                        state = LAST_CHUNK;
                        return 0;
                    }
                }
            }

            // The chunk data is followed by 2 bytes of CRLF, so wait until
            // all of it is available
            if (getRemaining() > in.remaining() - 2) {
                return -1;
            }

            readChunkData(in, true);
            
            setRemaining(UNKNOWN);

            return 1;

        } else {
            if (request.getContentLength() > 0) {
                // put all the available data into the message packet
                // there is no need to parse request body
                
                if (getRemaining() == UNKNOWN) {
                    setRemaining((int) request.getContentLength());
                }

                if (getRemaining() == 0) {
                    state = LAST_CHUNK;
                    return 0;
                }

                final int pos = in.remaining();

                if (pos == 0) {
                    return -1;
                }
                
                readContent(in, true);

                setRemaining(getRemaining() - Math.min(pos, getRemaining()));
                return 1;

            } else {
                // a stream
                readContent(in, false);
                return -1;
            }
        }
    }

    /**
     * Reads data without interpretation
     * 
     * @param in
     * @param shouldKeepData
     */
    public void readContent(final ByteBuffer in, final boolean shouldKeepData) {
        if (shouldKeepData) {
            final int len = Math.min(in.remaining(), getRemaining());
            final boolean isLast = (getRemaining() == request.getContentLength());

            setContent(new HttpRequestPacket(request, len, in, getRemaining(),
                    isLast));

        } else {
            in.get(new byte[in.remaining()]);
        }
    }

    private void setContent(final HttpRequestPacket content) {
        this.content = content;
    }

    /**
     * Reads data without interpretation
     * 
     * @param in
     * @param shouldKeepData
     */
    public void readToEnd(final ByteBuffer in, final boolean shouldKeepData) {
        if (shouldKeepData) {

            if (in.hasRemaining()) {
                setContent(new HttpRequestPacket(request, in.remaining(), in));
            }

        } else {
            in.get(new byte[in.remaining()]);
        }
    }

    private void readChunkData(final ByteBuffer ibuf,
            final boolean shouldKeepData) throws IOException {
        final int len = getRemaining();

        // Check the CRLF after the chunk data
        if (ibuf.get(ibuf.position() + len) != '\r'
                || ibuf.get(ibuf.position() + len + 1) != '\n') {
            throw new IOException(
                    "Invalid HTTP response - chunk does not end with CRLF");
        }

        if (shouldKeepData) {
            setContent(new HttpRequestPacket(request, len, ibuf.duplicate()));
            ibuf.skip(len);
        } else {
            ibuf.skip(len);
        }

        ibuf.get(); // consume '\r'
        ibuf.get(); // consume '\n'
    }
}
