/*
 * Keeps the zones other peers share with an owning client, if the owner's allowsExternalPeerZones
 * allows them. addZone registers each zone in the owner's external node list and then stores it.
 * Items from different threads may share a number. removeZonesForThread drops a thread's items,
 * and takes a number out of the owner's node list only once no stored item has it.
 */
package qnext.client.user;

import java.util.ArrayList;

import qnext.client.server.PeerThread;

public class ExternalZoneList {

    private PeerNodeClient owner;
    private ArrayList<NodeItem> zones;

    /**
     * create.
     *
     * @param owner Node.
     */
    public ExternalZoneList(PeerNodeClient owner) {
        zones = new ArrayList<NodeItem>();
        this.owner = owner;
    }

    private synchronized int getZoneCount() {
        return zones.size();
    }

    private synchronized NodeItem getZoneAt(int i) {
        return zones.get(i);
    }

    private synchronized boolean addZoneInternal(NodeItem zone) {
        return zones.add(zone);
    }

    private synchronized boolean removeZone(NodeItem zone) {
        return zones.remove(zone);
    }

    /* zones without duplicate numbers */
    protected synchronized ArrayList<NodeItem> getZoneList() {
        // Returns null rather than an empty list when external zones are not allowed, so callers
        // must check for null.
        if (!owner.allowsExternalPeerZones()) {
            return null;
        }
        ArrayList out = new ArrayList<NodeItem>();
        for (int i = 0; i < getZoneCount(); i++) {
            NodeItem it = getZoneAt(i);
            /* find dupe */
            boolean duplicate = false;
            // Keeps the first item seen for each number: for items numbered 5, 7, 5 the result
            // holds the first 5 and the 7.
            for (int j = 0; j < out.size(); j++) {
                NodeItem it2 = (NodeItem) out.get(j);
                if (it2.getNumber() == it.getNumber()) {
                    duplicate = true;
                    break; /* was dupe */
                }
            }
            if (!duplicate) {
                out.add(it);
            }
        }
        return out;
    }

    /**
     * findZoneByName.
     *
     * @return found or <code>null</code>.
     */
    public synchronized NodeItem findZoneByName(String name) {
        for (int i = 0; i < getZoneCount(); i++) {
            NodeItem zone = getZoneAt(i);
            if (zone.getName().equalsIgnoreCase(name)) {
                return zone;
            }
        }
        return null;
    }

    public synchronized NodeItem findZoneById(int token) {
        for (int i = 0; i < getZoneCount(); i++) {
            NodeItem zone = getZoneAt(i);
            if (zone.getNumber() == token) {
                return zone;
            }
        }
        /* not found */
        return null;
    }

    protected boolean addZone(NodeItem item) {
        if (!owner.allowsExternalPeerZones()) {
            return false;
        }
        // The node-list entry is made before the item is stored and outside the lock, so it is
        // made even when the number is already present.
        owner.getPeerExternalNodeList().addNode(item.getName(), item.getDescription(), item.getTitle(), item.getNumber(),
                item.getIcon());
        synchronized (this) {
            addZoneInternal(item);
        }
        return true;
    }

    protected synchronized boolean removeZonesForThread(PeerThread t) {
        if (!owner.allowsExternalPeerZones()) {
            return false;
        }
        // Walks backward so that removing index i does not shift the items still to be visited.
        for (int i = getZoneCount() - 1; i >= 0; i--) {
            NodeItem e = getZoneAt(i);
            if (e.getThread() == t) {
                removeZone(e);
                // Only removing the last item with this number takes the number out of the owner's
                // node list.
                if (findZoneById(e.getNumber()) == null) {
                    owner.getPeerExternalNodeList().removeNode(e.getNumber());
                }
            }
        }
        return true;
    }
}
