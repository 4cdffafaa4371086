package qnext.client.net;

/**
 * Callback for streaming a response into consumer-managed buffers instead
 * of having it accumulated into a single byte[].
 */
public interface ChunkListener {
    /**
     * Called once per network chunk read by the transport. The byte[] is
     * valid only for the duration of the call — consumer must process or
     * copy the bytes synchronously.
     *
     * @return true to continue the stream, false to abort (caller's
     *         request() will throw Exception("abort requested")).
     */
    boolean onChunk(byte[] data, long length);
}
