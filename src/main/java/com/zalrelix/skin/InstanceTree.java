package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.VariableHeightLayoutCache;

/**
 * Skinned tree with its own UI, renderer and selection colours. Rollover items are Integer row
 * indexes.
 */
public class InstanceTree extends JTree implements InstanceQuery,TreeSelectionListener,
																	ContainerRolloverListener
	{
	private ComponentTree componentTree = null;
	private FrameTree frameTree = null;
	private Insets borderInsets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Color selectionForeground = Color.BLUE;
	private Color selectionBackground = Color.WHITE;
	private ImageIcon folderOpenIcon = null;
	private ImageIcon folderClosedIcon = null;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;
	private boolean constantWidth = false;
	private ContainerRollover containerRollover;

	/**
	 * Constructor
	 */
	public InstanceTree()
		{
		}

	/**
	 * Constructor
	 * @param frame The parent frame
	 * @param tree The component decorator
	 * @param ftree The frame decorator
	 * @param border The border insets
	 */
	public InstanceTree(SkinFrame frame, ComponentTree tree, FrameTree ftree, Insets border)
		{
		// JTree's constructor calls updateUI, which installs the default UI because no
		// InstanceTreeUI exists yet. setUI then replaces it, and updateUI keeps it from then on.
		super();

		InstanceTreeUI tui = new InstanceTreeUI(this);
		setUI(tui);

		componentTree = tree;
		frameTree = ftree;
		borderInsets = border;

		// Without both decorators only the custom UI is kept. No skin, renderer, listeners or
		// rollover are set up.
		if (componentTree == null || frameTree == null)
			{
			return;
			}

		if (frame != null)
			{
			skin = frame.getSkin();
			}

		if (componentTree.getExpand() != null)
			{
			tui.setExpandedIcon(componentTree.getExpand());
			}

		if (componentTree.getCollapse() != null)
			{
			tui.setCollapsedIcon(componentTree.getCollapse());
			}

		folderOpenIcon = componentTree.getFolderOpen();
		folderClosedIcon = componentTree.getFolderClosed();

		// Apply common component attributes
		InstanceToolBox.applyAttributes(ftree, tree, this);

		// Set selection colors
		setSelectionForeground(componentTree.getSelectForeground());
		// Kept in fields here and read by the renderer for selected rows.
		setSelectionBackground(componentTree.getSelectBackground());

		// Install cell renderer
		InstanceTreeRenderer renderer =new InstanceTreeRenderer();
		setCellRenderer(renderer);

		// Set instance bounds
		setInstanceBounds(frame);

		// Set the line style
		if (componentTree.getLabel() != null)
			{
			// The label value is used as the JTree.lineStyle client property.
			putClientProperty("JTree.lineStyle", componentTree.getLabel());
			}

		// Set focus color
		if (frame != null)
			{
			renderer.setFocusColor(frame.getSkin().getFocusColor());
			}

		// Apply mouse listener
		new SkinAdapter(this, ftree);

		// Add TreeSelectionListener
		this.addTreeSelectionListener(this);

		containerRollover = new ContainerRollover(
			this, this);
		}

	/**
	 * Constructor
	 * @param skin
	 * @param tree
	 * @param ftree
	 * @param border
	 */
	public InstanceTree(Skin skin, ComponentTree tree, FrameTree ftree, Insets border)
		{
		// The frame passed on is null, so skin and the renderer's focus colour are set only here.
		// Both decorators must be non-null, or the renderer is not an InstanceTreeRenderer and the
		// cast below fails.
		this((SkinFrame)null,tree,ftree,border);
		this.skin = skin;
		((InstanceTreeRenderer)getCellRenderer()).setFocusColor(skin.getFocusColor());
		}

	public int getContainerFocusedItem()
		{
		Object val = containerRollover.getCurrentItem();

		// No current item is reported as -1.
		return val == null ? -1 : ((Integer)val).intValue();
		}

	public void repaintContainerItems(Object oldItem, Object newItem)
		{
		// Items are Integer row indexes; null or a negative row means none.
		int oldix = oldItem != null ? ((Integer)oldItem).intValue() : -1;
		int newix = newItem != null ? ((Integer)newItem).intValue() : -1;

		Rectangle bounds1 = null;
		Rectangle bounds2 = null;

		if (oldix >= 0)
			{
			bounds1 = getRowBounds(oldix);
			}
		if (newix >= 0)
			{
			bounds2 = getRowBounds(newix);
			}

		// The union of the old and new rows is repainted, or whichever exists. getRowBounds gives
		// null for a row that is not shown.
		Rectangle dirty = bounds1;

		if (dirty == null)
			{
			dirty = bounds2;
			}
		else if (bounds2 != null)
			{
			dirty = dirty.union(bounds2);
			}

		if (dirty != null)
			{
			// One extra pixel each way covers the right and bottom edges, e.g. a 100x18 row
			// repaints 101x19.
			dirty.width++;
			dirty.height++;

			repaint(dirty);
			}
		}

	public Object getContainerItem(MouseEvent e)
		{
		// getRowForLocation gives -1 off any row, which repaintContainerItems treats as no row.
		return Integer.valueOf(getRowForLocation(e.getX(), e.getY()));
		}

	/**
	 * Only reinstall the default UI if the custom UI is not in use
	 */
	public void updateUI()
		{
		// Once the custom UI is installed, look-and-feel changes leave it in place.
		if (!(getUI() instanceof InstanceTreeUI))
			{
			super.updateUI();
			}
		}

	/**
	 * Set id for loaded theme back ground images and component images
	 * @param id
	 */
	public void setThemeWindowID(String id)
		{
		themeWindowID = id;
		}

	/**
	 * Return the id for loaded theme back ground images and component images
	 */
	public String getThemeWindowID()
		{
		return themeWindowID;
		}

	public Insets getBorderInsets()
		{
		return borderInsets;
		}

	/**
	 * Handle selection
	 * @param e The event object
	 */
	public void valueChanged(TreeSelectionEvent e)
		{
		TreePath path = this.getSelectionPath();

		// A cleared selection is ignored. Otherwise the selected path is scrolled into view.
		if (path != null)
			{
			this.scrollPathToVisible(path);
			repaint();
			}
		}

	/**
	 * Disable support for expanding and contracting nodes that contain objects of the specified class
	 */
	public void disableToggleByClass(Class c)
		{
		((InstanceTreeUI)getUI()).disableToggleByClass(c);
		}

	/**
	 * Set the custom background painter
	 * @param painter
	 */
	public void setPainter(BackgroundPaint painter)
		{
		((InstanceTreeUI)getUI()).setBackgroundPainter(painter);
		}

	/**
	 * Set custom node dimension calculator callback
	 * @param c The custom calculator
	 */
	public void setNodeCalculator(NodeDimensionCalculator c)
		{
		((InstanceTreeUI)getUI()).setNodeCalculator(c);
		}

	public ComponentBounds getComponentBounds()
		{
		return componentBounds;
		}

	/**
	 * Create the default tool tip
	 */
	public JToolTip createToolTip()
		{
		return InstanceToolBox.setToolTip(skin,InstanceToolBox.createToolTip(this));
		}

	/**
	 * Set a custom region area
	 * @param area The custom area
	 */
	public void setRegionArea(Area area)
		{
		regionArea = area;
		}

	/**
	 * Return true if the specified point is within the tree
	 * @param x
	 * @param y
	 */
	public boolean contains(int x, int y)
		{
		if (regionArea ==null)
			{
			return super.contains(x,y);
			}
		else
			{
			return regionArea.contains(x,y);
			}
		}

	/**
	 * Return true if the specified point is within the tree
	 * @param p
	 */
	public boolean contains(Point p)
		{
		return contains(p.x,p.y);
		}

	/**
	 * Reset the state of the tree
	 */
	public void resetState()
		{
		// Nothing
		}

	/**
	 * return the selection background color
	 * @return The color
	 */
	public Color getSelectionBackground()
		{
		return selectionBackground;
		}

	/**
	 * Set the selection background color.
	 * @param color The color to use when a node is selected
	 */
	public void setSelectionBackground(Color color)
		{
		selectionBackground = color;
		}

	/**
	 * return the selection foreground color
	 * @return The color the text is set to when a node is selected
	 */
	public Color getSelectionForeground()
		{
		return selectionForeground;
		}

	/**
	 * Set the selection foreground color.
	 * @param color The color to use for text when a node is selected
	 */
	public void setSelectionForeground(Color color)
		{
		selectionForeground = color;
		}

	/**
	 * Update all bound data expressions for this instance
	 * @param frame The owner frame
	 */
	public void setInstanceBounds(SkinFrame frame)
		{
		InstanceToolBox.updateBounds(frame,this);
		}

	/**
	 * Get the preferred size for the tree.
	 * <br>If the skin is not null we can calculate the preferred size.
	 * <br>If the skin is null we default to the <code>super.getPreferredSize()</code> behavior.
	 */
	public Dimension getPreferredSize()
		{
		if (skin==null) { return super.getPreferredSize(); }
		return InstanceToolBox.resolvePreferredSize(skin,this,preferredSize);
		}

	/**
	 * Set the preferred size for the tree
	 * @param d The preferred size
	 */
	public void setPreferredSize(Dimension d)
		{
		preferredSize = d;
		}

	/**
	 * Get the preferred size for the tree
	 * @param g A graphics object
	 */
	public Dimension getPreferredSize(Graphics g)
		{
		// Inside a viewport the tree reports JTree's own size so it can scroll. The skin sizing
		// below applies otherwise.
		if (getParent() instanceof JViewport)
			{
			return super.getPreferredSize();
			}

		if (preferredSize!=null) { return preferredSize; }

		Skin.prepareGraphics(g);

		// Width defaults to 90. Height is one text line plus border insets and margins, measured
		// with the frame decorator's font or else the template's.
		Dimension size = new Dimension(90, 0);

		Insets margins = componentTree.getAttributes().getMargins();

		FontMetrics met = g.getFontMetrics(frameTree.getFont()!=null ? frameTree.getFont() : componentTree.getAttributes().getFont());

		size.height = met.getHeight()+borderInsets.top+borderInsets.bottom+margins.top+margins.bottom;

		return InstanceToolBox.clampSize(this,size);
		}

	public void setExpressionBounds(Rectangle r)
		{
		}

	public void close()
		{
		}

	public JComponent getBaseComponent()
		{
		return this;
		}

	public ComponentTemplate getComponentTemplate()
		{
		return componentTree;
		}

	public FrameComponent getFrameComponent()
		{
		return frameTree;
		}



	/**
	 * Set whether row bounds span the full width of the tree
	 * @param flag
	 */
	public void setConstantWidth(boolean flag)
		{
		constantWidth = flag;
		}

	/**
	 * Notify the L&F that anything that affects the size of the cells
	 * has changed.
	 */
	public void updateSize()
		{
		if (getUI() instanceof InstanceTreeUI)
			{
			((InstanceTreeUI) getUI()).updateSize();
			}
		}


	/**
	 * Paint the tree
	 * @param g
	 */
	protected void paintComponent(Graphics g)
		{
		Skin.validateThread();

		// The background image goes down first so the UI paints rows over it.
		BackgroundImage.paintComponent(	frameTree.getBackgroundImageSettings(),
											this,
											g,
											borderInsets,
											true,
											true);

		SkinFrame frame=SkinWindow.getSkinFrame(this);

		ThemeGraphics tgrphx=skin!=null ? skin.getThemeManager().prepareComponent(frame,this,g,borderInsets) : null;

		// Exceptions from the UI painting are printed and swallowed so restoreComponent below
		// still runs.
		try
			{
			super.paintComponent(g);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		if (skin!=null) { skin.getThemeManager().restoreComponent(this,tgrphx); }
		}

	/**
	 * Return true when the row has been painted, so the default row painting is skipped.
	 */
	public interface BackgroundPaint
		{
		public boolean paintBackground(InstanceTree tree, Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean paintDashes);
		}

	/**
	 * Return null to fall back to the default node dimensions.
	 */
	public interface NodeDimensionCalculator
		{
		public Rectangle getNodeDimensions(Object val, int row, int depth, boolean expanded, Rectangle bounds);
		}

	protected class InstanceTreeUI extends MetalTreeUI
		{
		private ArrayList<Class> disabledToggleClasses = new ArrayList<Class>();
		protected InstanceTree tree;
		private BackgroundPaint backgroundPainter = null;
		private NodeDimensionCalculator nodeDimensionCalculator = null;

		/**
		 * Constructor
		 * @param t
		 */
		public InstanceTreeUI(InstanceTree t)
			{
			super();
			tree = t;
			}

		/**
		 * Invalidate the cached node sizes, then update how much space
		 * is necessary to house the JTree.
		 */
		protected void updateSize()
			{
			// treeState is null until the UI is installed. Invalidating first makes every node be
			// measured again.
			if (treeState != null)
				{
				treeState.invalidateSizes();
				}
			super.updateSize();
			}

		/**
		 * Creates the object responsible for managing what is
		 * expanded, as well as the size of nodes.
		 */
		protected AbstractLayoutCache createLayoutCache()
			{
			// The custom cache adds the node calculator hook and constant-width rows.
			return new InstanceTreeLayoutCache();
			}

		private void setBackgroundPainter(BackgroundPaint painter)
			{
			backgroundPainter = painter;
			}

		private void setNodeCalculator(NodeDimensionCalculator c)
			{
			nodeDimensionCalculator = c;
			}

		protected void paintRow(Graphics g, Rectangle clipBounds,
				Insets insets, Rectangle bounds, TreePath path,
				int row, boolean isExpanded, boolean hasBeenExpanded,
				boolean isLeaf)
			{
			if (backgroundPainter != null)
				{
				// The row being edited is left alone so nothing is drawn over the editor.
				if (editingComponent != null && editingRow == row)
					{
					return;
					}

				// A true result means the painter drew the row, and default painting is skipped.
				if (backgroundPainter.paintBackground(tree, g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf))
					{
					return;
					}
				}

			super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
			}

		private void disableToggleByClass(Class c)
			{
			// Each class is kept once.
			if (disabledToggleClasses.contains(c) == false)
				{
				disabledToggleClasses.add(c);
				}
			}

		/**
		 * Toggling is blocked only when the node's user object is exactly a disabled class;
		 * subclasses still toggle.
		 */
		protected boolean isToggleEvent(MouseEvent event)
			{
			boolean core = super.isToggleEvent(event);

			if (!core)
				{
				return false;
				}
			else if (tree != null)
				{
				// Any failure, such as no row at the point, a node that is not a
				// DefaultMutableTreeNode or a null user object, keeps the default decision.
				try
					{
					TreePath p = tree.getPathForLocation(event.getX(), event.getY());
					DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
					Object obj = n.getUserObject();

					Class c = obj.getClass();

					if (disabledToggleClasses.contains(c))
						{
						return false;
						}
					else
						{
						return core;
						}
					}
				catch (Throwable t)
					{
					return core;
					}
				}
			else
				{
				return core;
				}
			}

		protected class InstanceTreeLayoutCache extends VariableHeightLayoutCache
			{
			/**
			 * Return the node dimensions, asking the custom calculator first.
			 */
			protected Rectangle getNodeDimensions(
					Object value, int row, int depth, boolean expanded, Rectangle size)
				{
				if (nodeDimensionCalculator != null)
					{
					Rectangle r = nodeDimensionCalculator.getNodeDimensions(value, row, depth, expanded, size);

					if (r != null)
						{
						return r;
						}
					}

				// Falls back to the NodeDimensions set on this cache, or null when none is set.
				AbstractLayoutCache.NodeDimensions nd = getNodeDimensions();

				if (nd != null)
					{
					return nd.getNodeDimensions(value, row, depth, expanded, size);
					}
				return null;
				}

			public Rectangle getBounds(TreePath p, Rectangle v)
				{
				Rectangle r = super.getBounds(p, v);
				// With constant width each row's width becomes the tree's width; its x is left as
				// is.
				if (r != null && constantWidth) r.width = tree.getWidth();
				return r;
				}
			}
		}

	/**
	 * Custom tree cell renderer
	 */
	private class InstanceTreeRenderer extends JLabel implements TreeCellRenderer
		{
		private Color focusColor = Color.BLUE;
		/**
		 * Rebuilt in setFocusColor, since a line border keeps the colour it was made with.
		 */
		private Border focusBorder = BorderFactory.createLineBorder(focusColor);
		/**
		 * One pixel on each side, the same as the focus line, so text does not shift when focus
		 * moves.
		 */
		private Border emptyBorder = BorderFactory.createEmptyBorder(1,1,1,1);

		/**
		 * Constructor
		 */
		protected InstanceTreeRenderer()
			{
			}

		protected void setFocusColor(Color color)
			{
			focusColor = color;
			focusBorder = BorderFactory.createLineBorder(color);
			}

		/**
		 * Returns a component used to paint the <code>value</code>.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
			{
			InstanceTree atree = (InstanceTree)tree;

			setText(value.toString());
			setFont(tree.getFont());

			if (!leaf)
				{
				if (expanded)
					{
					setIcon(folderOpenIcon);
					}
				else
					{
					setIcon(folderClosedIcon);
					}
				}
			else
				{
				setIcon(null);
				}

			if (!selected)
				{
		        setForeground(atree.getForeground());
		        setBackground(atree.getBackground());
		        // Unselected rows follow the tree's opacity; selected rows are always opaque so
		        // the selection background shows.
		        setOpaque(tree.isOpaque());
				}
			else
				{
		        setForeground(atree.getSelectionForeground());
		        setBackground(atree.getSelectionBackground());
		        setOpaque(true);
		        }

			if (hasFocus)
				{
				setBorder(focusBorder);
				}
			else
				{
				setBorder(emptyBorder);
				}

		    return this;
			}
		}
	}
