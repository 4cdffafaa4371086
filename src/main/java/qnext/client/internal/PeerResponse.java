/*
 * Holds one peer's entry from a server reply: UID, username, session ID, attribute bits, an IP
 * list string, client type and an online value.
 */
package qnext.client.internal;

// Holds a peer response to queries.

public class PeerResponse
{
    // Data contained in the response.

    public int UID = 0;
    public String username = null;
    public int sessionID = 0;
    public int attributes = 0;
    public String ipList = null;

    public int clientType;

    public int online;

    /**
     * The debug string lists every field except online, for example PeerResponse{UID=5,
     * username='x', sessionID=0, attributes=0, ipList='null', clientType=0}.
     */
    @Override
    public String toString()
    {
        return "PeerResponse{" +
                "UID=" + UID +
                ", username='" + username + '\'' +
                ", sessionID=" + sessionID +
                ", attributes=" + attributes +
                ", ipList='" + ipList + '\'' +
                ", clientType=" + clientType +
                '}';
    }
}
