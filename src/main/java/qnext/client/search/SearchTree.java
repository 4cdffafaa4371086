package qnext.client.search;

import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;

/**
  Search tree shows the searches and the zones they found.
 */
public class SearchTree extends InstanceTree {
  private SearchWindow searchManager = null;
  private QnextServerCore parent = null;
  private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Root");
  private GenericTreeModel treeModel = new GenericTreeModel(rootNode);
  private ImageIcon folderOpenIcon2 = null;
  private ImageIcon folderClosedIcon2 = null;
  private ImageIcon missIcon = null;
  /**
   * Indexes 0, 1 and 2 hold the default, known-peer and unknown-peer colors, matching
   * COLOR_DEFAULT, COLOR_KNOWN and COLOR_UNKNOWN; skin entries may replace them.
   */
  private Color[] stateColors = {new Color(0, 0, 0), new Color(0, 0, 255), new Color(128, 0, 0)};

  private final static int COLOR_DEFAULT = 0;
  private final static int COLOR_KNOWN = 1;
  private final static int COLOR_UNKNOWN = 2;
  /**
   * These codes share one switch with SearchTreeAction's codes 0 to 2, so the two sets must stay
   * distinct.
   */
  protected final static int ACTION_REMOVE = 100;
  protected final static int ACTION_STOP = 101;
  protected final static int ACTION_OPEN = 102;
  protected final static int ACTION_CLEAR = 103;
  protected final static String NODE_KEY = "node";

  public SearchTree(SearchWindow window_, QnextServerCore server_, SkinFrame mf, ComponentTree componentTree_, FrameTree ft_, Insets insets_) {
    super(mf, componentTree_, ft_, insets_);
    searchManager = window_;
    parent = server_;

    // Set the colors of the search tree
    stateColors[COLOR_DEFAULT] = ft_.resolveColor("Color.Search", stateColors[COLOR_DEFAULT]);
    stateColors[COLOR_KNOWN] = ft_.resolveColor("Color.Search.Known", stateColors[COLOR_KNOWN]);
    stateColors[COLOR_UNKNOWN] = ft_.resolveColor("Color.Search.Unknown", stateColors[COLOR_UNKNOWN]);

    folderOpenIcon2 = mf.getSkin().findImage("Image.Search.Folder.Open");
    folderClosedIcon2 = mf.getSkin().findImage("Image.Search.Folder.Closed");
    // Skin images are optional, and the component tree's folder icons are the fallback. missIcon
    // has no fallback and may be null.
    if (folderOpenIcon2 == null) {
      folderOpenIcon2 = componentTree_.getFolderOpen();
    }
    if (folderClosedIcon2 == null) {
      folderClosedIcon2 = componentTree_.getFolderClosed();
    }
    missIcon = mf.getSkin().findImage("Image.Search.Zone.Miss");

    // The root is hidden, so each search appears as a top-level row.
    setRootVisible(false);
    setShowsRootHandles(true);
    setCellRenderer(new SearchCellRenderer());
    setModel(treeModel);

    SearchTreeListener extraEvents = new SearchTreeListener(this);
    addMouseListener(extraEvents);
    addMouseMotionListener(extraEvents);
    addTreeSelectionListener(extraEvents);
  }

  protected void runAction(int kind_, SharedZone zone_, SearchObject so_) {
    Toolbox.invokeAndWait(new SearchTreeAction(kind_, zone_, so_));
  }

  /**
   Shows a "no zones found" entry under a search that has no results.
   */
  protected void showNoZones(SearchObject so_) {
    runAction(SearchTreeAction.NO_ZONES, null, so_);
  }

  /**
   Add a shared zone to the search tree result interface.
   @param zone_ the shared zone to add.
   */
  protected void addZone(SharedZone zone_) {
    runAction(SearchTreeAction.ADD_ZONE, zone_, null);
  }

  /**
   Add a serch object to the search tree result interface.
   @param so_ the search object to add to the search tree result interface.
   */
  protected void addSearch(SearchObject so_) {
    runAction(SearchTreeAction.ADD_SEARCH, null, so_);
  }

  /**
   Perform an action in the swing thread.
   @param action_ Action to perform
   @param sc_ a shared zone
   @param currentSearch_ the search object to perform an action on.
   */
  protected void performAction(int action_, SharedZone sc_, SearchObject currentSearch_) {
    runAction(action_, sc_, currentSearch_);
  }

  /**
   Renderer for the search tree. (Extends basic renderer)
   */
  public class SearchCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
      // DefaultTreeCellRenderer returns itself, so comp is this renderer and the setForeground
      // calls below change the returned label. One renderer draws every row, so colors are reset
      // on each call.
      JLabel comp = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

      // Force the remaining coloring to agree with java's color choice.
      if (!selected) {
        comp.setForeground(tree.getForeground());
        comp.setBackground(tree.getBackground());
        comp.setOpaque(tree.isOpaque());
      }
      else {
        comp.setForeground(((InstanceTree) tree).getSelectionForeground());
        comp.setBackground(((InstanceTree) tree).getSelectionBackground());
        comp.setOpaque(true);
      }

      if (!(value instanceof DefaultMutableTreeNode)) {
        return comp;
      }

      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      Object userObject = node.getUserObject();
          
      /* This is the search result  
       * Folder icon and default color.
       */
      if (userObject instanceof SearchObject) {
        if (expanded) {
          comp.setIcon(folderOpenIcon2);
        }
        else {
          comp.setIcon(folderClosedIcon2);
        }

        if (!selected) {
          // Selected rows keep the selection foreground set above.
          setForeground(stateColors[COLOR_DEFAULT]);
        }
      }

      /**
       * This is the search result is user( string) object instance but no search results found.
       * Set a default miss icon. Default color.
       */
      if (userObject instanceof String) {
        // A String user object is the "no zones found" marker added by NO_ZONES.
        comp.setIcon(missIcon);

        if (!selected) {
          setForeground(stateColors[COLOR_DEFAULT]);
        }
      }

      /* This code picks up the zone results  
       * Set the correct color.
       */
      if (userObject instanceof SharedZone) {
        SharedZone sc = (SharedZone) userObject;

        // Zones have no icon.
        comp.setIcon(null);

        // Do we know this peer, if so color the zone as known.
        if (!selected) {
          // A zone counts as known only when the current user's peer list has its peer id and that
          // peer reports isKnownPeer; a missing peer counts as unknown.
          PeerNode peer = parent.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(sc.getPeerId());
          boolean isKnown = false;
          if (peer != null) {
            isKnown = peer.isKnownPeer();
          }
          if (isKnown) {
            setForeground(stateColors[COLOR_KNOWN]);
          }
          else {
            setForeground(stateColors[COLOR_UNKNOWN]);
          }
        }
      }
      return comp;
    }
  }

  /**
   Tree listener and popup menu code for Search tree.
   (Extends MouseAdapter to provide the popup).
   */
  public class SearchTreeListener extends MouseInputAdapter implements ActionListener, TreeSelectionListener {
    private JTree tree = null;

    public SearchTreeListener(JTree t_) {
      tree = t_;
    }

    private void openZoneOnClick(TreePath path, int clickCount) {
      DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
      if (selectedNode == null) {
        return;
      }
      Object userObject = selectedNode.getUserObject();
      if (userObject == null) {
        return;
      }

      /**
       * A double click on a zone opens it.
       */
      if ((userObject instanceof SharedZone) && (clickCount == 2)) {
        // Only a double click on a zone opens it; other clicks just select.
        performAction(ACTION_OPEN, (SharedZone) userObject, null);
        return;
      }
    }

    /**
     Selects the clicked row and shows the popup menus.
     */
    @Override
    public void mousePressed(MouseEvent e) {
      // -1 means there is no row under the pointer, and clicking empty space clears the selection.
      if (tree.getRowForLocation(e.getX(), e.getY()) != -1) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // The row is selected before any popup, so the menu applies to the highlighted row.
        tree.setSelectionPath(path);

        /* If we double clicked on a zone then connect the zone*/
        openZoneOnClick(path, e.getClickCount());
        // Popups are checked on both press and release because isPopupTrigger is true on press on
        // some platforms and on release on others.
        showPopup(path, e);
      }
      else {
        tree.clearSelection();
      }
    }

    /**
     Shows the popup menus.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      if (tree.getRowForLocation(e.getX(), e.getY()) != -1) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        showPopup(path, e);
      }
    }

    /**
     Construct a menu item in the Search Tree.
     @param menu_ the menu to add the item to.
     @param resourceName_ the resource name
     @param id_ the id of the action.
     */
    private InstanceMenuItem createMenuItem(JComponent menu_, String resourceName_, int id_) {
      final String key = "???";
      return parent.skin.skinMenu.constructMenuItem(resourceName_, key, this, menu_, id_);
    }

    /**
     Builds the popup menu for a search.
     @param so_ the search object associated with the menu.
     @return SkinPopupMenu the new menu used to construct the menu.
     */
    private SkinPopupMenu buildSearchMenu(SearchObject so_) {
      SkinPopupMenu menu = new SkinPopupMenu();
      parent.skin.skinMenu.initializePopup(menu);
      InstanceMenuItem jItem = createMenuItem(menu, "Menu.Zone.Search.Remove", ACTION_REMOVE);
      // Each item carries its target under NODE_KEY, and actionPerformed reads it back.
      jItem.putClientProperty(NODE_KEY, so_);

      // Add the serach stop method
      if (!so_.isComplete()) {
        // Stop is offered only while the search is still running.
        jItem = createMenuItem(menu, "Menu.Zone.Search.Stop", ACTION_STOP);
        jItem.putClientProperty(NODE_KEY, so_);
      }

      // Add a line between the method and the clear method
      parent.skin.skinMenu.addSeparator(menu);

      // Add the serach clear method
      jItem = createMenuItem(menu, "Menu.Zone.Search.Clear", ACTION_CLEAR);
      // Clear removes every listed search, not only the attached one.
      jItem.putClientProperty(NODE_KEY, so_);
      return menu;
    }

    /**
     Builds the popup menu for a shared zone.
     @param sc_ the shared zone to be associated with the menu.
     @return SkinPopupMenu the new menu used to construct the menu.
     */
    private SkinPopupMenu buildZoneMenu(SharedZone sc_) {
      SkinPopupMenu menu = new SkinPopupMenu();
      parent.skin.skinMenu.initializePopup(menu);
      InstanceMenuItem jItem = createMenuItem(menu, "Menu.Zone.Search.Open", ACTION_OPEN);
      jItem.putClientProperty(NODE_KEY, sc_);
      return menu;
    }

    /**
     Builds and shows the correct popup menu given a TreePath and MouseEvent click.
     */
    private void showPopup(TreePath path, MouseEvent e) // NOPMD
    {
      // Only popup triggers build a menu, so ordinary clicks fall through.
      if (!e.isPopupTrigger()) {
        return;
      }

      DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
      if (selectedNode == null) {
        return;
      }
      Object userObject = selectedNode.getUserObject();
      if (userObject == null) {
        return;
      }

      /**
       * The object is a search object. Construct the correct popup menu
       */
      SkinPopupMenu menu = null;
      // Other user objects, such as the no-zones marker, get no menu.
      if (userObject instanceof SearchObject) {
        menu = buildSearchMenu((SearchObject) userObject);
      }

      /**
       * The object is shared zone - establish the correct menu
       */
      if (userObject instanceof SharedZone) {
        menu = buildZoneMenu((SharedZone) userObject);
      }

      // Show the menu.
      if (menu != null) {
        menu.show(e.getComponent(), e.getX(), e.getY());
      }
    }
        
    /**
     Handes events coming from the menu items of the search tree.
     */
    public void actionPerformed(ActionEvent e) {
      InstanceMenuItem item = (InstanceMenuItem) e.getSource();
      final int action_ = parent.skin.skinMenu.getMenuItemID(item);
      Object resultNode = item.getClientProperty(NODE_KEY);

      /**
       * Determine if we are dealing with a sp_ or we are dealing with a sc_
       */
      SearchObject sp_ = null;
      SharedZone sc_ = null;
      if (resultNode instanceof SearchObject) {
        sp_ = (SearchObject) resultNode;
      }
      if (resultNode instanceof SharedZone) {
        sc_ = (SharedZone) resultNode;
      }
      performAction(action_, sc_, sp_);
    }

    /**
     Handle a selection event.
     @param event the event causing a selection
     */
    public void valueChanged(TreeSelectionEvent event) {
      // Every selection change refreshes the search window.
      searchManager.refresh();
    }
  }

  /**
   Runs a search tree action in the swing thread.
   */
  private class SearchTreeAction implements Runnable {
    private static final int ADD_ZONE = 0;
    private static final int NO_ZONES = 1;
    private static final int ADD_SEARCH = 2;

    // This search action has an optional SearchObject or an optional SharedZone.
    private SharedZone zone = null;
    private SearchObject searchObject = null;
    private int action = 0;

    /**
     Construct the action that is used as the run object in the swing thread.
     @param action_ the action to peform in the swing thread.
     @param zone_ the zone to perform the action on
     @param so_ the serach object to perform the action on
     */
    public SearchTreeAction(int action_, SharedZone zone_, SearchObject so_) {
      action = action_;
      zone = zone_;
      searchObject = so_;
    }

    /**
     Runs the required action in the events tree.
     */
    public void run() {
      try {
        switch (action) {
        case ADD_ZONE: {
          // propogateCount counts the zones added under this search.
          zone.getSearchObject().propogateCount++;
          DefaultMutableTreeNode searchObjectNode = zone.getSearchObject().getTreeNode();

          // Zones are appended in arrival order. The search is expanded only for its first child,
          // so later zones do not reopen a search the user collapsed.
          treeModel.insertNodeInto(zone.getTreeNode(), searchObjectNode, searchObjectNode.getChildCount());
          if (searchObjectNode.getChildCount() == 1) {
            expandPath(new TreePath(searchObjectNode.getPath()));
          }
          break;
        }
        case NO_ZONES: {
          DefaultMutableTreeNode searchObjectNode = searchObject.getTreeNode();
          // The marker is added only to a search with no children, so it never sits beside zones
          // or appears twice.
          if (searchObjectNode.getChildCount() == 0) {
            treeModel.insertNodeInto(new DefaultMutableTreeNode(parent.skin.findStringTableEntry("search.no.zones.found")),
                                     searchObjectNode,
                                     searchObjectNode.getChildCount());
            expandPath(new TreePath(searchObjectNode.getPath()));
          }
          break;
        }

        case ADD_SEARCH: {
          // Index 0 puts the newest search at the top. The hidden root is expanded so the new row
          // shows, and then the row is selected.
          treeModel.insertNodeInto(searchObject.getTreeNode(), rootNode, 0);
          expandPath(new TreePath(getModel().getRoot()));
          setSelectionPath(new TreePath(searchObject.getTreeNode().getPath()));
          break;
        }

        case ACTION_REMOVE: {
          if (searchObject != null) {
            // Stop the serach and remove it from the tree.
            searchObject.setComplete(true);
            treeModel.removeNodeFromParent(searchObject.getTreeNode());
            searchManager.searchObjects.removeObject(searchObject.getSearchID());
          }
          break;
        }

        case ACTION_STOP: {
          if (searchObject != null) {
            // Stop the serach and update it in the tree.
            searchObject.setComplete(true);
            treeModel.nodeChanged(searchObject.getTreeNode());
            searchManager.updateDescription(searchObject);
          }
          break;
        }

        case ACTION_OPEN: {
          if (zone != null) {
            parent.getLiveContent().getLiveURL().connectURL(zone.getConnectURL());
          }
          break;
        }

        case ACTION_CLEAR: { // Stop the search and remove these from the tree.
          // Ids are read once up front, so removing entries inside the loop does not disturb the
          // iteration; ids with no object are skipped.
          int[] uids = searchManager.searchObjects.getIds();
          for (int i = 0; i < uids.length; i++) {
            SearchObject so_ = searchManager.searchObjects.getObject(uids[i]);
            if (so_ != null) {
              so_.setComplete(true);
              treeModel.removeNodeFromParent(so_.getTreeNode());
              searchManager.searchObjects.removeObject(so_.getSearchID());
            }
          }
          searchManager.refresh();
          break;
        }

        default: {
          break;
        }
        }
      }
      catch (Throwable th) {
        th.printStackTrace();
      }
    }
  }
}
