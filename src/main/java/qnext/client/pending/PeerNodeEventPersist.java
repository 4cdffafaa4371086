/*
 * Collects saved node events and listener-supplied records into one list of NodeEventPersist
 * objects for writing, and replays them when they are read back. Saving runs preWrite, which
 * rebuilds the list through refreshPersists, then getProxyObject, which hands out an array of it.
 * Loading runs add, which appends the stored objects and calls restoreEvents; that sends each
 * record either to the PeerNodeMenu named by its handler or to the listener whose ID matches its
 * owner. The server reference and listener list are static and shared by every instance, so
 * setServer must be called before add or preWrite.
 */
package qnext.client.pending;

import java.util.ArrayList;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.services.peernode.PeerNodePersistListener;

public final class PeerNodeEventPersist
{
    /**
     * Static, so one server serves every instance; restoreEvents and refreshPersists dereference
     * it without a null check.
     */
    private static QnextServerCore server = null;
    private ArrayList<NodeEventPersist> persists = new ArrayList<NodeEventPersist>();
    /**
     * Static registry shared by all instances; listeners are never removed, and refreshPersists
     * and restoreEvents both walk it in registration order.
     */
    private static ArrayList<PeerNodePersistListener> listeners = new ArrayList<PeerNodePersistListener>();

    public PeerNodeEventPersist()
    {

    }

    public static void setServer(QnextServerCore s)
    {
        server = s;
    }

    public void preWrite()
    {
        refreshPersists();
    }

    /**
     * Returns an array of the list as last built, so it only reflects current events if preWrite
     * ran first.
     */
    public Object getProxyObject()
    {
        return persists.toArray();
    }

    /** addListener
     *  Static method to register a class to use the PeerNodePersistListener interface
     *  @param listener PeerNodePersistListener
     */
    public static void addListener(PeerNodePersistListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void add(Object[] o)
    {
        if (o == null)
            return;
        for (int k = 0; k < o.length; k++)
        {
            // Each element must be a NodeEventPersist or the cast throws ClassCastException;
            // records are appended to what the list already holds.
            persists.add((NodeEventPersist) o[k]);
        }
        // Replays the whole list, so records kept from an earlier add are restored again along
        // with the new ones.
        restoreEvents();
    }

    protected synchronized void restoreEvents()
    {
        for (int k = 0; k < persists.size(); k++)
        {
            NodeEventPersist persist = persists.get(k);
            // A record is acted on only when a menu with its handler name exists, even when it
            // belongs to a listener.
            PeerNodeMenu handler = server.findNodeMenuByName(persist.handler);
            if (handler != null)
            {
                // Records with no owner came from a node event handler and go back to that
                // handler; owned records came from a listener in refreshPersists.
                if (persist.owner == null)
                {
                    handler.readNodeEvent(persist.UID, persist.data);
                }
                else
                {
                    for (int m = 0; m < listeners.size(); m++)
                    {
                        PeerNodePersistListener l = listeners.get(m);
                        // Every listener whose ID matches receives the record, so two listeners
                        // sharing an ID both restore it.
                        if (l.getID().equals(persist.owner))
                        {
                            l.restoreEvent(persist);
                        }
                    }
                }
            }
        }
    }

    protected synchronized void refreshPersists()
    {
        // The list is rebuilt from scratch on each save, so records that were restored but no
        // longer exist as events are dropped.
        persists.clear();
        ArrayList nodes = server.getAccountManager().getCurrentEntry().getPeers().getFilteredNodes(false, true, false, false, false, false, false);
        for (int k = 0; k < nodes.size(); k++)
        {
            PeerNode peerNode = (PeerNode) nodes.get(k);
            Object[] evts = peerNode.event.getEvents(null);
            for (int m = 0; m < evts.length; m++)
            {
                NodeEvent event = (NodeEvent) evts[m];
                Object data = event.getHandler().writeNodeEvent(peerNode.getUID(), event);
                // writeNodeEvent runs for every event, but only non-null results from peer-client
                // nodes are kept.
                if ((data != null) && (peerNode.isPeerClient()))
                {
                    persists.add(new NodeEventPersist(peerNode.getUID(), event.getHandler().getName(), data));
                }
            }
        }
        for (int k = 0; k < listeners.size(); k++)
        {
            PeerNodePersistListener l = listeners.get(k);
            NodeEventPersist[] o = l.setEvents();
            if (o != null)
            {
                for (int m = 0; m < o.length; m++)
                {
                    // Stamps the listener's ID as owner so restoreEvents can route the record back
                    // to the same listener.
                    o[m].owner = l.getID();
                    persists.add(o[m]);
                }
            }
        }
    }

}
