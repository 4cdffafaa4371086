/*
 * Renders audience list cells. The help placeholder is returned as its own panel. Peer, subscriber
 * and email contacts get their contact icon, the tree text as a tooltip and a skin template filled
 * by getNodeLabel. Other PeerNodes are drawn as everyone, friends or a group with the group icon.
 * Icons and templates are read from the skin once in the constructor, and any other value keeps
 * the default label text.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

import qnext.client.PeerConstants;
import qnext.client.contacts.EmailAccountDialog;
import qnext.client.server.QnextServerCore;
import qnext.client.user.AccountSource;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.SubscriberNode;
import qnext.services.peernode.ClientSubscriber;

public class AudienceDisplay
        extends
            DefaultListCellRenderer {

    private ImageIcon      nodeIcon    = null;

    private ImageIcon      groupIcon   = null;

    private String         qnextLabel;
    private String         allLabel;
    private String         friendLabel;
    private String         groupLabel;
    private String         groupQnextLabel;
    private String         emailLabel;
    private String         imLabel;

    private QnextServerCore  server;

    private AudienceHelp   helpPanel;

    // CONSTRUCTOR

    protected AudienceDisplay(QnextServerCore server, AudienceHelp helpPanel) {
        this.server = server;
        this.helpPanel = helpPanel;
        // Icons and label templates are looked up once, here, and reused for every cell.
        nodeIcon = Skin.findImage("Image.Share.Node");
        groupIcon = Skin.findImage("Image.Share.Group");
        qnextLabel = server.skin
                .findStringTableEntry("manage.qcast.audience.qnext");
        allLabel = server.skin
                .findStringTableEntry("manage.qcast.audience.qnext.all");
        friendLabel = server.skin
                .findStringTableEntry("manage.qcast.audience.friend");
        groupLabel = server.skin
                .findStringTableEntry("manage.qcast.audience.group");
        groupQnextLabel = server.skin
                .findStringTableEntry("manage.qcast.audience.group.qnext");
        emailLabel = server.skin
                .findStringTableEntry("manage.qcast.audience.email");
        imLabel = server.skin
                .findStringTableEntry("manage.qcast.audience.im");
    }

    // GET NODE LABEL

    protected String getNodeLabel(PeerNode node) {
        // Stays null for other node types, and the caller then keeps the default text.
        String label = null;
        if (node instanceof PeerNodeClient) {
            // For a contact named N with UID 42, %1 becomes N and %2 becomes 42.
            label = Toolbox.replaceAll(qnextLabel, "%1", node.getName());
            label = Toolbox.replaceAll(label, "%2", "" + node.getUID());
        } else if (node instanceof SubscriberNode) {
            SubscriberNode subscriber = (SubscriberNode)node;
            label = Toolbox.replaceAll(imLabel, "%1", node.getName());
            // For subscriber nodes, %2 is the client's protocol name and %3 is the client's
            // display name.
            label = Toolbox.replaceAll(label, "%2", subscriber.getSubscriber().getClient()
                    .getProtocolName());
            label = Toolbox.replaceAll(label, "%3", subscriber.getSubscriber().getClient()
                    .getDisplayName());
        } else if (node instanceof EmailPeerNode) {
            label = Toolbox.replaceAll(emailLabel, "%1", node.getName());
            label = Toolbox.replaceAll(label, "%2", ((EmailPeerNode) node).getUniqueTag());
        }
        return label;
    }

    // IMPLEMENT LIST CELL RENDERER

    @Override
    public Component getListCellRendererComponent(JList list, Object object,
            int index, boolean isSelected, boolean cellHasFocus) {

        // help item
        if (object instanceof AudienceHelp) { return helpPanel.getComponent(); }

        // get default label
        JLabel label = ((JLabel) super.getListCellRendererComponent(list,
                object, index, isSelected, cellHasFocus));
        // The help placeholder has already returned before this point, so the default label is
        // configured only for real entries.
        String toolTip = null;
        String text = null;

        // peer node types
        if (object instanceof PeerNodeClient) {
            // The three client branches are identical; getNodeLabel picks the template by type.
            toolTip = server.qnextApp.getUserTree().getNodeText(object);
            label.setIcon(server.getContactIcons()
                    .getSmallIcon(object));
            text = getNodeLabel((PeerNode) object);
        } else if (object instanceof SubscriberNode) {
            toolTip = server.qnextApp.getUserTree().getNodeText(object);
            label.setIcon(server.getContactIcons()
                    .getSmallIcon(object));
            text = getNodeLabel((PeerNode) object);
        } else if (object instanceof EmailPeerNode) {
            toolTip = server.qnextApp.getUserTree().getNodeText(object);
            label.setIcon(server.getContactIcons()
                    .getSmallIcon(object));
            text = getNodeLabel((PeerNode) object);
        } else if (object instanceof PeerNode) {
            PeerNode node = (PeerNode) object;
            if (node.getUID() == PeerConstants.UID_PEER_ANONYMOUS) {
                toolTip = server.skin
                        .findStringTableEntry("manage.qcast.audience.everyone.tip");
                label.setIcon(groupIcon);
                text = allLabel;
            } else if (node.getUID() == PeerConstants.UID_PEER_KNOWN) {
                toolTip = server.skin
                        .findStringTableEntry("manage.qcast.audience.friend.tip");
                label.setIcon(groupIcon);
                text = friendLabel;
            } else if (node.isGroup()) {
                toolTip = Toolbox
                        .replaceAll(
                                server.skin
                                        .findStringTableEntry("manage.qcast.audience.group.tip"),
                                "%1", ((PeerNode) object).getName());
                label.setIcon(groupIcon);
                // The group variable fills %2 with the external client's display name, the active
                // uid for Qnext groups, or the email account name.
                String group = "";
                String label2 = "";
                if (node.getContainer() != null) {
                    if (node.getContainer().isExternalProtocol()) {
                        label2 = Toolbox.replaceAll(groupLabel, "%1", node
                                .getName());
                        // An external-protocol container is cast to ExternalNode, and its
                        // subscriber to ClientSubscriber, to read the protocol and display names.
                        ClientSubscriber client =
                                (ClientSubscriber) ((ExternalNode)node.getContainer()).getSubscriber();
                        label2 = Toolbox.replaceAll(label2, "%3", client
                                .getProtocolName());
                        group = client.getDisplayName();
                    } else if (node.getContainer().isQnextProtocol()) {
                        label2 = Toolbox.replaceAll(groupQnextLabel, "%1",
                                node.getName());
                        group = Integer.toString(server.getActiveUid());
                    } else if (node.getContainer().isEmailContainer()) {
                        AccountSource acct = (AccountSource)node.getContainer();
                        label2 = Toolbox.replaceAll(groupLabel, "%1", node
                                .getName());
                        label2 = Toolbox.replaceAll(label2, "%3",
                                EmailAccountDialog.protocolName(acct.getProtocol()));
                        group = acct.getName();
                    }
                }
                // %2 is filled after the branch, the same way for every container kind. If there
                // is no container, or its kind is not listed, label2 stays empty and the cell
                // shows empty text instead of the default.
                text = Toolbox.replaceAll(label2, "%2", group);
            }
        }

        // update label
        if (text != null) {
            label.setText(text);
        }

        // return label
        label.setToolTipText(toolTip);
        return label;
    }

}
