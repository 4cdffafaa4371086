/*
 * Handles drags over the contact tree in two modes chosen by the data flavors: internal contact
 * moves, recognised by a PeerTransferHandler.PeerTransferData flavor, and other drops such as
 * files onto a contact. dragOver checks the row under the pointer with canDropOnNode or
 * acceptsDraggedObject, records it in dragOverNode and dropTargetNode, and repaints only what
 * changed; dragExit and drop clear those fields. On drop, a contact move goes through performDrop
 * to the tree model's compareNodesSorted, while files are handed to one of the session's node
 * menus, chosen by its drop status. The tree's transfer handler must be a PeerTransferHandler,
 * whose selected node serves as the drag source.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.DnDTools;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.SubscriberNode;

/**
 * Allows file and contact node drops onto the contact list.
 */
public class ContactTreeDropTarget extends DropTarget
{
   private ContactTree contactTree = null;
   private QnextServerCore clientSession = null;
   /**
    * Row currently highlighted under the pointer; when released, only its own bounds are
    * repainted.
    */
   private DefaultMutableTreeNode dragOverNode = null;
   /**
    * Node resolved by the model from the highlighted row during peer drags; it stays null during
    * file drags because only the peer branch sets it.
    */
   private DefaultMutableTreeNode dropTargetNode = null;
   /**
    * Last drop action seen; dragOver compares it with the next event so that an unchanged row and
    * action skip the repaint work.
    */
   private int dropAction = DnDConstants.ACTION_COPY;
   /**
    * Recomputed from the event's flavors on each dragOver and drop.
    */
   private boolean hasPeerFlavor = false;

   public ContactTreeDropTarget(QnextServerCore clientSession, ContactTree contactTree)
   {
      this.clientSession = clientSession;
      this.contactTree = contactTree;
   }

  /**
   * Returns currently highlighted node.
   * Only valid while drop action is active.
   */
   public DefaultMutableTreeNode getDragOverNode()
   {
      return dragOverNode;
   }

  /**
   * Returns the current drop target node.
   * Only valid while drop action is active.
   */
   public DefaultMutableTreeNode getDropTargetNode()
   {
      return dropTargetNode;
   }

  /**
   * Returns true if there is an active peer transfer in progress.
   */
   public boolean isTransferring()
   {
      return hasPeerFlavor;
   }

  /**
   * Returns true if there is an active peer transfer in progress and
   * the dragged node is a container.
   */
   public boolean isDropOnContainer()
   {
      if (isTransferring())
      {
         // The dragged node comes from the tree's transfer handler, which must be a
         // PeerTransferHandler.
         PeerNode draggedNode = (PeerNode)(((PeerTransferHandler)contactTree.getTransferHandler()).getSelectedNode().getUserObject());
         return draggedNode.isContainer();
      }

      return false;
   }

   private void repaintTree()
   {
      contactTree.repaint();
   }

   private void clearDragOver(boolean avoidHighlightRelease)
   {
      // Releasing the row highlight repaints only its bounds, but clearing the drop target
      // repaints the whole tree. Passing true keeps dropTargetNode, though each caller here passes
      // false.
      if (dragOverNode != null)
      {
         contactTree.repaint(contactTree.getPathBounds(new TreePath(dragOverNode.getPath())));
         dragOverNode = null;
      }
      if ((dropTargetNode != null) && (avoidHighlightRelease == false))
      {
         repaintTree();
         dropTargetNode = null;
      }
   }

   private boolean containsPeerFlavor(DataFlavor[] flavors)
   {
      for (int inxFlav = 0; inxFlav < flavors.length; inxFlav++)
      {
         // Compares the representation classes by identity, so only flavors carrying exactly
         // PeerTransferData count.
         if (flavors[inxFlav].getRepresentationClass() == PeerTransferHandler.PeerTransferData.class)
            return true;
      }
      return false;
   }

   private PeerNode findContainerAncestor(DefaultMutableTreeNode treeNode)
   {
      // Walks from the node itself up through its parents and returns the nearest PeerNode that is
      // a container, or null when there is none or the node is null.
      while (treeNode != null)
      {
         if (treeNode.getUserObject() instanceof PeerNode)
         {
            PeerNode node = (PeerNode)treeNode.getUserObject();
            if (node.isContainer())
               return node;
         }
         treeNode = (DefaultMutableTreeNode)treeNode.getParent();
      }
      return null;
   }

   private boolean isContainerNode(DefaultMutableTreeNode treeNode)
   {
      if (treeNode.getUserObject() instanceof PeerNode)
         return ((PeerNode)treeNode.getUserObject()).isContainer();
      return false;
   }

  /**
   * Determines if the objects are in compatible containers.
   */
   private boolean canDropOnNode(DefaultMutableTreeNode dropTargetNode, DefaultMutableTreeNode dragSourceNode)
   {
      // Rules are checked in order. A dragged container is accepted at once; otherwise both nodes
      // must share the same nearest container ancestor, and the target must not be a container.
      if (isContainerNode(dragSourceNode))
         return true;

      if (findContainerAncestor(dropTargetNode) != findContainerAncestor(dragSourceNode))
         return false;

      if (isContainerNode(dropTargetNode))
         return false;

      if ((isContainerNode(dragSourceNode)) && (isContainerNode(dropTargetNode) == false))
         return false;

      // These concrete types are accepted before the generic PeerNode test, so the group rule
      // below does not apply to them.
      if (dragSourceNode.getUserObject() instanceof EmailPeerNode)
         return true;

      if (dragSourceNode.getUserObject() instanceof PeerNodeClient)
         return true;

      if (dragSourceNode.getUserObject() instanceof PeerEntry)
         return true;

      if (dragSourceNode.getUserObject() instanceof SubscriberNode)
         return true;      

      if (dragSourceNode.getUserObject() instanceof PeerNode)
      {
         PeerNode node = (PeerNode)dragSourceNode.getUserObject();
         // A plain group node may be dropped only onto a known peer.
         if (node.isGroup())
         {
            if (dropTargetNode == null)
               return false;

            if (dropTargetNode.getUserObject() instanceof PeerNode)
            {
               PeerNode target = (PeerNode)dropTargetNode.getUserObject();
               return target.isKnownPeer();
            }
         }
      }

      return false;
   }

  /**
   * Performs the drop action passed on the event.
   */
   private boolean performDrop(DropTargetDropEvent event,
      DefaultMutableTreeNode dropTargetNode, DefaultMutableTreeNode dragSourceNode)
   {
      try
      {
         // Any exception during the check or the reorder becomes false, so drop then rejects the
         // drop.
         if (canDropOnNode(dropTargetNode, dragSourceNode) == false)
            return false;
         AbstractContactTreeModel contactModel = (AbstractContactTreeModel)contactTree.getModel();
         // The copy flag is true only for ACTION_COPY; any other action, such as a move, passes
         // false.
         return contactModel.compareNodesSorted(dragSourceNode, dropTargetNode, event.getDropAction() == DnDConstants.ACTION_COPY);
      }
      catch (Throwable ex)
      {
         return false;
      }
   }


  /**
   * Called whenever the user exits the tree.
   */
   @Override
   public void dragExit(DropTargetEvent event)
   {
      super.dragExit(event);
      clearDragOver(false);
   }

   private boolean acceptsDraggedObject(Object object)
   {
      if (object instanceof PeerNodeClient)
         return true;

      // A SubscriberNode target qualifies only if its client has a file handler for that node's
      // UID.
      if (object instanceof SubscriberNode)
      {
         SubscriberNode subNode = (SubscriberNode)object;
         return subNode.getSubscriber().getClient().getFileHandler(subNode.getUID()) != null;
      }

      return false;
   }

  /**
   * Called whenever the user's drag operation has moved over the tree.
   */
   @Override
   public void dragOver(DropTargetDragEvent event)
   {
      super.dragOver(event);
      boolean accept = true;

      try
      {
         // The flavor test runs on every event, because the getters and isDropOnContainer rely on
         // it being current.
         hasPeerFlavor = containsPeerFlavor(event.getCurrentDataFlavors());

         TreePath dstPath = contactTree.getPathForLocation(event.getLocation().x, event.getLocation().y);
         if (dstPath == null)
         {
            accept = false;
            clearDragOver(false);
            return;
         }
         DefaultMutableTreeNode dropNode = (DefaultMutableTreeNode)dstPath.getLastPathComponent();
         DefaultMutableTreeNode dstNode = null;
         if (dropNode == null)
         {
            accept = false;
            clearDragOver(false);
            return;
         }
         Object nodeObject = dropNode.getUserObject();

         // only process if drop node or drop action has changed!
         if (! ((dragOverNode == dropNode) && (dropAction == event.getDropAction())))
         {
            dropAction = event.getDropAction();

            if (hasPeerFlavor)
            {
               AbstractContactTreeModel contactModel = (AbstractContactTreeModel)contactTree.getModel();
               // Only peer drags resolve dstNode; file drags leave it null, so dropTargetNode
               // becomes null for them.
               dstNode = contactModel.resolveNode(dropNode);
               DefaultMutableTreeNode dragSourceNode =
                  ((PeerTransferHandler)contactTree.getTransferHandler()).getSelectedNode();
               if (canDropOnNode(dropNode, dragSourceNode) == false)
               {
                  accept = false;
                  clearDragOver(false);
                  return;
               }
            }
            else if (acceptsDraggedObject(nodeObject) == false)
            {
               accept = false;
               clearDragOver(false);
               return;
            }

            // A file drag moving from contact A to contact B keeps dstNode null both times, so
            // changedDst is false and only the rows of A and B are repainted. A peer drag whose
            // resolved node changes repaints the whole tree.
            boolean changedDst = (dropTargetNode != dstNode);

            // The bounds are taken before the fields are overwritten, so the previously
            // highlighted row can still be located.
            Rectangle dragReleaseRect = (dragOverNode != null) ?
               contactTree.getPathBounds(new TreePath(dragOverNode.getPath())) : null;
            Rectangle dropTargetReleaseRect = (dropNode != null) ? 
               contactTree.getPathBounds(new TreePath(dropNode.getPath())) : null;
            dragOverNode = dropNode;
            dropTargetNode = dstNode;

            if (changedDst)
            {
               repaintTree();
            }
            else
            {
               if (dragReleaseRect != null)
                  contactTree.repaint(dragReleaseRect);
               if (dropTargetReleaseRect != null)
                  contactTree.repaint(dropTargetReleaseRect);
            }
         }
      }
      catch (Throwable ignore)
      {
         // Any failure rejects the drag rather than escaping from the drag callback.
         accept = false;
      }
      finally
      {
         // Acceptance or rejection is sent in finally, so every exit path, including the early
         // returns, answers the event.
         if (accept)
            event.acceptDrag(event.getDropAction());
         else
            event.rejectDrag();
      }
   }


  /**
   * Completes the drop if possible, else rejects it.
   */
   @Override
   public void drop(DropTargetDropEvent event)
   {
      // Highlights are cleared before the drop is decided.
      clearAutoscroll();
      boolean accepted = false;
      try
      {
         clearDragOver(false);
         hasPeerFlavor = containsPeerFlavor(event.getCurrentDataFlavors());

         TreePath dstPath = contactTree.getPathForLocation(event.getLocation().x, event.getLocation().y);
         if (dstPath == null)
         {
            event.rejectDrop();
            return;
         }
         DefaultMutableTreeNode dropNode = (DefaultMutableTreeNode)dstPath.getLastPathComponent();
         if (dropNode == null)
         {
            event.rejectDrop();
            return;
         }
         Object nodeObject = dropNode.getUserObject();

         if (hasPeerFlavor)
         {
            DefaultMutableTreeNode dragSourceNode =
               ((PeerTransferHandler)contactTree.getTransferHandler()).getSelectedNode();
            // Peer drops are accepted only after the model has applied the change.
            if (performDrop(event, dropNode, dragSourceNode) == false)
            {
               event.rejectDrop();
               return;
            }
            event.acceptDrop(event.getDropAction());
            return;
         }

         if (acceptsDraggedObject(nodeObject) == false)
         {
            event.rejectDrop();
            return;
         }

         PeerNode node = (PeerNode)nodeObject;

         List fileList = null;
         // acceptDrop comes before the files are read, because the drop's transferable data is
         // read after acceptance; accepted records this for the error path.
         if (event.getCurrentDataFlavors().length > 0)
         {
            event.acceptDrop(event.getDropAction());
            accepted = true;
            fileList = DnDTools.processDropFiles(event);
         }

         // Without a file list there is nothing to hand over.
         if (fileList == null)
            return;

         ServiceManager menus = clientSession.getNodeMenus();
         PeerNodeMenu selectedMenu = null;

         // Picks the first menu reporting status 0, otherwise the first reporting 1, and skips
         // other values. For example, statuses 2, 1, 1, 0 select the fourth menu, while 2, 1, 1
         // select the second.
         for (int inxProc = 0; inxProc < menus.size(); inxProc++)
         {
            PeerNodeMenu menu = (PeerNodeMenu)menus.get(inxProc);
            int canDrop = menu.getDropStatus(fileList);
            if (canDrop == 0)
            {
               selectedMenu = menu;
               break;
            }
            if ((canDrop == 1) && (selectedMenu == null))
               selectedMenu = menu;
         }

         if (selectedMenu != null)
         {
            // The wait cursor is restored in finally, even if dropData throws.
            clientSession.qnextApp.setCursor(clientSession.waitCursor);
            try
            {
               selectedMenu.dropData(node.getUID(), fileList);
            }
            finally
            {
               clientSession.qnextApp.setCursor(clientSession.defaultCursor);
            }
         }
      }
      catch (Exception ignore)
      {
         // After acceptDrop the drop can only be completed as failed; before it, the drop is
         // rejected.
         if (accepted)
            event.dropComplete(false);
         else
            event.rejectDrop();
      }
   }
}
