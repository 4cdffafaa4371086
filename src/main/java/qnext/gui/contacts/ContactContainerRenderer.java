/*
 * Draws the container rows of the contact tree as a banner with an expand or collapse arrow and a
 * title built from the row's PeerNode. The constructor reads the skin templates, the arrow icons
 * and the banner image once. configureRenderer then restyles this same panel for each row and
 * returns it, so one instance serves every container row. handleTreeClick toggles expansion on
 * left presses, and paintRowBackground paints focus and banner behind the row. The parent
 * ContactTreeHandler supplies the server, the tree, the borders and the width fitting.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.contacts.EmailAccountList;
import qnext.client.server.CloseSettings;
import qnext.client.user.Account;
import qnext.client.user.AccountSource;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.services.peernode.ClientSubscriber;

public class ContactContainerRenderer extends SkinnedPanel {

    private Icon expandedIcon = null;
    private Icon collapsedIcon = null;
    private Icon leafIcon = null;

    private ContactTreeHandler parent;
    private JLabel textLabel = new JLabel();
    private JLabel iconLabel = new JLabel();
    private ImageIcon background;
    private InstanceLabel normalTemplate;
    private InstanceLabel disabledTemplate;
    private Color dragBannerColor;
    private CloseSettings closeSettings;


    public ContactContainerRenderer(ContactTreeHandler parent) {

        this.parent = parent;

        setSkin(parent.getServer().skin);
        closeSettings = parent.getServer().getAccountManager().getCurrentEntry().settings;
        normalTemplate = getSkin().utility.createTemplateLabel("MAIN.friends.template.container");
        disabledTemplate = getSkin().utility.createTemplateLabel("MAIN.friends.template.container.disabled");
        // Icons are copied only when the parent has a container handler; otherwise they stay null
        // until the protected setters are called.
        if (parent.containerHandler != null) {
            expandedIcon = parent.containerHandler.expandedIcon;
            collapsedIcon = parent.containerHandler.collapsedIcon;
            leafIcon = parent.containerHandler.leafIcon;
        }

        // The light green is the fallback when the skin has no value for this key.
        dragBannerColor = getSkin().resolveColor("MLD.CONTACT.DRAG.BANNER.COLOR", new Color(221, 246, 232));

        // This colour is set again on every configureRenderer call, because offline external rows
        // switch the label to the disabled colour.
        textLabel.setForeground(normalTemplate.getForeground());
        textLabel.setFont(normalTemplate.getFont());
        textLabel.setOpaque(false);
        textLabel.setIconTextGap(1);

        iconLabel.setFont(normalTemplate.getFont());
        iconLabel.setForeground(normalTemplate.getForeground());
        iconLabel.setOpaque(false);

        // Can be null. The spacer below then falls back to 1 pixel tall, and paintRowBackground
        // skips the image.
        background = Skin.findImage("Image.Friends.Container.Banner");

        setBorder(parent.getBorder(false));
        setLayout(new BorderLayout());
        setOpaque(false);

        JPanel leftPanel = new JPanel();
        leftPanel.setOpaque(false);
        // A 4-pixel-wide spacer as tall as the banner image gives the row at least the banner's
        // height.
        leftPanel.setPreferredSize(new Dimension(4, background != null ? background.getIconHeight() : 1));

        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.add(leftPanel, BorderLayout.WEST);
        p.add(iconLabel, BorderLayout.CENTER);

        // The spacer and arrow sit at the west edge, and the title with its small contact icon
        // fills the rest.
        add(p, BorderLayout.WEST);
        add(textLabel, BorderLayout.CENTER);
    }


    @Override
    public Dimension getPreferredSize() {
        // The width is fitted to the tree by the parent, so the banner spans the row.
        return parent.fitToTreeWidth(super.getPreferredSize());
    }


    protected void setExpandedIcon(Icon icon) {
        expandedIcon = icon;
    }


    protected void setCollapsedIcon(Icon icon) {
        collapsedIcon = icon;
    }


    protected void setLeafIcon(Icon icon) {
        leafIcon = icon;
    }


    /**
     * Returns true for any left click on a container that has children. Only presses toggle
     * expansion, and a press with Shift held does nothing and returns false.
     */
    protected boolean handleTreeClick(TreePath path, MouseEvent e, boolean pressed) {

        // The path must end in a DefaultMutableTreeNode. Empty containers ignore every click.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        // Don't do anything if there are no items
        if (node.getChildCount() == 0) return false;
        
        // A left release still returns true without toggling. Only the press changes the expansion
        // state.
        if (ContactTree.isLeftClick(e)) {
            if (pressed) {
                // Don't do anything if shift key is pressed
                if (e.isShiftDown()) return false;
                // Collapse or expand contact list
                if (parent.getContactTree().isCollapsed(path))
                    parent.getContactTree().expandPath(path);
                else
                    parent.getContactTree().collapsePath(path);
            }
            return true;
        }

        return false;
    }


    /**
     * Besides building the tooltip, this sets the tree's tooltip icon from the node, so each
     * render call updates it. Returns null for non-PeerNode objects and for external nodes whose
     * subscriber is not a ClientSubscriber.
     */
    private String buildTooltip(DefaultMutableTreeNode node) {

        Object userObject = node.getUserObject();
        // For each of the three container kinds, %1 and %2 in a skin string are replaced. For
        // example, with an entry of "%1 (%2)", an account named home with uid 42 gives "home
        // (42)".
        if (userObject instanceof PeerNode) {
            PeerNode peer = (PeerNode)userObject;
            String tooltip = null;

            if (peer.isQnextProtocol()) {
                Account account = parent.getServer().getAccountManager().getCurrentEntry();
                tooltip = Toolbox.replaceAll(getSkin().findStringTableEntry("container.qnext.tooltip"), "%1", account.getName());
                tooltip = Toolbox.replaceAll(tooltip, "%2", Integer.toString(account.getUid()));

            } else if (peer.isExternalProtocol()) {

                String tooltipFormat = getSkin().findStringTableEntry("container.external.tooltip");
                ExternalNode external = (ExternalNode)peer;
                // A subscriber that is not a ClientSubscriber leaves the tooltip null, so no
                // tooltip shows.
                if (external.getSubscriber() instanceof ClientSubscriber) {
                    ClientSubscriber sub = (ClientSubscriber)external.getSubscriber();
                    tooltip = Toolbox.replaceAll(tooltipFormat, "%1", sub.getDisplayName());
                    tooltip = Toolbox.replaceAll(tooltip, "%2", sub.getProtocolName());
                }
            } else if (peer.isEmailContainer()) {

                AccountSource account = (AccountSource)peer;
                tooltip = Toolbox.replaceAll(getSkin().findStringTableEntry("container.email.tooltip"), "%1", account.getUsername());
                tooltip = Toolbox.replaceAll(tooltip, "%2", EmailAccountList.getProtocolName(parent.getServer(), account.getProtocol()));

            }

            // This runs for every PeerNode, even when the tooltip is null, so the tree's tooltip
            // icon tracks the most recently rendered container.
            parent.getContactTree().setTooltipIcon(parent.getServer().getContactIcons().getLargeIcon(peer));

            return tooltip;
        }

        return null;
    }


    protected Component configureRenderer(DefaultMutableTreeNode node, boolean isSelected, boolean expanded, boolean hasFocus) {

        // The panel is opaque only when selected, so unselected rows let the banner painted by
        // paintRowBackground show through.
        setOpaque(isSelected);
        setBackground(parent.getContactTree().getSelectionBackground());
        setBorder(parent.getBorder(hasFocus));
        setToolTipText(buildTooltip(node));

        // Container rows must hold a PeerNode, because any other user object fails this cast.
        PeerNode peer = (PeerNode)node.getUserObject();
        // "?" stays as the title when no branch matches, or when an external subscriber is not a
        // ClientSubscriber.
        String title = "?";

        if (peer.isExternalProtocol()) {
            String titleFormat = getSkin().findStringTableEntry("protocol.group.name");
            ExternalNode external = (ExternalNode)peer;
            if (external.getSubscriber() instanceof ClientSubscriber) {
                ClientSubscriber sub = (ClientSubscriber)external.getSubscriber();
                title = Toolbox.replaceAll(titleFormat, "%1", sub.getProtocolName());
                title = Toolbox.replaceAll(title, "%2", sub.getDisplayName());
            }
        } else if (peer.isQnextProtocol()) {
            title = Toolbox.replaceAll(getSkin().findStringTableEntry("main.account.name"),"%1",
                    parent.getServer().getAccountManager().getCurrentEntry().getName());
            title = Toolbox.replaceAll(title,"%2",
                    Integer.toString(parent.getServer().getAccountManager().getCurrentId()));
        } else if (peer.isEmailContainer()) {
            String titleFormat = getSkin().findStringTableEntry("email.container.name");
            AccountSource account = (AccountSource)peer;
            title = Toolbox.replaceAll(titleFormat, "%1", account.getUsername());
            // While the email account is busy, the whole title is replaced by the refresh text,
            // not merged with the username.
            if (account.isBusy())
                title = getSkin().findStringTableEntry("email.container.refresh");
        }

        textLabel.setText(title);
        textLabel.setIcon(parent.getServer().getContactIcons().getSmallIcon(peer));
        textLabel.setForeground(normalTemplate.getForeground());

        // Reset to the normal colour above, then dimmed only for an external subscriber reporting
        // offline.
        if (peer.isExternalProtocol()) {
            ExternalNode external = (ExternalNode)peer;
            if (external.getSubscriber() instanceof ClientSubscriber) {
                ClientSubscriber sub = (ClientSubscriber)external.getSubscriber();
                if (!sub.isOnline())
                    textLabel.setForeground(disabledTemplate.getForeground());
            }
        }
        // A container with no children shows the leaf icon, whatever the expanded flag says.
        if (node.getChildCount() == 0) {
            iconLabel.setIcon(leafIcon);
        } else {
            iconLabel.setIcon(expanded ? expandedIcon : collapsedIcon);
        }

        // The current drop target is highlighted, overriding the opacity set earlier, but only
        // when unselected, so selection colour wins.
        if (parent.getContactTree().getContactDropTarget().getDropTargetNode() == node && !isSelected) {
            setOpaque(true);
            setBackground(dragBannerColor);
        }

        return this;
    }


    protected void paintRowBackground(Graphics g, int row, Rectangle b, Rectangle r) {

        // The horizontal extent comes from b and the vertical from r. The banner image is drawn
        // after the focus fill, over it.
        if (parent.getContactTree().getContainerFocusedItem() == row)
            parent.getServer().skin.paintRolloverFocus(g, b.x, r.y, b.width, r.height);

        if (background != null)
            g.drawImage(background.getImage(), b.x, r.y, b.width, r.height, null);
    }
}
