/*
 * A skinned panel that takes its attributes from a component template and frame description and
 * positions itself from its frame. Painting clips to the frame's content pane, brackets the work
 * between theme manager prepare and restore calls, and fills the background inside the border
 * insets. The frame constructor takes the skin from the frame; the other one assigns it after
 * chaining.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class InstancePanel extends JPanel implements InstanceQuery {

	private ComponentTemplate componentTemplate = null;
	private FramePanel framePanel = null;
	private Insets borderInsets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;

	public InstancePanel(SkinFrame _skinFrame, ComponentTemplate _componentTemplate, FramePanel _framePanel, Insets _borderInsets) {

		this.componentTemplate = _componentTemplate;
		this.framePanel = _framePanel;
		this.borderInsets = _borderInsets;

		if (_skinFrame != null) {
			this.skin = _skinFrame.getSkin();
		}
		
		// Attributes are applied before the bounds are set from the frame.
		InstanceToolBox.applyAttributes(this.framePanel, this.componentTemplate, this);
		this.setInstanceBounds(_skinFrame);
		// The adapter is built from this panel and the frame description; no reference to it is
		// kept here.
		new SkinAdapter(this, _framePanel);

	}

	public InstancePanel(Skin _skin, ComponentTemplate _componentTemplate, FramePanel _framePanel, Insets _borderInsets) {
		
		// Chains with a null frame, so during that constructor the skin is null and updateBounds
		// receives null; the skin is assigned only afterwards.
		this((SkinFrame)null, _componentTemplate, _framePanel, _borderInsets);
		this.skin = _skin;
		
	}
	
	public void setThemeWindowID(String _themeWindowID) {
		this.themeWindowID = _themeWindowID;
	}

	public String getThemeWindowID() {
		return (this.themeWindowID);
	}

	public Insets getBorderInsets() {
		return (this.borderInsets);
	}

	public ComponentBounds getComponentBounds() {
		return (this.componentBounds);
	}

	public JToolTip createToolTip() {

		return (InstanceToolBox.setToolTip(this.skin, InstanceToolBox.createToolTip(this)));

	}

	// regionArea window to be used for contains() method
	public void setRegionArea(Area _area) {
		this.regionArea = _area;
	}

	// check if the window contains the point
	public boolean contains(int x, int y) {

		if (this.regionArea == null) {
			return (super.contains(x, y));
		}

		return (this.regionArea.contains(x, y));

	}

	public boolean contains(Point _point) {

		return (this.contains(_point.x, _point.y));

	}

	public void resetState() {
		return;
	}
	
	public void setInstanceBounds(SkinFrame _skinFrame) {

		InstanceToolBox.updateBounds(_skinFrame, this);

	}

	public Dimension getPreferredSize() {

		if (this.skin == null) {
			return (super.getPreferredSize());
		}

		// Without a skin the size comes from Swing; otherwise InstanceToolBox resolves it, given
		// the stored override if any.
		return (InstanceToolBox.resolvePreferredSize(this.skin, this, this.preferredSize));
		
	}

	public void setPreferredSize(Dimension _dim) {

		// Kept only in this field and not passed to JComponent, so super.getPreferredSize never
		// sees it.
		this.preferredSize = _dim;

	}

	public Dimension getPreferredSize(Graphics _g) {

		if (this.preferredSize != null) {
			return (this.preferredSize);
		}
		
		// A panel measures no content, so without an override its size is a 0x0 size passed
		// through clampSize.
		return (InstanceToolBox.clampSize(this, new Dimension(0, 0)));

	}

	public void setExpressionBounds(Rectangle _bounds) {
		return;
	}

	public void close() {
		return;
	}

	public JComponent getBaseComponent() {
		return (this);
	}

	public ComponentTemplate getComponentTemplate() {
		return (this.componentTemplate);
	}

	public FrameComponent getFrameComponent() {
		return (this.framePanel);
	}

	protected void paintComponent(Graphics g) {
		
		Skin.validateThread();

		SkinFrame workingFrame = SkinWindow.getSkinFrame(this);
		
		// Inside a skin frame, drawing is first clipped to the content pane's area.
		if (workingFrame != null) {
			workingFrame.getSkinContentPane().clipToContent(this, g);
		}
		
		// Dereferences the skin, so painting needs a non-null skin. The returned theme graphics
		// must be handed back to restoreComponent after drawing.
		ThemeGraphics workingGraphics = this.skin.getThemeManager().
											prepareComponent(workingFrame, this, g, this.borderInsets);
		
		Rectangle bounds = this.getBounds();

		g.setColor(this.getBackground());

		// The color is set either way, but the fill happens only when opaque and covers just the
		// area inside the border insets.
		if (this.isOpaque()) {
			g
					.fillRect(
							this.borderInsets.left,
							this.borderInsets.top,
							bounds.width - (this.borderInsets.left + this.borderInsets.right),
							bounds.height - (this.borderInsets.top + this.borderInsets.bottom));
		}
		
		this.skin.getThemeManager().restoreComponent(this, workingGraphics);

	}

}
