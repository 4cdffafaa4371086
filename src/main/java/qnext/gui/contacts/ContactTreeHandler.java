/*
 * Installs itself on a ContactTree as the InstanceTree background painter and node-size
 * calculator, and turns off the tree UI's own indents and expand handles. It hands those handle
 * icons to the group and container renderers. Rendering, row painting, hover handling and mouse
 * dispatch all branch on the type and group/container flags of each node's user object. They pass
 * the work to one of four renderers, which call back here for the tree, server, borders and text
 * helpers. The focus and empty borders are built once and shared by every row.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

public class ContactTreeHandler implements InstanceTree.BackgroundPaint,
		InstanceTree.NodeDimensionCalculator {

	protected static final int NODE_OFFSET = 14;
	protected static final int TEXT_OFFSET = 34;
	protected static final int BORDER_WIDTH = 2;

	protected static final int BORDER_THICKNESS = 1; // thickness of the
														// active node border

	protected static final int FOCUS_OFFSET = 4;
	protected static final int ROW_GAP = 23;

	protected ContactContainerRenderer containerHandler;
	protected GroupNodeRenderer groupHandler;
	protected ContactTreeCellRenderer2 contactHandler;
	protected ContactNodeRenderer specialNodeHandler;

	private ContactTree contactTree;
	private boolean disposed = false;
	private Border focusBorder = null;
	private Border emptyBorder = null;

	public ContactTreeHandler(ContactTree contactTree) {
		super();

		this.contactTree = contactTree;

		// The empty border has the same top and bottom thickness as the focus border, so a row
		// keeps its height and content position when focus moves on or off it.
		emptyBorder = BorderFactory.createEmptyBorder(BORDER_THICKNESS, 0,
				BORDER_THICKNESS, 0);
		focusBorder = BorderFactory.createMatteBorder(BORDER_THICKNESS, 0,
				BORDER_THICKNESS, 0, contactTree.getSession().skin
						.getFocusColor());

		// The tree's UI must be a BasicTreeUI or this cast throws. The handle icons are saved
		// before being cleared on the UI, so the tree draws no handles itself and the group and
		// container renderers draw them instead.
		BasicTreeUI ui = (BasicTreeUI) contactTree.getUI();
		ui.setRightChildIndent(0);
		ui.setLeftChildIndent(0);
		Icon exp = ui.getExpandedIcon();
		Icon col = ui.getCollapsedIcon();
		ui.setExpandedIcon(null);
		ui.setCollapsedIcon(null);

		ImageIcon empty = Skin.findImage("Image.Friends.Node.Empty");

		contactTree.setPainter(this);
		contactTree.setNodeCalculator(this);

		groupHandler = new GroupNodeRenderer(this);
		groupHandler.setExpandedIcon(exp);
		groupHandler.setCollapsedIcon(col);
		groupHandler.setEmptyIcon(empty);

		containerHandler = new ContactContainerRenderer(this);
		containerHandler.setExpandedIcon(exp);
		containerHandler.setCollapsedIcon(col);
		containerHandler.setLeafIcon(empty);

		contactHandler = new ContactTreeCellRenderer2(this);
		specialNodeHandler = new ContactNodeRenderer(this);
	}

	protected javax.swing.border.Border getBorder(boolean b) {
		return b ? focusBorder : emptyBorder;
	}

	protected qnext.client.server.QnextServerCore getServer() {
		return contactTree.getSession();
	}

	/**
	 * PeerNodeEntry and Zone objects get tooltips from the special-node renderer; every other
	 * object, including ones of unknown type, goes to the contact renderer.
	 */
	protected String getText(Object userobject) {
		if (userobject instanceof qnext.client.user.PeerNodeEntry)
			return specialNodeHandler
					.buildExternalTooltip((qnext.client.user.PeerNodeEntry) userobject);
		else if (userobject instanceof qnext.client.user.Zone) {
			return specialNodeHandler
					.buildZoneTooltip((qnext.client.user.Zone) userobject);
		}

		return contactHandler.getTooltipForObject(userobject);
	}

	/**
	 * Removes trailing newlines and duplicate newlines within a string.
	 */
	protected String normalizeText(String txt) {
		// Null is returned as is. The loop strips every trailing newline, so "a\n\n" becomes "a"
		// and a string of only newlines becomes empty.
		if (txt != null) {
			// cut off trailing newlines
			while (txt.endsWith("\n"))
				txt = txt.substring(0, txt.length() - 1);

			// cut out duplicate newlines
			txt = Toolbox.replaceAll(txt, "\n\n", "\n");
		}

		return txt;
	}

	/**
	 * Changes the passed Dimension in place, replacing only its width with the tree's visible
	 * width, and returns the same object.
	 */
	protected java.awt.Dimension fitToTreeWidth(java.awt.Dimension dim) {
		dim.width = getContactTree().getVisibleRect().width;
		return dim;
	}

	protected java.awt.Dimension fitToTreeWidth(JTree tree,
			java.awt.Dimension dim) {
		dim.width = tree.getVisibleRect().width;
		return dim;
	}

	protected ContactTree getContactTree() {
		return contactTree;
	}

	/**
	 * Returns the offset-by-parents bounds of the specified component.
	 * 
	 * @param target
	 *            the target component whose location should be computed
	 * @param relativeTo
	 *            the location <code>target</code> should report its location
	 *            relative to
	 * @param bounds
	 *            an existing <code>Rectangle</code> to save data to
	 */
	protected java.awt.Rectangle getBoundsRelativeTo(JComponent target,
			Container relativeTo, java.awt.Rectangle bounds) {
		// The loop adds the x and y of each ancestor below relativeTo. If relativeTo is not an
		// ancestor, it sums all the way to the root. For example, target bounds at (5,5) inside a
		// panel at (10,20) that sits directly in relativeTo give (15,25). The bounds argument must
		// be non-null because it is updated after getBounds.
		int xoff = 0, yoff = 0;
		Container cparent = target.getParent();

		while (cparent != relativeTo && cparent != null) {
			xoff += cparent.getX();
			yoff += cparent.getY();
			cparent = cparent.getParent();
		}

		target.getBounds(bounds);
		bounds.x += xoff;
		bounds.y += yoff;

		return bounds;
	}

	public void handleMouseClick(DefaultMutableTreeNode node, TreePath path,
			MouseEvent me) {

		// A null node means the click hit no row, so the hover is hidden with true.
		if (node == null) {
			contactHandler.hideHover(true);
			return; // click was below tree
		}

		Object userobject = node.getUserObject();

		// Only contact-like rows reposition the hover; clicks on groups, containers or other rows
		// hide it with true.
		if (userobject instanceof PeerNodeClient
				|| userobject instanceof qnext.client.user.SubscriberNode
				|| userobject instanceof qnext.client.user.EmailPeerNode) {
			contactHandler.hideHover(false);
			contactHandler.positionHover(node, path, me, false);
		} else {
			contactHandler.hideHover(true);
		}
	}

	/**
	 * Presses are never consumed here, whatever the node.
	 */
	public boolean consumesMousePress(DefaultMutableTreeNode node,
			TreePath path, MouseEvent event) {
		return false;
	}

	public void refresh() {
		contactHandler.clearHover();
	}

	/**
	 * Reloads the renderers' string tables as well as setting the flag that isDisposed reports.
	 */
	protected void dispose() {
		// re-load tooltip strings
		contactHandler.loadTooltipStrings();
		specialNodeHandler.loadStringTable();

		disposed = true;
	}

	protected boolean isDisposed() {
		return disposed;
	}

	/** Adds 'online hilite' icon to a JLabel */
	protected void addOnlineHilite(PeerNode peer, JLabel peerLabel) {
		// The hilite is added only when the peer is in that mode and the skin supplies the image.
		// The label's current icon must already be set, because it is replaced by a new image on
		// each call.
		if (peer.isOnlineHilite() && getServer().getContactIcons().getOnlineHiliteIcon() != null) {
			// view is in 'online hilite' mode
			Icon nexticon = peerLabel.getIcon();
			if (nexticon == null) {
				// just use the presence icon
				peerLabel.setIcon(getServer().getContactIcons().getOnlineHiliteIcon());
			} else {
				// composite icon
				BufferedImage img = new BufferedImage(nexticon
						.getIconWidth(), nexticon.getIconHeight(),
						BufferedImage.TYPE_4BYTE_ABGR);
				Graphics g = img.getGraphics();
				nexticon.paintIcon(peerLabel, g, 0, 0);
				// The hilite is drawn flush with the right edge at the top. For example, a 16-wide
				// icon and an 8-wide hilite place it at x = 8; a wider hilite gets a negative x
				// and is clipped.
				getServer().getContactIcons().getOnlineHiliteIcon().paintIcon(peerLabel, g, nexticon
						.getIconWidth()
						- getServer().getContactIcons().getOnlineHiliteIcon().getIconWidth(),
						0);
				g.dispose();
				peerLabel.setIcon(new ImageIcon(img));
			}
		}
	}

	protected boolean dispatchMouseEvent(TreePath path, MouseEvent me,
			boolean pressed) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
				.getLastPathComponent();

		// A null last component counts as handled and returns true, while nodes that match no
		// branch below return false.
		if (node == null)
			return true;

		Object userobject = node.getUserObject();
		// Only container categories are passed to the group renderer; other categories fall to the
		// final false.
		if (userobject instanceof ContactCategory) {
			if (((ContactCategory) userobject).isContainer()) {
				return groupHandler.handleClick(path, me, pressed);
			}
		} else if (userobject instanceof PeerNode) {
			PeerNode peer = (PeerNode) userobject;
			if (peer.isGroup())
				return groupHandler.handleClick(path, me, pressed);
			else if (peer.isContainer()) {
				return containerHandler.handleTreeClick(path, me, pressed);
			} else if (peer instanceof qnext.client.user.EmailPeerNode) {
				return contactHandler.handleClick(node, path, me, pressed);
			} else if (peer instanceof PeerNodeClient) {
				return contactHandler.handleClick(node, path, me, pressed);
			}

			else if (peer instanceof qnext.client.user.SubscriberNode) {
				return contactHandler.handleClick(node, path, me, pressed);
			}
		}

		return false;
	}

	public java.awt.Rectangle getNodeDimensions(Object value, int row,
			int depth, boolean handles, java.awt.Rectangle r) {
		// Only leaf PeerNodes get a fixed size. All such rows share the contact renderer's one
		// cached preferred size, which clearContactCache discards. Groups, containers, other
		// objects and a missing cache all return null. When r is null a new Rectangle is made;
		// otherwise r is filled and returned.
		if (!(value instanceof DefaultMutableTreeNode))
			return null;

		Object userobject = ((DefaultMutableTreeNode) value).getUserObject();
		if (!(userobject instanceof PeerNode))
			return null;
		PeerNode peer = (PeerNode) userobject;

		if (peer.isGroup() || peer.isContainer()) {
			return null;
		}

		java.awt.Dimension dim = contactHandler.getCachedPreferredSize();

		if (dim == null)
			return null;

		if (r == null)
			r = new java.awt.Rectangle();

		r.width = dim.width;
		r.height = dim.height;

		return r;
	}

	protected void clearContactCache() {
		contactHandler.resetPreferredSize();
	}

	public Component getRendererComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean hasFocus) {
		// The tooltip is cleared on every render, before the type checks, so a node that returns
		// null below leaves no stale text behind.
		tree.setToolTipText(""); //$NON-NLS-1$

		if (!(value instanceof DefaultMutableTreeNode)) {
			// cannot handle anything but tree nodes
			return null;
		}
		Object userobject = ((DefaultMutableTreeNode) value).getUserObject();

		if (userobject instanceof ContactCategory
				&& ((ContactCategory) userobject).isContainer()) {
			return groupHandler.configureFor(
					(DefaultMutableTreeNode) value, isSelected, expanded,
					hasFocus);
		}

		if (userobject instanceof PeerNode) {
			PeerNode peer = (PeerNode) userobject;

			// The group and container flags are checked before the concrete contact types, so a
			// grouped or container PeerNode never reaches the contact renderer.
			if (peer.isGroup())
				return groupHandler.configureFor(
						(DefaultMutableTreeNode) value, isSelected, expanded,
						hasFocus);
			else if (peer.isContainer()) {
				return containerHandler.configureRenderer(
						(DefaultMutableTreeNode) value, isSelected, expanded,
						hasFocus);
			}

		}
		if (userobject instanceof qnext.client.user.EmailPeerNode) {
			return contactHandler.configureRenderer(
					(DefaultMutableTreeNode) value, isSelected, expanded, hasFocus);
		} else if (userobject instanceof PeerNodeClient) {
			return contactHandler.configureRenderer(
					(DefaultMutableTreeNode) value, isSelected, expanded, hasFocus);
		}

		else if (userobject instanceof qnext.client.user.PeerNodeEntry) {
			return specialNodeHandler.configureForNode(tree,
					(DefaultMutableTreeNode) value, isSelected, hasFocus);
		}

		else if (userobject instanceof qnext.client.user.Zone) {
			return specialNodeHandler.configureForNode(tree,
					(DefaultMutableTreeNode) value, isSelected, hasFocus);
		}

		else if (userobject instanceof qnext.client.user.PeerEntry) {
			return contactHandler.configureRenderer(
					(DefaultMutableTreeNode) value, isSelected, expanded, hasFocus);
		}

		else if (userobject instanceof qnext.client.user.SubscriberNode) {
			// Passes false for expanded whatever the tree state, so subscriber sub-items always
			// render as closed.
			return contactHandler.configureRenderer(
					(DefaultMutableTreeNode) value, isSelected, false, hasFocus); // don't allow
																				// sub-items to
																				// open
		}

		return null;
	}

	/**
	 * Gives the node's 1-based position among its siblings: the first child gives 1. A node that
	 * is not a child of its parent gives 0, and a node with no parent throws.
	 */
	protected int getPositionInParent(DefaultMutableTreeNode node) {
		int index = node.getParent().getIndex(node);

		return index + 1;
	}

	public boolean paintBackground(InstanceTree tree, Graphics g,
			java.awt.Rectangle r, java.awt.Insets insets,
			java.awt.Rectangle clip, TreePath treePath, int srow,
			boolean focus, boolean expanded, boolean leaf) {
		// Chooses a row painter by the same type order as getRendererComponent. Subscriber and
		// PeerEntry rows are painted with focus forced off. Every path returns false, whether or
		// not anything was painted.
		Object node = treePath.getLastPathComponent();

		if (!(node instanceof DefaultMutableTreeNode))
			return false;
		Object userobject = ((DefaultMutableTreeNode) node).getUserObject();

		if (userobject instanceof ContactCategory) {
			if (((ContactCategory) userobject).isContainer()) {
				groupHandler.paintRowBackground(g, srow, r, clip);
			}
		}

		else if (userobject instanceof PeerNode) {
			PeerNode peer = (PeerNode) userobject;

			if (peer.isGroup()) {
				groupHandler.paintRowBackground(g, srow, r, clip);
			} else if (peer.isContainer()) {
				containerHandler.paintRowBackground(g, srow, r, clip);
			} else if (userobject instanceof qnext.client.user.EmailPeerNode) {
				contactHandler.paintFocus(g, (DefaultMutableTreeNode) node, r,
						clip, srow, focus);
			} else if (userobject instanceof qnext.client.user.PeerNodeClient) {
				contactHandler.paintFocus(g, (DefaultMutableTreeNode) node, r,
						clip, srow, focus);
			}

			else if (userobject instanceof qnext.client.user.SubscriberNode) {
				contactHandler.paintFocus(g, (DefaultMutableTreeNode) node, r,
						clip, srow, false); // don't allow focus for sub-items
			}
		}

		else if (userobject instanceof qnext.client.user.PeerNodeEntry) {
			specialNodeHandler.paintRowBackground(tree, g,
					(DefaultMutableTreeNode) node, r, clip, srow);
		}

		else if (userobject instanceof qnext.client.user.Zone) {
			specialNodeHandler.paintRowBackground(tree, g,
					(DefaultMutableTreeNode) node, r, clip, srow);
		}

		else if (userobject instanceof qnext.client.user.PeerEntry) {
			contactHandler.paintFocus(g, (DefaultMutableTreeNode) node, r,
					clip, srow, false);
		}

		return false;
	}

}
