package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JToolTip;

/**
 * Runtime class that implements InstanceQuery. This class represents a
 * slider component instance.
 * 
 */
public class InstanceSlider extends JSlider implements
		com.zalrelix.skin.InstanceQuery {

	/** Deployment component template */
	private ComponentTemplate template = null;

	/** Deployment component frame */
	private FrameSlider frameSlider = null;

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

	/** Container window id */
	private String themeWindowID = null;

	/** Preferred size cache */
	private Dimension prefSize = new Dimension(0, 0);

	/**
	 * default constructor
	 * 
	 * @param newSkin Skin object.
	 * @param frame Skin frame owner window, may be null.
	 * @param newTemplate Slider template.
	 * @param newSlider Slider frame.
	 * @throws SkinException if a skin invalidity is detected.
	 */
	public InstanceSlider(Skin newSkin, SkinFrame frame,
			ComponentTemplate newTemplate, FrameSlider newSlider)
			throws SkinException {
		template = newTemplate;
		frameSlider = newSlider;
		skin = newSkin;

		ComponentButton thumbButton = null;
		// Shadows the template field for the rest of the constructor. A template that is not a
		// ComponentSlider throws ClassCastException here.
		ComponentSlider template = (ComponentSlider) newTemplate;

		if (frameSlider.getVertical()) // if vertical
		{
			setOrientation(JSlider.VERTICAL);
			thumbButton = (ComponentButton) skin.findTemplate(template
					.getVerticalThumb());
		} else // horizontal
		{
			setOrientation(JSlider.HORIZONTAL);
			thumbButton = (ComponentButton) skin.findTemplate(template
					.getHorizontalThumb());
		}

		// Checked before any child instance is built.
		if (thumbButton == null) {
			throw new SkinException("Unknown slider thumb template ID");
		}

		FrameButton thumbFrameButton = new FrameButton();
		FrameImage trackFrameImage = new FrameImage();
		FrameImage selectionFrameImage = new FrameImage();

		InstanceButton thumbInstanceButton;

		if (frame != null) {
			thumbInstanceButton = new InstanceButton(frame, thumbButton,
					thumbFrameButton, thumbButton.getAttributes().getMargins());
		} else {
			thumbInstanceButton = new InstanceButton(newSkin, thumbButton,
					thumbFrameButton, thumbButton.getAttributes().getMargins());
		}

		if (frameSlider.getVertical()) {
			// frame the track image
			trackFrameImage.getAnimateSet().setDelay(template.getVerticalDelay());
			trackFrameImage.getAnimateSet().setFrames(template.getVerticalFrames());
			trackFrameImage.setImage(template.getVerticalImage());

			// setup edge clip
			int[] clip = template.getVerticalEdgeClip();
			for (int i = 0; i < clip.length; i++) {
				trackFrameImage.setEdgeClip(i, clip[i]);
			}

			// frame the selection image
			selectionFrameImage.getAnimateSet().setDelay(
					template.getVerticalDelay());
			// The selection image reuses the track's delay, frames and edge clip; only the image
			// itself differs.
			selectionFrameImage.getAnimateSet().setFrames(
					template.getVerticalFrames());
			selectionFrameImage.setImage(template.getVerticalSelection());

			// setup edge clip (same as the track)
			for (int i = 0; i < clip.length; i++) {
				selectionFrameImage.setEdgeClip(i, clip[i]);
			}
		} else {
			// frame the track image
			trackFrameImage.getAnimateSet().setDelay(template.getHorizontalDelay());
			trackFrameImage.getAnimateSet().setFrames(template.getHorizontalFrames());
			trackFrameImage.setImage(template.getHorizontalImage());

			// setup edge clip
			int[] clip = template.getHorizontalEdgeClip();
			for (int i = 0; i < clip.length; i++) {
				trackFrameImage.setEdgeClip(i, clip[i]);
			}

			// frame the selection image
			selectionFrameImage.getAnimateSet().setDelay(
					template.getHorizontalDelay());
			selectionFrameImage.getAnimateSet().setFrames(
					template.getHorizontalFrames());
			selectionFrameImage.setImage(template.getHorizontalSelection());

			// setup edge clip (same as the track)
			for (int i = 0; i < clip.length; i++) {
				selectionFrameImage.setEdgeClip(i, clip[i]);
			}
		}

		InstanceImage trackInstanceImage = null;
		// Tested on the frame image just set. A template without a track or selection image yields
		// null, which SkinSliderUI receives as is.
		if (trackFrameImage.getImage() != null) {
			// setup a runtime image instance
			if (frame != null) {
				// The same zero Insets object is shared by both images and by painting.
				trackInstanceImage = new InstanceImage(frame, template,
						trackFrameImage, borderInsets);
			} else {
				trackInstanceImage = new InstanceImage(newSkin, template,
						trackFrameImage, borderInsets);
			}
		}

		InstanceImage selectionInstanceImage = null;
		if (selectionFrameImage.getImage() != null) {
			// setup a runtime image instance
			if (frame != null) {
				selectionInstanceImage = new InstanceImage(frame, template,
						selectionFrameImage, borderInsets);
			} else {
				selectionInstanceImage = new InstanceImage(newSkin, template,
						selectionFrameImage, borderInsets);
			}
		}

		// project overall preferred size
		if (frameSlider.getVertical()) {
			prefSize.width = thumbButton.getBaseImage().getIconWidth();
			if (template.getVerticalImage() != null) {
				prefSize.width = Math.max(prefSize.width, template
						.getVerticalImage().getIconWidth());
			}

			// One thumb state in height: a thumb image of 12x60 with 3 states gives 20. Width is
			// the wider of the thumb and the track image. A count of zero throws
			// ArithmeticException.
			prefSize.height = thumbButton.getBaseImage().getIconHeight()
					/ thumbButton.getBaseImageCount();
		} else {
			// Height is the taller of one thumb state and the whole track image. Width is the
			// whole thumb width; the slider's length along its axis is not projected here.
			prefSize.height = thumbButton.getBaseImage().getIconHeight()
					/ thumbButton.getBaseImageCount();
			if (template.getHorizontalImage() != null) {
				prefSize.height = Math.max(prefSize.height, template
						.getHorizontalImage().getIconHeight());
			}

			prefSize.width = thumbButton.getBaseImage().getIconWidth();
		}

		thumbInstanceButton.setFocusable(false);

		// The thumb, track and selection are handed to the UI before setUI installs it.
		SkinSliderUI ui = new SkinSliderUI(this);
		ui.setComponents(frame, thumbInstanceButton, trackInstanceImage,
				selectionInstanceImage);

		// setup the custom UI
		setUI(ui);

		// Applied after setUI. Installing a UI can reset colors and borders, so moving this
		// earlier risks losing them.
		InstanceToolBox.applyAttributes(frameSlider, template, this);

		// apply the bounds
		setInstanceBounds(frame);

		// setup the adapter
		new SkinAdapter(this, frameSlider);
	}

	/** Sync UI calls */
	public void updateUI() {
		// Once SkinSliderUI is installed, updateUI, as on a look-and-feel switch, does nothing.
		// setUI is not guarded and can still replace the UI.
		if (getUI() instanceof SkinSliderUI == false) {
			super.updateUI();
		}
	}

	/**
	 * Set the id of the window that contains the component
	 * 
	 * @param id Theme window ID to set.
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
	public JToolTip createToolTip() {
		return InstanceToolBox.setToolTip(skin, InstanceToolBox
				.createToolTip(this));
	}

	/**
	 * Specifies an area, that when set, will become the formal hit test
	 * region.
	 * 
	 * @param area Area object.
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
	 * Returns the base Swing component
	 * 
	 * @return This JSlider widget.
	 */
	public JComponent getBaseComponent() {
		return this;
	}

	/**
	 * Returns the equivalent slider deployment template.
	 * 
	 * @return The component template object.
	 */
	public ComponentTemplate getComponentTemplate() {
		return template;
	}

	/**
	 * Returns the equivalent slider deployment frame.
	 * 
	 * @return The frame component object.
	 */
	public FrameComponent getFrameComponent() {
		return frameSlider;
	}

	/** Update the run-time bounds values */
	public void setInstanceBounds(SkinFrame frame) {
		InstanceToolBox.updateBounds(frame, this);
	}

	/**
	 * Get the preferred size.
	 * 
	 * @return The preference size.
	 */
	public Dimension getPreferredSize() {
		// skin is null until the constructor body assigns it, including while the JSlider
		// constructor runs.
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
		// Only stored, not passed to super; no property change fires and nothing is revalidated.
		explicitPreferredSize = preferredSize;
	}

	/** Hook to handle 2nd phase delayed setup */
	public void setExpressionBounds(java.awt.Rectangle containerBounds) {
	}

	/**
	 * Our own version of the get preferred size.
	 * 
	 * @param gfx Graphics object
	 * @return Dimension object.
	 */
	public Dimension getPreferredSize(Graphics gfx) {
		if (explicitPreferredSize != null) {
			return explicitPreferredSize;
		}

		return InstanceToolBox.clampSize(this, prefSize);
	}

	/**
	 * Override the paint so we can marry-in the theme engine
	 * 
	 * @param gfx Graphics object.
	 */
	protected void paintComponent(Graphics gfx) {
		Skin.validateThread();

		// --- obtain the theme position ---

		SkinFrame frame = SkinWindow.getSkinFrame(this);
		ThemeGraphics tm = skin.getThemeManager().prepareComponent(frame,
				this, gfx, borderInsets);

		// --- paint ---

		super.paintComponent(gfx);

		// --- restore theme ---

		skin.getThemeManager().restoreComponent(this, tm);
	}
}
