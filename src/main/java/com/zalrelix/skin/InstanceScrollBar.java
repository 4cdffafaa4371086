package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ScrollBarUI;

/**
 * Runtime class that implements InstanceQuery.
 * This class represents a scroll bar component instance.
 * 
 */
public class InstanceScrollBar extends JScrollBar implements
		com.zalrelix.skin.InstanceQuery {

	/** Deployment component template */
	private ComponentTemplate template = null;

	/** Deployment component frame */
	private FrameScrollBar frameScrollBar = null;

	/** Border insets object */
	private Insets borderInsets = new Insets(0, 0, 0, 0);

	/** Explicitly specified preferred size */
	private Dimension explicitPreferredSize = null;

	/** Skin back-pointer */
	private Skin skin = null;

	/** Compound area specifying overall component shape */
	private Area regionArea = null;

	/** Compound component bounds */
	private ComponentBounds componentBounds = new ComponentBounds();

	/** container window id */
	private String themeWindowID = null;

	/** detect if unitIncrement is explicitly set */
	boolean unitIncrementSet = false;

	/** detect if blockIncrement is explicitly set */
	boolean blockIncrementSet = false;

	/** Preferred size cache */
	private Dimension prefSize = new Dimension(0, 0);

	/**
	 * default constructor
	 * 
	 * @param newSkin Skin object
	 * @param frame Skin frame owner window, may be null.
	 * @param newTemplate Scroll bar template.
	 * @param newScrollBar Scroll bar frame.
	 * @throws SkinException if a skin invalidity is detected.
	 */
	public InstanceScrollBar(Skin newSkin, SkinFrame frame,
			ComponentTemplate newTemplate, FrameScrollBar newScrollBar)
			throws SkinException {
		template = newTemplate;
		frameScrollBar = newScrollBar;
		skin = newSkin;

		ComponentButton upButton = null;
		ComponentButton downButton = null;
		ComponentButton thumbButton = null;
		// Shadows the template field for the rest of the constructor; the field already holds
		// newTemplate. A template that is not a ComponentScrollBar throws ClassCastException here,
		// before any child is built.
		ComponentScrollBar template = (ComponentScrollBar) newTemplate;

		if (frameScrollBar.getVertical()) // if vertical
		{
			setOrientation(JScrollBar.VERTICAL);
			upButton = (ComponentButton) skin.findTemplate(template.getDown());
			downButton = (ComponentButton) skin.findTemplate(template.getUp());
			thumbButton = (ComponentButton) skin.findTemplate(template
					.getVerticalThumb());
		} else // horizontal
		{
			setOrientation(JScrollBar.HORIZONTAL);
			upButton = (ComponentButton) skin.findTemplate(template.getRight());
			downButton = (ComponentButton) skin.findTemplate(template.getLeft());
			thumbButton = (ComponentButton) skin.findTemplate(template
					.getHorizontalThumb());
		}

		// All three button templates must resolve before any instance button is created, so a bad
		// ID fails with no partly built children.
		if (upButton == null) {
			throw new SkinException("Unknown scrollbar up/left template ID");
		}

		if (downButton == null) {
			throw new SkinException("Unknown scrollbar down/right template ID");
		}

		if (thumbButton == null) {
			throw new SkinException("Unknown scrollbar thumb template ID");
		}

		FrameButton upFrameButton = new FrameButton();
		FrameButton downFrameButton = new FrameButton();
		FrameButton thumbFrameButton = new FrameButton();
		FrameImage trackFrameImage = new FrameImage();

		InstanceButton upInstanceButton;
		InstanceButton downInstanceButton;
		InstanceButton thumbInstanceButton;

		// A null frame builds the children against the skin instead of an owner window.
		if (frame != null) {
			upInstanceButton = new InstanceButton(frame, upButton,
					upFrameButton, upButton.getAttributes().getMargins());
			downInstanceButton = new InstanceButton(frame, downButton,
					downFrameButton, downButton.getAttributes().getMargins());
			thumbInstanceButton = new InstanceButton(frame, thumbButton,
					thumbFrameButton, thumbButton.getAttributes().getMargins());
		} else {
			upInstanceButton = new InstanceButton(newSkin, upButton,
					upFrameButton, upButton.getAttributes().getMargins());
			downInstanceButton = new InstanceButton(newSkin, downButton,
					downFrameButton, downButton.getAttributes().getMargins());
			thumbInstanceButton = new InstanceButton(newSkin, thumbButton,
					thumbFrameButton, thumbButton.getAttributes().getMargins());
		}

		ImageIcon trackImage = null;
		if (frameScrollBar.getVertical()) {
			trackFrameImage.getAnimateSet().setDelay(
					template.getVerticalDelay());
			trackFrameImage.getAnimateSet().setFrames(
					template.getVerticalFrames());
			trackFrameImage.setImage(template.getVerticalImage());

			// setup edge clip
			int[] clip = template.getVerticalEdgeClip();
			// Each clip entry is copied to the same index; an empty array sets no edge clip.
			for (int i = 0; i < clip.length; i++) {
				trackFrameImage.setEdgeClip(i, clip[i]);
			}

			trackImage = template.getVerticalImage();
		} else {
			trackFrameImage.getAnimateSet().setDelay(
					template.getHorizontalDelay());
			trackFrameImage.getAnimateSet().setFrames(
					template.getHorizontalFrames());
			trackFrameImage.setImage(template.getHorizontalImage());

			// setup edge clip
			int[] clip = template.getHorizontalEdgeClip();
			for (int i = 0; i < clip.length; i++) {
				trackFrameImage.setEdgeClip(i, clip[i]);
			}

			trackImage = template.getHorizontalImage();
		}

		InstanceImage instanceImageObject = null;
		// Without a track image no InstanceImage is made, and the UI receives null for the track.
		if (trackImage != null) {
			// setup a runtime image instance
			if (frame != null) {
				instanceImageObject = new InstanceImage(frame, template,
						trackFrameImage, borderInsets);
			} else {
				instanceImageObject = new InstanceImage(newSkin, template,
						trackFrameImage, borderInsets);
			}
		}

		if (frameScrollBar.getVertical()) {
			// project the preferred width using the maximum button width (any of
			// them)
			prefSize.width = Math.max(upButton.getBaseImage().getIconWidth(),
					downButton.getBaseImage().getIconWidth());
			prefSize.width = Math.max(prefSize.width, thumbButton
					.getBaseImage().getIconWidth());

			// The track image is not divided by a state count; its full width counts.
			if (template.getVerticalImage() != null) {
				prefSize.width = Math.max(prefSize.width, template
						.getVerticalImage().getIconWidth());
			}

			// Height holds both arrow buttons plus room for two thumbs. Only heights are divided
			// by getBaseImageCount. Arrows of 16x64 with 4 states and a thumb of 16x30 with 3
			// states give 16 + 16 + 10 * 2 = 52. Integer division truncates, and a count of zero
			// throws ArithmeticException.
			prefSize.height = (upButton.getBaseImage().getIconHeight() / upButton
					.getBaseImageCount())
					+ (downButton.getBaseImage().getIconHeight() / downButton
							.getBaseImageCount())
					+ ((thumbButton.getBaseImage().getIconHeight() / thumbButton
							.getBaseImageCount()) * 2);

			// Only the arrow buttons get a preferred size; the thumb gets none here.
			upInstanceButton.setPreferredSize(new Dimension(prefSize.width,
					upButton.getBaseImage().getIconHeight()
							/ upButton.getBaseImageCount()));
			downInstanceButton.setPreferredSize(new Dimension(prefSize.width,
					downButton.getBaseImage().getIconHeight()
							/ downButton.getBaseImageCount()));
		} else {
			// project the preferred height using the maximum button height (any
			// of them)
			prefSize.height = Math.max((upButton.getBaseImage()
					.getIconHeight() / upButton.getBaseImageCount()),
					(downButton.getBaseImage().getIconHeight() / downButton
							.getBaseImageCount()));
			prefSize.height = Math.max(prefSize.height, (thumbButton
					.getBaseImage().getIconHeight() / thumbButton
					.getBaseImageCount()));

			if (template.getHorizontalImage() != null) {
				prefSize.height = Math.max(prefSize.height, template
						.getHorizontalImage().getIconHeight());
			}

			// Widths are used whole, while heights above are divided per state. Arrows 16 wide and
			// a thumb 20 wide give 16 + 16 + 20 * 2 = 72.
			prefSize.width = (upButton.getBaseImage().getIconWidth() + downButton
					.getBaseImage().getIconWidth())
					+ (thumbButton.getBaseImage().getIconWidth() * 2);

			upInstanceButton.setPreferredSize(new Dimension(upButton
					.getBaseImage().getIconWidth(), prefSize.height));
			downInstanceButton.setPreferredSize(new Dimension(downButton
					.getBaseImage().getIconWidth(), prefSize.height));
		}

		// Arrow buttons drop their border, and none of the three children can take keyboard focus.
		upInstanceButton.setBorder(null);
		downInstanceButton.setBorder(null);
		upInstanceButton.setFocusable(false);
		downInstanceButton.setFocusable(false);
		thumbInstanceButton.setFocusable(false);

		// Built only after all three buttons and the optional track image exist, since they are
		// passed in here.
		SkinScrollBarUI ui = new SkinScrollBarUI(frame, this,
				upInstanceButton, downInstanceButton, thumbInstanceButton,
				instanceImageObject);

		// setup the custom UI
		setUI(ui);

		// Applied after setUI. Installing a UI can reset colors and borders, so moving this
		// earlier risks losing them.
		InstanceToolBox.applyAttributes(frameScrollBar, template, this);

		// apply the bounds
		setInstanceBounds(frame);

		// setup the adapter
		new SkinAdapter(this, frameScrollBar);
	}

	/** Sync UI calls */
	public void setUI(ComponentUI ui) {
		// Once a SkinScrollBarUI is installed, later setUI and updateUI calls, such as a
		// look-and-feel switch, are ignored. The default UI set while JScrollBar is constructed
		// still passes this test, so the constructor's own setUI can replace it.
		if (getUI() instanceof SkinScrollBarUI == false) {
			super.setUI(ui);
		}
	}

	/** Sync UI calls */
	public void setUI(ScrollBarUI ui) {
		if (getUI() instanceof SkinScrollBarUI == false) {
			super.setUI(ui);
		}
	}

	/** Sync UI calls */
	public void updateUI() {
		if (getUI() instanceof SkinScrollBarUI == false) {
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
	 * Returns the border insets.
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
	@Override
	public JToolTip createToolTip() {
		return InstanceToolBox.setToolTip(skin, InstanceToolBox
				.createToolTip(this));
	}

	/**
	 * Specifies an area, that when set, will become the formal hit test region.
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

	/** Release run-time resources */
	public void close() {
	}

	/**
	 * Sets the bounds and toggles the value adjusting state when it is not
	 * already adjusting.
	 * 
	 * @param r Rectangle object.
	 */
	public void setBounds(Rectangle r) {
		super.setBounds(r);

		// Toggling the adjusting flag makes the model notify its change listeners after a resize.
		// This is skipped while already adjusting, so a thumb drag in progress is not ended. Only
		// setBounds(Rectangle) passes through here; calls to setBounds(int, int, int, int) do not.
		if (getValueIsAdjusting() == false) {
			setValueIsAdjusting(true);
			setValueIsAdjusting(false);
		}
	}

	/**
	 * Returns the base Swing component
	 * 
	 * @return This JScrollBar widget.
	 */
	public JComponent getBaseComponent() {
		return this;
	}

	/**
	 * Returns the equivalent scroll bar deployment template.
	 * 
	 * @return The component template associated with this object.
	 */
	public ComponentTemplate getComponentTemplate() {
		return template;
	}

	/**
	 * Returns the equivalent scroll bar deployment frame.
	 * 
	 * @return The frame component associated with this object.
	 */
	public FrameComponent getFrameComponent() {
		return frameScrollBar;
	}

	/** Update the run-time bounds values */
	public void setInstanceBounds(SkinFrame frame) {
		InstanceToolBox.updateBounds(frame, this);
	}

	/**
	 * Get the preferred size.
	 * 
	 * @return The preferred size.
	 */
	public Dimension getPreferredSize() {
		// skin is null until the constructor body assigns it, including while the JScrollBar
		// constructor runs, so the plain Swing size is used then.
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
		// Only stored, not passed to super, so no property change fires and nothing is
		// revalidated. A null clears it and the computed size applies again.
		explicitPreferredSize = preferredSize;
	}

	/** Hook to handle 2nd phase delayed setup */
	public void setExpressionBounds(java.awt.Rectangle containerBounds) {
	}

	/**
	 * Our own version of the get preferred size.
	 * 
	 * @param gfx Graphics object
	 * @return The preferred size.
	 */
	public Dimension getPreferredSize(Graphics gfx) {
		// The explicit size is returned as the stored object itself.
		if (explicitPreferredSize != null) {
			return explicitPreferredSize;
		}

		return InstanceToolBox.clampSize(this, prefSize);
	}

	/**
	 * Set the block increment and mark it as explicitly set, so the viewport
	 * view's block increment is no longer used.
	 * 
	 * @param blockIncrement The block increment of the scroll bar to set
	 */
	public void setBlockIncrement(int blockIncrement) {
		blockIncrementSet = true;
		super.setBlockIncrement(blockIncrement);
	}

	/**
	 * Get the block increment. Unless explicitly set, the block increment of a
	 * Scrollable viewport view is used.
	 * 
	 * @param direction Scroll direction, -1 or +1.
	 */
	public int getBlockIncrement(int direction) {
		// Delegation needs the parent to be an InstanceScrollPane and the viewport view to be
		// Scrollable. Otherwise, or once setBlockIncrement has been called, the scroll bar's own
		// value is used. The flag is never cleared.
		if ((getParent() instanceof InstanceScrollPane) == true) {
			InstanceScrollPane parent = (InstanceScrollPane) getParent();

			JViewport viewport = parent.getViewport();
			if (blockIncrementSet == false && viewport != null
					&& (viewport.getView() instanceof Scrollable) == true) {
				Scrollable scrollable = (Scrollable) viewport.getView();
				return scrollable.getScrollableBlockIncrement(viewport.getViewRect(),
						getOrientation(), direction);
			}
		}

		return super.getBlockIncrement(direction);
	}

	/**
	 * Set the unit increment and mark it as explicitly set, so the viewport
	 * view's unit increment is no longer used.
	 * 
	 * @param newIncrement The unit increment to set.
	 */
	public void setUnitIncrement(int newIncrement) {
		unitIncrementSet = true;
		super.setUnitIncrement(newIncrement);
	}

	/**
	 * Get the unit increment. Unless explicitly set, the unit increment of a
	 * Scrollable viewport view is used.
	 * 
	 * @param direction Scroll direction, -1 or +1.
	 */
	public int getUnitIncrement(int direction) {
		// Same rule as getBlockIncrement, keyed on unitIncrementSet.
		if ((getParent() instanceof InstanceScrollPane) == true) {
			InstanceScrollPane parent = (InstanceScrollPane) getParent();

			JViewport viewport = parent.getViewport();
			if (unitIncrementSet == false && viewport != null
					&& (viewport.getView() instanceof Scrollable) == true) {
				Scrollable scrollable = (Scrollable) viewport.getView();
				return scrollable.getScrollableUnitIncrement(viewport.getViewRect(),
						getOrientation(), direction);
			}
		}

		return super.getUnitIncrement(direction);
	}

	/**
	 * Override the paint so we can marry-in the theme engine.
	 * 
	 * @param gfx Graphics class object.
	 */
	protected void paintComponent(Graphics gfx) {
		Skin.validateThread();

		// --- obtain the theme position ---

		SkinFrame frame = SkinWindow.getSkinFrame(this);
		// The ThemeGraphics returned here must be handed back to restoreComponent after painting.
		ThemeGraphics tm = skin.getThemeManager().prepareComponent(frame, this,
				gfx, borderInsets);

		// --- paint ---

		super.paintComponent(gfx);

		// --- restore theme ---

		skin.getThemeManager().restoreComponent(this, tm);
	}
}
