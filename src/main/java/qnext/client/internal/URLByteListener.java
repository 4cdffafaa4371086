package qnext.client.internal;

/**
 * Listener for receiving progress updates while bytes are fetched from a URL.
 */
public interface URLByteListener {
    /**
     * Status codes for setStatus. They are sequence numbers, not bit flags.
     */
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_COMPLETE = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_ABORT = 3;
    

    public void setStatus(int status);

    public void bytesIn(byte[] buffer, long bytesTotal);

    public boolean getContinue();
}
