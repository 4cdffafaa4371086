/*
 * Base tree model for the contact tree. Its lookup helpers walk the node tree depth-first and
 * match nodes by user-object identity, peer uid or entry order. While a cell is being edited, tree
 * model events passed to queueEvent are stored instead of handled. When editing ends, flushEvents
 * replays them in arrival order through this object's own TreeModelListener methods, and then tree
 * editing is switched off. editingStarted and editingEnded are synchronized on the model instance.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.SkinFrame;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.AppProperties;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;

public abstract class AbstractContactTreeModel
  extends GenericTreeModel
  implements ContactsListener,
  GenericTreeModel.GenericTreeLock,
  GenericTreeModel.GenericTreeSort,
  TreeModelListener
{
  protected DefaultMutableTreeNode rootNode;
  protected ContactTree tree;
  protected SkinFrame frame;
  private boolean eventsPending = false;
  /**
   * Read once at class load; any value other than "true" (in any letter case) gives false, and so
   * does a missing property.
   */
  private static final boolean showSelf = AppProperties.getProperty("show_self", "false").equalsIgnoreCase("true");
  /**
   * Filled only while eventsPending is set, and emptied after each replay in flushEvents.
   */
  private ArrayList<ContactTreeEvent> queuedEvents = new ArrayList<ContactTreeEvent>();

  protected AbstractContactTreeModel(ContactTree contactTree, SkinFrame skinFrame, DefaultMutableTreeNode root)
  {
    super(root);
    this.tree = contactTree;
    this.frame = skinFrame;
    this.rootNode = root;
  }

  public abstract boolean compareNodes(DefaultMutableTreeNode first, DefaultMutableTreeNode second);

  public abstract void lockEstablished(Object lock);

  public abstract void unlock();

  public abstract void lockLost(Object lock);

  public abstract DefaultMutableTreeNode resolveNode(DefaultMutableTreeNode node);

  public abstract boolean compareNodesSorted(DefaultMutableTreeNode first, DefaultMutableTreeNode second, boolean option);

  protected abstract void handleEvent(ContactFilter filter);

  public abstract PeerNode getSelectedPeer();

  protected boolean isShowSelf()
  {
    return showSelf;
  }

  public synchronized void editingStarted(Object value)
  {
    deferEvents();
  }

  public synchronized void editingEnded(boolean cancelled)
  {
    flushEvents();
    this.tree.setEditable(false);
  }

  /**
   * Compares with == rather than equals and returns the first match in pre-order, or null when the
   * subtree holds no node with that exact object.
   */
  protected DefaultMutableTreeNode findNodeByUserObject(DefaultMutableTreeNode node, Object userObject)
  {
    if (node.getUserObject() == userObject)
      return node;
    for (int i = 0; i < node.getChildCount(); i++)
    {
      DefaultMutableTreeNode found = findNodeByUserObject((DefaultMutableTreeNode)node.getChildAt(i), userObject);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * Unlike the find methods, this keeps searching after a hit, so every node carrying a PeerNode
   * with that uid is appended in pre-order, including the same peer appearing under several
   * groups.
   */
  protected void collectNodesByUid(ArrayList<DefaultMutableTreeNode> result, DefaultMutableTreeNode node, int uid)
  {
    Object userObject = node.getUserObject();
    if (((userObject instanceof PeerNode)) && (((PeerNode)userObject).getUID() == uid))
      result.add(node);
    for (int i = 0; i < node.getChildCount(); i++)
      collectNodesByUid(result, (DefaultMutableTreeNode)node.getChildAt(i), uid);
  }

  /**
   * Only PeerNodeClient, SubscriberNode and EmailPeerNode objects can match; other PeerNode kinds
   * with the same uid are passed over, and the first hit in pre-order is returned.
   */
  protected DefaultMutableTreeNode findPeerNodeByUid(DefaultMutableTreeNode node, int uid)
  {
    Object userObject = node.getUserObject();
    if (((((userObject instanceof PeerNodeClient)) || ((userObject instanceof SubscriberNode)) || ((userObject instanceof EmailPeerNode))) && (((PeerNode)userObject).getUID() == uid)))
      return node;
    for (int i = 0; i < node.getChildCount(); i++)
    {
      DefaultMutableTreeNode found = findPeerNodeByUid((DefaultMutableTreeNode)node.getChildAt(i), uid);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * Searches only the direct children of parentNode, not deeper levels, and matches PeerNodeEntry
   * objects whose order equals the key.
   */
  private DefaultMutableTreeNode findNodeByKey(DefaultMutableTreeNode parentNode, int key)
  {
    DefaultMutableTreeNode child = null;
    for (int i = 0; i < parentNode.getChildCount(); i++)
    {
      child = (DefaultMutableTreeNode)parentNode.getChildAt(i);
      Object userObject = child.getUserObject();
      if (((userObject instanceof PeerNodeEntry)) && (((PeerNodeEntry)userObject).getOrder() == key))
        return child;
    }
    return null;
  }

  /**
   * Finds the current account's own node, expands it, then selects and scrolls to the child whose
   * order equals the zone uid; if either node is absent, the selection is left unchanged.
   */
  protected void revealNode(Zone zone)
  {
    DefaultMutableTreeNode ownerNode = findPeerNodeByUid(this.rootNode, this.tree.getSession().getAccountManager().getCurrentEntry().getUid());
    if (ownerNode != null)
    {
      this.tree.expandPath(new TreePath(ownerNode.getPath()));
      DefaultMutableTreeNode zoneNode = findNodeByKey(ownerNode, zone.getUid());
      if (zoneNode != null)
      {
        TreePath path = new TreePath(zoneNode.getPath());
        this.tree.setSelectionPath(path);
        this.tree.makeVisible(path);
      }
    }
  }

  protected void deferEvents()
  {
    this.eventsPending = true;
  }

  protected void flushEvents()
  {
    if (this.eventsPending)
    {
      // The flag is cleared before the replay, so any queueEvent call made from the replayed
      // handlers returns false and is handled at once instead of being added to the list being
      // walked.
      this.eventsPending = false;
      for (int i = 0; i < this.queuedEvents.size(); i++)
      {
        ContactTreeEvent queued = this.queuedEvents.get(i);
        // Type codes: 0 nodes changed, 1 structure changed, 2 inserted, 3 removed; an entry with
        // any other code is dropped without effect.
        switch (queued.eventType)
        {
        case 0:
          treeNodesChanged(queued.event);
          break;
        case 1:
          treeStructureChanged(queued.event);
          break;
        case 2:
          treeNodesInserted(queued.event);
          break;
        case 3:
          treeNodesRemoved(queued.event);
        }
      }
      this.queuedEvents.clear();
    }
  }

  // Queues the event while events are deferred; returns whether it was queued.
  protected boolean queueEvent(TreeModelEvent event, int eventType)
  {
    if (this.eventsPending)
      this.queuedEvents.add(new ContactTreeEvent(event, eventType));
    return this.eventsPending;
  }

  /**
   * Pairs a tree node with an expanded flag.
   */
  protected class PendingNodeChange
  {
    protected DefaultMutableTreeNode node;
    protected boolean expanded;

    public PendingNodeChange(DefaultMutableTreeNode node, boolean expanded)
    {
      this.node = node;
      this.expanded = expanded;
    }
  }
}
