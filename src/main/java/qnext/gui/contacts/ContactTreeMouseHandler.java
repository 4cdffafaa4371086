/*
 * Handles mouse and selection input on the contact tree: presses select rows, left clicks are
 * dispatched by node type, drags start once the pointer moves far enough, and a context menu is
 * chosen by node type. Menus come from the ContactPopupMenus builder and register this object as
 * their listener; a chosen item becomes a MenuActionWorker carrying the node, group and item ID.
 * The press point and whether the press was already consumed are kept from mousePressed to
 * mouseDragged, so each drag is judged against the press that began it. Hover and exit events are
 * passed to the cell renderer.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.QnextPermission;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.EmailPeerNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.SubscriberNode;
import qnext.services.peernode.ClientSubscriber;

public final class ContactTreeMouseHandler extends MouseAdapter implements ActionListener, TreeSelectionListener, MouseMotionListener
{
	/**
	 * Minimum movement in pixels, on either axis, from the press point before a drag begins.
	 */
	private final static int DRAG_THRESHOLD = 5;
	private ContactTree tree = null;

	private Point pressPoint = new Point();

	private ContactPopupMenus menuBuilder;

	public ContactTreeMouseHandler(ContactTree tree)
	{
		this.tree = tree;
		menuBuilder = new ContactPopupMenus(tree);
	}

	public ContactPopupMenus getMenuBuilder()
	{
		return menuBuilder;
	}

	public void mouseDragged(MouseEvent e)
	{
		// A press that was already consumed when mousePressed saw it also blocks any drag that
		// follows from it.
		if (pressConsumed)
			return;

		// The drag uses the current selection, which mousePressed set for single clicks, not the
		// node under the pointer.
		TreePath path = tree.getSelectionPath();
		if (path == null)
			return;
		int dragX = Math.abs(e.getX() - pressPoint.x);
		int dragY = Math.abs(e.getY() - pressPoint.y);
		// One axis reaching the threshold is enough: a press at (10,10) dragged to (13,15) gives
		// dx 3 and dy 5, so the drag starts.
		if (dragX >= DRAG_THRESHOLD || dragY >= DRAG_THRESHOLD)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			// Contacts and ban entries drag as a copy when Ctrl is held and as a move otherwise;
			// because the PeerNode branch is checked last, an object matching one of these earlier
			// types never reaches the group or container test.
			if (node.getUserObject() instanceof PeerNodeClient 
				|| node.getUserObject() instanceof EmailPeerNode
				|| node.getUserObject() instanceof PeerEntry)
			{
				((PeerTransferHandler) tree.getTransferHandler()).startDrag(node, tree, e, e.isControlDown() ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE);
			}
			else if (node.getUserObject() instanceof SubscriberNode)
			{
				// Subscriber contacts can be dragged only when their client reports hasUserMove.
				if (((SubscriberNode) node.getUserObject()).getSubscriber().getClient().hasUserMove())
				{
					((PeerTransferHandler) tree.getTransferHandler()).startDrag(node, tree, e, e.isControlDown() ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE);
				}
			}
			else if (node.getUserObject() instanceof PeerNode)
			{
				PeerNode peerNode = (PeerNode) node.getUserObject();
				// Groups and containers are always moved, never copied, and any other PeerNode
				// starts no drag.
				if (peerNode.isGroup() || peerNode.isContainer())
				{
					((PeerTransferHandler) tree.getTransferHandler()).startDrag(node, tree, e, DnDConstants.ACTION_MOVE);
				}
			}
		}
	}

	public void mouseMoved(MouseEvent e)
	{
	        // When the pointer is over no row, the renderer still receives the event, with a null
	        // node and path.
	        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
	        DefaultMutableTreeNode node = null;
	        if (path != null)
	        	node = (DefaultMutableTreeNode)path.getLastPathComponent();
		((ContactTreeCellRenderer) tree.getCellRenderer()).renderer.handleMouseClick(node, path, e);
                	
	}

	public void mouseExited(MouseEvent e)
	{
		((ContactTreeCellRenderer) tree.getCellRenderer()).renderer.refresh();
	}

	private void handleClick(TreePath p, MouseEvent e)
	{
		DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) p.getLastPathComponent();
		if (leaf == null)
			return;
		// When the renderer consumes the press, the usual click handling is skipped.
		if (((ContactTreeCellRenderer) tree.getCellRenderer()).renderer.consumesMousePress(leaf, p, e))
			return;
		Object nodeObject = leaf.getUserObject();
		if (nodeObject == null)
			return;
		// Only left-button presses act here: a PeerNode receives the click count, while ban
		// entries run the add task and zone entries open only on a double click.
		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (nodeObject instanceof PeerNode)
				tree.processNodeEvents((PeerNode) nodeObject, e.getClickCount(), false);
			else if (nodeObject instanceof PeerEntry)
			{
				if (e.getClickCount() == 2)
					tree.runAddTask(null, null, (PeerEntry) nodeObject, ContactPopupMenus.banProperties);
			}
			else if (nodeObject instanceof PeerNodeEntry)
			{
				if (e.getClickCount() == 2)
				{
					tree.openNode(leaf);
				}
			}
		}
	}

	private void removeExcludedMenuItems(SkinPopupMenu popup)
	{
		MenuElement[] menuElements = popup.getSubElements();
		// Only top-level InstanceMenuItems are checked, so items nested in submenus stay; the loop
		// walks the array taken before any removal.
		for (int index = menuElements.length - 1; index >= 0; index--)
		{
			if (menuElements[index] instanceof InstanceMenuItem)
			{
				int itemID = tree.getSession().skin.skinMenu.getMenuItemID((InstanceMenuItem) menuElements[index]);
				if (itemID == ContactPopupMenus.peerAction || itemID == ContactPopupMenus.renameItem || itemID == ContactPopupMenus.banRename || itemID == ContactPopupMenus.renameZone)
				{
					popup.remove((InstanceMenuItem) menuElements[index]);
				}
			}
		}
	}

	private InstanceMenu wrapInContactMenu(SkinPopupMenu menu)
	{
		// Moves every item of the given popup into a new Contact submenu, leaving the popup empty;
		// getComponents returns a copy, so removing items while looping skips none.
		InstanceMenu updatedMenu = tree.getSession().skin.skinMenu.constructMenu("Menu.Friend.Contact", "???");
		Component[] components = menu.getComponents();
		for (int index = 0; index < components.length; index++)
		{
			menu.remove(components[index]);
			updatedMenu.add(components[index]);
		}
		return updatedMenu;
	}

	public void showContactPopup(SkinPopupMenu menu, int uid, MouseEvent e)
	{
		// The permission check runs first, and a failing check throws SecurityException before any
		// lookup or menu is built.
		System.getSecurityManager().checkPermission(new QnextPermission("performContactPopup"));
		SkinPopupMenu popup = null;
		PeerNode peer = tree.getSession().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
		// A uid with no matching peer shows nothing.
		if (peer == null)
			return;
		if (peer.isPeerClient())
		{
			popup = menuBuilder.createFriendPopup(this, peer, true);
		}
		else if (peer instanceof SubscriberNode)
		{
			popup = menuBuilder.createContactPopup((SubscriberNode) peer);
		}
		else if (peer instanceof EmailPeerNode)
		{
			popup = menuBuilder.createExternalFriendPopup(this, peer);
		}
		// A peer of none of the three kinds leaves popup null, so nothing is shown.
		if (popup != null)
		{
			removeExcludedMenuItems(popup);
		}
		if (popup != null)
		{
			// With a host menu, the contact items become a submenu at index 0 followed by a
			// separator at index 1, and the host menu is shown in place of the contact popup.
			if (menu != null)
			{
				menu.insert(wrapInContactMenu(popup), 0);
				tree.getSession().skin.skinMenu.insertSeperator(menu, 1);
				popup = menu;
			}
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void showRowPopup(int uid, MouseEvent e)
	{
		// Passing null shows the contact menu on its own rather than inside a host menu.
		showContactPopup(null, uid, e);
	}

	private void maybeShowPopup(TreePath p, MouseEvent e)
	{
		// Only popup-trigger events build a menu; a press on empty space passes a null path, which
		// leaves popup null.
		if (e.isPopupTrigger())
		{
			SkinPopupMenu popup = null;
			if (p != null)
			{
				DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) p.getLastPathComponent();
				if (leaf == null)
					return;
				Object nodeObject = leaf.getUserObject();
				if (nodeObject == null)
					return;
				// External nodes show their subscriber's own account menu, but only when that
				// subscriber is a ClientSubscriber.
				if (nodeObject instanceof ExternalNode)
				{
					ExternalNode externalNode = (ExternalNode) nodeObject;
					if (externalNode.getSubscriber() instanceof ClientSubscriber)
					{
						popup = ((ClientSubscriber) externalNode.getSubscriber()).getAccountMenu();
					}
				}
				else if (nodeObject instanceof PeerNode)
				{
					// Order matters here: a group, email container or Qnext protocol node gets its
					// own menu before the concrete contact type is ever checked.
					if (((PeerNode) nodeObject).isGroup())
						popup = menuBuilder.createNodePopup(this, nodeObject);
					else if (((PeerNode) nodeObject).isEmailContainer())
						popup = menuBuilder.createServerPopup(this, nodeObject);
					else if (((PeerNode) nodeObject).isQnextProtocol())
						popup = tree.getSession().qnextApp.getAccountPanel().createPopupMenu(true);
					else if (nodeObject instanceof PeerNodeClient)
						popup = menuBuilder.createFriendPopup(this, nodeObject, true);
					else if (nodeObject instanceof EmailPeerNode)
						popup = menuBuilder.createExternalFriendPopup(this, nodeObject);
					else if (nodeObject instanceof SubscriberNode)
						popup = menuBuilder.createContactPopup((SubscriberNode) nodeObject);
				}
				else if (nodeObject instanceof PeerEntry)
					popup = menuBuilder.createBanPopup(this, nodeObject);
				else if (nodeObject instanceof PeerNodeEntry)
					popup = menuBuilder.createZonePopup(this, (PeerNodeEntry) nodeObject, true, false);
			}
			if (popup != null)
			{
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Written by each mousePressed and read by mouseDragged.
	 */
	private boolean pressConsumed = false;

	public void mousePressed(MouseEvent e)
	{
		// The flag is stored before the early return; otherwise a drag after a consumed press
		// would use the flag left by the press before it.
		pressConsumed = e.isConsumed();
		if( e.isConsumed() )
			return;
		pressPoint = e.getPoint();
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path != null)
		{
			// Only the first click of a sequence changes the selection; a double click keeps the
			// row chosen by the first click and still goes to handleClick.
			if (e.getClickCount() == 1)
			{
				tree.setSelectionPath(path);
			}
			handleClick(path, e);
			maybeShowPopup(path, e);
		}
		else
		{
			// Pressing outside every row clears the selection.
			tree.clearSelection();
			maybeShowPopup(null, e);
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		if( e.isConsumed() )
			return;

		// getRowForLocation returns -1 when the point is off every row, and the null path then
		// shows nothing.
		if (tree.getRowForLocation(e.getX(), e.getY()) != -1)
			maybeShowPopup(tree.getPathForLocation(e.getX(), e.getY()), e);
		else
			maybeShowPopup(null, e);
	}

	public void actionPerformed(ActionEvent e)
	{
		InstanceMenuItem source = (InstanceMenuItem) e.getSource();
		int itemID = tree.getSession().skin.skinMenu.getMenuItemID(source);
		// Each of peernode, peerentry and entry is set only when the "node" property has that
		// type; the others stay null.
		Object obj = source.getClientProperty("node");
		PeerNode group = (PeerNode) source.getClientProperty("group");
		PeerNode peernode = null;
		if (obj instanceof PeerNode)
		{
			peernode = (PeerNode) obj;
		}
		PeerEntry peerentry = null;
		if (obj instanceof PeerEntry)
		{
			peerentry = (PeerEntry) obj;
		}

		PeerNodeEntry entry = null;
		if (obj instanceof PeerNodeEntry)
		{
			entry = (PeerNodeEntry) obj;
		}

		// The worker is started rather than run here, and it receives all three typed references
		// plus the group and the item ID.
		MenuActionWorker worker = new MenuActionWorker(tree, peernode, peerentry, group, entry, itemID);
		worker.start();

	}

	public void valueChanged(TreeSelectionEvent arg0)
	{
		// Every selection change refreshes the status bar.
		tree.updateStatusBar();
	}
}
