/*
 * Turns session bytes into an HttpRequest and then HttpRequestPacket body pieces, using one
 * HttpRequestParser stored in a session attribute so a request can span many reads. Each call
 * loops over parser steps and writes and flushes each piece as soon as it is ready.
 */
package com.zalrelix.comm.filter.http;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.content.HttpRequestPacket;

public class HttpRequestDecoder extends CumulativeProtocolDecoder {

    @Override
    protected boolean doDecode(final IoSession context, final ByteBuffer in,
            final ProtocolDecoderOutput out) throws Exception {

        return decodeRequest(context, in, out);
    }

    /**
     * Store the ongoing HTTP request parser in the session
     */
    private static final String DECODER_KEY = "Session.Current.Request.Decoder";

    /**
     * Buffers the request header and decides is there is an entity body
     * attached
     * 
     * @param in
     * @param out
     * @param context
     * @return <code>true</code> when the whole request has been decoded
     */
    private boolean decodeRequest(final IoSession context,
            final ByteBuffer in, final ProtocolDecoderOutput out)
            throws Exception {

        // The parser keeps its state between calls, so it is created only on a request's first
        // read.
        HttpRequestParser parser = (HttpRequestParser) context
                .getAttribute(DECODER_KEY);

        if (parser == null) {
            parser = new HttpRequestParser();
            context.setAttribute(DECODER_KEY, parser);
        }

        for (;;) {

            HttpRequestParser.ParseResult res = parser.parse(in);

            // This check runs after every parse step, so an expired request aborts decoding even
            // partway through its body.
            if (parser.getRequest() != null && parser.getRequest().isExpired()) {
                throw new CancelledTransferException();
            }

            switch (res) {
            case END_MESSAGE:
                writeContent(parser.getContent(), out);
                // Removing the finished parser makes the next request on this connection start
                // with a new one.
                context.removeAttribute(DECODER_KEY);
                return true;

            case HEAD_PARSED:
                out.write(parser.getRequest());
                out.flush(); // flush request forcedly
                // Loop again so that body bytes already in the buffer are parsed in this same
                // call.
                continue;

            case NEXT_CHUNK_PARSED:
                writeContent(parser.getContent(), out);
                continue;

            default:
                // On NEED_MORE_DATA, returning false lets CumulativeProtocolDecoder keep the
                // unread bytes until more arrive.
                return false;
            }
        }
    }

    private void writeContent(final HttpRequestPacket packet,
            final ProtocolDecoderOutput out) {
        out.write(packet);
        out.flush();
    }
}
