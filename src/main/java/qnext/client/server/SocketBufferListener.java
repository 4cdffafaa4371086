package qnext.client.server;

/**
 * Told when the buffer sizes of a peer socket change.
 */
public interface SocketBufferListener
{
    public void sendBufferSizeChanged(int size);

    public void receiveBufferSizeChanged(int size);
}
