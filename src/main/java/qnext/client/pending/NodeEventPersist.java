package qnext.client.pending;

import java.io.Serializable;

/**
 * A node event as saved across sessions: the node's UID, the name of its handler, the handler's
 * data and, for events of a PeerNodePersistListener, that listener's ID.
 */
public class NodeEventPersist implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int UID;
    public String handler;
    public Object data;
    public String owner = null;

    public NodeEventPersist(int uid, String handler, Object data)
    {
        this.UID = uid;
        this.handler = handler;
        this.data = data;
    }
}
