package qnext.client.server;

import java.io.Serializable;

/**
 * The stored form of one InstanceDataCookie: the cookie serialized on its own, so that the
 * CookieStore can skip a cookie whose classes no longer load and still read the rest.
 */
public final class InstanceSerialData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public byte[] data = null;


    public InstanceSerialData(byte[] data)
    {
        this.data = data;
    }
}
