package qnext.client.internal;

import qnext.client.server.PeerThread;

/**
 * Adds message handling to one data parser class. A parser offers each item to its extensions
 * before handling it itself.
 */
public interface ParserExtension
{
    /**
     * The exact parser class this extension is attached to.
     */
    public Class forClass();

    /**
     * Handles one item received on the thread. Returns true when the item was consumed.
     */
    public boolean parseData(PeerThread thread, Object data);
}
