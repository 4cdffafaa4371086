/*
 * Wraps one PeerNode of the current account behind calls the rest of the client uses. Most queries
 * cope with a missing node, returning false, 0, an empty array or the skin's "node.unknown" text.
 * Tree changes go through the account manager's peer list and its tree model, while display text
 * and event handling go through the app's user tree. Navigation methods build a new wrapper on
 * every call, so two wrappers for one node are separate objects.
 */
package qnext.services.peernode;

import javax.swing.ImageIcon;

import qnext.client.server.QnextServerCore;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.SubscriberNode;

public final class PeerNodeWrapper
implements Comparable {
    private QnextServerCore server;
    private PeerNode peerNode;

    public PeerNodeWrapper(QnextServerCore qnextServerCore, int uid) {
        this.server = qnextServerCore;
        // The node is looked up by uid in the account current at construction and kept.
        this.peerNode = qnextServerCore.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
    }

    public PeerNodeWrapper(QnextServerCore qnextServerCore, PeerNode peerNode) {
        this.server = qnextServerCore;
        this.peerNode = peerNode;
    }

    @Override
    public String toString() {
        // "???" marks a wrapper whose node was not found.
        return this.peerNode == null ? "???" : this.peerNode.toString();
    }

    @Override
    public int compareTo(Object object) {
        // Case-sensitive comparison of the shown text against any object's toString.
        return this.toString().compareTo(object.toString());
    }

    /**
     * Parent-side lookups wrap the result in a new wrapper and pass null through.
     */
    public PeerNodeWrapper getContainer() {
        PeerNode peerNode = this.peerNode.getContainer();
        return peerNode == null ? null : new PeerNodeWrapper(this.server, peerNode);
    }

    public PeerNodeWrapper getGroup() {
        PeerNode peerNode = this.peerNode.getGroup();
        return peerNode == null ? null : new PeerNodeWrapper(this.server, peerNode);
    }

    /**
     * Adds through the account's peer list rather than on the node directly.
     */
    public boolean addChild(PeerNodeWrapper peerNodeWrapper) {
        return this.server.getAccountManager().getCurrentEntry().getPeers().addChild(this.peerNode, peerNodeWrapper.peerNode);
    }

    /**
     * Selects the node in the user tree and returns that call's result.
     */
    public boolean triggerRename() {
        return this.server.qnextApp.getUserTree().selectNode(this.peerNode);
    }

    /**
     * Detaches the node from its current parent through the peer list.
     */
    public boolean remove() {
        return this.server.getAccountManager().getCurrentEntry().getPeers().removeChild(this.peerNode.getParent(), this.peerNode);
    }

    /**
     * Tells the peer tree model this node changed; resort asks it to reposition the node.
     */
    public void update() {
        this.server.getAccountManager().getCurrentEntry().getPeers().getTreeModel().nodeChanged(this.peerNode.getNode());
    }

    public void resort() {
        this.server.getAccountManager().getCurrentEntry().getPeers().getTreeModel().resortNode(this.peerNode.getNode());
    }

    public PeerNodeWrapper findGroup(String groupName) {
        PeerNode peerNode = this.peerNode.findGroup(groupName);
        return peerNode == null ? null : new PeerNodeWrapper(this.server, peerNode);
    }

    public int getChildCount() {
        return this.peerNode.getChildCount();
    }

    /**
     * Each call wraps every child afresh, in the node's own child order.
     */
    public PeerNodeWrapper[] getChildren() {
        PeerNode[] children = this.peerNode.getChildren();
        PeerNodeWrapper[] wrappers = new PeerNodeWrapper[children.length];
        for (int i = 0; i < children.length; ++i) {
            wrappers[i] = new PeerNodeWrapper(this.server, children[i]);
        }
        return wrappers;
    }

    public PeerNodeWrapper getParent() {
        // A missing node and a node without a parent both give null.
        if (this.peerNode == null) return null;
        if (this.peerNode.getParent() != null) return new PeerNodeWrapper(this.server, this.peerNode.getParent());
        return null;
    }

    public boolean nodeExists() {
        return this.peerNode != null;
    }

    public boolean isVisible() {
        return this.peerNode != null && this.peerNode.isVisible();
    }

    public void setVisible(boolean visible) {
        if (this.peerNode != null) {
            this.peerNode.setVisible(visible);
        }
    }

    public boolean isOnline() {
        return this.peerNode != null && this.peerNode.isOnline();
    }

    public boolean isKnown() {
        return this.peerNode != null && this.peerNode.isKnownPeer();
    }

    public boolean isGroup() {
        return this.peerNode != null && this.peerNode.isGroup();
    }

    /**
     * 0 stands for no node.
     */
    public int getUID() {
        return this.peerNode != null ? this.peerNode.getUID() : 0;
    }

    public boolean isQnextClient() {
        return this.peerNode != null && this.peerNode.isPeerClient();
    }

    public boolean isMobileClient() {
        return this.peerNode != null && this.peerNode.isMobileClient();
    }

    public boolean isWebClient() {
        return this.peerNode != null && this.peerNode.isWebClient();
    }

    public boolean hasDirectConnection() {
        return this.peerNode != null && this.peerNode.hasDirectConnection();
    }

    public boolean isEmailClient() {
        return this.peerNode != null && this.peerNode.isEmailClient();
    }

    public boolean isProtocolNode() {
        return this.peerNode.isExternalProtocol();
    }

    /**
     * Protocol nodes are ExternalNodes that yield a ProtocolSubscriber; external nodes are
     * SubscriberNodes that yield a PeerNodeSubscriber.
     */
    public boolean isExternalNode() {
        return this.peerNode instanceof SubscriberNode;
    }

    public PeerNodeSubscriber getPeerNodeSubscriber() {
        if (this.isExternalNode()) {
            return ((SubscriberNode)this.peerNode).getSubscriber();
        }
        return null;
    }

    public ProtocolSubscriber getClientSubscriber() {
        // The cast relies on isExternalProtocol being true only for ExternalNode instances.
        if (this.isProtocolNode()) {
            return ((ExternalNode)this.peerNode).getSubscriber();
        }
        return null;
    }

    public String getEmail() {
        // Only email contacts have an address; any other node, or none, gets the skin's unknown
        // text.
        if (this.peerNode != null && this.peerNode.isEmailClient()) {
            return ((EmailPeerNode)this.peerNode).getUniqueTag();
        }
        return this.server.skin.findStringTableEntry("node.unknown");
    }

    public String getName() {
        return this.peerNode != null ? this.peerNode.getName() : this.server.skin.findStringTableEntry("node.unknown");
    }

    public String getToolTip() {
        return this.server.qnextApp.getUserTree().getNodeText(this.peerNode);
    }

    public Object[] getEvents() {
        if (this.peerNode != null) {
            // With no node there are no events: an empty array, and a count of 0 below.
            return this.peerNode.event.getEvents(null);
        }
        return new Object[0];
    }

    public int getEventCount() {
        if (this.peerNode != null) {
            return this.peerNode.event.getEventCount(null);
        }
        return 0;
    }

    public String getStatusMessage() {
        return this.server.qnextApp.getUserTree().getStatusText(this.peerNode);
    }

    /**
     * Email contacts are always ONLINE; a peer client is OFFLINE (99) while offline, else its own
     * state; an external client reports its subscriber's state; anything else, or no node, is
     * OFFLINE.
     */
    public int getState() {
        if (this.peerNode != null) {
            if (this.peerNode.isEmailClient()) {
                return ClientSubscriber.STATUS_ONLINE;
            }
            if (this.peerNode.isPeerClient()) {
                if (!this.peerNode.isOnline()) {
                    return ClientSubscriber.STATUS_OFFLINE;
                }
                return ((PeerNodeClient)this.peerNode).getState();
            }
            if (this.peerNode.isExternalClient()) {
                return ((SubscriberNode)this.peerNode).getSubscriber().getState();
            }
        }
        return ClientSubscriber.STATUS_OFFLINE;
    }

    public ImageIcon getProtocolIcon() {
        return this.server.getContactIcons().getSmallIcon(this.peerNode);
    }

    public ImageIcon getStateIcon(boolean large) {
        return this.server.getContactIcons().getNodeIcon(this.peerNode, false);
    }

    public void activateNextEvent() {
        // Hands this node's pending events to the user tree; does nothing without a node.
        if (this.peerNode != null) {
            this.server.qnextApp.getUserTree().handleNodeEvents(this.peerNode);
        }
    }
}
