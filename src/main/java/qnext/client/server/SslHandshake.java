package qnext.client.server;

import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * Runs the TLS handshake of a peer socket within a time limit.
 */
public final class SslHandshake
{
    private SslHandshake()
    {
    }

    /**
     * Completes the handshake, waiting at most timeoutMs for the other end. The socket's previous
     * read timeout is restored afterwards. Returns false when the handshake failed.
     */
    public static boolean perform(SSLSocket socket, int timeoutMs)
    {
        int previous = 0;
        try
        {
            previous = socket.getSoTimeout();
            socket.setSoTimeout(timeoutMs);
            socket.startHandshake();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {
            try
            {
                socket.setSoTimeout(previous);
            }
            catch (SocketException ignored)
            {
            }
        }
    }
}
