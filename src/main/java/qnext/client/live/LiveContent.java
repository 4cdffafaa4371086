/*
 * A tabbed container for live zones. addTab wraps each zone component in a ZoneWrapper with a
 * header and a banner that start at zero preferred size. completeZoneTabInitialization restores
 * them when the zone enables search or voice chat, and it installs peer drop targets on qualifying
 * zones so that dropped peers join the zone audience and are invited. The overridden
 * indexOfComponent, setSelectedComponent and remove accept any component nested inside a tab by
 * climbing to the tab's direct child. Closing tabs and refreshing tools map tab positions directly
 * onto zone manager panel indices.
 */
package qnext.client.live;

import com.zalrelix.skin.ComponentTab;
import com.zalrelix.skin.FrameTab;
import com.zalrelix.skin.InstanceTab;
import com.zalrelix.skin.InstanceTabCloseManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;

import qnext.client.explorer.shares.AudienceTools;
import qnext.client.explorer.shares.Invite;
import qnext.client.explorer.shares.InviteTools;
import qnext.client.explorer.shares.PeerDrop;
import qnext.client.explorer.shares.PeerDropSubscriber;
import qnext.client.implement.LiveZonePanel;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.zone.ZoneClientExtension;
import qnext.client.zone.ZoneServiceConnector;
import qnext.services.support.ExtensionMenuLoader;

public final class LiveContent
    extends InstanceTab
    implements InstanceTabCloseManager, ComponentListener, PeerDropSubscriber
{
    private QnextServerCore server;
    private String tooltipText;
    private SkinFrame frame;
    private LiveURL liveURL;
    private int searchDepth = 0;

    public LiveContent(QnextServerCore server, SkinFrame sframe, ComponentTab tr, FrameTab ft, Insets insets) {
        super(sframe, tr, ft, insets);
        this.liveURL = new LiveURL(server, this);
        // The string-table entry carries %1, %2 and %3 placeholders, which updateTooltip fills
        // with the tab name, group name and group ID.
        this.tooltipText = server.skin.findStringTableEntry("live.zone.button.tooltip");
        this.server = server;
        this.frame = sframe;
        // Requests to close a tab come back to closeTabRequested on this object.
        setTabCloseManager(this);
    }

    public void peerDropped(PeerNode node, Object context) {
        // Only peer client nodes are handled; the context is the widget that attachDropTarget gave
        // to PeerDrop.
        if (node.isPeerClient()) {
            ZoneClientExtension zce = (ZoneClientExtension)context;
            if (new AudienceTools(server, null, zce.getZoneInfo()).addNodeToAudience(node)) {
                server.updateDescendantZones(server.getAccountManager().getCurrentEntry().getPeers().getWorldNode(), zce.getZoneInfo(), true, false, true);
                // An invite goes out only when the zone has none for this node's unique ID, so
                // repeated drops do not send duplicates.
                if (zce.getZoneInfo().getInvitations().findInvite(node.getUniqueID()) == null)
                    InviteTools.sendInvite(server, new Invite(node, zce.getZoneInfo()), "", true);
            }
        }
    }

    public LiveURL getLiveURL() {
        return liveURL;
    }

    public SkinWindow getSkinContentPane() {
        return frame.getSkinContentPane();
    }

    @Override
    public boolean hasTabCloser(int tab) {
        // The first tab has no close button; each later tab does.
        return (tab > 0);
    }

    public void closeTabRequested(int tab) {
        close(tab);
    }

    private void updateTooltip(int tabIndex, String groupName, int groupID, String tabName) {
        Skin.validateThread();
        String tooltip = tooltipText;
        // Example: a template "%1 in %2 (%3)" with tab "Chat", group "Friends" and ID 7 becomes
        // "Chat in Friends (7)".
        tooltip = Toolbox.replaceAll(tooltip, "%1", tabName);
        tooltip = Toolbox.replaceAll(tooltip, "%2", groupName);
        tooltip = Toolbox.replaceAll(tooltip, "%3", Integer.toString(groupID));
        setToolTipTextAt(tabIndex, tooltip);
    }

    public void setExtendedTitleAt(int index, String groupName, int groupID, String title) {
        setTitleAt(index, title);
        updateTooltip(index, groupName, groupID, title);
    }

    public void updateTitle() {
        // This method intentionally left blank
    }



    private ZoneWrapper getZoneWrapper(Component c) {
        c = getTopLevelChild(c);
        // Returns null when the component is not inside a tab or when its tab is not a
        // ZoneWrapper.
        return (c instanceof ZoneWrapper) ? (ZoneWrapper)c : null;
    }

    private Component getTopLevelChild(Component c) {
        // A direct tab is returned as is; otherwise the loop climbs parents to the one whose
        // parent is this container, so a button inside a wrapper's header resolves to the wrapper,
        // and a component outside this container climbs past the root and yields null.
        if ((super.indexOfComponent(c) < 0)) {
            for ( ; c != null; c = c.getParent()) {
                if (c.getParent() == this) {
                    break;
                }
            }
        }
        return c;
    }

    @Override
    public int indexOfComponent(Component c) {
        return super.indexOfComponent(getTopLevelChild(c));
    }

    @Override
    public void setSelectedComponent(Component c) {
        c = getTopLevelChild(c);
        if (c != null) {
            super.setSelectedComponent(c);
        }
    }

    @Override
    public void remove(Component c) {
        c = getTopLevelChild(c);
        if (c != null) {
            super.remove(c);
            // Drops the listener that addTab attached to the wrapper.
            c.removeComponentListener(this);
        }
    }

    public void componentMoved(ComponentEvent e) {
        // This method intentionally left blank
    }

    public void componentResized(ComponentEvent e) {
        // This method intentionally left blank
    }

    public void componentHidden(ComponentEvent e) {
        // This method intentionally left blank
    }

    public void componentShown(ComponentEvent e) {
        // Fires for wrappers through the listener added in addTab.
        getSkinContentPane().resizeComponents(this);
    }

    public void completeZoneTabInitialization(final ZoneClientExtension widget, Component widgetComponent) {
        ZoneWrapper wrapper = getZoneWrapper(widgetComponent);
        if (wrapper != null) {
            // addTab sized the header and banner at 0x0; a null preferred size lets their layouts
            // size them again.
            if (widget.getSearchEnabled())
                wrapper.getZoneHeader().getComponent().setPreferredSize(null);
            if (widget.getVoiceChat())
                wrapper.getZoneBanner().getComponent().setPreferredSize(null);
            wrapper.getComponent().invalidate();
            getSkinContentPane().resizeComponents(this);

            // install peer drop handler
            ZoneServiceConnector connector = widget.getServices().getService(0);
            // Drop targets go only on the active user's own zones whose first service client
            // supports implied invites.
            if (widget.getNodeUid() == server.getActiveUid() && connector != null && connector.getClient() != null && connector.getClient().supportsImpliedInvites()) {
                attachDropTarget(wrapper, widget);
            }
        }
    }

    private void attachDropTarget(Component component, ZoneClientExtension widget) {
        // An existing drop target is kept, and the recursion covers every descendant present now;
        // components added later get none.
        if (component.getDropTarget() == null)
            component.setDropTarget(new PeerDrop(this, widget, true, false, false, false));
        if (component instanceof Container) {
            final Component[] children = ((Container)component).getComponents();
            for (int i = 0; children != null && i < children.length; i++) {
                attachDropTarget(children[i], widget);
            }
        }
    }

    public void addTab(ZoneClientExtension zce, String groupName, int groupID, String tabName, JComponent comp) {
        Skin.validateThread();

        ZoneWrapper zw = new ZoneWrapper();
        zw.setComponent(comp);
        zw.setZoneHeader(new ZoneHeader(server, zce, groupName, groupID));
        zw.setZoneBanner(new ZoneBanner(server, zce, groupName, groupID));
        // Both bars start at zero size until completeZoneTabInitialization decides which ones to
        // show.
        zw.getZoneBanner().getComponent().setPreferredSize(new Dimension(0, 0));
        zw.getZoneHeader().getComponent().setPreferredSize(new Dimension(0, 0));
        zw.addComponentListener(this);
        addTab(tabName, zw);
        // The new tab is appended, so it holds the last index.
        int ti = getTabCount() - 1;
        updateTooltip(ti, groupName, groupID, tabName);
        setSelectedComponent(zw);

        server.skin.getThemeManager().reinitializeComponents(server.getZoneWindow());
    }

    public void updateName(final ZoneClientExtension zce, final String tabName) {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                // The extension's component may sit nested inside a wrapper, hence the climb to
                // the top-level child.
                int i = LiveContent.super.indexOfComponent(getTopLevelChild(ExtensionMenuLoader.getExtensionComponent(zce)));
                if (i >= 0)
                    setExtendedTitleAt(i, zce.getZoneLabel(), zce.getNodeUid(), tabName);
            }
        });
    }

    public void updateTools() {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                for (int k = 0; k < getTabCount(); k++) {
                    // Assumes that zone manager panel k sits in tab k; only ZoneClientExtension
                    // panels that are wrapped get their header and banner text refreshed.
                    LiveZonePanel panel = server.getZoneManager().getPanel(k);
                    if (panel instanceof ZoneClientExtension) {
                        ZoneClientExtension client = (ZoneClientExtension)panel;
                        Component comp = getTopLevelChild(ExtensionMenuLoader.getExtensionComponent(panel));
                        if (comp instanceof ZoneWrapper) {
                            ZoneWrapper zw = (ZoneWrapper)comp;
                            zw.getZoneHeader().setText(client.getZoneLabel(), client.getNodeUid());
                            zw.getZoneBanner().setText(client.getZoneLabel(), client.getNodeUid());
                        }
                    }
                }
            }
        });
    }

    protected void close(int actualIndex) {
        // Negative indices and an empty zone manager are ignored; the zone manager does the actual
        // closing.
        if (actualIndex >= 0 && server.getZoneManager().getPanelCount() > 0) {
            LiveZonePanel panel = server.getZoneManager().getPanel(actualIndex);
            if (panel != null) {
                server.getZoneManager().closePanel(panel, false);
            }
        }
    }

    public void searchStart(ZoneClientExtension zc) {
        Skin.validateThread();
        // searchDepth counts searchStart calls not yet matched by searchEnd; searchEnd posts its
        // decrement to the event queue, so the decrement can land after searchEnd returns.
        searchDepth++;
        if (searchDepth == 1) {
        }
    }

    private void endSearch() {
        searchDepth--;
        if (searchDepth == 0) {
        }
    }

    public void searchEnd(ZoneClientExtension zc) {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                endSearch();
            }
        });
    }

}
