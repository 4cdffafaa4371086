/*
 * Holds one proxy entry from a server reply: the owner's UID, an IP string, attribute bits, a name
 * and a proxy type code.
 */
package qnext.client.internal;

// Holds a proxy description response to queries.

public class ProxyDescription
{
    // The data elements.

    public int UID = 0;
    public String ip = null;
    public int attributes = 0;
    public String name = null;
    public int proxyType = 0;

    /**
     * Builds a one-line debug form of all five fields, with the string fields in quotes.
     */
    @Override
    public String toString()
    {
        return "ProxyDescription{" +
                "UID=" + UID +
                ", ip='" + ip + '\'' +
                ", attributes=" + attributes +
                ", name='" + name + '\'' +
                ", proxyType=" + proxyType +
                '}';
    }
}
