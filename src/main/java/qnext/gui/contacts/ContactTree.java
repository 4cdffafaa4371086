package qnext.gui.contacts;

import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceToolBox;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.ToolTip;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.Autoscroll;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import qnext.client.PeerConstants;
import qnext.client.dialog.AddPeerDialog;
import qnext.client.dialog.AlertDialog;
import qnext.client.events.BanEvent;
import qnext.client.events.FriendEvent;
import qnext.client.events.ProtocolEvent;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventAvatarChange;
import qnext.client.properties.PropertyHandler;
import qnext.client.properties.PropertyRegister;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.user.Account;
import qnext.client.user.AccountSource;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.NodeEvent;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneClientExtension;
import qnext.gui.contacts.popup.ContactPopupController;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Special subclass of InstanceTree to handle contact functionality.  In this code,
 * 'contact' and 'peer node' refer to the same thing.
 */
public class ContactTree extends InstanceTree implements PropertyHandler, GenericTreeModel.GenericTreeLock, Autoscroll, FocusListener {

    private static final boolean debugEnabled = false;

    /**
     * Starts empty and is replaced in the constructor by a one-element array holding the
     * GroupModel. Filtering, locking and showModelOfClass all walk this array.
     */
    private AbstractContactTreeModel[] groupModels = new AbstractContactTreeModel[0];
    /**
     * Null until setTreeModel runs. establishTreeLock and markNodesActive dereference it, so they
     * must not be called before then.
     */
    private GenericTreeModel treeModel = null;
    private QnextServerCore session = null;
    private ContactTreeMouseHandler mouseHandler;
    private ContactTreeCellRenderer cellRenderer;
    /**
     * Stays false until lockEstablished. Until then paintComponent draws nothing and runAddTask
     * and runFriendTask ignore requests.
     */
    private boolean ready = false;
    /**
     * processEvents returns at once while this is false.
     */
    private boolean eventsEnabled = false;
    /**
     * Drag autoscroll band: 20 pixels at the top and bottom, 8 pixels at the left and right of the
     * visible area.
     */
    private static final Insets autoscrollMargin = new Insets(20, 8, 20, 8);
    /**
     * Kept so that a dialog that is still open is shown again instead of a second one being
     * created.
     */
    private AddPeerDialog infoDialog = null;

    private SkinFrame skinFrame;
    private AvatarListeners thumbnails = new AvatarListeners();
    private ContactPopupController popupController = null;

    /**
     * Collected only while getToolTipText runs, then read by createToolTip.
     */
    private Icon tooltipIcon;
    private boolean tooltipActive;

    /**
     * Class Constructor
     */
    public ContactTree(QnextServerCore session, SkinFrame sf, ComponentTree t, FrameTree parent, Insets pad) {
        super(sf, t, parent, pad);

        // Uses the skin colour if one is defined, otherwise keeps the look-and-feel selection
        // colour.
        setSelectionBackground(session.skin.resolveColor("Contact.Selection", getSelectionBackground()));

        this.skinFrame = sf;
        this.session = session;
        this.mouseHandler = new ContactTreeMouseHandler(this);
        this.putClientProperty("JTree.lineStyle", "None");
        this.cellRenderer = new ContactTreeCellRenderer(this);
        ContactCellEditor contactCellEditor = new ContactCellEditor(this, this.cellRenderer);
        disableToggleByClass(PeerNodeClient.class);

        // Single selection is assumed by every getSelected* method, which reads only
        // getSelectionPath.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setRootVisible(false);
        setShowsRootHandles(true);

        // Register renderer and editor
        setCellRenderer(this.cellRenderer);
        setCellEditor(contactCellEditor);

        // Interrupting an edit, for example by changing the selection, commits the edit instead of
        // cancelling it.
        setInvokesStopCellEditing(true);
        addMouseMotionListener(mouseHandler);
        addMouseListener(mouseHandler);
        addTreeSelectionListener(mouseHandler);

        // Editing starts disabled. startEditing enables it for an explicit rename.
        setEditable(false);
        setConstantWidth(true);

        // Our mouse handler must run before the listeners that are already installed,
        // so take them off and put them back after it.
        MouseListener list[] = getMouseListeners();
        // mouseHandler, added above, is among the listeners taken off here. It therefore also ends
        // up after ContactMouseHandler.
        for (int x = 0; x < list.length; x++) {
            removeMouseListener(list[x]);
        }
        addMouseListener(new ContactMouseHandler(this));
        for (int x = 0; x < list.length; x++) {
            addMouseListener(list[x]);
        }

        // session is already assigned at this point, so the status bar gets the initial "none"
        // selection state.
        updateStatusBar();

        // Register for property changes
        PropertyRegister.add(this, this);

        ContactTreeKeyHandler keys = new ContactTreeKeyHandler(this);
        TreeKeyboardActivator activator = new TreeKeyboardActivator(this, keys);
        addKeyListener(activator);

        // Only one model is installed. The root category is hidden by setRootVisible(false), so
        // its children appear as top-level rows.
        groupModels = new AbstractContactTreeModel[1];
        DefaultMutableTreeNode tn = new DefaultMutableTreeNode(new ContactCategory("Root", 0));
        groupModels[0] = new GroupModel(this, sf, tn);
        setModel(groupModels[0]);

        addFocusListener(this);
    }

    public ContactPopupController getPopupController() {
        return popupController;
    }

    /**
     * The first matching type wins. Any other node type yields an empty string.
     */
    public String getStatusText(PeerNode node) {
        String out = "";
        if(node instanceof EmailPeerNode) {
            out = ((EmailPeerNode)node).getUniqueTag();
        }
        else if(node instanceof PeerNodeClient) {
            out = ((PeerNodeClient)node).getStateMessage();
            // An empty state message falls back to the skin's "online" text.
            if(out.length() ==0)
                out = session.skin.findStringTableEntry("account.status.online");
        }
        else if(node instanceof SubscriberNode) {
            SubscriberNode s = (SubscriberNode) node;
            PeerNodeSubscriber cs = s.getSubscriber();
            out = cs.getStateString();
        }
        return out;
    }

    public AvatarListeners getThumbnails() {
        return thumbnails;
    }

    /**
     * The width is left to the enclosing scroll pane, only the height is specified.
     *
     * @return
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        pref.width = 1;     // let scroll pane handle this, we specify height
        return pref;
    }


    /**
     * Repaint on focus changes so the selection is drawn in its focused or unfocused look.
     */
    public void focusGained(FocusEvent e) {
        repaint();
    }

    public void focusLost(FocusEvent e) {
        repaint();
    }

    private void refreshAccountPanel() {
        // Called on every resize of the parent. Any edit in progress is ended before the account
        // panel recomputes its status text.
        stopEditing();
        AccountController account = session.qnextApp.getAccountPanel();
        if(account !=null) {
            account.refreshStatusText();
        }
    }

    /**
     * Return the mouse handler bound to this tree
     *
     * @return Mouse handler
     */
    public ContactTreeMouseHandler getMouseHandler() {
        return mouseHandler;
    }

    /**
     * Return SkinFrame for this tree
     *
     * @return
     */
    protected SkinFrame getSkinFrame() {
        return skinFrame;
    }

    /**
     * Call during tooltip text processing to override the
     * default icon for this tooltip
     *
     * @param icon
     */
    protected void setTooltipIcon(Icon icon) {
        // Ignored outside getToolTipText, so a stray call cannot change the icon of the next
        // tooltip.
        if (tooltipActive) {
            tooltipIcon = icon;
        }
    }

    /**
     * Special version handling the tooltip icon
     *
     * @param event
     * @return
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        // The icon is reset before each lookup so that an icon from the previous row is not
        // reused. Only renderer code running inside super.getToolTipText can set it.
        tooltipActive = true;
        tooltipIcon = null;
        String text = super.getToolTipText(event);
        tooltipActive = false;

        // an empty tooltip is reported as no tooltip
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return null;
        }

        return text;
    }

    /**
     * Special version which shows the icon collected while resolving the tooltip text.
     *
     * @return
     */
    @Override
    public JToolTip createToolTip() {
        // Assumes InstanceToolBox returns the skin's ToolTip type. A null icon shows a tooltip
        // without an icon.
        ToolTip tip = (ToolTip) InstanceToolBox.setToolTip(session.skin, InstanceToolBox.createToolTip(this));
        tip.setIcon(tooltipIcon);
        return tip;
    }

    /**
     *  Try to resolve the nodeText for the tree node.
     *
     * @param value
     * @return
     */
    public String getNodeText(Object value) {
        // Follows the same rule as tooltips: a null or empty text is reported as null.
        String s = cellRenderer.renderer.getText(value);
        if(s==null) return null;
        if(s.length()==0) return null;
        return s;
    }

    protected static boolean isLeftClick(MouseEvent event) {
        // A left press that the platform also reports as a popup trigger is not counted as a left
        // click.
        return ((!event.isPopupTrigger()) && SwingUtilities.isLeftMouseButton(event));
    }

    /**
     * What are the autoscroll margins?
     *
     * @return
     */
    public Insets getAutoscrollInsets() {
        // Autoscroll insets are measured from the component edges. Because the tree is taller than
        // its viewport, the distance to the visible edges is added. Example: visible y=100,
        // height=200, tree height=500 gives top 120 and bottom 500-100-200+20=220, which is 20
        // pixels inside the visible area on both sides.
        Rectangle visibleRect = this.getVisibleRect();
        Dimension size = this.getSize();
        return new Insets(visibleRect.y + autoscrollMargin.top,
                visibleRect.x + autoscrollMargin.left,
                size.height - visibleRect.y - visibleRect.height + autoscrollMargin.bottom,
                size.width - visibleRect.x - visibleRect.width + autoscrollMargin.right);
    }

    /**
     * Provide Autoscroll for Tree
     *
     * @param p
     */
    public void autoscroll(Point p) {
        // Without an enclosing scroll pane there is nothing to scroll, so the call does nothing.
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (scrollPane != null) {
            JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
            JScrollBar vertical = scrollPane.getVerticalScrollBar();
            Rectangle visibleRect = this.getVisibleRect();
            // Each call moves at most one unit step per axis. Repeated calls during the drag keep
            // scrolling.
            if (p.x <= visibleRect.x + autoscrollMargin.left) {
                horizontal.setValue(horizontal.getValue() - horizontal.getUnitIncrement(-1));
            }
            if (p.y <= visibleRect.y + autoscrollMargin.top) {
                vertical.setValue(vertical.getValue() - vertical.getUnitIncrement(-1));
            }
            if (p.x >= visibleRect.x + visibleRect.width - autoscrollMargin.right) {
                horizontal.setValue(horizontal.getValue() + horizontal.getUnitIncrement(1));
            }
            if (p.y >= visibleRect.y + visibleRect.height - autoscrollMargin.bottom) {
                vertical.setValue(vertical.getValue() + vertical.getUnitIncrement(1));
            }
        }
    }

    /**
     * A null icon announces a cleared avatar.
     */
    private void sendAvatarChange(Icon icon) {
        ClientEventAvatarChange ev = new ClientEventAvatarChange(icon);
        ClientEvent event = new ClientEvent(session.getActiveUid(), 0, ClientEvent.CLIENT_EVENT_AVATAR_CHANGE, ev);
        session.getEventPump().enqueue(event);
    }

    /**
     * Try to set account avatar from file specified.
     *
     * @param file File containing avatar
     * @return true if the file is an image file, false otherwise
     */
    public boolean setAvatarFromFile(File file) {
        // Try to load image
        String type = FileTools.getExtension(file);
        if (ImageTools.isImageFile(type)) {

            ImageIcon small, med, large;
            GIFIcon thumbnail = null;
            byte[] imgData;

            imgData = FileTools.readFile(file.getAbsolutePath());

            // GIFs are detected from the file content, not the extension. Their thumbnails are
            // scaled from the first frame.
            if (GIFIcon.isGIF(imgData)) {
                GIFIcon gif = new GIFIcon(imgData, 120, 96);
                // only animated gifs are kept as they are
                if (gif.isAnimated()) {
                    thumbnail = gif;
                }
                Image image = gif.getFirstFrame();

                // The three sizes keep the same 5:4 ratio, and each is half the next: 30x24,
                // 60x48, 120x96.
                small = ImageTools.createThumbnail(image, 30, 24);
                med = ImageTools.createThumbnail(image, 60, 48);
                large = ImageTools.createThumbnail(image, 120, 96);

            } else {

                small = ImageTools.createThumbnail(file, 30, 24);
                med = ImageTools.createThumbnail(file, 60, 48);
                large = ImageTools.createThumbnail(file, 120, 96);
            }

            // If any size fails, nothing is stored or broadcast.
            if (small == null || med == null || large == null) {
                return true;
            }

            // Update account avatars
            String uid = Integer.toString(session.getAccountManager().getCurrentId());

            // The order is: store the images, update the web avatar, notify local listeners,
            // refresh the display, then broadcast to peers.
            PeerDescriptionLookup.setImage(uid, small, med, large, thumbnail, null);
            PeerDescriptionLookup.updateWebAvatar(session);
            sendAvatarChange(med);

            // update the thumbnail
            thumbnails.notifyAvatarChanged();

            invalidate();
            session.refreshAccountAvatar();

            Account account = session.getAccountManager().getCurrentEntry();
            account.broadcastToPeers(true);
            return true;
        }
        return false;
    }

    /**
     * Returns the session
     *
     * @return
     */
    protected QnextServerCore getSession() {
        return session;
    }

    /**
     * Returns the class of the active model
     *
     * @return
     */
    protected Class getModelClass() {
        return getModel().getClass();
    }

    /**
     * Apply filter to all models for this tree
     *
     * @param event
     */
    public void applyToModels(ContactFilter event) {
        for (int x = 0; x < groupModels.length; x++) {
            groupModels[x].handleEvent(event);
        }
    }

    /**
     * Set active model
     *
     * @param modelClass
     */
    protected void showModelOfClass(final Class modelClass) {
        // The check runs on the calling thread, but the switch runs later. If no model has the
        // class, the model stays unchanged.
        if (getModel().getClass() == modelClass) {
            return;
        }

        Toolbox.invokeLater(new Runnable() {
            public void run() {
                for (int x = 0; x < groupModels.length; x++) {
                    if (groupModels[x].getClass() == modelClass) {
                        // unlock is only called after the model has been installed in the tree.
                        setModel(groupModels[x]);
                        groupModels[x].unlock();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Shows the model at the given index of the tree's models; other values are ignored.
     *
     * @param mode
     */
    public void setMode(int mode) {
        if (mode >= 0 && mode < groupModels.length) {
            showModelOfClass(groupModels[mode].getClass());
        }
    }

    /**
     * Stops editing, forwards the lock to all models and marks the tree ready.
     *
     * @param node
     */
    public synchronized void lockEstablished(Object node) {
        // Synchronized on the tree, like setTreeModel and establishTreeLock. ready becomes true
        // only after every model has the lock, so painting starts after that.
        stopEditing();
        for (int x = 0; x < groupModels.length; x++) {
            groupModels[x].lockEstablished(node);
        }
        ready = true;
    }

    /**
     * Return the tree model set into this tree.
     *
     * @return
     */
    protected GenericTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Invalidate the renderer cache before updating the size.
     */
    @Override
    public void updateSize() {
        // Cached cell sizes come from the renderer, so they must be discarded before the layout is
        // recomputed.
        cellRenderer.renderer.clearContactCache();
        super.updateSize();
    }

    /**
     * Sets the 'showAlways' flag for all group children to false.
     */
    public void clearShowAlways() {
        Account account = session.getAccountManager().getCurrentEntry();
        ArrayList list = account.getPeers().getGroupChildren();
        for (int x = 0; x < list.size(); x++) {
            PeerNode child = (PeerNode) list.get(x);
            child.setShowAlways(false);
        }
    }

    /**
     *  Establish a lock on the current tree model.
     */
    public void establishTreeLock() {
        // Requires setTreeModel to have run first, otherwise treeModel is null.
        synchronized (this) {
            treeModel.establishLock(this, null);
        }
    }

    /**
     * Gets the contact tree drop target for this tree
     *
     * @return Return the drop target
     */
    public ContactTreeDropTarget getContactDropTarget() {
        // The cast holds only after setTreeModel has installed a ContactTreeDropTarget.
        return (ContactTreeDropTarget) getDropTarget();
    }

    /**
     * Mutator - Sets the model for a contact tree.
     *
     * @param model Generic tree model that is being set into tree
     */
    public synchronized void setTreeModel(GenericTreeModel model) {
        // Each call installs a new drop target and transfer handler and adds another resize
        // listener to the parent. The tree must already sit inside a JScrollPane, or the policy
        // call below fails.
        this.treeModel = model;

        cellRenderer.refreshRenderer();

        // Allow DnD
        setDropTarget(new ContactTreeDropTarget(session, this));
        setTransferHandler(new PeerTransferHandler(this));

        // The lock is requested only after the renderer and drag-and-drop are set up for the new
        // model.
        this.treeModel.establishLock(this, null);

        // no horizontal scrollbar on the contact list
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        Component parent = getParent();
        if (parent != null) {
            parent.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    refreshAccountPanel();
                }

            });
        }
    }

    /**
     * Reveal the zone in the active model.
     */
    public void updateNode(Zone zone) {
        ((AbstractContactTreeModel) getModel()).revealNode(zone);
    }

    /**
     * Called to process node events.
     */
    public void processEvents() {
        // Each call dispatches at most one event: the first unprocessed one, across nodes in list
        // order. When every event is processed, all are reset and the method recurses once. The
        // recursion ends because after the reset a non-null event is unprocessed, and with no
        // non-null events purge stays false.
        if (!eventsEnabled) {
            return;
        }

        Account account = session.getAccountManager().getCurrentEntry();
        ArrayList nodes = account.getPeers().getFilteredNodes(true, true, false, false, false, false, false);

        // dispatch the first unprocessed event
        for (int x = 0; x < nodes.size(); x++) {
            // The filtered list is assumed to hold only PeerNodeClient instances.
            PeerNodeClient node = (PeerNodeClient) nodes.get(x);

            int max = node.event.size();
            for (int y = 0; y < max; y++) {
                NodeEvent event = node.event.get(y);
                if (event == null) {
                    continue;
                }
                if (event.getEventProcessed()) {
                    continue;
                }

                // The event is marked before it is dispatched, so a re-entrant call from the
                // handler moves on to the next event.
                node.event.setProcessed(event, true);
                session.notifyNodeEvent(node, event);

                return;
            }
        }

        // all events were processed: reset them and start over
        boolean purge = false;
        for (int x = 0; x < nodes.size(); x++) {
            PeerNodeClient node = (PeerNodeClient) nodes.get(x);

            int max = node.event.size();
            for (int y = 0; y < max; y++) {
                NodeEvent event = node.event.get(y);
                if (event == null) {
                    continue;
                }
                node.event.setProcessed(event, false);
                purge = true;
            }
        }

        if (purge) {
            processEvents();
        }
    }

    /**
     * Is this tree ready to display itself.
     *
     * @see #lockEstablished(Object)
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Handle graphic update.  Prevents the tree from drawing before it is ready.
     *
     * @param g
     */
    @Override
    protected void paintComponent(Graphics g) {
        if (!ready) {
            return;
        }
        super.paintComponent(g);
    }

    /**
     * Build a state string for this node
     *
     * @return
     */
    public String buildSelectionState() {
        // Produces values such as "SelectedFriend=online.external". The possible suffixes are
        // none, ban, group, online, visitor and offline. getSelectedNode only returns
        // PeerNodeClient or SubscriberNode selections, so any other selected node reads as none.
        String name = "SelectedFriend=";
        PeerNode node = getSelectedNode();
        PeerEntry entry = getSelectedBanEntry();
        if (node == null) {
            if (entry == null) {
                name += "none";
            } else {
                name += "ban";
            }
        } else {
            if (node.isGroup()) {
                name += "group";
            } else if (node.isOnline()) {
                if (node.isKnownPeer()) {
                    name += "online";
                } else {
                    name += "visitor";
                }
            } else {
                name += "offline";
            }

            if (node instanceof SubscriberNode) {
                name += ".external";
            }
        }
        return name;
    }

    /**
     * A change has occurred. Update the status bar to reflect it.
     */
    public void updateStatusBar() {
        if (session == null) {
            return;
        }
        if (session.skin == null) {
            return;
        }
        session.skin.performStateAction(buildSelectionState());
    }

    /**
     * Display properties for selected node.
     *
     * @param owner
     */
    public void handle(Component owner) {
        // The owner argument is not used. The request goes through the same path as the menu
        // action.
        performAction("properties");
    }

    /**
     * Can properties be shown for the current selection.
     *
     * @param owner
     */
    public boolean isAvailable(Component owner) {
        // Containers, peer and external clients, banned entries and friend entries all allow
        // properties.
        PeerNode selected = getSelectedPeerNode(false);
        if (selected != null) {
            if (selected.isContainer()) {
                return true;
            }
            if (selected.isPeerClient() || selected.isExternalClient()) {
                return true;
            }
        }

        // can always show properties for banned peer
        PeerEntry ban = getSelectedBanEntry();
        if (ban != null) {
            return true;
        }

        return getSelectedFriend() != null;
    }

    protected static final String ACTION_NEW = "new";
    protected static final String ACTION_RECEIVE = "receive";
    protected static final String ACTION_FRIEND = "remove";
    protected static final String ACTION_BAN = "ban";
    protected static final String ACTION_RENAME = "rename";
    protected static final String ACTION_PROPERTIES = "properties";
    protected static final String ACTION_EVENT = "event";
    protected static final String ACTION_CONNECT = "reconnect";
    protected static final String ACTION_DISCONNECT = "disconnect";

    /**
     * Perform indicated operation on the current selection.
     *
     * @param command Common add/remove/edit operation
     */
    public void performAction(String command) {
        // All selections are read up front. Only the one matching the selected row's user object
        // is non-null.
        PeerNodeClient selectedClient = getSelectedPeerClient();
        PeerEntry selectedBanEntry = getSelectedBanEntry();
        PeerNode selectedNode = getSelectedPeerNode(false);
        PeerNodeEntry selectedFriend = getSelectedFriend();

        // Every branch except ACTION_EVENT starts a ContactMenuWorker, which does nothing until
        // the tree is ready. Unknown commands are ignored.
        if (command.equals(ACTION_NEW)) {
            runAddTask(null, selectedClient, selectedBanEntry, ContactPopupMenus.addFriend);
        } else if (command.equals(ACTION_RECEIVE)) {
            runAddTask(null, selectedClient, selectedBanEntry, ContactPopupMenus.receiveItem);
        } else if (command.equals(ACTION_FRIEND)) {
            runAddTask(null, selectedClient, selectedBanEntry, ContactPopupMenus.removeItem);
        } else if (command.equals(ACTION_BAN)) {
            runAddTask(null, selectedClient, selectedBanEntry, ContactPopupMenus.blockUser);
        } else if (command.equals(ACTION_RENAME)) {
            runAddTask(null, selectedClient, selectedBanEntry, ContactPopupMenus.renameItem);
        } else if (command.equals(ACTION_CONNECT)) {
            runAddTask(null, selectedClient, selectedBanEntry, ContactPopupMenus.reconnect);
        } else if (command.equals(ACTION_DISCONNECT)) {
            runAddTask(null, selectedClient, selectedBanEntry, ContactPopupMenus.reconnect);
        } else if (command.equals(ACTION_PROPERTIES)) {
            // A selected friend entry takes precedence over the node.
            if (selectedFriend != null) {
                runFriendTask(selectedFriend, ContactPopupMenus.properties);
            } else {
                runAddTask(null, selectedNode, selectedBanEntry, ContactPopupMenus.properties);
            }
        } else if (command.equals(ACTION_EVENT)) {
            processEvents();
            return;
        }
    }


    /**
     * Notify caller that node has just been selected.  Shows the properties dialog for
     * a selected entry.
     *
     * @param node newly selected node
     */
    protected void notifyNodeSelected(DefaultMutableTreeNode node) {
        // Assumes a PeerNodeEntry always sits directly under a PeerNodeClient tree node, because
        // the parent's user object is cast without a check.
        if (node == null) {
            return;
        }
        if (node.getUserObject() instanceof PeerNodeEntry == false) {
            return;
        }
        DefaultMutableTreeNode treeParent = (DefaultMutableTreeNode) node.getParent();
        if (treeParent == null) {
            return;
        }

        PeerNodeEntry peerEntry = (PeerNodeEntry) node.getUserObject();
        PeerNodeClient peerParent = (PeerNodeClient) treeParent.getUserObject();
        session.showPropertiesDialog(peerParent, peerEntry, null);
    }

    /**
     * Start a worker for the given action on the given nodes.
     *
     * @param action
     * @param node
     * @param ban
     */
    protected void runAddTask(PeerNode group, PeerNode node, PeerEntry ban, int action) {
        // Requests made before lockEstablished are dropped silently, not queued.
        if (!isReady()) {
            return;
        }
        (new ContactMenuWorker(this, group, node, ban, null, action)).start();
    }

    /**
     * Start a worker for the given action on a friend entry.
     *
     * @param friend
     * @param action
     */
    protected void runFriendTask(PeerNodeEntry friend, int action) {
        if (!isReady()) {
            return;
        }
        (new ContactMenuWorker(this, null, null, null, friend, action)).start();
    }

    /**
     * Enables editing and starts editing at the given path.
     *
     * @param path
     */
    private void startEditing(TreePath path) {
        // Goes to the superclass because this class's own startEditingAtPath does nothing. Editing
        // stays enabled afterwards.
        setEditable(true);
        super.startEditingAtPath(path);
    }

    /**
     * Start edit on edt
     */
    public void startEditingOnEdt(final TreePath path) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                startEditing(path);
                ((ContactCellEditor) getCellEditor()).selectAllText();
                repaint();
            }
        });
    }

    /**
     * Selects the given node, makes it visible and starts editing it.
     *
     * @param node
     * @return true if the node was found
     */
    public boolean selectNode(PeerNode node) {
        // Assumes the active model is a GroupModel. A null node is reported as not found without a
        // search.
        AbstractContactTreeModel model = (GroupModel) getModel();

        DefaultMutableTreeNode tn = (node == null) ? null : model.findNodeByUserObject(model.rootNode, node);

        if (tn != null) {
            TreePath path = new TreePath(tn.getPath());
            setSelectionPath(path);
            makeVisible(path);
            startEditingOnEdt(path);
        }

        return tn != null;
    }

    /**
     * Can the node at this path be edited
     *
     * @param path
     * @return
     */
    public boolean isEditablePath(TreePath path) {
        // Rules: external clients need rename support from their client, built-in groups and
        // containers are never editable, and banned entries always are.
        if (path == null) {
            return false;
        }
        Object o = path.getLastPathComponent();
        if (o instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
            if (node.getUserObject() instanceof PeerNode) {
                PeerNode peer = (PeerNode) node.getUserObject();
                if (peer.isExternalClient()) {
                    SubscriberNode ext = (SubscriberNode) peer;
                    PeerNodeSubscriber cs = ext.getSubscriber();
                    if (!cs.getClient().hasUserRename()) {
                        return false;
                    }
                }
                // built-in groups cannot be edited
                if (peer.isGroup()) {
                    if ((peer.getAttributes() & PeerNode.BLOCKDELETE) != 0) {
                        return false;
                    }
                }
                return !peer.isContainer();
            }
            if (node.getUserObject() instanceof PeerEntry) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override JTree editing
     *
     * @param path
     */
    @Override
    public void startEditingAtPath(TreePath path) {
        // Does nothing, so callers of this public method cannot start editing. Only the private
        // startEditing reaches JTree.
        return;
    }

    /**
     * Updates the last event time of the online nodes with this uid and resorts them
     *
     * @param uid
     */
    public void markNodesActive(int uid) {
        // Only sorted accounts are resorted. Offline instances keep their old event time.
        Account account = session.getAccountManager().getCurrentEntry();

        if (!account.isSorted()) {
            return;
        }

        ArrayList nodes = account.getPeers().getNodesByUid(uid);
        for (int x = 0; x < nodes.size(); x++) {
            PeerNode node = (PeerNode) nodes.get(x);
            if (!node.isOnline()) {
                continue;
            }

            node.setLastEventTime(System.currentTimeMillis());
            getTreeModel().resortNode(node.getNode());
        }
    }

    /**
     * Recursive check for a known, online peer client in this sub-tree.
     *
     * @param peer
     * @return
     */
    private boolean hasKnownOnlineDescendant(PeerNode peer) {
        // Despite the name, the node itself also counts. Children are checked first and the node
        // last.
        for (int x = 0; x < peer.getChildCount(); x++) {
            if (hasKnownOnlineDescendant(peer.getChildAt(x))) {
                return true;
            }
        }
        if (!peer.isPeerClient()) {
            return false;
        }
        if (!peer.isOnline()) {
            return false;
        }
        return (peer.isKnownPeer());
    }

    /**
     * Confirm security alert
     *
     * @return index of the selected button
     */
    public static int confirmSecurityAlert(QnextServerCore session, String message) {

        // Returns the index of the chosen option, 0 for continue and 1 for cancel. Callers proceed
        // only on 0, so any other result counts as cancel.
        String options[] = new String[2];
        options[0] = session.skin.findStringTableEntry("alert.continue");
        options[1] = session.skin.findStringTableEntry("alert.cancel");

        JFrame frame = session.getFrame();
        // The dialog is owned by the active window when it is a JFrame. Otherwise it falls back to
        // the main frame.
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (activeWindow instanceof JFrame) {
            frame = (JFrame) activeWindow;
        }

        return AlertDialog.doAlert(session,
                Skin.findImage("Common.Warning"),
                "notify",
                frame,
                session.skin.findStringTableEntry("alert.for.security.reasons"),
                message,
                options,
                1
        );
    }


    /**
     * Use the same dialog and format but with a given title; returns the index of the
     * selected button
     */
    public int confirmAlert(QnextServerCore qsession, String message, String title) {

        // Same as confirmSecurityAlert, but with the caller's title and the session passed in, not
        // the field.
        String options[] = new String[2];
        options[0] = qsession.skin.findStringTableEntry("alert.continue");
        options[1] = qsession.skin.findStringTableEntry("alert.cancel");

        JFrame frame = qsession.getFrame();
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (activeWindow instanceof JFrame) {
            frame = (JFrame) activeWindow;
        }

        return AlertDialog.doAlert(qsession,
                Skin.findImage("Common.Warning"), "notify",
                frame,
                title,
                message,
                options,
                1
        );
    }

    /**
     * Clears the avatar of the node and notifies about the change.
     *
     * @param node
     */
    public void refreshAvatar(PeerNode node) {
        // All five image slots for the node's uid are set to null before listeners and peers are
        // told.
        if (node == null) {
            return;
        }

        PeerDescriptionLookup.setImage(Integer.toString(node.getUID()), null, null, null, null, null);
        PeerDescriptionLookup.updateWebAvatar(session);

        sendAvatarChange(null);

        thumbnails.notifyAvatarChanged();
        session.refreshAccountAvatar();

        Account account = session.getAccountManager().getCurrentEntry();
        account.getPeers().getTreeModel().nodeChanged(node.getNode());

        // let contacts know about the change
        account.broadcastToPeers(true);
    }

    /**
     * Remove an account source from account and store
     *
     * @param source
     */
    public boolean removeEntry(AccountSource source) {
        // The container list and the configuration are only touched when the exporter actually
        // removed the source.
        boolean status = session.getAccountManager().getCurrentEntry().getEmailAccounts().removeAccount(source);
        if (status) {
            session.getAccountManager().getCurrentEntry().getContainers().removeNode(source);
            session.notifyConfigChanged();
        }
        return status;
    }

    /**
     * Remove a node that has no children.
     *
     * @param node Node to be removed
     * @return false if the node has children
     */
    public boolean removeNode(PeerNode node, boolean postNotification) {
        // refuse to remove nodes which have children
        int count = node.getChildren().length;
        // Refuses any node with children. Once that check passes it returns true, whatever
        // removeNodeInternal reports.
        if (count > 0) {
            return false;
        }

        // indicate we're doing a batch display update
        session.getConfigSyncManager().suspend();

        // The models drop their lock on the node before it is removed. The finally block ends the
        // batch even if removal throws.
        try {
            for (int x = 0; x < groupModels.length; x++) {
                groupModels[x].lockLost(node);
            }
            removeNodeInternal(node, postNotification, false, true);
        } finally {
            // indicate we've ended display updates for this batch
            session.getConfigSyncManager().resume();
        }
        return true;
    }

    /**
     * Remove contact.
     *
     * @param node                     Node to be removed
     * @param postNotification         tell other peers
     * @param block                    remove all nodes with this uid
     * @param displayMultiPeerWarnings ask for confirmation before removing all nodes
     * @return
     */
    public boolean removeContact(PeerNode node, boolean postNotification, boolean block, boolean displayMultiPeerWarnings) {
        // do not remove null
        if (node == null) {
            // A null node and system groups are rejected before anything is removed.
            return false;
        }

        // This is a system group
        if ((node.getAttributes() & PeerNode.BLOCKDELETE) != 0) {
            return false;
        }

        if (block == false) {
            // A single removal asks for confirmation unless the node is an email client, and it
            // restarts the peer connection.
            return removeNodeInternal(node, postNotification, !node.isEmailClient(), true);
        } else {
            ArrayList nodes = session.getAccountManager().getCurrentEntry().getPeers().getNodesByUid(node.getUID());
            // The warning is shown once for all instances. Declining removes none of them.
            if (nodes.size() > 0 && displayMultiPeerWarnings) {
                String format = session.skin.findStringTableEntry("node.removing");
                String message = Toolbox.replaceAll(format, "%1", node.getName());
                String title = session.skin.findStringTableEntry("alert.remove.contact");
                if (confirmAlert(session, message, title) != 0) {
                    return false;
                }
            }

            // Only known-peer instances are removed, and without notifying peers. The first
            // failure stops the loop and leaves later instances in place.
            for (int x = 0; x < nodes.size(); x++) {
                PeerNode child = (PeerNode) nodes.get(x);
                if (!child.isKnownPeer()) {
                    continue;
                }
                if (removeNodeInternal(child, false
                        , false, true) == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Remove node from tree model.  Prompt for cancel is optional.
     *
     * @param node             Node to be removed
     * @param postNotification tell other peers
     * @param confirm          prompt for cancel
     * @return success or failure
     */
    private boolean removeNodeInternal(PeerNode node, boolean postNotification, boolean confirm, boolean reconnect) {
        // Removing the node from the tree and asking for confirmation come after the system-group
        // check. Cancelling the prompt leaves everything unchanged.
        if (node == null) {
            return false;
        }

        // This is a system group
        if ((node.getAttributes() & PeerNode.BLOCKDELETE) != 0) {
            return false;
        }

        PeerNode parent = node.getParent();
        PeerNode container = node.getContainer();

        if (confirm) {
            String format = session.skin.findStringTableEntry("node.removing");
            String message = Toolbox.replaceAll(format, "%1", node.getName());
            String title = session.skin.findStringTableEntry("alert.remove.contact");
            if (confirmAlert(session, message, title) != 0) {
                return false;
            }
        }

        NodeTreeManager peers = session.getAccountManager().getCurrentEntry().getPeers();

        if (parent != null) {
            peers.removeChild(parent, node);
        }

        if (node.isPeerClient() && reconnect) {
            session.startReconnect(node);
        }

        // no instance of the node is left in the tree
        PeerNode otherInstance = peers.findNodeByUid(node.getUID());
        // Only when no instance with this uid is left is the removal announced. For an email
        // contact, the reason is recorded on the account source found from the grandparent node.
        if (otherInstance == null) {
            session.notifyNodeRemoved(node.getUID());
            if (node.isEmailClient() && parent != null) {
                AccountSource source = session.getAccountManager().getCurrentEntry()
                        .getEmailAccounts().findAccount(parent.getParent());
                if (source != null) {
                    String email = ((EmailPeerNode) node).getUniqueTag();
                    source.hideEntry(node.getName(), email);
                }
            }
        }

        // Send Message to Peers
        if (postNotification) {
            // Group notifications read the container, so a group must have one when
            // postNotification is true.
            if (node.isGroup()) {
                if (container.isExternalProtocol()) {
                    session.peerEventHandler.postEvent(new ProtocolEvent(container.getUID(), ProtocolEvent.PROTOCOL_GROUP_REMOVED, node.getName()));
                } else if (container.isEmailContainer()) {
                    session.peerEventHandler.postEvent(new FriendEvent(node.getName(), node.getUID(), FriendEvent.GROUP_REMOVED, container));
                } else {
                    session.peerEventHandler.postEvent(new FriendEvent(node.getName(), node.getUID(), FriendEvent.GROUP_REMOVED));
                }
            } else {
                session.peerEventHandler.postEvent(new FriendEvent(node.getUID(), FriendEvent.FRIEND_REMOVED));
            }
        }
        return true;
    }

    /**
     * Add node to a group in the model.
     *
     * @param parent        Parent to add as a child to
     * @param name          Display name of node
     * @param uid           Unique Identifier
     * @param sendNotifyMsg Generate notification message
     * @return true if another instance existed, else the result of the IP refresh
     */
    public boolean addFriend(PeerNode parent, String name, int uid, boolean sendNotifyMsg) {
        // A null parent means the "General" group under the friends node, or the friends node
        // itself when that group is missing.
        Account account = session.getAccountManager().getCurrentEntry();
        NodeTreeManager peers = account.getPeers();

        if (parent == null) {

            String id = "General";
            parent = peers.getFriendsNode().findGroup(id);

            // fall back to the friends node if there is no default group
            if (parent == null) {
                parent = peers.getFriendsNode();
            }
        }

        // can only add one of each to a given group.
        if (parent.findChild(uid) != null) {
            return false;
        }

        boolean status = false;

        // See if there are any other instances of this user in the tree.
        PeerNode copy = peers.findNodeByUid(uid);
        if (copy != null) {
            status = true;
        }

        PeerNode node;
        boolean tempUID = EmailPeerNode.isTempUid(uid);
        if (tempUID == false) {
            node = peers.createNode(name, uid, 22, true);
        } else {
            node = peers.createNode(name, uid, 4, true);
        }

        // Temporary uids never refresh the IP, and they skip the peer messaging below.
        if (copy == null && tempUID == false) {
            status = ((PeerNodeClient) node).refreshIP(session);
        }
        account.getPeers().addChild(parent, node);
        // A link made before the add left an interim node under Limbo and a visitor's copy under
        // Anonymous, both without zone rights and ahead of the friend in the node list; they go,
        // so his zone list and Browse reach the friend.
        peers.removeChildNode(uid);
        PeerNode visitor = peers.getAnonymousNode().findChild(uid);
        if (visitor != null) {
            peers.removeChild(peers.getAnonymousNode(), visitor, false);
        }
        // Set after the add: addChild makes the node share the record of an existing instance
        // (a visitor, say), which would otherwise leave the new friend unknown. The list may
        // have placed the node by the flag it had when added, so it is placed again.
        node.setKnownPeer(true);
        peers.getTreeModel().resortNode(node.getNode());
        session.notifyNodeAdded(uid);

        if (tempUID == false) {
            // Send Message to Peers
            PeerNode peerNode = session.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
            if (sendNotifyMsg) {
                if (peerNode != null)
                    peerNode.threads.shutdownThreads(true, true, true);

                session.startReconnect(node);
            } else if (peerNode.isKnownPeer() == true) {
                PeerThread pThread = peerNode.threads.getActiveThread();
                if (pThread != null) {
                    pThread.requestContactList(false);
                }
            }
        }

        // The add event is posted for every added node, including those with temporary uids and
        // those added with sendNotifyMsg false.
        session.peerEventHandler.postEvent(new FriendEvent(node.getUID(), FriendEvent.FRIEND_ADDED));
        return status;
    }

    /**
     * Get the name of a new group, as defined by the skin
     *
     * @return
     * @param parent parent of new group
     */
    private String newGroupName(PeerNode parent) {
        session.getAccountManager().getCurrentEntry();
        // Appends "(n)" with no space, starting at 2. Example: if the name and name(2) exist,
        // name(3) is returned. The loop ends because the parent has finitely many groups.
        String name = session.skin.findStringTableEntry("friend.new.group");
        if (parent.findGroup(name) == null) {
            return name;
        }
        int suffix = 2;
        while (true) {
            String candidate = name + "(" + suffix + ")";
            if (parent.findGroup(candidate) == null) {
                return candidate;
            }
            suffix += 1;
        }
    }

    /**
     * Create a new top-level group.
     */
    public void addGroup() {
        Account account = session.getAccountManager().getCurrentEntry();
        PeerNode friends = account.getPeers().getFriendsNode();
        addGroupNode(friends, false);
    }

    /**
     * Create a new group under the given parent.
     *
     * @param isStatic
     * @param parent   Group to add child to
     */
    public void addGroupNode(PeerNode parent, boolean isStatic) {
        Account account = session.getAccountManager().getCurrentEntry();

        String id = newGroupName(parent);
        PeerNode node = new PeerNode(account.getPeers(), id, PeerConstants.UID_PEER_GROUP, 6);
        // showAlways keeps the new group visible while it is still empty.
        node.setShowAlways(true);

        node.setStatic(isStatic);

        account.getPeers().addChild(parent, node);
        if (parent.isEmailContainer()) {
            session.peerEventHandler.postEvent(new FriendEvent(node.getName(), node.getUID(), FriendEvent.GROUP_ADDED, node));
        } else {
            session.peerEventHandler.postEvent(new FriendEvent(node.getName(), node.getUID(), FriendEvent.GROUP_ADDED));
        }
    }

    /**
     * Create a new group, if it doesn't already exist.
     *
     * @param showAlways Always show group, even if empty
     * @param name       group name.
     * @param parent     parent group to add to
     */
    public boolean addGroupWithName(PeerNode parent, String name, boolean showAlways, boolean editOnInsert, boolean notify, boolean builtin) {
        NodeTreeManager peers = session.getAccountManager().getCurrentEntry().getPeers();

        // Returns false, with no event, when the parent already has a group of that name.
        if (parent.findGroup(name) != null) {
            return false;
        }

        int type = 6;
        if (parent.isExternalProtocol()) {
            type |= PeerNode.PROTOCOL_GROUP;
        }

        PeerNode node = new PeerNode(peers, name, PeerConstants.UID_PEER_GROUP, type);

        // groups of an external protocol carry the protocol id
        if (parent.isExternalProtocol()) {
            // Assumes a parent with an external protocol is an ExternalNode whose subscriber is a
            // ClientSubscriber.
            ExternalNode ext = (ExternalNode) parent;
            ClientSubscriber sub = (ClientSubscriber) ext.getSubscriber();
            node.setProtocolID(sub.getIdentifier());
        }

        if (builtin) {
            node.setAttributes(node.getAttributes() | PeerNode.BLOCKDELETE | PeerNode.EIM_MARKED_AS_ROOT);
        }

        node.setShowAlways(showAlways);
        node.setEditOnInsert(editOnInsert);

        peers.addChild(parent, node);
        if (notify) {
            if (parent.isExternalProtocol()) {
                session.peerEventHandler.postEvent(new ProtocolEvent(parent.getUID(), ProtocolEvent.PROTOCOL_GROUP_ADDED, node.getName()));
            } else if (parent.isEmailContainer()) {
                session.peerEventHandler.postEvent(new FriendEvent(node.getName(), node.getUID(), FriendEvent.GROUP_ADDED, node));
            } else {
                session.peerEventHandler.postEvent(new FriendEvent(node.getName(), node.getUID(), FriendEvent.GROUP_ADDED));
            }
        }
        return true;
    }

    /**
     * Remove a peer from the banned list.
     *
     * @param ban
     */
    public void unbanContact(PeerEntry ban) {
        session.getAccountManager().getCurrentEntry().getBanned().removeBan(ban.getUID());
        session.peerEventHandler.postEvent(new BanEvent(ban.getUID(), BanEvent.BAN_REMOVED));
    }

    /**
     * Shows the info dialog of the given peer
     */
    public void openInfoDialog(final PeerNode node, final JFrame frame) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                // While a dialog is open it is brought up again, and the node argument is then
                // ignored.
                if (infoDialog != null && infoDialog.isOpen()) {
                    infoDialog.show();
                } else {
                    infoDialog = new AddPeerDialog(session, node, frame);
                    infoDialog.show();
                }
            }
        });
    }

    /**
     * Ban a peer, optionally asking for confirmation.
     *
     * @param client
     */
    public void banPeer(PeerNodeClient client, boolean confirm) {
        if (client == null) {
            return;
        }

        // This happens before the confirmation, so the time stays reset even if the user cancels.
        client.setLastEventTime(0);

        if (confirm) {
            String format = session.skin.findStringTableEntry("node.banning");
            String message = Toolbox.replaceAll(format, "%1", client.getName());
            String title = session.skin.findStringTableEntry("alert.ban.contact");
            if (confirmAlert(session, message, title) != 0) {
                return;
            }
        }

        // add to ban list
        PeerEntry entry = session.getAccountManager().getCurrentEntry().getBanned().addBanNow(client.getName(), client.getUID());

        // If the ban list rejects the entry, the contact is left untouched.
        if (entry == null) {
            return;
        }

        client.threads.shutdownThreads(true, true, true);

        // Removes every known instance of the uid without warnings or per-node notifications. A
        // single ban event follows instead.
        removeContact(client, false, true, false);

        session.peerEventHandler.postEvent(new FriendEvent(client.getUID(), FriendEvent.FRIEND_MOVED_TO_BAN));
        session.peerEventHandler.postEvent(new BanEvent(entry, BanEvent.BAN_ADDED));
    }

    /**
     * Returns the selected friend of the tree
     *
     * @return PeerNodeEntry for selected Friend
     */
    protected PeerNodeEntry getSelectedFriend() {
        Object obj = null;
        PeerNodeEntry peer = null;

        TreePath tp = getSelectionPath();
        if (tp != null) {
            obj = tp.getLastPathComponent();
        }
        if (obj == null) {
            return peer;
        }
        if (obj instanceof DefaultMutableTreeNode == false) {
            return peer;
        }
        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) obj;
        if (tn.getUserObject() instanceof PeerNodeEntry == false) {
            return peer;
        }
        peer = (PeerNodeEntry) tn.getUserObject();
        return peer;
    }

    /**
     * Returns selected node if it is a PeerNodeClient or a SubscriberNode
     *
     * @return Selected PeerNode
     */
    public PeerNode getSelectedNode() {
        Object obj = null;
        PeerNode peer = null;

        TreePath tp = getSelectionPath();

        if (tp != null) {
            obj = tp.getLastPathComponent();
        }
        if (obj == null) {
            return peer;
        }
        if (obj instanceof DefaultMutableTreeNode == false) {
            return peer;
        }
        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) obj;
        if (tn.getUserObject() instanceof PeerNodeClient) {
            peer = (PeerNode) tn.getUserObject();
        } else if (tn.getUserObject() instanceof SubscriberNode) {
            peer = (PeerNode) tn.getUserObject();
        }

        return peer;
    }

    /**
     * Returns the selected peer client of this tree
     *
     * @return Selected peer client
     */
    public PeerNodeClient getSelectedPeerClient() {
        return (PeerNodeClient) getSelectedPeerNode(true);
    }

    /**
     * Returns the selected contact of this tree
     *
     * @param peercontacts only accept peer clients
     * @return Selected tree node
     */
    public PeerNode getSelectedPeerNode(boolean peercontacts) {
        // With peercontacts true, only PeerNodeClient selections are returned.
        // getSelectedPeerClient depends on this for its cast.
        Object obj = null;
        PeerNode peer = null;

        TreePath tp = getSelectionPath();

        if (tp != null) {
            obj = tp.getLastPathComponent();
        }
        if (obj == null) {
            return peer;
        }
        if (obj instanceof DefaultMutableTreeNode == false) {
            return peer;
        }

        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) obj;
        if (tn.getUserObject() instanceof PeerNode) {
            if (tn.getUserObject() instanceof PeerNodeClient)
                peer = (PeerNode) tn.getUserObject();
            else if (!peercontacts)
                peer = (PeerNode) tn.getUserObject();
        }

        return peer;
    }

    /**
     * Returns selected node as a Ban Entry
     *
     * @return Selected PeerEntry
     */
    public PeerEntry getSelectedBanEntry() {
        Object obj = null;
        PeerEntry peer = null;

        TreePath tp = getSelectionPath();

        if (tp != null) {
            obj = tp.getLastPathComponent();
        }
        if (obj == null) {
            return peer;
        }
        if (obj instanceof DefaultMutableTreeNode == false) {
            return peer;
        }

        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) obj;
        if (tn.getUserObject() instanceof PeerEntry) {
            peer = (PeerEntry) tn.getUserObject();
        }
        return peer;
    }

    /**
     * Move a subscriber to a designated group.
     *
     * @param subscriber
     * @param group
     * @param copy
     */
    protected void moveSubscriberToGroup(SubscriberNode subscriber, PeerNode group, boolean copy) {
        subscriber.getSubscriber().getClient().moveToGroup(new
                PeerNodeWrapper(session, subscriber), group.getName(), copy);
    }

    /**
     * Move/copy designated node to designated target.
     *
     * @param node   node to move
     * @param parent parent to move to
     * @param copy   copy, rather than move
     */
    public void moveNode(PeerNode node, PeerNode parent, boolean copy, boolean confirm) {
        // The default target is chosen the same way as in addFriend.
        if (parent == null) {
            parent = session.getAccountManager().getCurrentEntry().getPeers().getFriendsNode().findGroup("General");
            if (parent == null) {
                parent = session.getAccountManager().getCurrentEntry().getPeers().getFriendsNode();
            }
        }

        // dest group contains node
        boolean exists = false;
        // Email contacts are matched by unique tag, all others by uid. A match in the target means
        // nothing is done.
        if (node.isEmailClient()) {
            EmailPeerNode email = (EmailPeerNode) node;
            exists = (parent.findEmailContact(email.getUniqueTag()) != null);
        } else if (parent.findChild(node.getUID()) != null) {
            exists = true;
        }

        // destination already contains node
        if (exists) {
            return;
        }

        // warn
        if (confirm) {
            // The security prompt appears only when the subtree holds a known peer client that is
            // online.
            if (hasKnownOnlineDescendant(node)) {
                String format;
                if (copy) {
                    format = session.skin.findStringTableEntry("node.copy");
                } else {
                    format = session.skin.findStringTableEntry("node.move");
                }
                String message = Toolbox.replaceAll(format, "%1", node.getName());
                if (confirmSecurityAlert(session, message) != 0) {
                    return;
                }
            }
        }

        // built-in nodes can only be moved
        if ((node.getAttributes() & PeerNode.BLOCKDELETE) > 0) {
            copy = false;
        }

        // indicate we have a display update batch
        session.getConfigSyncManager().suspend();
        try {
            // A new node is created from the name and uid only. If this fails, the original stays
            // where it is. The finally block also ends the batch on this early return.
            boolean success = addFriend(parent, node.getName(), node.getUID(), false);

            if (!success) {
                return;
            }

            // The old instance is removed without an automatic reconnect. Its conversations are
            // closed and one reconnect is then started explicitly.
            if (!copy) {
                // Remove from previous group
                removeNodeInternal(node, true, false, false);

                // Close conversation if it exists
                node.threads.shutdownThreads(true, true, true);

                // reconnect
                session.startReconnect(node);
            } else if (node.isOnline()) {
                PeerThread thread = node.threads.getActiveThread();
                if (thread != null) {
                    thread.send(new PeerWrapper(PeerConstants.BCI_RESYNC));
                }
            }
        } finally {
            session.getConfigSyncManager().resume();
        }
    }

    /**
     * Sets the status message for current user
     *
     * @param message New status message
     */
    public void setUserStatus(String message) {
        Account account = session.getAccountManager().getCurrentEntry();
        // message must not be null. Surrounding spaces are dropped.
        account.setStatusMessage(message.trim());
        session.qnextApp.setStatus(account.getStatus());
    }

    /**
     * Renames the given tree object
     *
     * @param obj
     * @param text
     */
    public void renameNode(Object obj, String text) {
        // Null or blank text is ignored, and the text is trimmed first. The type checks are
        // ordered so that PeerNodeEntry, Zone and SubscriberNode are handled before the general
        // PeerNode cases.
        if (text == null) {
            return;
        }

        text = text.trim();
        if (text.length() <= 0)
        {
            return;
        }

        if (obj instanceof PeerNodeEntry) {
            PeerNodeEntry entry = (PeerNodeEntry) obj;
            Zone zone = session.getAccountManager().getCurrentEntry().getZones().findById(entry.getOrder());
            session.getContactOperations().renameContact(zone, text);
            return;
        } else if (obj instanceof Zone) {
            session.getContactOperations().renameContact((Zone) obj, text);
            return;
        } else if (obj instanceof SubscriberNode) {
            SubscriberNode node = (SubscriberNode) obj;
            // Subscriber renames go to the protocol client only when it supports user renames.
            // Otherwise the edit is dropped.
            if (node.getName().equals(text)) {
                // Field has not actually changed -- nothing to do
                return;
            }

            PeerNodeSubscriber cs = node.getSubscriber();
            if (cs.getClient().hasUserRename()) {
                cs.getClient().renameFriend(node.getSubscriber().getIdentifier(), text);
                session.notifyNodeChanged(node);
            }
            return;
        }

        if (obj instanceof PeerNode) {
            PeerNode friend = (PeerNode) obj;

            PeerNode parent = friend.getContainer();
            if (friend.isGroup()) {
                // Group names are cut to 50 characters unless the group belongs to an external
                // protocol. Example: a 60-character name keeps its first 50.
                if (parent.isExternalProtocol() || text.length() <= PeerConstants.MAX_GROUP_NAME) {
                } else {
                    text = text.substring(0, PeerConstants.MAX_GROUP_NAME);
                }

                if (friend.getName().equals(text)) {
                    return;
                }

                if (parent.isExternalProtocol()) {
                    // Allow protocol to rename
                    ExternalNode extNode = (ExternalNode) parent;
                    Object client = extNode.getSubscriber();
                    if (client instanceof ClientSubscriber) {
                        ((ClientSubscriber) client).renameGroup(new PeerNodeWrapper(session, friend), text);
                    }
                } else if (parent.isEmailContainer()) {
                    PeerNode existingNode = session.getAccountManager().getCurrentEntry().getPeers().findGroup(parent, text);
                    // The reserved general name, or a name already used by another group in the
                    // same scope, is ignored without any message.
                    if (text.equals(session.skin.findStringTableEntry("contacts.general"))) {
                        // the general group name is reserved
                    } else if (existingNode == null || friend == existingNode) {
                        String oldName = friend.getName();
                        friend.setName(text);

                        session.notifyNodeChanged(friend);

                        session.peerEventHandler.postEvent(new FriendEvent(oldName, friend.getName(), friend.getUID(), FriendEvent.GROUP_RENAMED, friend));
                    }
                    // Friend Groups
                } else {
                    PeerNode existingNode = session.getAccountManager().getCurrentEntry().getPeers().findFriendGroup(text);
                    if (text.equals(session.skin.findStringTableEntry("contacts.general"))) {
                        // the general group name is reserved
                    } else if (existingNode == null || friend == existingNode) {
                        String oldName = friend.getName();
                        friend.setName(text);
                        session.notifyNodeChanged(friend);
                        session.peerEventHandler.postEvent(new FriendEvent(oldName, friend.getName(), friend.getUID(), FriendEvent.GROUP_RENAMED));
                    }
                }
                return;
            }
        }

        // Non-group PeerNodes of other types fall through here and are not renamed.
        if (obj instanceof PeerNodeClient || obj instanceof EmailPeerNode) {
            PeerNode friend = (PeerNode) obj;

            // friend names are limited to 32 characters
            if (text.length() > PeerConstants.MAX_NODE_NAME) {
                text = text.substring(0, PeerConstants.MAX_NODE_NAME);
            }

            if (friend.getName().equals(text)) {
                return;
            }

            Account account = session.getAccountManager().getCurrentEntry();
            ArrayList peers = account.getPeers().getNodesByUid(friend.getUID());
            // Every instance with this uid, and every open zone of that node, gets the new name.
            for (int index = 0; index < peers.size(); index++) {
                PeerNode peer = (PeerNode) peers.get(index);
                peer.setName(text);
                session.notifyNodeChanged(peer);
            }

            Object[] zones = session.getZoneManager().getPanels();
            for (int x = 0; x < zones.length; x++) {
                if (zones[x] instanceof ZoneClientExtension == false) {
                    continue;
                }
                ZoneClientExtension zoneExtension = (ZoneClientExtension) zones[x];
                if (zoneExtension.getNodeUid() == friend.getUID()) {
                    zoneExtension.setZoneLabel(text, false);
                }
            }
            // Update email to uniqueTag mapping if email node
            if (friend.isEmailClient()) {
                // Assumes an email contact's container is an AccountSource.
                AccountSource source = (AccountSource) friend.getContainer();
                EmailPeerNode email = (EmailPeerNode) friend;
                source.updateEntry(email.getUniqueTag(), email.getName());
            }
            session.getLiveContent().updateTools();
            session.notifyUsernameChanged(friend.getUID(), text);

            session.peerEventHandler.postEvent(new FriendEvent(friend.getUID(), FriendEvent.FRIEND_RENAMED));
        } else if (obj instanceof PeerEntry) {
            PeerEntry bannedPeer = (PeerEntry) obj;
            // Banned entries have no length limit.
            if (bannedPeer.getName().equals(text)) {
                return;
            }
            bannedPeer.setName(text);
            session.peerEventHandler.postEvent(new BanEvent(bannedPeer.getUID(), BanEvent.BAN_RENAMED));
        }
    }

    /**
     * Handle node events.  Dispatches the first unprocessed event of the node; if all
     * events were processed, they are reset and the run is repeated once.  A node
     * without events runs the default menu action.
     *
     * @param node  peer node to get events for
     * @param depth only 2 is handled
     * @param full  true when the events were already reset
     */
    protected void processNodeEvents(PeerNode node, int depth, boolean full) {
        // Only depth 2 is handled. full allows at most one reset of the processed flags per call
        // chain.
        if (depth != 2) {
            return;
        }

        try {
            boolean handled = false;
            int max = node.event.size();
            for (int x = 0; x < max; x++) {
                NodeEvent event = node.event.get(x);
                if (event == null) {
                    continue;
                }
                if (event.getEventProcessed()) {
                    continue;
                }

                // Unlike processEvents, the event is marked only after dispatch. A re-entrant call
                // during dispatch still sees it as unprocessed.
                session.notifyNodeEvent(node, event);

                node.event.setProcessed(event, true);
                handled = true;
                break;
            }

            if (max > 0 && !handled && !full) {
                for (int x = 0; x < max; x++) {
                    NodeEvent event = node.event.get(x);

                    if (event == null) {
                        continue;
                    }
                    node.event.setProcessed(event, false);
                }
                processNodeEvents(node, depth, true);
            }

            // run through defaults
            if (max > 0 || node.isGroup() || node.isContainer()) {
                return;
            }

            ServiceManager menus = session.getNodeMenus();
            for (int x = 0; x < menus.size(); x++) {
                PeerNodeMenu menu = (PeerNodeMenu) menus.get(x);
                if (!menu.isDefault()) {
                    continue;
                }
                menu.actionPerformed(node.getUID(), "perform");
                break;
            }
        } catch (Throwable e) {
            // All failures are caught and printed, so none reach the caller.
            e.printStackTrace();
        }

    }

    /**
     * Process all events associated with this node
     */
    public void handleNodeEvents(PeerNode node) {
        processNodeEvents(node, 2, false);
    }

    /*
    * Opens the zone of the entry on the dispatch thread.
    */
    public void openChat(final PeerNodeEntry entry) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                // Null checks run inside the runnable, so a null entry still waits for the
                // dispatch thread.
                if (entry == null) {
                    return;
                }

                PeerNodeClient node = entry.getClient();
                if (node == null) {
                    return;
                }

                session.getZoneManager().openZone(node.getUID(), entry.getOrder(), entry.getLabel(), null, true);
            }
        });
    }

    /**
     * open a chat zone only
     *
     * @param node
     */
    protected void openNode(DefaultMutableTreeNode node) {
        if (node == null) {
            return;
        }
        // Only friend entries open a chat zone. Other rows are ignored.
        if (node.getUserObject() instanceof PeerNodeEntry == false) {
            return;
        }
        PeerNodeEntry entry = (PeerNodeEntry) node.getUserObject();
        openChat(entry);
    }
}
