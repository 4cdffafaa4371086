package com.zalrelix.comm.filter.http;

final class HttpResponseDecoder extends org.apache.mina.filter.codec.CumulativeProtocolDecoder {

    private HeaderLineReader headerReader = new HeaderLineReader();
    private static final boolean logRawResponse = com.zalrelix.comm.util.CommLogger.getLogger().canLogInfo("HTTPRawResp");
    /**
     * True when getTag returns 5, which is also the default passed to it.
     */
    private static final boolean nio2Client =
            (com.zalrelix.comm.http.FactoryHttp.TYPE_NIO_2 == com.zalrelix.comm.util.CommLogger.getLogger().getTag("TypeHttpClientDef", com.zalrelix.comm.http.FactoryHttp.TYPE_NIO_2));

    /**
     * Decodes the HTTP response in the buffer. The decoding state is kept in the
     * session between calls, so decoding continues where the previous call stopped.
     * <p>
     * States: 0 reading the status line, 1 skipping the rest of a 100 Continue
     * response, 2 reading headers, 3 reading the body, 4 reading trailers,
     * 5 trailers read, 6 finished.
     *
     * @return {@code true} when a whole response is decoded, and {@code false} when more data is needed
     */
    @Override
    protected boolean doDecode(org.apache.mina.common.IoSession session, org.apache.mina.common.ByteBuffer buffer,
            org.apache.mina.filter.codec.ProtocolDecoderOutput output) throws java.lang.Exception {

        // Logs the raw response when HTTPRawResp logging is enabled
        if (logRawResponse) {
            // Any failure while logging is ignored so that it never stops decoding.
            try {
                // Logging reads from a duplicate so the position that decoding uses is not moved.
                org.apache.mina.common.ByteBuffer bufferClone = buffer.duplicate();
                com.zalrelix.comm.util.CommLogger.getLogger().traceInfo("HTTPRawResp", "----> "
                        + com.zalrelix.comm.util.SessionDumper.dump(session)
                        + " Thread " + Thread.currentThread() + " size "
                        + bufferClone.remaining());
                com.zalrelix.comm.util.CommLogger.getLogger().traceInfo("HTTPRawResp",
                        bufferClone.getString(java.nio.charset.Charset.defaultCharset().newDecoder()));
                com.zalrelix.comm.util.CommLogger.getLogger().traceInfo("HTTPRawResp", "<-----" + session
                        + " isClosing=" + session.isClosing()
                        + " isConnected= " + session.isConnected());
            } catch (java.lang.Throwable t) {
            }
        }

        // The decoding state is stored in the session so that a response split over several calls
        // continues where it stopped.
        EncodeState state = (EncodeState) session.getAttribute("PrefNotPersCURRENT_RESPONSE");
        if (state == null) {
            com.zalrelix.comm.http.HttpResponse response;
            // With the NIO 2 client the response object held by the current exchange is filled in;
            // otherwise a new response is built for the current request.
            if (nio2Client) {
                com.zalrelix.comm.http.HttpExchange exchange = (com.zalrelix.comm.http.HttpExchange) session
                        .getAttribute("CURRENT_REQUEST");
                response = exchange.getResponse();
            } else {
                com.zalrelix.comm.http.HttpRequest request =
                        (com.zalrelix.comm.http.HttpRequest) session.getAttribute("CURRENT_REQUEST");
                response = new com.zalrelix.comm.http.HttpResponse(request);
            }
            state = new EncodeState(response);
            session.setAttribute("PrefNotPersCURRENT_RESPONSE", state);
        }

        if (state.getState() == 0) {
            if (!readStatusLine(state.getMessage(), buffer)) {
                // Without a complete status line, the bytes read so far are kept and decoding waits
                // for the rest of the line.
                return false;
            }
            // A 100 Continue is an interim response; its headers are skipped and the real status
            // line follows.
            if (state.getMessage().getStatusCode() == 100) {
                state.setState(1);
            } else {
                state.setState(2);
            }
        }

        if (state.getState() == 1) {
            while (true) {
                String line = headerReader.readLine(buffer);
                if (line == null) {
                    return false;
                }
                // An empty line ends the headers of the 100 response.
                if (line.length() == 0) {
                    break;
                }
            }

            // The state is set to 2 before the real status line is read. If that line is not
            // complete yet, the state falls back to 0 so the next call reads it as a fresh status
            // line, which also handles another 100 response.
            state.setState(2);
            if (!readStatusLine(state.getMessage(), buffer)) {
                state.setState(0);
                return false;
            }
        }

        if (state.getState() == 2) {
            if (!readHeaders(state, buffer)) {
                return false;
            }
            // The headers are passed on before any body packets.
            output.write(state.getMessage());
            output.flush();
        }

        if (state.getState() == 3) {
            if (!decodeBody(session, state, buffer, output)) {
                return false;
            }
        }

        // Responses that are not chunked go from the body straight to finished, with no trailers.
        if (state.getMessage().isChunked() && state.getState() == 4) {
            if (!readTrailers(state, buffer)) {
                return false;
            }
        }

        state.setState(6);
        output.write(new com.zalrelix.comm.http.content.HttpResponsePacket(
                        state.getMessage(), state.getMark()));
        output.flush();
        // Removing the state makes the next call start a new response.
        session.removeAttribute("PrefNotPersCURRENT_RESPONSE");
        return true;
    }

    @Override
    public void finishDecode(org.apache.mina.common.IoSession session,
            org.apache.mina.filter.codec.ProtocolDecoderOutput output) throws java.lang.Exception {
        final EncodeState state = (EncodeState) session.getAttribute("PrefNotPersCURRENT_RESPONSE");

        //A response that is not chunked, has no known length and is still reading its body
        //ends with the input, so it is completed and passed on here.
        if (state != null && state.getMessage() != null && !state.getMessage().isChunked()
                && state.getMessage().getContentLength() < 0 && state.getState() == 3) {
            completeResponse(session, output, state);
        }
    }

    /**
     * Sets the state of the HTTP message to finished, passes the message on through the output and removes it
     * from the session attributes.
     * @param session Session to which the HTTP response corresponds.
     * @param output Output to which the finished message is written.
     * @param state State instance for the given session that contains information of the state of decoding for
     * the HTTP message corresponding to the session.
     */
    private void completeResponse(org.apache.mina.common.IoSession session,
            org.apache.mina.filter.codec.ProtocolDecoderOutput output, EncodeState state) {
        state.setState(6);
        output.write(new com.zalrelix.comm.http.content.HttpResponsePacket(state.getMessage(), state.getMark()));
        output.flush();
        session.removeAttribute("PrefNotPersCURRENT_RESPONSE");
    }

    private boolean readHeaders(EncodeState state, org.apache.mina.common.ByteBuffer buffer) throws java.lang.Exception {
        if (!readHeaderLines(state.getMessage(), buffer)) {
            return false;
        }
        state.setState(3);
        return true;
    }

    private boolean readTrailers(EncodeState state, org.apache.mina.common.ByteBuffer buffer) throws java.lang.Exception {
        if (!readHeaderLines(state.getMessage(), buffer)) {
            return false;
        }
        state.setState(5);
        return true;
    }

    private boolean readHeaderLines(com.zalrelix.comm.http.HttpResponse response, org.apache.mina.common.ByteBuffer buffer) throws java.lang.Exception {
        while (true) {
            String line = headerReader.readLine(buffer);

            if (line == null) {
                return false;
            }
            if (line.length() == 0) {
                return true;
            }
            headerReader.parseHeaderLine(line, response);
        }
    }

    //Gets the chunks of data for chunked encoding and passes them to the output.
    //Otherwise writes the body based on its known length, or until the input ends
    //when no length is known.
    private boolean decodeBody(org.apache.mina.common.IoSession session,
            EncodeState state, org.apache.mina.common.ByteBuffer buffer,
            org.apache.mina.filter.codec.ProtocolDecoderOutput output) throws java.lang.Exception {

        // An expired message consumes nothing and waits.
        if (state.getMessage().isExpired()) {
            return false;
        }

        int bytesWritten;
        if (state.getMessage().isChunked()) {
            while (true) {
                // 'mark' holds the size of the current chunk; each chunk
                // is followed by CRLF, which is skipped.
                if (state.getMark() == -1) {
                    String line = headerReader.readLine(buffer);
                    if (line == null) {
                        return false;
                    }
                    // A negative size is rejected; size 0 is the last chunk, after which the
                    // trailers are read.
                    state.setMark(HeaderLineReader.parseChunkSize(line));
                    if (state.getMark() < 0) {
                        throw new org.apache.mina.filter.codec.ProtocolDecoderException("Invalid chunk size");
                    }
                    if (state.getMark() == 0) {
                        break;
                    }
                }
                // Waits until the whole chunk and its CRLF are buffered; a mark of 10 needs 12
                // bytes. The long cast keeps a size near Integer.MAX_VALUE from overflowing.
                if ((long) state.getMark() + 2 > buffer.remaining()) {
                    return false;
                }
                readChunk(buffer, state, output, true);
                if (state.getMessage().isExpired()) {
                    throw new com.zalrelix.comm.http.CancelledTransferException();
                }
                // Resetting the mark to -1 makes the next pass read a new chunk size line.
                state.setMark(-1);
            }

        } else if (state.getMessage().getContentLength() > 0 && !hasNoBody(session, state.getMessage())) { //if content length has some valid value means the size of the body is known.
            if (state.getMark() == -1) {
                // The mark is set from the length only once, at the start of the body; later calls
                // keep the count left.
                state.setMark((int) state.getMessage().getContentLength());
            }
            bytesWritten = buffer.remaining();
            writeBodyChunk(buffer, state, output, true);
            if (state.getMessage().isExpired()) {
                throw new com.zalrelix.comm.http.CancelledTransferException("Canacaled download for " + state.getMessage());
            }
            // The bytes taken by the packet are subtracted from the mark. With a length of 1000
            // and 400 bytes received, the mark becomes 600 and decoding waits; the next 600 bring
            // it to 0.
            bytesWritten = bytesWritten - buffer.remaining();
            //mark represents how much needs to be written.
            state.setMark(state.getMark() - bytesWritten);
            //return false when the response body is not completely received.
            if (state.getMark() > 0) {
                return false;
            }
        }
        else if (!hasNoBody(session, state.getMessage())) {

            // With no known length, the body is passed on as it arrives and is completed only by
            // finishDecode when the input ends.
            writeRawBody(buffer, state, output, true);
            if (state.getMessage().isExpired()) {
                throw new com.zalrelix.comm.http.CancelledTransferException("Canacaled download for " + state.getMessage());
            }
            return false;//the body ends with the input, so keep reading.
        } else {
            //no body expected: discard whatever is left in the buffer.
            writeBodyChunk(buffer, state, output, false);
        }
        state.setState(4);
        return true;
    }

    public void writeBodyChunk(org.apache.mina.common.ByteBuffer buffer, EncodeState state,
            org.apache.mina.filter.codec.ProtocolDecoderOutput output, boolean write) throws java.lang.Exception {
        if (write) {
            //at this point state.Mark() >0 always. this is a condition set in decodeBody.
            int chunkSizeCalculated = java.lang.Math.min(buffer.remaining(), state.getMark());
            boolean lastdata = false;
            if (state.getMark() == state.getMessage().getContentLength()) {
                lastdata = true;
            }
            output.write(new com.zalrelix.comm.http.content.HttpResponsePacket(state.getMessage(), chunkSizeCalculated, buffer, state.getMark(), lastdata));
            output.flush();
        } else {
            buffer.get(new byte[buffer.remaining()]);
        }
    }

    public void writeRawBody(org.apache.mina.common.ByteBuffer buffer, EncodeState state,
            org.apache.mina.filter.codec.ProtocolDecoderOutput output, boolean write) throws java.lang.Exception {
        if (write) {
            if (buffer.hasRemaining()) {
                output.write(new com.zalrelix.comm.http.content.HttpResponsePacket(state.getMessage(), buffer.remaining(), buffer));
                output.flush();
            }
        } else {
            buffer.get(new byte[buffer.remaining()]);
        }
    }

    private void readChunk(org.apache.mina.common.ByteBuffer b, EncodeState state,
            org.apache.mina.filter.codec.ProtocolDecoderOutput output, boolean write) throws java.lang.Exception {
        int chunkSizeCalculated = state.getMark();
        byte[] eol;

        eol = new byte[2];

        //Checking if HTTP response is CRLF terminated
        if (chunkSizeCalculated < 0 || (long) chunkSizeCalculated + 2 > b.remaining()
                || b.get(b.position() + chunkSizeCalculated) != '\r'
                || b.get(b.position() + chunkSizeCalculated + 1) != '\n') {
            throw new java.io.IOException("Invalid HTTP response - chunk does not end with CRLF");
        }

        if (write) {
            output.write(new com.zalrelix.comm.http.content.HttpResponsePacket(state.getMessage(), chunkSizeCalculated, b));
            output.flush();
        } else {
            b.skip(chunkSizeCalculated);
        }
        //Handling CRLF
        b.get(eol);
    }

    private boolean hasNoBody(final org.apache.mina.common.IoSession session, final com.zalrelix.comm.http.HttpResponse response) {
        final int responseCode = response.getStatusCode();
        // 204 and 304 responses never carry a body.
        if (responseCode == 204 || responseCode == 304) {
            return true;
        }
        if (response.getContentLength() == 0) {
            return true;
        }
        // A 200 reply to a proxy CONNECT opens a tunnel, so the bytes that follow are not a body.
        if ((session.getAttribute("PROXY_CONNECT_IN_PROGRESS") != null) && (responseCode == 200)) {
            return true;
        }
        // Responses to HEAD carry headers only.
        if (response.getRequest().getMethod().equalsIgnoreCase("HEAD")) {
            return true;
        }

        return false;
    }

    private boolean readStatusLine(com.zalrelix.comm.http.HttpResponse response, org.apache.mina.common.ByteBuffer buffer) throws java.lang.Exception {
        String line = headerReader.readLine(buffer);
        if (line == null) {
            return false;
        }
        // One empty line before the status line is skipped; a second one is passed to
        // parseStatusLine.
        if (line.length() == 0) {
            line = headerReader.readLine(buffer);
        }
        if (line == null) {
            return false;
        }
        HeaderLineReader.parseStatusLine(line, response);
        return true;
    }

}
