package com.zalrelix.comm.filter.http;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import com.zalrelix.comm.http.HttpResponse;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Server side encoder: writes an HttpResponse as its status line and headers, then its body.
 */
public final class ProtocolEncoder extends AbstractHttpEncoder {

    public void encode(final IoSession session, final Object message,
            final ProtocolEncoderOutput protocolOutput) throws Exception {
        final HttpResponse response = (HttpResponse) message;
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

        // Auto-expand lets the status line and headers grow past the initial 1024 bytes.
        ByteBuffer header = ByteBuffer.allocate(1024, false);
        header.setAutoExpand(true);
        header.putString("HTTP/1.1 " + response.getStatusCode() + " " + response.getStatusMessage(), asciiEncoder);
        header.put(CRLF);
        writeHeaders(response, header, asciiEncoder);
        // The empty line ends the header block; the body follows in separate writes.
        header.put(CRLF);
        header.flip();

        flushWithTimeout(protocolOutput, header, response);
        response.resetStartTime();

        writeChunkedContent(response, protocolOutput, asciiEncoder);
    }
}
