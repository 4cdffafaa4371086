/*
 * Turns HTTP messages into bytes for a MINA encoder. writeHeaders picks the body framing from the
 * content length (Content-Length when known, chunked when negative) and writes the header lines.
 * writeChunkedContent then streams the response body in the matching framing. Each piece goes
 * through flushWithTimeout, which bounds the write by the message's remaining time. Along the way
 * a transfer listener gets start, progress and end events, and can cancel the upload.
 */
package com.zalrelix.comm.filter.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.HttpMessage;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.http.IHttpRequest;
import com.zalrelix.comm.http.IHttpResponse;
import com.zalrelix.comm.http.content.IHttpContent;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Some protected utilities to facilitate writing the encoder
 */
abstract class AbstractHttpEncoder extends ProtocolEncoderAdapter {
    /**
     * Read once when the class loads, so changing the "HttpEnc" log level later does not switch
     * chunk tracing on or off.
     */
    private final static boolean infoLogging = CommLogger.getLogger().canLogInfo("HttpEnc");

    protected static final byte[] CRLF = new byte[]{13,10};

    /**
     * Writes one "Name: value" line per header, each ended by CRLF; the blank line that closes the
     * header block is not written here.
     */
    protected void writeHeaders(HttpMessage httpMessage, ByteBuffer out, CharsetEncoder charsetEncoder) throws Exception {
        // A request supplies its own outgoing content; any other message is cast to a response and
        // uses the content of its request, so a message of neither type fails with
        // ClassCastException.
        IHttpContentOut httpContentOut = (httpMessage instanceof IHttpRequest) ?
                ((IHttpRequest)httpMessage).getContentOut() :
                ((IHttpResponse)httpMessage).getRequest().getContentOut();

        // Both framing headers are cleared first, so a stale one never survives next to the newly
        // chosen one.
        httpMessage.removeHeader("Content-Length");
        httpMessage.removeHeader("Transfer-Encoding");

        if (null != httpContentOut) {
            if (httpContentOut.getContentLength() >= 0) {
                httpMessage.setHeader("Content-Length", String.valueOf(httpContentOut.getContentLength()));
            } else {
                httpMessage.setHeader("Transfer-Encoding", "chunked");
            }

        } else {
            // With no content there is no body, so the body-describing headers go too and neither
            // framing header is set.
            httpMessage.removeHeader("Content-Type");
            httpMessage.removeHeader("Content-Encoding");
        }


        for (NameValuePair nvp : httpMessage.getHeaders()) {
            String name = nvp.getName();
            String value = nvp.getValue();

            out.putString(name, charsetEncoder);
            out.putString(": ", charsetEncoder);
            out.putString(value, charsetEncoder);
            out.put(CRLF);
        }
    }


    /**
     * Waits at most the message's remaining time for the flush. When that time is zero or less
     * there is no wait, so a write still pending raises SocketTimeoutException at once. A null
     * future counts as written.
     */
    protected final void flushWithTimeout(ProtocolEncoderOutput e, ByteBuffer byteBuffer, HttpMessage message) throws SocketTimeoutException {
        e.write(byteBuffer);
        WriteFuture future = e.flush();
        long timeout = message.getRemainingTime();
        if (null != future && !future.isWritten() && timeout > 0) {
            future.join(timeout);
        }
        if (null != future && !future.isWritten()) {
            throw new SocketTimeoutException("Write timeout = " + timeout);
        }
    }

    /**
     * Streams the response body in pieces no larger than the preferred chunk size, in the framing
     * writeHeaders chose: raw bytes for a known length, chunked framing ended by a zero chunk
     * otherwise.
     */
    protected void writeChunkedContent(HttpResponse response, ProtocolEncoderOutput encoderOut, CharsetEncoder charsetEncoder) throws IOException {
        IHttpContentOut httpContentOut = response.getContentOut();

        if (null != httpContentOut) {

            try {
                int preferredChunk = httpContentOut.getPreferredChunkSize();
                if (preferredChunk <= 0) {
                    preferredChunk = IHttpContent.PREFERRED_CHUNK_SIZE;
                }

                IListenerTransfer listenerTransfer = httpContentOut.getListenerTransfer();
                InputStream in = httpContentOut.createInStream();

                long contentLength = httpContentOut.getContentLength();
                // an unknown length is sent with chunked transfer encoding
                boolean chunked = (contentLength < 0);
                long totalUploaded = 0;

                // Example: a length of 10000 with chunk size 4096 reads 4096, 4096, then 1808, and
                // stops at 10000. A length of 0 skips the loop and only reports completion.
                // Chunked mode runs until the stream returns -1.
                while (totalUploaded < contentLength || chunked) {

                    // Before the first bytes, a listener that returns true cancels: it is told of
                    // the cancellation at 0 bytes and the transfer ends with
                    // CancelledTransferException.
                    if (0 == totalUploaded && null != listenerTransfer) {
                        if (listenerTransfer.transferProgress(new EventTransferProgress(contentLength))) {
                            listenerTransfer.transferProgress(new EventTransferProgress(true, 0, contentLength));
                            throw new CancelledTransferException("Cancelled upload for " + response);
                        }
                    }

                    byte[] raw;
                    int bytesRead;

                    if (chunked) {
                        raw = new byte[preferredChunk];
                        bytesRead = in.read(raw);

                    } else {
                        // The cast cannot overflow, because the minimum never exceeds the int
                        // chunk size.
                        int nextChunk = (int) Math.min(preferredChunk, (contentLength - totalUploaded));
                        raw = new byte[nextChunk];
                        bytesRead = in.read(raw);
                    }



                    // End of stream stops the loop; for a known length this can end the body short
                    // of Content-Length.
                    if (-1 == bytesRead) {
                        break;
                    }


                    ByteBuffer byteBuffer;
                    if (chunked) {
                        // A chunk is the hex size, CRLF, the data, CRLF; 4096 bytes gives "1000".
                        // Auto-expand lets the buffer grow past its initial allocation.
                        String hex = Integer.toHexString(bytesRead);
                        byteBuffer = ByteBuffer.allocate(bytesRead + hex.length() + 2);
                        byteBuffer.setAutoExpand(true);
                        byteBuffer.putString(hex, charsetEncoder);
                        byteBuffer.put(CRLF);
                        byteBuffer.put(raw, 0, bytesRead);
                        byteBuffer.put(CRLF);
                        byteBuffer.flip();

                    } else {
                        // Wraps only the bytes actually read, so a short read sends fewer bytes
                        // than were allocated.
                        byteBuffer = ByteBuffer.wrap(raw,0,bytesRead);
                    }

                    flushWithTimeout(encoderOut, byteBuffer, response);
                    response.resetStartTime();
                    if (infoLogging) {
                        try {
                            Charset charset = Charset.forName("UTF-8");
                            CharsetDecoder decoder = charset.newDecoder();
                            // Logs the whole buffer, chunk framing included, through a duplicate
                            // so this buffer's own position is not moved; bytes that are not valid
                            // UTF-8 just skip the log line.
                            CommLogger.getLogger().traceInfo("HttpEnc", "Sent chunk:" + byteBuffer.duplicate().getString(decoder));
                        } catch (CharacterCodingException e) {
                        }
                    }
                    totalUploaded += bytesRead;
                    if (null != listenerTransfer) {
                        // After each write the listener gets the bytes just sent and the running
                        // total; if it returns true, the cancel is reported at that total and the
                        // transfer aborts.
                        if (listenerTransfer.transferProgress(new EventTransferProgress(EventTransferProgress.State.InProgress,
                                bytesRead , totalUploaded, contentLength))) {
                            listenerTransfer.transferProgress(new EventTransferProgress(true, totalUploaded, contentLength));
                            throw new CancelledTransferException("Cancelled upload for " + response);
                        }
                    }
                }

                if (chunked) {
                    // terminating zero-length chunk
                    String hex = Integer.toHexString(0);
                    ByteBuffer byteBuffer = ByteBuffer.allocate(hex.length() + 2);
                    byteBuffer.setAutoExpand(true);
                    byteBuffer.putString(hex, charsetEncoder);
                    byteBuffer.put(CRLF);
                    byteBuffer.put(CRLF);
                    byteBuffer.flip();
                    flushWithTimeout(encoderOut, byteBuffer, response);
                    response.resetStartTime();
                }

                if (null != listenerTransfer) {
                    // Reports completion with the total sent, even when the stream ended early.
                    listenerTransfer.transferProgress(new EventTransferProgress(false, totalUploaded, contentLength));
                }
            } finally {
                // Runs on success, timeout and cancellation alike.
                httpContentOut.dispose();
            }
        }
    }

}
