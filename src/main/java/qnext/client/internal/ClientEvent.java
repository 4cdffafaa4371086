/*
 * Holds one event sent from one user to another: the sender UID, the receiver UID, a CLIENT_EVENT_
 * type code and a payload whose class depends on that type. There are no setters, so every value
 * is fixed by the constructor. ClientPeerEventListener, for example, builds one with
 * CLIENT_EVENT_CONTACT_CHANGE, a ClientEventContactChange payload and a receiver of 0, then
 * enqueues it on the server's event pump.
 */
package qnext.client.internal;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientEvent
{
    // Class variables.

    public static final int CLIENT_EVENT_STATE_CHANGE         = 0;
    // The type codes run from 0 to 8 with no gaps, one per kind of payload.
    public static final int CLIENT_EVENT_INSTANT_MESSAGE      = 1;
    public static final int CLIENT_EVENT_SHARE_CHANGE         = 2;
    public static final int CLIENT_EVENT_SYNCHRONIZE_CLIENTS  = 3;
    public static final int CLIENT_EVENT_AVATAR_CHANGE        = 4;
    public static final int CLIENT_EVENT_CONTACT_CHANGE       = 5;
    public static final int CLIENT_EVENT_TYPING_ON            = 6;
    public static final int CLIENT_EVENT_TYPING_OFF           = 7;
    public static final int CLIENT_EVENT_NUDGE                = 8;

    // Private data variables.

    private int fromUID = -1;
    // The -1 defaults are never seen by callers, because the only constructor overwrites all four
    // fields.
    private int toUID = -1;
    private int type = -1;
    private Object data = null;

    // Class constructor.

    public ClientEvent(int fromUID, int toUID, int type, Object data)
    {
        this.fromUID = fromUID;
        this.toUID = toUID;
        this.type = type;
        this.data = data;
    }

    // Retrieve the class variables.

    public int getFromUID()
    {
        return(fromUID);
    }

    public int getToUID()
    {
        return(toUID);
    }

    public int getType()
    {
        return(type);
    }

    // The data element returned from this class depends entirely on
    // the type being received.

    public Object getData()
    {
        return(data);
    }
}
