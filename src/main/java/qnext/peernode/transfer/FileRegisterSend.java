package qnext.peernode.transfer;

/**
 * Collects files to send to one contact; nothing is sent before commit.
 */
public interface FileRegisterSend
{
    /** Queues a file, sent relative to basePath. */
    public void add(String filePath, String basePath);

    /** Sends the queued files. */
    public void commit();
}
