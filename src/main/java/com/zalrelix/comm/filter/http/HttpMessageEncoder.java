/*
 * Serializes an outgoing HttpRequest with RequestWriter and flushes each buffer it produces
 * through the inherited flushWithTimeout.
 */
package com.zalrelix.comm.filter.http;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import com.zalrelix.comm.http.HttpMessage;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.RequestWriter;
import com.zalrelix.comm.http.HttpEncoder.BufferWriter;

import java.io.IOException;

final class HttpMessageEncoder extends AbstractHttpEncoder {

    public HttpMessageEncoder() {
    }

    public void encode(final IoSession session, final Object message,
            final ProtocolEncoderOutput protocolOutput) throws Exception {
        // A message that is not an HttpRequest fails here with a ClassCastException.
        final HttpRequest request = (HttpRequest) message;

        RequestWriter.writeRequest(request, new BufferWriter() {
            public void write(ByteBuffer buffer, HttpMessage message)
                    throws IOException {

                flushWithTimeout(protocolOutput, buffer, request);
                // The request's start time is reset after every flushed buffer, not once per
                // request.
                request.resetStartTime();
            }
        });
    }
}
