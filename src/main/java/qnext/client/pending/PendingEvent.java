/*
 * Holds one queued event: the owner name used to look up its handler, the target peer's UID, an
 * opaque payload, and its creation time in epoch milliseconds.
 */
package qnext.client.pending;

import java.io.Serializable;

public class PendingEvent
    implements Serializable
{
    protected Object data = null;
    protected int UID = 0;
    protected long registered = 0;
    protected String owner = null;

    public PendingEvent(String  owner, int UID, Object data)
    {
        this.owner = owner;
        this.UID = UID;
        this.data = data;
        // Set only here, so a deserialized event keeps its original age for expiry and backlog.
        this.registered = System.currentTimeMillis();
    }

    public String toString()
    {
        return "PendingEvent - Owner:" + owner + " UID[" + UID + "]";
    }

    public int getUID()
    {
        return UID;
    }

    public Object getData()
    {
        return data;
    }

    public long getTime()
    {
        return registered;
    }

    public String getOwner()
    {
        return owner;
    }
}
