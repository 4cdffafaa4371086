package qnext.client.implement;

import java.net.Socket;

import qnext.client.http.HTTPConnect;

/**
 * This class is implemented for a service that answers requests made to
 * the web server of the client.
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface HTTPService
{
    // Return the identification of the service.
    public String getIdentification();
    // Return true if the request for a resource was handled.
    public boolean processResourceRequest(HTTPConnect conn);
    // Return true if the GET request was handled.
    public boolean processGet(HTTPConnect conn);
    // Return true if the POST request was handled.
    public boolean processPost(HTTPConnect conn);
    // Return false to stop the resource from being sent.
    public boolean sendingResource(HTTPConnect conn, String resource);
    // A child connection has been opened for the request.
    public void processChildConnection(HTTPConnect connection, int id, Socket sock);
    // Return the support level flags of the service.
    public int getSupportLevel();
}
