/*
 * Maps integer keys to ItemState containers in a Hashtable, which synchronizes each call and
 * rejects null keys and values.
 */
package qnext.client.user;

import java.util.Hashtable;

/**
 * NodeIndex.<P>
 *
 */
public final class NodeIndex {

    private Hashtable<Integer, ItemState> table;

    /**
     * NodeIndex.
     */
    public NodeIndex() {
        table = new Hashtable<Integer, ItemState>();
    }

    protected ItemState getContainer(int i) {
        return table.get(i);
    }

    protected void putContainer(int i, ItemState n) {
        table.put(i, n);
    }

    protected void removeContainer(int i) {
        table.remove(new Integer(i));
    }
}
