/*
 * Shared helpers that turn an HTTP message into bytes. Header lines are written as ASCII into a
 * buffer, and body content is streamed in chunks to a BufferWriter, with progress events sent to
 * the content's transfer listener. The outgoing content always comes from a request: the message
 * itself, or the request a response answers. Its declared length decides both the Content-Length
 * header and how many body bytes are sent.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import org.apache.mina.common.ByteBuffer;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

///##############################################################################
public abstract  class HttpEncoder {
    /**
     * Read once at class load; gates the hex dumps of sent buffers.
     */
    protected static final boolean logEnabled = CommLogger.getLogger().canLogInfo("HttpEnc");
    protected static final byte[] crlf = {13, 10};//CRLF
    //==========================================================================      
    protected static final void writeHeaders(final HttpMessage message, 
                                             final ByteBuffer header, 
                                             final CharsetEncoder asciiEncoder) 
                                             throws CharacterCodingException {
        // Content comes from the request itself, or for a response from the request it answers; a
        // message that is neither IHttpRequest nor IHttpResponse fails the cast.
        IHttpContentOut content;
        if (message instanceof IHttpRequest){
            content = ((IHttpRequest)message).getContentOut();
        }
        else{
            content = ((IHttpResponse)message).getRequest().getContentOut();
        }
        boolean lengthDefined = false;
        // A length of 0 or more sets Content-Length to it. A null content, or a negative length
        // (which is also logged as skipped), removes Content-Length, Content-Type and
        // Content-Encoding so no body headers are sent.
        if (content != null && content.getContentLength() >= 0) {
            //Set content length header so that server will know how many bytes will follow
            message.setHeader("Content-Length", String.valueOf(content.getContentLength()));
            lengthDefined = true;
        }
        else {
            if(content != null){
                CommLogger.getLogger().traceWarn("HttpEnc", "Content will be skipped because of negative content length: " + message);
            }
        }
        if (!lengthDefined) {
            message.removeHeader("Content-Length");
            message.removeHeader("Content-Type");
            message.removeHeader("Content-Encoding");
        }

        // Each header becomes one ASCII line, name: value followed by CRLF; the blank line that
        // ends the head is left to the caller.
        for (NameValuePair h : message.getHeaders()) {
           String name = h.getName();
           String value = h.getValue();
           header.putString(name, asciiEncoder);
           header.putString(": ", asciiEncoder);
           header.putString(value, asciiEncoder);
           header.put(crlf);
        }
    }
    
    //==========================================================================
    protected static final void writeContent(final HttpMessage message, final BufferWriter writer) throws IOException { 
        IHttpContentOut content;
        if (message instanceof IHttpRequest){
            content = ((IHttpRequest)message).getContentOut();
        }
        else{
            content = ((IHttpResponse)message).getRequest().getContentOut();
        }
        // Only content with a length of 0 or more is sent, matching the headers. The finally
        // disposes the content even when the transfer is cancelled or a write fails.
        if (content != null && content.getContentLength() >= 0) {
            //Set size of the chunk that will send
            int numBytes = content.getPreferredChunkSize();
                        
            //Set listener that allows get information about progress during to transfer
            IListenerTransfer transferListener = content.getListenerTransfer();
            
            InputStream inStream = content.createInStream();
            try {
            long contentLength = content.getContentLength();
            //----Send chunks--------------
            long bytesSentSoFar = 0;
            int n = 0;
            
            /** 
             * The loop stops once the declared content length has been sent,
             * or when the stream has no more bytes.
             */
            long totalBytesSent = 0;
            // Each pass reads at most the preferred chunk size; e.g. 10000 bytes with a preferred
            // size of 4096 are read as 4096, 4096 and 1808. A read may return fewer bytes, and -1
            // ends the loop early.
            while ( totalBytesSent < contentLength) {

                //Get chunk of bytes
                // Inform listener about upload has been started                
                if (totalBytesSent == 0 && null != transferListener) {
                    // Before the first chunk the listener gets a start event. Returning true sends
                    // a cancelled event and throws CancelledTransferException before any body byte
                    // is written.
                    if (transferListener.transferProgress(new EventTransferProgress(contentLength))) {
                        transferListener.transferProgress(new EventTransferProgress(true, 0, contentLength));
                        throw new CancelledTransferException("Cancelled upload for "+message);
                    }               
                }
               
                long bytesToRead = contentLength - bytesSentSoFar; 
                bytesToRead = Math.min(numBytes, bytesToRead);//Minimum is integer
                byte[] buffer = new byte[(int)bytesToRead];
                n = inStream.read(buffer);
                if (n == -1) {
                    break;
                }
                totalBytesSent += n;
                ByteBuffer bufferByteBuffer = ByteBuffer.wrap(buffer, 0, n);
                if(logEnabled) logBuffer("Sent chunk: ", bufferByteBuffer);
                writer.write(bufferByteBuffer, message);
                // After sending a chunk of data update listener
                if (null != transferListener) {
                    // After each chunk the listener gets the chunk size and running total.
                    // Returning true cancels only after that chunk has already gone to the writer.
                    if (transferListener.transferProgress(new EventTransferProgress(
                                                          EventTransferProgress.State.InProgress,
                                                          n, 
                                                          bytesSentSoFar+n,
                                                          contentLength))) {
                        transferListener.transferProgress(new EventTransferProgress(true, bytesSentSoFar+n, contentLength));

                        throw new CancelledTransferException("Cancelled upload for "+message);
                    }
                }
                bytesSentSoFar += n;
            }
            // A finished event with the total sent ends the transfer, including when the stream
            // ran out before contentLength.
            if (null != transferListener) {
                transferListener.transferProgress(new EventTransferProgress(false, bytesSentSoFar, contentLength));
            }
            } finally {
                content.dispose();
            }
        }
       
    }
    

    protected static final void logBuffer(final String prefix, final ByteBuffer bufferByteBuffer) {
        if(logEnabled) CommLogger.getLogger().traceInfo("HttpEnc", prefix + bufferByteBuffer.getHexDump());    
    }
    
    
    //==========================================================================
    /**
     * Writes buffers of both requests and responses 
     * 
     */
    public static interface BufferWriter {
        /**
         * Receives the head buffer and then each body chunk, in order, together with the message
         * they belong to.
         */
        public void write(final ByteBuffer buffer, final HttpMessage message) throws IOException;
    }
}
