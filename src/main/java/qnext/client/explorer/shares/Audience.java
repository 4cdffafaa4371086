/*
 * Builds a zone's audience. collectNodes gathers the current subscribers: contacts whose zones
 * include the zone uid, plus nodes reached through external maps tagged with that uid. addNode and
 * removeNode only queue AudienceAction records. getPendingAudience replays those records, in the
 * order they were recorded, on top of a fresh collection. Both audiences are sorted with
 * AudienceSort, and an empty pending audience becomes a one-element array holding the help panel.
 * Nothing in this class clears the queue, so every pending call replays the whole history.
 */
package qnext.client.explorer.shares;

import java.util.ArrayList;
import java.util.Arrays;

import qnext.client.PeerConstants;
import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;

public class Audience {

    private QnextServerCore      server;

    private Zone               zone;

    private AudienceSort       sort;

    /**
     * Ordered log of requested changes. A remove deletes the node exactly as recorded, while an
     * add inserts that node's resolved tree equivalent, so the replay order decides the outcome.
     */
    private ArrayList<AudienceAction>  actions = new ArrayList<AudienceAction>();

    private AudienceHelp       help;

    // CONSTRUCTORS

    protected Audience(QnextServerCore server, Zone zone, AudienceHelp help) {
        this.server = server;
        this.zone = zone;
        this.help = help;
        // The comparator reads the current account's tree each time it compares, so it needs the
        // same server.
        sort = new AudienceSort(server);
    }

    // RESOLVE NODE

    protected PeerNode resolveNode(PeerNode node) {
        // Only UID -106 is remapped, to the tree's friends node. Every other node comes back
        // unchanged.
        if (node.getUID() == PeerConstants.UID_PEER_KNOWN) { return server.getAccountManager().getCurrentEntry()
                .getPeers().getFriendsNode(); }
        return node;
    }

    // COLLECT NODES (CURRENT)

    private ArrayList<PeerNode> collectNodes() {

        // get profiles
        ArrayList<PeerNode> profiles = server.getAccountManager().getCurrentEntry().getPeers()
                .getFilteredNodes(false, true, true, false,
                        true, true, true);

        // get subscribers to this zone
        ArrayList<PeerNode> list = new ArrayList<PeerNode>();
        // Profiles with this id are skipped, so the user never lists themselves; external-map
        // nodes are not checked against it.
        int uid = server.getAccountManager().getCurrentId();
        // With no zone the collection is empty, and the pending audience then consists of the
        // replayed adds alone.
        if (zone != null) {
            int tag = zone.getUid();
            for (int i = 0; i < profiles.size(); i++) {
                // Resolving before the contains test collapses every known-peer entry into the
                // single friends node, so that node is added at most once.
                PeerNode node = resolveNode(profiles.get(i));
                if (node.getUID() != uid && !list.contains(node) && node.zones.hasZone(tag)) {
                    list.add(node);
                }
            }

            // get external maps (act as subscribers)
            Object[] em = server.getAccountManager().getCurrentEntry().getExternalMaps().find(tag);
            // Each external map names a client, a subscriber and a group flag that are looked up
            // in the peer tree. Maps with no live node are dropped, and found nodes are appended
            // without the duplicate check used above.
            for (int i = 0; i < em.length; i++) {
                ExternalMap map = (ExternalMap) em[i];
                PeerNode node = server.getAccountManager().getCurrentEntry().getPeers()
                        .findNodeByIdentity(map.getClient(), map.getSubscriber(), map.isGroup());
                if (node != null) {
                    list.add(node);
                }
            }
        }
        return list;
    }

    // TO SORTED ARRAY

    private PeerNode[] toSortedArray(ArrayList<PeerNode> list) {
        PeerNode[] sortedArray = new PeerNode[list.size()];
        list.toArray(sortedArray);
        // Sorts the new array in place; the source list keeps its collection order.
        Arrays.sort(sortedArray, sort);
        return sortedArray;
    }

    // ADD

    private void applyAdd(ArrayList<PeerNode> list, AudienceAction action) {
        // A detached node is swapped for its live counterpart, and the add is silently ignored
        // when none exists.
        PeerNode match = findEquivalentNode(action.getNode());
        if (match != null) {
            list.add(match);
        }
    }

    // REMOVE

    private void applyRemove(ArrayList<PeerNode> list, AudienceAction action) {
        // ArrayList.remove deletes the first element equal to the recorded node and does nothing
        // if that node is absent.
        list.remove(action.getNode());
    }

    // APPLY ACTIONS

    private void applyActions(ArrayList<PeerNode> list) {
        for (int i = 0; i < actions.size(); i++) {
            AudienceAction action = actions.get(i);
            // Action codes other than add and remove are ignored.
            switch (action.getAction()) {
                case AudienceAction.ACTION_REMOVE:
                    applyRemove(list, action);
                break;

                case AudienceAction.ACTION_ADD:
                    applyAdd(list, action);
                break;
            }
        }
    }

    // FIND MATCHING NODE

    private PeerNode findEquivalentNode(PeerNode node) {
        // A node that still has a container is taken as already belonging to the tree.
        if (node.getContainer() != null) return node;

        // resolve detached node against the current tree
        NodeTreeManager tree = server.getAccountManager().getCurrentEntry().getPeers();
        if (node.getUID() == PeerConstants.UID_PEER_ANONYMOUS) { return tree.getAnonymousNode(); }
        if (node.getUID() == PeerConstants.UID_PEER_KNOWN) { return tree.getFriendsNode(); }
        // Checks run in this order: anonymous, known peer, peer client, external client, group. A
        // node that matches none of them yields null, so applyAdd skips it.
        if (node.isPeerClient()) { return tree.findNodeByUid(node.getUID()); }
        if (node.isExternalClient()) {
            SubscriberNode subscriberNode = (SubscriberNode)node;
            return tree.findNodeByIdentity(subscriberNode.getSubscriber().getClient().getIdentifier(),
                    subscriberNode.getSubscriber().getIdentifier(), false);
        }
        if (node.isGroup()) {
            // Protocol groups are looked up by protocol id and name with the group flag set; other
            // groups are looked up by name among the friend groups.
            if (node.isProtocolGroup()) { return tree.findNodeByIdentity(node.getProtocolID(), node
                    .getName(), true); }
            return tree.findFriendGroup(node.getName());
        }
        return null;
    }

    // ADD NODE

    protected void addNode(PeerNode node) {
        actions.add(new AudienceAction(node, AudienceAction.ACTION_ADD));
    }

    // REMOVE NODE

    protected void removeNode(PeerNode node) {
        actions.add(new AudienceAction(node, AudienceAction.ACTION_REMOVE));
    }

    // FIND NODE MATCH

    protected PeerNode findMatch(PeerNode original, Object[] nodes) {
        // Entries that are not PeerNodes, such as the help panel, are skipped. A match needs an
        // equal UID and the very same container object, and for groups the name must also match,
        // ignoring case.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof PeerNode) {
                PeerNode node = (PeerNode) nodes[i];
                if (node.getUID() == original.getUID() && node.getContainer() == original.getContainer()) {
                    if (!node.isGroup() || node.getName().equalsIgnoreCase(original.getName())) { return node; }
                }
            }
        }
        return null;
    }

    // GET CURRENT AUDIENCE (CURRENT SUBCRIBERS)

    protected Object[] getCurrentAudience() {
        // Sorted subscribers with no queued changes; syncAudience compares against this baseline.
        return toSortedArray(collectNodes());
    }

    // GET PENDING AUDIENCE (INCLUDES CHANGES)

    protected Object[] getPendingAudience() {
        ArrayList<PeerNode> list = collectNodes();
        applyActions(list);

        // return node list, or help if empty
        if (list.size() == 0) {
            Object[] holder = new Object[1];
            holder[0] = help;
            return holder;
        }
        return toSortedArray(list);
    }

}
