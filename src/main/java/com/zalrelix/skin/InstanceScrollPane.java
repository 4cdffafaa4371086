package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ScrollPaneUI;

/**
 * Runtime class that implements InstanceQuery. This class represents a
 * scroll pane component instance.
 * 
 */
public class InstanceScrollPane extends JScrollPane implements
		com.zalrelix.skin.InstanceQuery {

	/** Deployment component template */
	private ComponentScrollPane template = null;

	/** Deployment component frame */
	private FrameScrollPane frameScrollPane = null;

	/** Border insets */
	private Insets borderInsets = null;

	/** Skin back-pointer */
	private Skin skin = null;

	/** Explicitly specified preferred size */
	private Dimension explicitPreferredSize = null;

	/** Compound area specifying overall component shape */
	private Area regionArea = null;

	/** Compound component bounds */
	private ComponentBounds componentBounds = new ComponentBounds();

	/** Container window id */
	private String themeWindowID = null;

	/**
	 * default constructor
	 * 
	 * @param newSkin Skin object.
	 * @param frame Frame object.
	 * @param newTemplate Template object.
	 * @param newScrollPane Scrollpane frame object
	 * @param newInsets Border insets to set
	 * @throws SkinException if a skin invalidity is detected.
	 */
	public InstanceScrollPane(Skin newSkin, SkinFrame frame,
			ComponentScrollPane newTemplate, FrameScrollPane newScrollPane,
			Insets newInsets) throws SkinException {
		template = newTemplate;
		frameScrollPane = newScrollPane;
		borderInsets = newInsets;
		skin = newSkin;

		// scrollbar templates
		ComponentScrollBar verticalTemplate = (ComponentScrollBar) skin
				.findTemplate(newTemplate.getVertical());
		ComponentScrollBar horizontalTemplate = (ComponentScrollBar) skin
				.findTemplate(newTemplate.getHorizontal());

		// A null from findTemplate passes the cast above and is caught here. A template of another
		// type throws ClassCastException above.
		if (verticalTemplate == null) {
			throw new SkinException("Unknown vertical scrollbar template ID");
		}

		if (horizontalTemplate == null) {
			throw new SkinException("Unknown horizontal scrollbar template ID");
		}

		// Left at the FrameScrollBar default; only the horizontal frame below is switched with
		// setVertical(false).
		FrameScrollBar frameVScrollBar = new FrameScrollBar();
		InstanceScrollBar vscrollBar = new InstanceScrollBar(newSkin, frame,
				verticalTemplate, frameVScrollBar);
		vscrollBar.setFocusable(false);

		Dimension d;

		// A positive template width replaces only the width of the computed preferred size; zero
		// or less keeps the computed size. The result becomes the bar's explicit preferred size.
		if (newTemplate.getVerticalWidth() > 0) {
			d = vscrollBar.getPreferredSize();
			d.width = newTemplate.getVerticalWidth();

			vscrollBar.setPreferredSize(d);
		}
		// Setting the bar makes this pane its parent, which lets InstanceScrollBar take its
		// increments from a Scrollable view.
		setVerticalScrollBar(vscrollBar);

		FrameScrollBar frameHScrollBar = new FrameScrollBar();
		frameHScrollBar.setVertical(false);
		InstanceScrollBar hscrollBar = new InstanceScrollBar(newSkin, frame,
				horizontalTemplate, frameHScrollBar);
		hscrollBar.setFocusable(false);

		if (newTemplate.getHorizontalHeight() > 0) {
			d = hscrollBar.getPreferredSize();
			d.height = newTemplate.getHorizontalHeight();

			hscrollBar.setPreferredSize(d);
		}
		setHorizontalScrollBar(hscrollBar);

		// Template values 0, 1 and 2 map to as needed, always and never. Any other value leaves
		// the JScrollPane default.
		switch (newTemplate.getVerticalPolicy()) {
		case ComponentScrollPane.NEEDED:
			setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			break;

		case ComponentScrollPane.ALWAYS:
			setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			break;

		case ComponentScrollPane.NEVER:
			setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			break;
		}

		switch (newTemplate.getHorizontalPolicy()) {
		case ComponentScrollPane.NEEDED:
			setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			break;

		case ComponentScrollPane.ALWAYS:
			setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			break;

		case ComponentScrollPane.NEVER:
			setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			break;
		}

		// The viewport takes the template's opacity and colors directly, because applyAttributes
		// below is given the pane, not the viewport.
		getViewport().setOpaque(newTemplate.getAttributes().getOpaque());
		getViewport().setForeground(newTemplate.getAttributes().getForeground());
		getViewport().setBackground(newTemplate.getAttributes().getBackground());

		InstanceToolBox.applyAttributes(frameScrollPane, template, this);

		// apply the bounds
		setInstanceBounds(frame);

		// setup the adapter
		new SkinAdapter(this, frameScrollPane);
	}

	/** Sync UI calls */
	public void setUI(ComponentUI ui) {
		// Only the first UI is kept: the one the JScrollPane constructor installs while getUI() is
		// still null. Every later setUI or updateUI call, including a look-and-feel switch, is
		// ignored.
		if (getUI() == null) {
			super.setUI(ui);
		}
	}

	/** Sync UI calls */
	public void setUI(ScrollPaneUI ui) {
		if (getUI() == null) {
			super.setUI(ui);
		}
	}

	/** Sync UI calls */
	public void updateUI() {
		if (getUI() == null) {
			super.updateUI();
		}
	}

	/**
	 * Set the id of the window that contains the component
	 * 
	 * @param id Window id to set.
	 */
	public void setThemeWindowID(String id) {
		themeWindowID = id;
	}

	/**
	 * Get the id of the window that contains the component
	 * 
	 * @return Container window id.
	 */
	public String getThemeWindowID() {
		return themeWindowID;
	}

	/**
	 * Returns the border insets given at construction, possibly null.
	 * 
	 * @return Border insets
	 */
	public Insets getBorderInsets() {
		return borderInsets;
	}

	/**
	 * Returns the component bounds.
	 * 
	 * @return The component bounds.
	 */
	public ComponentBounds getComponentBounds() {
		return componentBounds;
	}

	/**
	 * override the tool tip
	 * 
	 * @return A new tool tip
	 */
	public JToolTip createToolTip() {
		return InstanceToolBox.setToolTip(skin, InstanceToolBox
				.createToolTip(this));
	}

	/**
	 * Specifies an area, that when set, will become the formal hit test
	 * region.
	 * 
	 * @param area Area object to set
	 */
	public void setRegionArea(Area area) {
		regionArea = area;
	}

	/**
	 * Override the hit test region, if the skin calls for this. A null region
	 * area means default space.
	 * 
	 * @param x X position.
	 * @param y Y position.
	 */
	public boolean contains(int x, int y) {
		if (regionArea == null) {
			return super.contains(x, y);
		} else {
			return regionArea.contains(x, y);
		}
	}

	/**
	 * Override the hit test region, if the skin calls for this. A null region
	 * area means default space
	 * 
	 * @param p Point object.
	 */
	public boolean contains(Point p) {
		return contains(p.x, p.y);
	}

	/** Reset run-time state */
	public void resetState() {
	}

	/** Update the run-time bounds values */
	public void setInstanceBounds(SkinFrame frame) {
		InstanceToolBox.updateBounds(frame, this);
	}

	/**
	 * Get the preferred size.
	 * 
	 * @return Dimension object.
	 */
	public Dimension getPreferredSize() {
		// skin is null until the constructor body assigns it, so the plain Swing size is used
		// before then.
		if (skin == null) {
			return super.getPreferredSize();
		}

		return InstanceToolBox.resolvePreferredSize(skin, this,
				explicitPreferredSize);
	}

	/**
	 * Sets the explicit preferred size.
	 * 
	 * @param preferredSize Preferred dimension to set.
	 */
	public void setPreferredSize(Dimension preferredSize) {
		// Only stored, not passed to super; callers must revalidate themselves.
		explicitPreferredSize = preferredSize;
	}

	/** Hook to handle 2nd phase delayed setup */
	public void setExpressionBounds(java.awt.Rectangle containerBounds) {
	}

	/**
	 * Our own version of the get preferred size.
	 * 
	 * @param gfx Graphics object.
	 * @return Dimension object.
	 */
	public Dimension getPreferredSize(Graphics gfx) {
		if (explicitPreferredSize != null) {
			return explicitPreferredSize;
		}

		// Without an explicit size the pane asks for 32 x 32 before clamping.
		return InstanceToolBox.clampSize(this, new Dimension(32, 32));
	}

	/** Release the related resources */
	public void close() {
		// nothing to do here
	}

	/**
	 * Returns the base Swing component
	 * 
	 * @return This JScrollPane widget.
	 */
	public JComponent getBaseComponent() {
		return this;
	}

	/**
	 * Returns the equivalent scroll pane deployment template.
	 * 
	 * @return The component template associated with this object.
	 */
	public ComponentTemplate getComponentTemplate() {
		return template;
	}

	/**
	 * Returns the equivalent scroll pane deployment frame.
	 * 
	 * @return The frame component associated with this object.
	 */
	public FrameComponent getFrameComponent() {
		return frameScrollPane;
	}

	/**
	 * Override the paint so we can marry-in the theme engine.
	 * 
	 * @param gfx Graphics class object.
	 */
	protected void paintComponent(Graphics gfx) {
		Skin.validateThread();

		// --- set the theme position ---

		SkinFrame frame = SkinWindow.getSkinFrame(this);
		// borderInsets is whatever the constructor received and may be null.
		ThemeGraphics tm = skin.getThemeManager().prepareComponent(frame,
				this, gfx, borderInsets);

		// --- draw ---

		super.paintComponent(gfx);

		// --- restore theme ---

		skin.getThemeManager().restoreComponent(this, tm);
	}
}
