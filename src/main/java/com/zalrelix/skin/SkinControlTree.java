/*
 * Builds the navigation tree for the control panel. Group nodes hold ControlPath labels and leaf
 * nodes hold ControlItem records, each tying a template to its lazily built panel and its bridge.
 * SkinControlPanel fills treeModel directly, and compareNodes gives GenericTreeModel its sort
 * order. The renderer draws node icons and greys out items whose template is not accessible under
 * the panel's current state. A mouse press on a row selects it, and a single click on an item
 * starts a thread that asks the owning SkinControlPanel to activate that item.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class SkinControlTree extends InstanceTree implements GenericTreeModel.GenericTreeSort {
	/**
	 * The root is hidden, so its children show as top-level rows; SkinControlPanel walks every
	 * node from this root to find, show and hide items.
	 */
	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(new ControlPath("Root"));
	protected GenericTreeModel treeModel = new GenericTreeModel(rootNode, this);
	/**
	 * Default grey for inaccessible items; the constructor replaces it when the frame tree defines
	 * Color.Inaccessible.
	 */
	private Color inaccessibleColor = new Color(128, 128, 128);
	private SkinControlPanel controlPanel = null;

	/**
	 * Label for a group node that only holds child nodes.
	 */
	protected static class ControlPath {
		public String text = null;
		private boolean iconLoaded = false;
		private ImageIcon icon = null;

		/**
		 * Constructor.
		 */
		public ControlPath(String text) {
			this.text = text;
		}

		/**
		 * Get the control icon.
		 */
		public ImageIcon getIcon() {
			// iconLoaded limits the lookup to once even when no image is found and icon stays
			// null; for text "Network" the key "control.panel.tree.Network" is searched at most
			// once.
			if (icon == null && !iconLoaded) {
				iconLoaded = true;
				icon = Skin.findImage("control.panel.tree."+text, true);
			}
			return icon;
		}

		/**
		 * Return the stringified version.
		 */
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Leaf record: parent stays null until the panel is first built on activation, node is null
	 * for items kept outside the tree, and reglink names a template not yet loaded, which
	 * SkinControlPanel clears once it loads the template into link.
	 */
	protected static class ControlItem {
		public String text = null;
		public ImageIcon icon = null;
		public FrameTemplate link = null;
		public InstancePanel parent = null;
		public SkinControlPaneBridge bridge = null;
		public DefaultMutableTreeNode node = null;
		public SkinRegisteredFrame reglink = null;

		/**
		 * Constructor.
		 */
		public ControlItem(String text, ImageIcon icon, FrameTemplate link) {
			this.text = text;
			this.icon = icon;
			this.link = link;
		}

		/**
		 * Constructor.
		 */
		public ControlItem(String text, Object template) {
			this.text = text;
			if (template instanceof FrameTemplate)
				link = (FrameTemplate)template;
			// An argument of any other type leaves both link and reglink null.
			if (template instanceof SkinRegisteredFrame)
				reglink = (SkinRegisteredFrame)template;
		}

		/**
		 * Return the associated image.
		 */
		public ImageIcon getIcon() {
			return icon;
		}

		/**
		 * Stringify the object.
		 */
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Custom cell renderer.
	 */
	private class UserTreeCellRenderer extends DefaultTreeCellRenderer {
		private Color lastBackground = Color.BLACK;
		/**
		 * This initializer reads controlPanel, so the renderer must be created only after the
		 * outer constructor has assigned that field, as the constructor does.
		 */
		private Border selectedBorder = BorderFactory.createLineBorder(controlPanel.getSkin().getFocusColor());
		private Border plainBorder = BorderFactory.createLineBorder(lastBackground);

		/**
		 * Configure the renderer.
		 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			JLabel comp = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			if (!sel) {
				comp.setForeground(((InstanceTree)tree).getForeground());
				comp.setBackground(((InstanceTree)tree).getBackground());
				comp.setOpaque(tree.isOpaque());
			} else {
				comp.setForeground(((InstanceTree)tree).getSelectionForeground());
				comp.setBackground(((InstanceTree)tree).getSelectionBackground());
				comp.setOpaque(true);
			}

			// Rebuild the plain border when the background changes
			if (((InstanceTree)tree).getBackground() != lastBackground) {
				lastBackground = ((InstanceTree)tree).getBackground();
				plainBorder = BorderFactory.createLineBorder(lastBackground);
			}

			// Focused cells get the focus color border
			if (hasFocus)
				comp.setBorder(selectedBorder);
			else
				comp.setBorder(plainBorder);

			// Reset the icon, then use the node's own icon
			comp.setIcon(null);
			if (value instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
				if (node.getUserObject() instanceof ControlItem) {
					ControlItem item = (ControlItem)node.getUserObject();
					comp.setIcon(item.getIcon());

					// isAccessible ANDs the template's mask with the panel state, so mask 2 with
					// state 3 gives 2 (normal), while state 1 gives 0 and the item is drawn grey
					// with selection colours and focus border undone.
					if (!controlPanel.isAccessible(item.link)) {
						comp.setForeground(inaccessibleColor);
						comp.setBackground(((InstanceTree)tree).getBackground());
						comp.setBorder(plainBorder);
						comp.setOpaque(tree.isOpaque());
					}
				} else if (node.getUserObject() instanceof ControlPath) {
					ControlPath path = (ControlPath)node.getUserObject();
					comp.setIcon(path.getIcon());
				}
			}

			return comp;
		}
	}

	/**
	 * Constructor.
	 */
	public SkinControlTree(SkinControlPanel controlPanel, ComponentTree comp, FrameTree frameTree, Insets border) {
		super(controlPanel, comp, frameTree, border);
		((InstanceTreeUI)getUI()).setRightChildIndent(9);
		((InstanceTreeUI)getUI()).setLeftChildIndent(5);
		this.controlPanel = controlPanel;
		inaccessibleColor = frameTree.resolveColor("Color.Inaccessible", inaccessibleColor);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// With the root hidden, root handles let the top-level groups expand and collapse.
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new UserTreeCellRenderer());
		addMouseListener(new UserTreeAdapter(this));
	}

	/**
	 * Sort order for the tree model.
	 */
	public boolean compareNodes(DefaultMutableTreeNode node1, DefaultMutableTreeNode node2) {
		// Returns true when node1's label sorts before node2's under a case-sensitive compare, so
		// "Display" precedes "Network" and any uppercase label precedes a lowercase one.
		return node1.toString().compareTo(node2.toString()) < 0;
	}

	/**
	 * A generic thread to handle a GUI task.
	 */
	private class GUIThread extends Thread {
		private ControlItem item = null;

		/**
		 * Constructor.
		 */
		public GUIThread(ControlItem item) {
			this.item = item;
		}

		/**
		 * Perform the task.
		 */
		@Override
		public void run() {
			// activateItemSafely hands the work to the panel, which blocks this thread until it
			// has the activation result.
			controlPanel.activateItemSafely(item);
		}
	}

	/**
     * Mouse adapter for the tree. Handles node clicks.
     */
	public class UserTreeAdapter extends MouseAdapter {
		private SkinControlTree tree = null;

		public UserTreeAdapter(SkinControlTree tree) {
			this.tree = tree;
		}

		/**
		 * Handle popup triggers.
		 */
		private void handlePopup(TreePath path, MouseEvent event) {
			if (event.isPopupTrigger()) {
			}
		}

		/**
		 * Handle a node click.
		 */
		private void handleClick(TreePath path, int clickCount) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			if (node != null) {
				Object target = node.getUserObject();
				if (target != null) {
					// A single click on a template item activates it
					if (clickCount == 1 && target instanceof ControlItem) {
						ControlItem item = (ControlItem)target;
						// A separate thread lets the mouse handler return at once while activation
						// builds panels and waits for the result.
						GUIThread t = new GUIThread(item);
						t.start();
					}
				}
			}
		}

		/**
		 * Handle the mouse pressed event.
		 */
		@Override
		public void mousePressed(MouseEvent event) {
			// -1 means the press hit no row, so the selection is cleared instead.
			if (tree.getRowForLocation(event.getX(), event.getY()) != -1) {
				TreePath path = tree.getPathForLocation(event.getX(), event.getY());
				tree.setSelectionPath(path);

				handleClick(path, event.getClickCount());
				handlePopup(path, event);
			} else {
				tree.clearSelection();
			}
		}

		/**
		 * Handle the mouse released event.
		 */
		@Override
		public void mouseReleased(MouseEvent event) {
			if (tree.getRowForLocation(event.getX(), event.getY()) != -1)
				handlePopup(tree.getPathForLocation(event.getX(), event.getY()), event);
		}
	}
}
