package com.zalrelix.comm.filter.http;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.filter.codec.EncoderProtocolOutput;
import com.zalrelix.comm.http.HttpMessage;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.RequestWriter;
import com.zalrelix.comm.http.BufferWriter;

import java.io.IOException;

final class HttpMessageEncoder extends AbstractHttpEncoder {

    public HttpMessageEncoder() {
    }

    public void encode(final ISession session, final Object message,
            final EncoderProtocolOutput protocolOutput) throws Exception {
        final HttpRequest request = (HttpRequest) message;

        RequestWriter.writeRequest(request, new BufferWriter() {
            public void write(ByteBuffer buffer, HttpMessage message)
                    throws IOException {

                flushWithTimeout(protocolOutput, buffer, request);
                request.resetStartTime();
            }
        });
    }
}
