package qnext.client.user;

import com.zalrelix.skin.GenericTreeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.PeerConstants;
import qnext.client.events.FriendEvent;
import qnext.client.events.ZoneEvent;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.services.peernode.ClientSubscriber;

/**
 * NodeTreeManager.
 *
 */
public class NodeTreeManager implements GenericTreeModel.GenericTreeSort {

    /**
     * OFFLINE_TIMEOUT_MS.
     */
    public static final int OFFLINE_TIMEOUT_MS = 60 * 1000;
    /**
     * LAST_SEEN_TIMEOUT_MS.
     */
    public static final int LAST_SEEN_TIMEOUT_MS = 60 * 1000;

    private NodeIndex nodeIndex;
    private PeerNode worldNode;
    private PeerNode protocolsNode;
    private PeerNode emailsNode;
    private PeerNode qnextNode;
    private PeerNode proxiesNode;
    private PeerNode limboNode;
    private PeerNode peersNode;
    private PeerNode onlineNode;
    private PeerNode friendsNode;
    private PeerNode browsersNode;
    private PeerNode anonymousNode;

    private GenericTreeModel treeModel;
    private List<PeerNode> nodeList;

    private Account controller = null;
    private String offlineText = null;

    /**
     * NodeTreeManager.
     *
     * @param controller owning account.
     */
    public NodeTreeManager(Account controller) {
        /* allocate nodes */
        nodeIndex = new NodeIndex();
        // Built-in nodes use fixed negative UIDs from -100 to -111. -103 is not among them, and
        // compareNodes gives it a rank of its own.
        worldNode = new PeerNode(this, "World_Network", PeerConstants.UID_WORLD, 3);
        qnextNode = new PeerNode(this, "Qnext", PeerConstants.UID_QNEXT, PeerNode.ALLOWCHILDREN);
        protocolsNode = new PeerNode(this, "Protocols", PeerConstants.UID_PROTOCOLS, PeerNode.ALLOWCHILDREN);
        emailsNode = new PeerNode(this, "Emails", PeerConstants.UID_EMAILS, PeerNode.ALLOWCHILDREN);
        browsersNode = new PeerNode(this, "Browsers", PeerConstants.UID_BROWSER_ALL, 10);
        peersNode = new PeerNode(this, "Peers", PeerConstants.UID_PEER_ALL, 6);
        onlineNode = new PeerNode(this, "Online", PeerConstants.UID_PEER_ONLINE, 134);
        friendsNode = new PeerNode(this, "Friends", PeerConstants.UID_PEER_KNOWN, 6);
        proxiesNode = new PeerNode(this, "Proxies", PeerConstants.UID_PROXIES, 130);
        limboNode = new PeerNode(this, "Limbo", PeerConstants.UID_LIMBO, 130);
        anonymousNode = new PeerNode(this, "Anonymous", PeerConstants.UID_PEER_ANONYMOUS, 6);
        // The tree is rooted at the world node, and this manager is the model's sort callback, so
        // compareNodes decides the order of siblings.
        treeModel = new GenericTreeModel(worldNode.getNode(), this);
        nodeList = Collections.synchronizedList(new ArrayList<PeerNode>());
        treeModel.setImmediateMode(false);
        this.controller = controller;
        /* local static */
        worldNode.setStatic(true);
        browsersNode.setStatic(true);
        peersNode.setStatic(true);
        onlineNode.setStatic(true);
        anonymousNode.setStatic(true);
        friendsNode.setStatic(true);
        protocolsNode.setStatic(true);
        emailsNode.setStatic(true);
        qnextNode.setStatic(true);
        // The root is listed here directly because it is never passed to addChild as a child.
        nodeList.add(worldNode);
        // Resulting tree: World > Browsers, Protocols, Emails, Qnext; Qnext > Peers > Anonymous;
        // Anonymous > Limbo, Proxies, Friends; Friends > Online. A parent must be attached before
        // its own children are added.
        addChild(worldNode, browsersNode);
        addChild(worldNode, protocolsNode);
        addChild(worldNode, emailsNode);
        addChild(worldNode, qnextNode);
        addChild(qnextNode, peersNode);
        addChild(peersNode, anonymousNode);
        addChild(anonymousNode, limboNode);
        addChild(anonymousNode, proxiesNode);
        addChild(anonymousNode, friendsNode);
        addChild(friendsNode, onlineNode);
    }

    /** {@link NodeIndex} */
    protected NodeIndex getNodeIndex() {
        return nodeIndex;
    }

    /** nodes array. */
    public Object[] getNodeArray() {
        // This returns a snapshot taken under the list's lock. Callers iterate the copy, so
        // concurrent add or remove cannot break their loop.
        return nodeList.toArray();
    }

    /**
     * addNode.
     *
     * @return true if added to list.
     */
    protected boolean addNode(PeerNode node) {
        return nodeList.add(node);
    }

    /**
     * removeNode.
     *
     * @return true if removed.
     */
    protected boolean removeNode(PeerNode node) {
        return nodeList.remove(node);
    }

    /**
     * get my server.
     *
     * @return server context, or <code>null</code>
     */
    public QnextServerCore getServerContext() {
        if (controller != null) {
            return controller.getServer();
        }
        return null;
    }

    /** offline text. */
    public String getOfflineText() {
        // The text is cached once found. While there is no server or no entry, the lookup is
        // retried on every call and "" is returned.
        if (offlineText == null) {
            QnextServerCore s = getServerContext();
            if (s != null) {
                offlineText = s.skin.findStringTableEntry("protocol.state.Offline");
            }
        }
        return (offlineText == null) ? "" : offlineText;
    }

    /* node mgmt */

    /**
     * DOES NOT ADD CHILD NODE TO PARENT CONTAINER.
     *
     * @param attributes {@link PeerNode} attributes
     * @return PeerNode made
     */
    public PeerNode createNode(String name, int uid, int attributes, boolean knownPeer) {
        PeerNode node;

        /* look for existing UID node */
        PeerNode existing = findNodeByUid(uid);
        if (existing != null) {
            node = existing.copy();
            node.setAttributes(attributes);
            // A known peer takes the name it is added with; the shared record (a proxy's
            // placeholder name, say) is the one the node uses once added.
            if (knownPeer) {
                existing.setName(name);
            }
        } else { /* not found-- make new */

            // A temporary UID yields an email node, built without the UID. Every other UID yields
            // a peer client.
            if (EmailPeerNode.isTempUid(uid)) {
                node = new EmailPeerNode(this, name, attributes);
            } else {
                node = new PeerNodeClient(this, name, uid, attributes);
            }
            /* new node */
            node.setKnownPeer(knownPeer);
        }
        return node;
    }

    /**
     * updateKnownPeers.
     * @param uid node UID.
     */
    public boolean updateKnownPeers(int uid) {
        boolean fFriend = false;

        // A UID counts as a known peer when any one of its nodes lies under Friends. All nodes
        // sharing the UID are then given that same flag.
        ArrayList<PeerNode> family = getNodesByUid(uid);
        for (int i = 0; i < family.size(); i++) {
            PeerNode p = family.get(i);
            /* update known peer */
            if (p.isAncestor(getFriendsNode())) {
                fFriend = true;
                break;
            }
        }

        for (int j = 0; j < family.size(); j++) {
            PeerNode p = family.get(j);
            p.setKnownPeer(fFriend);
        }
        return false;
    }

    /**
     * getEmailClientUid.
     *
     * @param tag unique tag of the email client.
     * @return client UID, or 0
     */
    public int getEmailClientUid(String tag) {
        int uid = 0;

        // The tag match is exact and case-sensitive, unlike findEmailClient. The first match wins,
        // and 0 means no email client has the tag.
        Object[] array = nodeList.toArray();
        for (int i = 0; i < array.length; i++) {
            PeerNode node = (PeerNode) array[i];
            if (node.isEmailClient()) {
                EmailPeerNode email = (EmailPeerNode) node;
                if (email.getUniqueTag().equals(tag)) {
                    uid = node.getUID();
                    break;
                }
            }
        }

        return uid;
    }

    /* other mgmt */

    /**
     * findGroup.
     *
     * @return group found under parent.
     */
    public PeerNode findGroup(PeerNode parent, String name) {
        return parent.findGroup(name, false);
    }

    /**
     * findFriendGroup.
     *
     * @return group found under the friends node.
     */
    public PeerNode findFriendGroup(String name) {
        return getFriendsNode().findGroup(name, false);
    }

    /**
     * findFriendGroupOpt.
     *
     * @param name group name
     * @param create create new group if not found?
     * @return found or newly created group, or <code>null</code>
     */
    public PeerNode findFriendGroupOpt(String name, boolean create) {
        return getFriendsNode().findGroup(name, create);
    }

    /**
     * findEmailClient.
     *
     * @param tag unique tag, case ignored.
     * @return email client node
     */
    public EmailPeerNode findEmailClient(String tag) {
        EmailPeerNode match = null;

        // The tag is compared ignoring case, and the first match wins.
        Object[] array = nodeList.toArray();
        for (int i = 0; i < array.length; i++) {
            PeerNode node = (PeerNode) array[i];
            if (node.isEmailClient()) {
                EmailPeerNode email = (EmailPeerNode) node;
                if (email.getUniqueTag().equalsIgnoreCase(tag)) {
                    match = email;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * findNodeByUid.
     *
     * @param uid UID
     * @return shared-node, non-proxy having highest priority.
     */
    public PeerNode findNodeByUid(int uid) {
        PeerNode found = null;

        // The first non-proxy match is returned at once. If only proxies carry the UID, the last
        // one seen is returned; null if none.
        Object[] array = nodeList.toArray();
        for (int i = 0; i < array.length; i++) {
            PeerNode node = (PeerNode) array[i];
            if (node.getUID() == uid) {
                if (!node.isAddedAsProxy()) {
                    found = node;
                    break;
                } else {
                    found = node;
                }
            }
        }

        /* could be a dup proxy */
        return found;
    }

    /**
     * getGroupChildren.
     *
     * @return friend-groups
     */
    public ArrayList<PeerNode> getGroupChildren() {
        PeerNode[] array = getFriendsNode().getChildren();
        ArrayList<PeerNode> list = new ArrayList<PeerNode>();

        for (int i = 0; i < array.length; i++) {
            if (array[i].isGroup()) {
                list.add(array[i]);
            }
        }
        return list;
    }

    /**
     * getNodesByUid.
     *
     * @param uid UID
     * @see #findNodeByUid(int uid)
     * @return list with 0..n
     */
    public ArrayList<PeerNode> getNodesByUid(int uid) {
        ArrayList<PeerNode> list = new ArrayList<PeerNode>();

        Object[] array = nodeList.toArray();
        for (int i = 0; i < array.length; i++) {
            PeerNode node = (PeerNode) array[i];
            if (node.getUID() == uid) {
                list.add(node);
            }
        }

        return list;
    }

    /**
     * findNodeByIdentity.
     *
     * @param id1 client identifier.
     * @param id2 subscriber identifier or group name.
     * @param external look for an external protocol group?
     * @return PeerNode or <code>null</code>
     */
    public PeerNode findNodeByIdentity(String id1, String id2, boolean external) {
        SubscriberNode ret = null;
        // With external set, every node takes the first branch and only external-protocol groups
        // are tested: id2 against the group name, id1 against the subscriber's identifier. Without
        // it, only SubscriberNodes reach the network check below.
        Object[] array = nodeList.toArray();
        for (int i = 0; i < array.length; i++) {
            PeerNode pn = (PeerNode) array[i];
            if (external
                || (!external && !(pn instanceof SubscriberNode))) {
                if (external && pn.isGroup() && pn.getContainer().isExternalProtocol() && id2.equals(pn.getName())) {
                    if (((ClientSubscriber) ((ExternalNode) pn.getContainer()).getSubscriber()).getIdentifier().equals(id1)) {
                        return pn;
                    }
                }
                continue;
            }

            SubscriberNode sub = (SubscriberNode) pn;
            /* check networks */
            if (sub.getSubscriber().getIdentifier().equals(id2)
                && sub.getSubscriber().getClient().getIdentifier().equals(id1)) {
                ret = sub;
                break;
            }
        }
        return ret;
    }

    /**
     * getFilteredNodes.
     *
     * @param includeUnknown include non-buddy node?
     * @param includePeers include peer clients?
     * @param includeEmails include email clients?
     * @param includeProxies include proxies?
     * @param includeExternal include external clients?
     * @param includeGroups include groups?
     * @param includeEverything include any other node?
     *
     * @return all non-dupe buddies
     */
    public ArrayList<PeerNode> getFilteredNodes(boolean includeUnknown, boolean includePeers,
            boolean includeEmails, boolean includeProxies, boolean includeExternal, boolean includeGroups,
            boolean includeEverything) {
        // Only the first non-group node seen per UID is considered; excluded proxies are passed
        // over first, so a contact whose UID also has a proxy node still counts. Later nodes with
        // that UID are skipped even if the first is then filtered out. Groups bypass this check.
        Hashtable<Integer, PeerNode> ht = new Hashtable<Integer, PeerNode>();
        ArrayList<PeerNode> list = new ArrayList<PeerNode>();

        Object[] array = nodeList.toArray();
        for (int i = 0; i < array.length; i++) {
            PeerNode node = (PeerNode) array[i];
            boolean add = false;

            /* skip proxies if req */
            if (node.isAddedAsProxy()
                && !includeProxies) {
                continue;
            }

            /* deal with multiple versions of node for given UID */
            Integer n = node.getUID();
            if (!node.isGroup()) {
                if (ht.containsKey(n)) {
                    continue; /* skip dup */
                } else {
                    ht.put(n, node);
                }
            }

            /* ok to skip unknowns */
            if (!includeUnknown
                && !node.isKnownPeer()
                && !node.isAddedAsProxy()) {
                // Unknown nodes are dropped unless includeUnknown is set. Proxies are exempt here
                // because the proxy test above already handled them.
                continue;
            }

            // The first matching category decides the outcome. includeEverything admits any node
            // that survived the filters above but matched no category.
            if (includeProxies && node.isAddedAsProxy()) {
                add = true;
            } else if (includeUnknown && node.isPeerClient() && !node.isKnownPeer()) {
                add = true;
            } else if (includeUnknown && includeExternal && node.isExternalClient() && !node.isKnownPeer()) {
                add = true;
            } else if (includeExternal && node.isExternalClient()) {
                add = true;
            } else if (includeEmails && node.isEmailClient()) {
                add = true;
            } else if (includeGroups && node.isGroup()) {
                add = true;
            } else if (includePeers && node.isPeerClient()) {
                add = true;
            } else if (includeEverything) {
                add = true;
            }

            if (add) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * getNodeCount.
     *
     * @return node array size.
     */
    public int getNodeCount() {
        return nodeList.size();
    }

    /** model. */
    public GenericTreeModel getTreeModel() {
        return treeModel;
    }

    /** World_Network node. */
    public PeerNode getWorldNode() {
        return worldNode;
    }

    /**
     * getProtocolsNode.
     *
     * @return Protocols node
     */
    public PeerNode getProtocolsNode() {
        return protocolsNode;
    }

    /**
     * getEmailsNode().
     * @return Emails node.
     */
    public PeerNode getEmailsNode() {
        return emailsNode;
    }

    /**
     * getQnextNode().
     * @return Qnext node.
     */
    public PeerNode getQnextNode() {
        return qnextNode;
    }

    /** Proxies node. */
    public PeerNode getProxiesNode() {
        return proxiesNode;
    }

    /** Limbo node. */
    public PeerNode getLimboNode() {
        return limboNode;
    }

    /**
     * getPeersNode.
     *
     * @return Peers node
     */
    public PeerNode getPeersNode() {
        return peersNode;
    }

    /** Online node. */
    public PeerNode getOnlineNode() {
        return onlineNode;
    }

    /** Anonymous node. */
    public PeerNode getAnonymousNode() {
        return anonymousNode;
    }

    /** Friends node. */
    public PeerNode getFriendsNode() {
        return friendsNode;
    }

    /** Browsers node. */
    public PeerNode getBrowsersNode() {
        return browsersNode;
    }

    /**
     * setNodesState.
     * @param uid node UID.
     * @param state raw state.
     * @param status status text.
     */
    public void setNodesState(int uid, int state, String status) {
        // The state is clamped once and applied to every peer-client node with this UID. Other
        // node kinds are left untouched.
        int clamped = Account.clampStatus(state);
        ArrayList<PeerNode> family = getNodesByUid(uid);

        /* set for all nodes with same UID */
        for (int i = 0; i < family.size(); i++) {
            // Non-client nodes sharing the UID are skipped.
            PeerNode node = family.get(i);
            if (node.isPeerClient()) {
                ((PeerNodeClient) node).setState(clamped, status);
                /* repaint peer */
                getTreeModel().nodeChanged(node.getNode());
            }
        }

        /* disseminate */
        getServerContext().peerEventHandler.postEvent(new FriendEvent(uid, FriendEvent.STATE_CHANGE));
    }

    /**
     * setZonesRecursive.
     *
     * @param treeNode node to start from.
     * @param zoneId zone id.
     * @param accept accept?
     */
    public void setZonesRecursive(PeerNode treeNode, int zoneId, boolean accept) {
        // The walk is depth-first, with children updated before the node itself.
        PeerNode[] items = treeNode.getChildren();
        for (int i = 0; i < items.length; i++) {
            PeerNode node = items[i];
            setZonesRecursive(node, zoneId, accept);
        }
        /* apply to this node */
        if (accept)
            treeNode.zones.shareZone(zoneId, false);
        else
            treeNode.zones.unshareZone(zoneId, false);
    }

    /**
     * updateZone.
     *
     * @param token node UID
     * @param item zone-spot
     */
    public void updateZone(int token, NodeItem item) {
        boolean found = false;

        // Only the first node for the UID is checked for an existing zone, and only before adding.
        // The event is posted unless that first node is a peer client already holding this zone
        // number. That includes the case where no node has the UID.
        ArrayList<PeerNode> family = getNodesByUid(token);
        for (int i = 0; i < family.size(); i++) {
            PeerNode p = family.get(i);
            if (p.isPeerClient()) {
                if (i == 0) {
                    /* check before change */
                    NodeItem ext = ((PeerNodeClient) p).externZoneList.findZoneById(item.getNumber());
                    if (ext != null) {
                        found = true;
                    }
                }
                ((PeerNodeClient) p).externZoneList.addZone(item);
            }
        }
        if (!found) {
            /* zones event */
            getServerContext().peerEventHandler.postEvent(new ZoneEvent(token, item.getNumber(), ZoneEvent.ZONE_ADDED));
        }
    }

    /**
     * updateExternalZones.
     *
     * @param uid node UID.
     * @param t thread whose zones are dropped.
     */
    public void updateExternalZones(int uid, PeerThread t) {
        // The snapshot is taken before removal. getZoneList builds a new list, so the snapshot
        // still holds the zones being removed and can be compared afterwards.
        ArrayList<NodeItem> oldZones = getExternalZones(uid);
        ArrayList<PeerNode> family = getNodesByUid(uid);
        PeerNodeClient client = null;

        for (int i = 0; i < family.size(); i++) {
            PeerNode p = family.get(i);
            if (p.isPeerClient()) {
                /* remove zones belonging to thread */
                client = ((PeerNodeClient) p);
                client.externZoneList.removeZonesForThread(t);
            }
        }

        /* report old zones that are now gone */
        if (oldZones != null && client != null) {
            for (int j = 0; j < oldZones.size(); j++) {
                NodeItem oldZone = oldZones.get(j);
                NodeItem ext = client.externZoneList.findZoneById(oldZone.getNumber());
                if (ext == null) {
                    getServerContext().peerEventHandler.postEvent(new ZoneEvent(uid, oldZone.getNumber(), ZoneEvent.ZONE_REMOVED));
                }
            }
        }
    }

    /**
     * getAllExternalNodes.
     *
     * @return all external nodes
     */
    public ArrayList<PeerNodeEntry> getExternalNodes() {
        // The flags select known and unknown peer clients, one node per UID. Proxies, emails,
        // groups and other nodes are excluded.
        ArrayList<PeerNode> family = getFilteredNodes(true, true, false, false, false, false, false);
        ArrayList external = new ArrayList<PeerNodeEntry>();

        for (int i = 0; i < family.size(); i++) {
            if (family.get(i) instanceof PeerNodeClient) {
                PeerNodeClient client = (PeerNodeClient) family.get(i);
                PeerNodeEntry[] list2 = client.getPeerExternalNodeList().getNodes();
                if (list2 != null) {
                    external.addAll(Arrays.asList(list2));
                }
            }
        }
        return external;
    }

    /**
     * getExternalZones.
     *
     * @param uid node UID.
     * @return external zones
     */
    public ArrayList<NodeItem> getExternalZones(int uid) {
        // Only the first node found for the UID is consulted. The result is null when that node is
        // not a peer client.
        ArrayList<PeerNode> family = getNodesByUid(uid);

        if (family.size() > 0) {
            PeerNode node = family.get(0);
            if (node.isPeerClient()) {
                return ((PeerNodeClient) node).externZoneList.getZoneList();
            }
        }

        return null;
    }

    /**
     * refreshLastSeen.
     */
    public final void refreshLastSeen() {
        // A single timestamp is shared by every node in this pass.
        long stamp = System.currentTimeMillis();
        Object[] array = nodeList.toArray();

        /* check all nodes */
        for (int i = 0; i < array.length; i++) {
            PeerNode node = (PeerNode) array[i];
            /* set current time */
            node.setLastOnline(stamp);
        }
    }

    /**
     * refreshNodes.
     *
     * @param uid node UID.
     * @param offlineAlarm check for offline highlight?
     */
    public final void refreshNodes(int uid, boolean offlineAlarm) {
        ArrayList<PeerNode> family = getNodesByUid(uid);

        long stamp = System.currentTimeMillis();
        for (int i = 0; i < family.size(); i++) {
            PeerNode node = family.get(i);

            // Elapsed time is read before lastOnline is overwritten at the end of the loop. A
            // known, non-proxy node unseen for at least OFFLINE_TIMEOUT_MS (60,000 ms) is
            // highlighted while the account has highlighting on.
            if (offlineAlarm) {
                if (!node.isAddedAsProxy()
                        && node.isKnownPeer()
                        && (stamp - node.getLastOnline()) >= NodeTreeManager.OFFLINE_TIMEOUT_MS
                        && controller.isHighlighted()) {
                    /* offline highlight */
                    node.startOnlineHilite();
                }
            } else {
                /* reset location */
                if (node.isPeerClient()) {
                    PeerNodeClient client = (PeerNodeClient) node;
                    client.setLocation(PeerNode.LOCATION_STANDARD);
                }
            }
            // This runs in both branches, so every node for the UID counts as seen now.
            node.setLastOnline(stamp);
        }
    }

    /**
     * Refresh user, adding an unknown one under Anonymous.<P>
     *
     * @param uid node UID.
     * @param name node name.
     * @param state online state.
     */
    public void addOrUpdateClient(int uid, String name, int state) {
        // An unseen UID gets a new unknown peer client with attributes 16, placed under Anonymous.
        // An existing UID whose preferred node is not a peer client is left unchanged.
        PeerNode existing = findNodeByUid(uid);
        if (existing == null) {
            PeerNodeClient client = new PeerNodeClient(this, name, uid, PeerNode.ALLOWEXTERNALPEERZONES);
            client.setKnownPeer(false);
            addChild(getAnonymousNode(), client);
            /* online */
            client.goOnline(state);
        } else if (existing.isPeerClient()) { /* peer client node? */
            PeerNodeClient client = (PeerNodeClient) existing;
            /* online */
            client.goOnline(state);
        }
    }

    /**
     * Will remove an unknown node if offline.
     *
     * @param uid node UID.
     */
    public void removeClientIfOffline(int uid) {
        PeerNode existing = findNodeByUid(uid);
        if (existing != null && existing.isPeerClient()) {
            /* set offline */
            PeerNodeClient client = (PeerNodeClient) existing;
            client.goOffline();
            /* remove from parent if offline */
            if (!client.isOnline() && !client.isKnownPeer()) {
                // The node is detached from its current parent only when it is offline and not a
                // known peer. Known peers stay in the tree.
                removeChild(existing.getParent(), existing);
            }
        }
    }

    /**
     * Find node by thread or Add UID-node to "Limbo".<P>
     *
     * @param uid node UID.
     * @param t thread.
     */
    public void addThreadToNode(int uid, PeerThread t) {
        // The thread is attached to every node sharing the UID.
        ArrayList<PeerNode> family = getNodesByUid(uid);
        for (int i = 0; i < family.size(); i++) {
            PeerNode p = family.get(i);
            /* add thread to each entry for given UID */
            p.threads.onThreadAdded(t);
        }

        /* else place in Limbo */
        if (family.size() == 0) {
            /* create interim node */
            PeerNodeClient client = new PeerNodeClient(this, getServerContext().skin.findStringTableEntry("node.unknown"), t.getUid(), 0);
            // With no node for the UID, an unknown interim node is created under Limbo. It is
            // named from the string table and uses the thread's own UID.
            client.setKnownPeer(false);
            addChild(getLimboNode(), client);
            client.threads.addThread(t);
        }
    }

    /**
     * Find node by thread or remove UID-Limbo-node, or any non-known node.<P>
     *
     * @param uid node UID.
     * @param t thread.
     */
    public void removeThreadFromNode(int uid, PeerThread t) {
        ArrayList<PeerNode> family = getNodesByUid(uid);
        for (int i = 0; i < family.size(); i++) {
            PeerNode p = family.get(i);
            /* remove thread from PeerNode for given UID */
            p.threads.onThreadRemoved(t);
        }

        /* remove from limbo? */
        PeerNode node = findNodeByUid(uid);
        if (node != null
                && !node.isKnownPeer()
                && !node.isAddedAsProxy()) {
            /* check main thread */
            if (t.isMainPipe()) {
                // Closing the main pipe detaches the node even if other threads remain.
                removeChild(node.getParent(), node);
            } else if (!node.threads.hasLiveThreads()) {
                /* or no remaining threads */
                removeChild(node.getParent(), node);
            }
        }
    }

    /** all node-threads. */
    public Object[] getNodeChildren(int uid) {
        ArrayList<PeerNode> list = getNodesByUid(uid);
        if (list.size() > 0) {
            // Thread state comes from the first node for the UID. The result is null when the UID
            // is unknown.
            return list.get(0).getThreadState();
        }

        return null;
    }

    /** GenericTreeSort public abstract method. */
    public boolean compareNodes(DefaultMutableTreeNode o1, DefaultMutableTreeNode o2) {
        // This returns true when o1 sorts before o2. Text order breaks every tie.
        boolean greater = false;

        if (o1.getUserObject() instanceof PeerNodeEntry) {
            greater = (o1.toString().compareTo(o2.toString()) < 0);
        } else if (o1.getUserObject() instanceof PeerNode) {
            /* static should come first */
            PeerNode pn = (PeerNode) o1.getUserObject();
            // o2 must hold a PeerNode whenever o1 does, or this cast throws.
            PeerNode pO2 = (PeerNode) o2.getUserObject();
            if (pn.getStatic()) {
                if (!pO2.getStatic()) {
                    greater = true;
                } else {
                    /* sort by toString() */
                    greater = (o1.toString().compareTo(o2.toString()) < 0);
                }
            } else if (pO2.getStatic()) {
                greater = false;
            } else if (pn.getUID() == PeerConstants.UID_PEER_GROUP) {
                /* UID -103 before others */
                if (pO2.getUID() != PeerConstants.UID_PEER_GROUP) {
                    greater = true;
                } else {
                    greater = (o1.toString().compareTo(o2.toString()) < 0);
                }
            } else if (pO2.getUID() == PeerConstants.UID_PEER_GROUP) {
                greater = false;
            } else {  /* else check online */
                if (pn.isOnline()) {
                    if (!pO2.isOnline()) {
                        greater = true;
                    } else {
                        greater = (o1.toString().compareTo(o2.toString()) < 0);
                    }
                } else if (pO2.isOnline()) {
                    greater = false;
                } else { /* equal */
                    greater = (o1.toString().compareTo(o2.toString()) < 0);
                }
            }
        } else {
            // Tree nodes must carry an PeerNodeEntry or a PeerNode.
            throw new IllegalArgumentException("Unknown Class Type: " + o1.getClass());
        }

        return greater;
    }

    /**
     * removeChildNode.
     * @param uid UID of the Limbo child.
     */
    public void removeChildNode(int uid) {
        // Only direct children of Limbo are removed here.
        PeerNode limbo = getLimboNode().findChild(uid);
        if (limbo != null) {
            getLimboNode().removeChild(limbo, false);
        }
    }

    /**
     * addChild.
     *
     * @param parent parent node.
     * @param child child node.
     * @return true if node added to parent
     */
    public boolean addChild(PeerNode parent, PeerNode child) {
        return parent.addChild(child);
    }

    /**
     * addChildAndSync.
     *
     * @param parent parent node.
     * @param child child node.
     * @param addOfflineZones resync threads of the existing node?
     * @return true if child added
     */
    public boolean addChildAndSync(PeerNode parent, PeerNode child, boolean addOfflineZones) {
        // The lookup happens before the add. A resync runs only when the UID was already present,
        // the add succeeded, and the earlier node is a peer client.
        PeerNode existing = findNodeByUid(child.getUID());
        boolean added = addChild(parent, child);

        if (existing != null && added && existing.isPeerClient()
                && addOfflineZones) {
            /* sync threads again */
            existing.threads.shutdownThreads(true, true, true);
        }
        return added;
    }

    /**
     * removeChild.
     *
     * @param parent parent node, may be <code>null</code>.
     * @param child child node.
     * @return result of removing child from parent
     */
    public boolean removeChild(PeerNode parent, PeerNode child) {
        // This removes the child from the parent with flag true. It returns false without acting
        // when the parent is null.
        return parent != null && parent.removeChild(child, true);
    }

    /**
     * removeChild.
     *
     * @param parent parent node, may be <code>null</code>.
     * @param child child node.
     * @param logout flag passed to removeChild.
     * @return result of removing child from parent
     */
    public boolean removeChild(PeerNode parent, PeerNode child, boolean logout) {
        // This is the same as removeChild(parent, child), but the caller chooses the removeChild flag.
        return parent != null && parent.removeChild(child, logout);
    }
}
