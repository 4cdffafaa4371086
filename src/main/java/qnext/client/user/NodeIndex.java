package qnext.client.user;

import java.util.Hashtable;

/**
 * NodeIndex.<P>
 *
 */
public final class NodeIndex {

    /**
     * Entries are stored and read as ItemState through raw casts, despite the declared value type.
     */
    private Hashtable<Integer, ItemState> table;

    /**
     * NodeIndex.
     */
    public NodeIndex() {
        table = new Hashtable<Integer, ItemState>();
    }

    protected ItemState getContainer(int i) {
        return (ItemState) table.get(i);
    }

    protected void putContainer(int i, ItemState n) {
        ((Hashtable) table).put(i, n);
    }

    protected void removeContainer(int i) {
        table.remove(new Integer(i));
    }
}
