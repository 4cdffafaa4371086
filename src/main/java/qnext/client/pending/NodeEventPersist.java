package qnext.client.pending;

import java.io.Serializable;

/**
 * A node event as saved across sessions: the node's UID (or, for an external contact, whose UID
 * changes each session, the contact's unique path), the name of its handler, the handler's data
 * and, for events of a PeerNodePersistListener, that listener's ID.
 */
public class NodeEventPersist implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int UID;
    public String handler;
    public Object data;
    public String owner = null;
    public String uniquePath = null;

    public NodeEventPersist(int uid, String handler, Object data)
    {
        this.UID = uid;
        this.handler = handler;
        this.data = data;
    }

    public NodeEventPersist(String uniquePath, String handler, Object data)
    {
        this.uniquePath = uniquePath;
        this.handler = handler;
        this.data = data;
    }
}
