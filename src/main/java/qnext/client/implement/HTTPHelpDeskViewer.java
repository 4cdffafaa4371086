package qnext.client.implement;

import java.net.Socket;

/**
 * Receives the socket of a helpdesk viewer connecting to this peer.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface HTTPHelpDeskViewer
{
    // Called when a helpdesk viewer requests to be connected to the web peer.

    public void attachSocket(Socket socket);
}
