/*
 * A Swing table configured from a component template and a frame description, and painted through
 * the skin's theme manager. The constructor copies selection colours, grid, spacing and line
 * visibility from the template, sizes the table, gives the header a skinned renderer when a skin
 * is known, and creates a ContainerRollover with this table as both component and listener. As
 * that listener it maps mouse positions to cell Points (x is the column, y is the row) and
 * repaints the cells of the old and new item. Hit testing can be narrowed to an Area. Painting
 * runs the background image, theme setup, standard paint and theme restore, in that order.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.JViewport;

//////////////////////////////////////////////////////////////////////////

public class InstanceTable extends JTable implements InstanceQuery, ContainerRolloverListener
{
	//////////////////////////////////////////////////////////////////////////

	private ComponentTable tableTemplate = null;
	private FrameTable frameTable = null;
	/**
	 * Border insets from the caller. Background painting and theme setup use them, and
	 * getPreferredSize(Graphics) adds them to the computed height, so that method needs them
	 * non-null.
	 */
	private Insets borderInsets = null;
	private Skin skin = null;
	/**
	 * Size given through setPreferredSize. It is passed to resolvePreferredSize when a skin is
	 * set, and getPreferredSize(Graphics) returns it unchanged outside a viewport. Null means no
	 * fixed size.
	 */
	private Dimension preferredSize = null;
	/**
	 * Optional hit-test shape. When it is non-null, contains answers from it instead of from the
	 * component rectangle.
	 */
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowId = null;
	/**
	 * Tracks the hovered cell. getContainerFocusedItem reads its current item and casts it to a
	 * Point.
	 */
	private ContainerRollover containerRollover;
	private SkinTableHeaderListener tableHeaderListener;

	//////////////////////////////////////////////////////////////////////////

	public InstanceTable(SkinFrame skinFrame, Skin skin, ComponentTable componentTable,
	                     FrameTable frameComponent, Insets componentInsets)
	{
		super();
		this.tableTemplate = componentTable;
		this.frameTable = frameComponent;
		this.borderInsets = componentInsets;
		this.skin = skin;

		// A frame's skin wins over the skin argument. The argument is kept only when the frame is
		// null.
		if (skinFrame != null)
			this.skin = skinFrame.getSkin();

		//
		// Initialize the table state
		//

		InstanceToolBox.applyAttributes(frameComponent, tableTemplate, this);

		// These run after applyAttributes, so where that call touches the same properties, these
		// template values are the ones that remain.
		setSelectionForeground(tableTemplate.getSelectForeground());
		setSelectionBackground(tableTemplate.getSelectBackground());
		setGridColor(tableTemplate.getGridColor());
		setIntercellSpacing(new Dimension(tableTemplate.getIntercellSpacingX(), tableTemplate.getIntercellSpacingY()));
		setShowVerticalLines(tableTemplate.getShowVertical());
		setShowHorizontalLines(tableTemplate.getShowHorizontal());

		// Bounds come from the frame, which is null when the Skin-only constructor is used.
		setInstanceBounds(skinFrame);

		// Kept so that getSkinTableHeader can return it.
		tableHeaderListener = new SkinTableHeaderListener(getTableHeader());

		// Without a skin, the header keeps the table's default renderer.
		if (this.skin != null)
			getTableHeader().setDefaultRenderer(new SkinTableCellRenderer(this.skin, tableTemplate));

		// The user cannot drag columns into a new order.
		getTableHeader().setReorderingAllowed(false);

		// No reference to the adapter is kept here.
		new SkinAdapter(this, frameComponent);

		// Created last, once colours, bounds and header are in place.
		containerRollover = new ContainerRollover(this, this);
	}

	//////////////////////////////////////////////////////////////////////////

	public InstanceTable(SkinFrame window, ComponentTable componentTable,
	                     FrameTable frameComponent, Insets componentInsets)
	{
		// Delegates with no explicit skin, so the skin comes from the window when the window is
		// non-null.
		this(window, null, componentTable, frameComponent, componentInsets);
	}

	//////////////////////////////////////////////////////////////////////////

	public InstanceTable(Skin skin, ComponentTable componentTable,
	                     FrameTable frameComponent, Insets componentInsets)
	{
		// Delegates with no frame, so the given skin is kept and bounds are resolved with a null
		// frame.
		this(null, skin, componentTable, frameComponent, componentInsets);
	}

	//////////////////////////////////////////////////////////////////////////

	public SkinTableHeaderListener getSkinTableHeader()
	{
		return tableHeaderListener;
	}

	//////////////////////////////////////////////////////////////////////////

	public Point getContainerFocusedItem()
	{ return (Point) containerRollover.getCurrentItem(); }

	//////////////////////////////////////////////////////////////////////////

	public void repaintContainerItems(Object item1, Object item2)
	{
		// Items are Points built by getContainerItem, with x as the column and y as the row.
		// Either may be null when the pointer is off the cells.
		Point p1 = (Point) item1;
		Point p2 = (Point) item2;
		Rectangle r1 = null, r2 = null;

		// Cell rectangle without intercell spacing. getCellRect takes the row first, hence y
		// before x.
		if (p1 != null)
			r1 = getCellRect(p1.y, p1.x, false);

		if (p2 != null)
			r2 = getCellRect(p2.y, p2.x, false);

		// With row-only selection, each rectangle is stretched across the full width so the whole
		// row repaints. For example, a cell at x=160 with width 80 in a 400-wide table becomes
		// x=0, width 400.
		if (!getColumnSelectionAllowed() && getRowSelectionAllowed())
		{
			if (r1 != null)
				{ r1.x = 0; r1.width = this.getWidth(); }

			if (r2 != null)
				{ r2.x = 0; r2.width = this.getWidth(); }
		}

		// With column-only selection, each rectangle is stretched to full height so the whole
		// column repaints. When both modes or neither are allowed, the single-cell rectangles are
		// kept.
		if (!getRowSelectionAllowed() && getColumnSelectionAllowed())
		{
			if (r1 != null)
				{ r1.y = 0; r1.height = this.getHeight(); }

			if (r2 != null)
				{ r2.y = 0; r2.height = this.getHeight(); }
		}

		// One area covers both items: their union when both exist, otherwise whichever is
		// non-null. When both are null, nothing is repainted.
		Rectangle repaintRect = r1;

		if (repaintRect == null)
			repaintRect = r2;
		else if (r2 != null) repaintRect = repaintRect.union(r2);

		// Grows the area by one pixel in each direction, so it reaches one pixel past the right
		// and bottom edges.
		if (repaintRect != null)
			{ repaintRect.width++; repaintRect.height++; repaint(repaintRect); }
	}

	//////////////////////////////////////////////////////////////////////////

	public Object getContainerItem(MouseEvent me)
	{
		Point point = new Point();

		// columnAtPoint and rowAtPoint return -1 when the point lies outside the table's columns
		// or rows.
		point.x = columnAtPoint(me.getPoint());
		point.y = rowAtPoint(me.getPoint());

		// Any miss yields null, so the empty space below the last row counts as no item.
		if ((point.x < 0) || (point.y < 0))
			point = null;

		return point;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setThemeWindowID(String id)
	{ themeWindowId = id; }

	//////////////////////////////////////////////////////////////////////////

	public String getThemeWindowID()
	{ return themeWindowId; }

	//////////////////////////////////////////////////////////////////////////

	public Insets getBorderInsets()
	{
  	 	return borderInsets;
	}

	//////////////////////////////////////////////////////////////////////////

	public ComponentBounds getComponentBounds()
	{  return componentBounds; }

	//////////////////////////////////////////////////////////////////////////

	public JToolTip createToolTip()
	{ return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this)); }

	//////////////////////////////////////////////////////////////////////////

	public void setRegionArea(Area areaObject)
	{ regionArea = areaObject; }

	//////////////////////////////////////////////////////////////////////////

	public boolean contains(int x, int y)
	{
		// With no region set, the normal rectangular test applies. Otherwise only points inside
		// the Area hit; a point in a cut-away corner returns false.
		if (regionArea == null)
			return super.contains(x, y);
		else
		    return regionArea.contains(x, y);
	}

	//////////////////////////////////////////////////////////////////////////

	public boolean contains(Point point)
	{ return contains(point.x, point.y); }

	//////////////////////////////////////////////////////////////////////////

	public void resetState()
	{ }

	//////////////////////////////////////////////////////////////////////////

	public void setInstanceBounds(SkinFrame parentWindow)
	{
		// Position and size are delegated to InstanceToolBox with the given frame, which may be
		// null.
		InstanceToolBox.updateBounds(parentWindow, this);
	}

	//////////////////////////////////////////////////////////////////////////

	public Dimension getPreferredSize()
	{
		// Without a skin, the standard JTable size is used. With one, the stored preferredSize,
		// possibly null, is handed to resolvePreferredSize.
		if (skin == null)
			return super.getPreferredSize();
		else
	      return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
	}

	//////////////////////////////////////////////////////////////////////////

	public void setPreferredSize(Dimension d)
	{
	    // Only stores the value. super.setPreferredSize is not called, so the base class's own
	    // preferred size stays untouched.
	    preferredSize = d;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setExpressionBounds(Rectangle boundsArea)
	{  }

	//////////////////////////////////////////////////////////////////////////

	public Dimension getPreferredSize(Graphics graphics)
	{
        //
        // If this table is within a scroll-pane (has a viewport) then
        // use the default preferred size.
        //

        if ( (getParent() instanceof JViewport) )
            return super.getPreferredSize();
        else
        {
            //
            // If a preferred size has been pre-defined for this item just use it
            //

	     	if (preferredSize != null)
	     		return preferredSize;
	     	else
	 	    {
				// Reached outside a viewport when no size is fixed. The width is fixed at 90 and
				// the height is one text line plus borders and margins.
				Skin.prepareGraphics(graphics);
				Dimension size = new Dimension(90, 0);
				Insets margins = tableTemplate.getAttributes().getMargins();

				// Uses the frame font if it has one, else the template font. For example, font
				// height 16, insets 2 and 2 and margins 3 and 3 give 26 before clamping.
				size.height = graphics.getFontMetrics(frameTable.getFont() != null ? frameTable.getFont() :
						                              tableTemplate.getAttributes().getFont()).getHeight() +
							                          borderInsets.top + borderInsets.bottom +
							                          margins.top + margins.bottom;

                // clampSize has the last word on the computed size.
                return InstanceToolBox.clampSize(this, size);
			}
		}
	}
		//////////////////////////////////////////////////////////////////////////

	public void close()
	{

	}
		//////////////////////////////////////////////////////////////////////////

	public JComponent getBaseComponent()
	{
    	return this;
	}

	//////////////////////////////////////////////////////////////////////////

	public ComponentTemplate getComponentTemplate()
	{
		return tableTemplate;
	}

	//////////////////////////////////////////////////////////////////////////

	public FrameComponent getFrameComponent()
	{
    	return frameTable;
	}

	//////////////////////////////////////////////////////////////////////////

	protected void paintComponent(Graphics painter)
	{
		// The thread check comes before any of the drawing below.
		Skin.validateThread();

		//
    	// Set the background of this object
    	//

    	BackgroundImage.paintComponent(frameTable.getBackgroundImageSettings(),
                                       this, painter,
									   borderInsets, true, true);

    	// Theme setup comes after the background image, so the table draws over it. The returned
    	// state must be handed to restoreComponent. Painting needs skin to be non-null here.
    	ThemeGraphics themeGraphics = skin.getThemeManager()
    	                 .prepareComponent(SkinWindow.getSkinFrame(this),
    	                		       this, painter, borderInsets);
		// Standard table painting of cells, grid and selection.
		super.paintComponent(painter);

		// Restores what prepareComponent changed, using the state it returned.
		skin.getThemeManager().restoreComponent(this, themeGraphics);
    }

	//////////////////////////////////////////////////////////////////////////

}

//////////////////////////////////////////////////////////////////////////
