/*
 * Connects a skinned list to an Audience. Drops, the context menu and the Delete key queue adds or
 * removes, and refreshList then redraws the list from the pending audience while keeping the
 * selection. syncAudience compares the pending audience with the current one and uses
 * AudienceTools to remove each current node that has no pending match and to add each pending node
 * that has no current match. The menu sends invitations, expanding protocols, groups and the
 * friends node recursively down to single peers.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.ListSelectionModel;

import qnext.client.PeerConstants;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;

public final class AudienceAdapter
        implements
            MouseListener,
            ActionListener,
            KeyListener,
            PeerDropSubscriber {

    /**
     * These ids are passed to constructMenuItem in buildMenu and read back through getMenuItemID
     * in actionPerformed; the Properties item uses the literal 60 in both places.
     */
    private static final int      MENU_INVITE = 0;

    private static final int      MENU_REMOVE = 1;

    private QnextServerCore         server;

    private InstanceList     list;

    private Zone           zone;

    private ShareEdit        shareEdit;

    private Audience            audience;

    // CONSTRUCTOR

    protected AudienceAdapter(QnextServerCore server, ShareEdit shareEdit, Zone zone,
            InstanceList list) {
        this.server = server;
        this.shareEdit = shareEdit;
        this.list = list;
        this.zone = zone;

        // create helper, audience sync
        AudienceHelp help = new AudienceHelp(server, list);
        audience = new Audience(server, zone, help);

        // register listeners
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new AudienceDisplay(server, help));
        list.addMouseListener(this);
        list.addKeyListener(this);
        // Peers dropped on the list arrive at peerDropped through the PeerDropSubscriber
        // interface.
        list.setDropTarget(new PeerDrop(this, null, true, true, true, true));
        // A non-null tooltip registers the list with Swing's tooltip manager, so the per-cell
        // tooltips set by the renderer are shown.
        list.setToolTipText("");
    }

    // SYNCHRONIZE AUDIENCE

    protected void syncAudience(Zone zone) {
        // This zone argument goes only to AudienceTools; the Audience itself keeps the zone given
        // to the constructor.
        AudienceTools tools = new AudienceTools(server, this, zone);

        // remove nodes no longer in the audience
        Object[] pending = audience.getPendingAudience();
        // Both snapshots are taken before any change, so every removal and addition is decided
        // against the same state. If pending holds only the help item, every current node finds no
        // match and is removed.
        Object[] current = audience.getCurrentAudience();
        for (int i = 0; i < current.length; i++) {
            if (audience.findMatch((PeerNode) current[i], pending) == null)
                tools.removeNodeFromAudience((PeerNode) current[i]);
        }

        // add new nodes to the audience
        for (int i = 0; i < pending.length; i++) {
            // Skips the help placeholder, which is not a node.
            if (pending[i] instanceof PeerNode) {
                PeerNode node = (PeerNode) pending[i];
                if (audience.findMatch(node, current) == null) tools.addNodeToAudience(node);
            }
        }

    }

    // SELECT ITEM

    private void selectItem(Object item, Object[] list) {
        if (item != null) {
            for (int i = 0; i < list.length; i++) {
                // Compares by identity, so the selection is restored only when the same object is
                // present in the new data.
                if (item == list[i]) {
                    this.list.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    // REFRESH LIST, SELECT ITEM

    protected synchronized void refreshListAt(Object item) {
        Object[] nodes = audience.getPendingAudience();
        list.setListData(nodes);

        // reselect item
        selectItem(item, nodes);
    }

    // REFRESH LIST

    protected synchronized void refreshList() {
        // The selection is read before setListData replaces the model, because replacing the model
        // clears it.
        Object item = list.getSelectedValue();
        Object[] nodes = audience.getPendingAudience();
        list.setListData(nodes);

        // reselect item
        selectItem(item, nodes);
    }

    // SELECT NODE

    protected void selectNode(PeerNode original) {
        int size = list.getModel().getSize();
        for (int i = 0; i < size; i++) {
            Object value = list.getModel().getElementAt(i);
            if (value instanceof PeerNode) {
                PeerNode audienceNode = (PeerNode) value;
                // Matches by UID and exact name rather than by identity, so a node that was
                // dropped can find the resolved entry shown in the list.
                if (audienceNode.getUID() == original.getUID()
                        && audienceNode.getName().equals(original.getName())) {
                    list.setSelectedIndex(i);
                    list.ensureIndexIsVisible(i);
                    break;
                }
            }
        }
    }

    // TOGGLE NODE ADD

    private void toggleNode(PeerNode node) {
        // A known-peer node becomes the friends node before any check is made.
        PeerNode nodeResolved = audience.resolveNode(node);

        // audience can't include self
        if (nodeResolved.getUID() != server.getAccountManager().getCurrentId()) {
            Object[] pending = audience.getPendingAudience();
            // A node that is already pending is left untouched; this path only adds and never
            // removes the dropped node.
            if (audience.findMatch(nodeResolved, pending) == null) {

                // remove Qnext contacts from audience if adding 'friends'
                if (nodeResolved.getUID() == PeerConstants.UID_PEER_KNOWN) {
                    // Friends and individual Qnext contacts exclude each other: adding friends
                    // queues a removal for every pending node in a Qnext container.
                    for (int i = 0; i < pending.length; i++) {
                        if (pending[i] instanceof PeerNode) {
                            PeerNode pendingNode = (PeerNode) pending[i];
                            if (pendingNode.getContainer().isQnextProtocol())
                                audience.removeNode(pendingNode);
                        }
                    }
                }

                // remove 'friends' from audience if adding a Qnext contact
                else if (nodeResolved.getContainer().isQnextProtocol()) {
                    for (int i = 0; i < pending.length; i++) {
                        if (pending[i] instanceof PeerNode) {
                            PeerNode pendingNode = (PeerNode) pending[i];
                            if (pendingNode.getUID() == PeerConstants.UID_PEER_KNOWN)
                                audience.removeNode(pendingNode);
                        }
                    }
                }

                // add node to audience
                audience.addNode(nodeResolved);
                // The removals are queued before the add, so the replay drops the conflicting
                // entries and keeps the new node.
                refreshList();

                // editable?
                boolean isExternal = (nodeResolved.isExternalClient()
                        || nodeResolved.isEmailClient());
                // A group counts here only if it is a protocol group or sits in an email
                // container; for non-groups this term adds false.
                isExternal |= (!nodeResolved.isGroup())
                        ? false
                        : (nodeResolved.isProtocolGroup() || nodeResolved.getContainer()
                                .isEmailContainer());
                // Adding such a node only turns editing on; nothing in this class turns it off.
                if (isExternal) {
                    shareEdit.setEditable(true);
                }
            }
        }
    }

    // REMOVE NODE

    private void removeNode(PeerNode node) {
        audience.removeNode(node);
        refreshList();
    }

    // NODE DROPPED = PEER DROP SUBSCRIBER

    public void peerDropped(PeerNode node, Object userView) {

        // rights checks for whole node selected
        if (node.isQnextProtocol()) {
            // Dropping the whole Qnext protocol node stands for everyone, so it is replaced by the
            // anonymous node.
            node = server.getAccountManager().getCurrentEntry().getPeers().getAnonymousNode();
        } else if (node.isExternalProtocol()) {
            return; // disallow containers
        } else if (node.isPeerClient() && !node.isKnownPeer()) {
            return; // must be known peer
        } else if (node.isEmailContainer()) {
            return; // disallow containers
        }

        // toggle node, select node, force focus for explicit highlight
        toggleNode(node);
        selectNode(node);
        // Taking focus makes the new selection show as a focused highlight.
        list.requestFocusInWindow();
    }

    // SEND INVITE

    private void sendInvites(Invite invite) {

        // external protocol
        if (invite.getNode().isExternalProtocol()) {

            // drop protocol, send invites to each PeerNode
            PeerNode[] nodes = invite.getNode().getChildren();
            // Each child goes through sendInvites again, so children that are groups expand
            // further until single nodes are reached.
            for (int i = 0; i < nodes.length; i++) {
                sendInvites(new Invite(nodes[i], invite.getZone()));
            }
        }

        // group
        else if (invite.getNode().isGroup()) {

            // get nodes from group, send invites to each PeerNode
            PeerNode[] nodes = invite.getNode().getChildren();
            for (int i = 0; i < nodes.length; i++) {
                sendInvites(new Invite(nodes[i], invite.getZone()));
            }
        }

        // friends - environment node with UID -106
        else if (invite.getNode().getUID() == PeerConstants.UID_PEER_KNOWN) {

            // collect peers, send invites to each PeerNode
            ArrayList<PeerNode> envList = server.getAccountManager().getCurrentEntry().getPeers()
                    .getFilteredNodes(false, true, false, false, false, false, false);
            // Friends expand to the filtered peer list, and each peer passes through the
            // own-account check below.
            for (int i = 0; i < envList.size(); i++) {
                PeerNode node = envList.get(i);
                sendInvites(new Invite(node, invite.getZone()));
            }
        }

        // single PeerNode
        else {

            // skip own account
            if (invite.getNode().getUID() != server.getActiveUid()) {
                // Every leaf gets its own call with no deduplication, so a peer reached through
                // two groups is invited twice.
                InviteTools.sendInvite(server, invite, "", true);
            }
        }
    }

    // HANDLE MENU ACTION

    public void actionPerformed(ActionEvent e) {

        // get event properties
        InstanceMenuItem item = (InstanceMenuItem) e.getSource();
        // The node travels with the menu item as its "node" client property, set in buildMenu.
        int id = server.skin.skinMenu.getMenuItemID(item);
        PeerNode node = (PeerNode) item.getClientProperty("node");

        // action
        switch (id) {
            case MENU_INVITE:
                // Invitations need a zone; without one the Invite item does nothing.
                if (zone != null) {
                    sendInvites(new Invite(node, zone));
                }
            break;

            case MENU_REMOVE:
                removeNode(node);
            break;

            // 60 is the id that buildMenu gives the Properties item.
            case 60:
                server.showPeerProperties(node.getUID(), node.getName());
            break;
        }
    }

    // BUILD MENU

    protected SkinPopupMenu buildMenu(ActionListener listener, PeerNode selectedContact) {

        // create menu
        SkinPopupMenu pop = new SkinPopupMenu();
        server.skin.skinMenu.initializePopup(pop);

        // everyone node gets no resend or properties
        boolean isEverybody = selectedContact == server.getAccountManager().getCurrentEntry()
                .getPeers().getAnonymousNode();

        // send resend invite
        String inviteMenu = "Menu.Audience.Send";
        // The label switches to Resend when the zone already holds an invitation under this
        // contact's unique id; the anonymous node always gets Send.
        if (zone != null
                && !isEverybody
                && zone.getInvitations().findInvite(selectedContact.getUniqueID()) != null) {
            inviteMenu = "Menu.Audience.Resend";
        }

        // create menu
        server.skin.skinMenu.constructMenuItem(inviteMenu, "???", listener, pop,
                MENU_INVITE).putClientProperty("node", selectedContact);
        server.skin.skinMenu.constructMenuItem("Menu.Audience.Remove", "???", listener,
                pop, MENU_REMOVE).putClientProperty("node", selectedContact);

        // add separator
        server.skin.skinMenu.addSeparator(pop);

        // add Properties if not a group, not everyone
        if (!selectedContact.isGroup() && !isEverybody) {
            // Groups and the anonymous node have no single peer whose properties could be shown.
            server.skin.skinMenu.constructMenuItem("Menu.PeerNode.Properties", "???",
                    listener, pop, 60).putClientProperty("node", selectedContact);
        }

        // return menu
        return pop;
    }

    // SHOW POPUP MENU

    private void showPopup(MouseEvent e) {
        // Called on both press and release because the popup trigger arrives on a different one of
        // these events depending on the platform.
        if (e.isPopupTrigger()) {
            int index = list.locationToIndex(e.getPoint());
            if (index >= 0) {
                // The row under the pointer is selected first, so the menu and keyboard focus
                // refer to it.
                list.setSelectedIndex(index);
                list.requestFocusInWindow();
                Object target = list.getSelectedValue();
                if (target instanceof PeerNode) {
                    PeerNode node = (PeerNode) target;
                    // Only these node kinds get a menu, and the help item gets none because it is
                    // not a PeerNode.
                    if (node.isEmailClient() || node.isGroup() || node.getUID() == PeerConstants.UID_PEER_KNOWN
                            || node.isPeerClient() || SubscriberNode.isExternalUID(node.getUID())) {
                        SkinPopupMenu pop = buildMenu(this, node);
                        if (pop != null) {
                            pop.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            }
        }
    }

    // MOUSE LISTENER IMPLEMENTATION

    public void mouseEntered(MouseEvent e) { // ignore
    }

    public void mouseExited(MouseEvent e) { // ignore
    }

    public void mouseClicked(MouseEvent e) { // ignore
    }

    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    // KEY LISTENER IMPLEMENTATION

    public void keyPressed(KeyEvent e) {

        // delete key
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            Object item = list.getSelectedValue();
            // The index is read before removal so the selection can stay at the same position.
            int index = list.getSelectedIndex();
            if (item instanceof PeerNode) {
                PeerNode node = (PeerNode) item;
                removeNode(node);

                // select next item
                if (index >= list.getModel().getSize()) {
                    // The list may now be shorter. For example, deleting row 2 of 3 leaves a size
                    // of 2, so the index moves back to 1; a size of 0 gives -1, and nothing is
                    // selected.
                    index = list.getModel().getSize() - 1;
                }
                if (index >= 0) {
                    list.setSelectedIndex(index);
                    list.ensureIndexIsVisible(index);
                }
            }
        }
    }

    public void keyReleased(KeyEvent e) { // ignore
    }

    public void keyTyped(KeyEvent e) { // ignore
    }

}
