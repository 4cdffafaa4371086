/*
 * A skin-drawn menu item that takes its text, icons, mnemonic and shortcut from a frame
 * description and a component template, then measures and paints itself. Content setters clear a
 * cached array of eleven segment sizes. getPreferredSize(Graphics) measures that array and sums it
 * into a size. paintComponent reads the array to place the icon, the text with its mnemonic
 * underline, and the right-aligned accelerator over one frame of a multi-frame base image. Arming
 * swaps between the normal border and a selection border. An optional area replaces the
 * rectangular hit test.
 */
package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class InstanceMenuItem extends JMenuItem implements InstanceQuery {

	private ComponentMenuItem componentMenuItem = null;
	private FrameMenuItem frameMenuItem = null;
	private Insets borderInsets = null;
	private Skin skin = null;
	/**
	 * Checked state: when true and an alternate icon exists, painting shows the alternate icon in
	 * place of the normal one.
	 */
	private boolean state = false;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;
	private Dimension preferredSize = null;
	private Border armedBorder = null, normalBorder = null;
	private String acceleratorText = "";
	private ImageIcon alternateIcon = null;
	private ImageIcon selectionIcon = null;
	/**
	 * Measured segment sizes by slot: 0 text, 1 icon, 3 accelerator, 5 icon-to-text gap, 7 and 8
	 * accelerator leading and trailing gaps, 9 and 10 left and right end gaps; slots 2, 4 and 6
	 * are never filled by measureSizes and stay zero. Null means stale, and each content setter
	 * nulls it.
	 */
	private Dimension sizes[] = null;
	/**
	 * When set, these replace the item's own sizes for every width and horizontal position, while
	 * heights and the has-text and has-icon tests still use the item's own measurements.
	 */
	private Dimension resolvedSizes[] = null;
	private static Icon defaultIcon = null;
	private static boolean defaultIconLoaded = false;

	public InstanceMenuItem(Skin _skin, ComponentMenuItem _componentMenuItem, FrameMenuItem _frameMenuItem, Insets _borderInsets) {

		this.skin = _skin;
		this.componentMenuItem = _componentMenuItem;
		this.frameMenuItem = _frameMenuItem;
		this.borderInsets = _borderInsets;

		this.setRolloverEnabled(true);

		// The flag is set before the lookup, so the shared default image is looked up at most once
		// per class, even if the lookup returns null.
		if (!defaultIconLoaded) {
			defaultIconLoaded = true;
			defaultIcon = Skin.findImage("MenuItem.Default", true);
		}

		InstanceToolBox.applyAttributes(this.frameMenuItem, this.componentMenuItem, this);

		this.setText(this.frameMenuItem.getText());

		// Check-box items show the template's off image normally and its on image as the
		// alternate, so setState(true) switches them at paint time; other items take all three
		// icons from the frame description.
		if (this.frameMenuItem.getCheckBox()) {

			this.setIcon(this.componentMenuItem.getCheckImageOff());
			this.setAlternateIcon(this.componentMenuItem.getCheckImageOn());

		} else {

			this.setIcon(_frameMenuItem.getIconImage());
			this.setAlternateIcon(_frameMenuItem.getAlternateImage());
			this.setSelectionIcon(_frameMenuItem.getSelectionImage());

		}

		this.setFocusable(false);
		_frameMenuItem.getMnemonic().applyTo(this);

		// A zero key code means no shortcut, so no accelerator is set and the accelerator text
		// stays empty.
		if (_frameMenuItem.getKeystrokeKey() != 0) {

			this.setAccelerator(_frameMenuItem.getKeyStroke());

		}

		// This runs before the borders are captured, so whatever border it installs becomes the
		// normal border that adjustBorder restores.
		this.frameMenuItem.realizeComponent(this.skin, this, this.componentMenuItem);

		// Border
		this.normalBorder = this.getBorder();
		// paintComponent casts getBorder() to SkinBorder, so the normal and armed borders must
		// both be SkinBorder instances or null.
		this.armedBorder = new SkinBorder(this.skin.findBorder(this.componentMenuItem.getSelectionBorder()));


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

	public void adjustBorder() {

		this.setBorder(this.isArmed() ? this.armedBorder : this.normalBorder);

	}

	public JToolTip createToolTip() {

		return (InstanceToolBox.setToolTip(this.skin, InstanceToolBox.createToolTip(this)));

	}

	public void setArmed(boolean _b) {

		// super runs first so isArmed() already reports the new value when adjustBorder picks the
		// border.
		super.setArmed(_b);

		this.adjustBorder();

	}

	public ComponentBounds getComponentBounds() {
		return (this.componentBounds);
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

		// Going through setArmed also puts the normal border back.
		this.setArmed(false);

	}

	public void setInstanceBounds(SkinFrame _skinFrame) {
		return;
	}

	public Dimension getPreferredSize() {

		// Without a skin the size comes from Swing's own UI delegate; otherwise InstanceToolBox
		// resolves it, given the stored override if any.
		if (this.skin == null) {
			return (super.getPreferredSize());
		}

		return (InstanceToolBox.resolvePreferredSize(this.skin, this, this.preferredSize));

	}

	public void setPreferredSize(Dimension _dim) {

		// Kept only in this field and not passed to JComponent, so super.getPreferredSize never
		// sees it.
		this.preferredSize = _dim;

	}

	public void setText(String _text) {

		super.setText(_text);
		// Each content setter clears the size cache so the next getSizes call measures again.
		this.sizes = null;

	}

	public Icon getIcon() {

		Icon icon = super.getIcon();

		// Items without an icon fall back to the shared default image, so measuring and painting
		// both reserve room for it when it exists.
		return (icon != null ? icon : InstanceMenuItem.defaultIcon);

	}

	public void setIcon(Icon icon) {

		super.setIcon(icon);
		this.sizes = null;

	}

	public void setAlternateIcon(ImageIcon _icon) {

		this.alternateIcon = _icon;
		this.sizes = null;

	}

	public ImageIcon getAlternateIcon() {
		return (this.alternateIcon);
	}

	public void setSelectionIcon(ImageIcon _icon) {

		this.selectionIcon = _icon;
		this.sizes = null;

	}

	public ImageIcon getSelectionIcon() {
		return (this.selectionIcon);
	}

	public void setAccelerator(KeyStroke _keystroke) {

		super.setAccelerator(_keystroke);
		this.acceleratorText = InstanceToolBox.keyStrokeText(_keystroke);
		this.sizes = null;

	}

	/**
	 * Fills the slots of _sizes in place. Text and accelerator are measured only when a Graphics
	 * is given, so with a null _g those slots stay zero. Widths and heights are truncated from the
	 * fractional string bounds.
	 */
	private void measureSizes(Graphics _g, Dimension _sizes[]) {

		Skin.prepareGraphics(_g);

		// Text/label
		if (this.getText() != null && _g != null) {
			FontMetrics metrics = _g.getFontMetrics(this.getFont());
			Rectangle2D rect = metrics.getStringBounds(this.getText(), _g);
			_sizes[0].width = (int) rect.getWidth();
			_sizes[0].height = (int) rect.getHeight();
		}

		// Icon
		if (this.getIcon() != null) {
			// The icon slot takes the larger of icon and alternate in each direction, so toggling
			// the state never shifts the layout; e.g. 16x16 and 18x14 give 18x16. The selection
			// icon is not measured.
			_sizes[1].width = this.getIcon().getIconWidth();
			_sizes[1].height = this.getIcon().getIconHeight();

			if (this.getAlternateIcon() != null) {
				_sizes[1].width = Math.max(_sizes[1].width, this.getAlternateIcon().getIconWidth());
				_sizes[1].height = Math.max(_sizes[1].height, this.getAlternateIcon().getIconHeight());
			}
		}

		// Keystroke
		if (this.acceleratorText.length() > 0 && _g != null) {
			FontMetrics metrics = _g.getFontMetrics(this.componentMenuItem.getAcceleratorFont());
			Rectangle2D rect = metrics.getStringBounds(this.acceleratorText, _g);
			_sizes[3].width = (int) rect.getWidth();
			_sizes[3].height = (int) rect.getHeight();
		}

		// Left end portion
		_sizes[9].setSize(this.componentMenuItem.getLeftGap(), 0);

		// Right end portion
		_sizes[10].setSize(this.componentMenuItem.getRightGap(), 0);

		// Gap between text and icon
		if (_sizes[1].width > 0) {
			// Depends only on the icon slot having width, which includes the default image.
			_sizes[5].setSize(this.componentMenuItem.getTextGap(), 0);
		}

		// Gaps between keystroke and other segments
		if (_sizes[3].width > 0) {
			// Both accelerator gaps are reserved only when the accelerator text measured a
			// non-zero width.
			_sizes[7].setSize(this.componentMenuItem.getALeadingGap(), 0);
			_sizes[8].setSize(this.componentMenuItem.getATrailingGap(), 0);
		}

	}

	/**
	 * Returns the cached array while it is valid. Otherwise it builds eleven zeroed Dimensions and
	 * measures them. The result from whatever Graphics was passed, null included, is kept until a
	 * setter clears it.
	 */
	protected Dimension[] getSizes(Graphics _g) {

		if (this.sizes != null) {
			return (this.sizes);
		}

		this.sizes = new Dimension[11];

		for (int i = 0; i < this.sizes.length; i++) {
			this.sizes[i] = new Dimension(0, 0);
		}

		this.measureSizes(_g, this.sizes);

		return (this.sizes);

	}

	/**
	 * The array is read at indices up to 10, so it needs at least eleven entries.
	 */
	protected void setResolvedSizes(Dimension _resolvedSizes[]) {
		this.resolvedSizes = _resolvedSizes;
	}

	public Dimension getPreferredSize(Graphics _g) {

		// An explicit size returns as is, unclamped and without measuring, so this path leaves the
		// size cache unfilled.
		if (this.preferredSize != null) {
			return (this.preferredSize);
		}

		Dimension sizes[] = this.getSizes(_g);

		Dimension resolvedSizes[] = this.resolvedSizes != null ? this.resolvedSizes : sizes;

		int clipInsets[] = this.componentMenuItem.getEdgeClip();
		Dimension size = new Dimension();

		// Width starts from the base image's left and right edge clips so the stretched image
		// always has room for its corners.
		size.width = clipInsets[SkinBorder.EDGE_LEFT] + clipInsets[SkinBorder.EDGE_RIGHT];

		// Compute width
		size.width += this.borderInsets.left
				+ this.borderInsets.right
				+ this.componentMenuItem.getAttributes().getMargins().left
				+ this.componentMenuItem.getAttributes().getMargins().right;

		// These presence tests use the item's own measurements even when resolved sizes are set.
		boolean haveText = sizes[0].width > 0;
		boolean haveIcon = sizes[1].width > 0;

		// Sums every horizontal slot; slot 4 is zero unless resolved sizes supply it. Example: end
		// gaps 4 and 4, text 60, icon 16, text gap 5, accelerator 30 with gaps 10 and 2, selection
		// margins 2 and 2 add 135.
		size.width +=
			resolvedSizes[9].width +
			resolvedSizes[0].width +
			resolvedSizes[1].width +
			resolvedSizes[10].width +
			resolvedSizes[5].width +
			resolvedSizes[4].width +
			resolvedSizes[7].width +
			resolvedSizes[3].width +
			resolvedSizes[8].width +
			this.componentMenuItem.getSelectionMargins().left +
			this.componentMenuItem.getSelectionMargins().right;

		// Compute height
		size.height = this.borderInsets.top
				+ this.borderInsets.bottom
				+ this.componentMenuItem.getSelectionMargins().top
				+ this.componentMenuItem.getSelectionMargins().bottom
				+ this.componentMenuItem.getAttributes().getMargins().top
				+ this.componentMenuItem.getAttributes().getMargins().bottom;

		// Content height is the tallest of one base image frame and each present segment; e.g. a
		// 60-pixel strip of 3 frames gives 20, and text 15 with icon 16 leaves it at 20.
		int contentHeight = 0;

		if (this.componentMenuItem.getBaseImage() != null) {
			contentHeight = this.componentMenuItem.getBaseImage().getIconHeight() / this.componentMenuItem.getBaseImageCount();
		}

		if (haveText) {
			contentHeight = Math.max(contentHeight, sizes[0].height);
		}

		if (haveIcon) {
			contentHeight = Math.max(contentHeight, sizes[1].height);
		}

		if (this.acceleratorText.length() > 0) {
			contentHeight = Math.max(contentHeight, sizes[3].height);
		}

		size.height += contentHeight;

		// The summed size passes through InstanceToolBox.clampSize; the explicit-size path above
		// skips it.
		return (InstanceToolBox.clampSize(this, size));

	}

	public void setExpressionBounds(Rectangle _bounds) {
	}

	public void close() {
	}

	public JComponent getBaseComponent() {
		return (this);
	}

	public ComponentTemplate getComponentTemplate() {
		return (this.componentMenuItem);
	}

	public FrameComponent getFrameComponent() {
		return (this.frameMenuItem);
	}

	public boolean getState() {
		return (this.state);
	}

	public void setState(boolean _state) {
		this.state = _state;
	}

	protected void paintBorder(Graphics g) {

		SkinMenu.paintItemBorder(g, this);

	}

	/**
	 * Reads the cached sizes directly instead of calling getSizes, so a measurement must have run
	 * since the last setter cleared the cache. Paints in this order: background, border, selection
	 * fill, base image frame, icon, text with mnemonic underline, accelerator.
	 */
	protected void paintComponent(Graphics g) {

		Skin.validateThread();
		Skin.prepareGraphics(g);

		boolean isSelected = this.isArmed();

		Dimension sizes[] = this.sizes;

		Dimension resolvedSizes[] = this.resolvedSizes != null ? this.resolvedSizes : sizes;

		// State number 0 is normal, 1 armed and 3 disabled. The disabled test comes second, so it
		// overrides armed. The template maps the number to the frame actually used.
		int curImageIndex = 0;

		if (isSelected) {
			curImageIndex = 1;
		}

		if (!this.isEnabled()) {
			curImageIndex = 3;
		}

		int imageIndex = this.componentMenuItem.getImageIndex(curImageIndex);
		ImageIcon image = this.componentMenuItem.getBaseImage();
		Insets margins = this.componentMenuItem.getAttributes().getMargins();
		Rectangle bounds = this.getBounds();

		g.setColor(this.getBackground());

		if (this.isOpaque()) {
			g.fillRect(0, 0, bounds.width, bounds.height);
		}

		// The inner rectangle is the component's own area minus border insets and attribute
		// margins.
		Rectangle innerBounds = new Rectangle(this.borderInsets.left + margins.left, this.borderInsets.top + margins.top, bounds.width - (margins.left + margins.right) - (this.borderInsets.left + this.borderInsets.right), bounds.height - (margins.top + margins.bottom) - (this.borderInsets.top + this.borderInsets.bottom));

		SkinBorder skinBorder = (SkinBorder) this.getBorder();

		// The border is drawn inside the inner rectangle, then its frame insets are taken off so
		// the image and content sit within it.
		if (skinBorder != null) {
			skinBorder.paintBorder(this, g, innerBounds.x, innerBounds.y, innerBounds.width, innerBounds.height);
			Insets insets = skinBorder.getFrameBorderInsets();
			innerBounds.x += insets.left;
			innerBounds.y += insets.top;
			innerBounds.width -= insets.left + insets.right;
			innerBounds.height -= insets.top + insets.bottom;
		}

		int edges[] = this.componentMenuItem.getEdgeClip();

		// Both sides are raised to at least the two edge clips plus one so the nine-slice always
		// keeps a middle pixel; e.g. clips 4 and 4 give a minimum width of 9.
		innerBounds.width = Math.max(innerBounds.width, edges[SkinBorder.EDGE_LEFT] + edges[SkinBorder.EDGE_RIGHT] + 1);

		innerBounds.height = Math.max(innerBounds.height, edges[SkinBorder.EDGE_TOP] + edges[SkinBorder.EDGE_BOTTOM] + 1);

		if (isSelected) {
			g.setColor(this.componentMenuItem.getSelectBackground());
			g.fillRect(innerBounds.x, innerBounds.y, innerBounds.width, innerBounds.height);
		}

		if (image != null) {

			int x = innerBounds.x;
			int y = innerBounds.y;
			int width = innerBounds.width;
			int height = innerBounds.height;
			int imgX0 = 0;
			int imgY0 = 0;
			int imgX1 = image.getIconWidth();
			int imgY1 = image.getIconHeight() / this.componentMenuItem.getBaseImageCount();

			// The base image is a vertical strip of equal frames; with height 90 and 3 frames,
			// index 1 selects source rows 30 to 60.
			imgY0 = imgY1 * imageIndex;
			imgY1 = imgY0 + imgY1;

			// Nine-slice: the corners copy at native size, each edge stretches a one-pixel strip
			// beside the corner along its length, and the center stretches the rest of the frame.
			if (this.componentMenuItem.hasEdgeClip()) {

				// Corners
				// ------------------------------
				// TL
				g.drawImage(image.getImage(), x, y, x + edges[SkinBorder.EDGE_LEFT], y + edges[SkinBorder.EDGE_TOP], imgX0, imgY0, imgX0 + edges[SkinBorder.EDGE_LEFT], imgY0 + edges[SkinBorder.EDGE_TOP], null);

				// TR
				g.drawImage(image.getImage(), (x + width) - edges[SkinBorder.EDGE_RIGHT], y, x + width, y + edges[SkinBorder.EDGE_TOP], (imgX1 - edges[SkinBorder.EDGE_RIGHT]), imgY0, imgX1, imgY0 + edges[SkinBorder.EDGE_TOP], null);

				// BL
				g.drawImage(image.getImage(), x, (y + height) - edges[SkinBorder.EDGE_BOTTOM], x + edges[SkinBorder.EDGE_LEFT], y + height, imgX0, (imgY1 - edges[SkinBorder.EDGE_BOTTOM]), imgX0 + edges[SkinBorder.EDGE_LEFT], imgY1, null);

				// BR
				g.drawImage(image.getImage(), (x + width) - edges[SkinBorder.EDGE_RIGHT], (y + height) - edges[SkinBorder.EDGE_BOTTOM], x + width, y + height, (imgX1 - edges[SkinBorder.EDGE_RIGHT]), (imgY1 - edges[SkinBorder.EDGE_BOTTOM]), imgX1, imgY1, null);

				// Edges
				// ------------------------------
				// Top
				g.drawImage(image.getImage(), x + edges[SkinBorder.EDGE_LEFT], y, (x + width) - edges[SkinBorder.EDGE_RIGHT], y + edges[SkinBorder.EDGE_TOP], imgX0 + edges[SkinBorder.EDGE_LEFT], imgY0, imgX0 + edges[SkinBorder.EDGE_LEFT] + 1, imgY0 + edges[SkinBorder.EDGE_TOP], null);

				// Bottom
				g.drawImage(image.getImage(), x + edges[SkinBorder.EDGE_LEFT], (y + height) - edges[SkinBorder.EDGE_BOTTOM], (x + width) - edges[SkinBorder.EDGE_RIGHT], y + height, imgX0 + edges[SkinBorder.EDGE_LEFT], (imgY1 - edges[SkinBorder.EDGE_BOTTOM]), imgX0 + edges[SkinBorder.EDGE_LEFT] + 1, imgY1, null);

				// Left
				g.drawImage(image.getImage(), x, y + edges[SkinBorder.EDGE_TOP], x + edges[SkinBorder.EDGE_LEFT], (y + height) - edges[SkinBorder.EDGE_BOTTOM], imgX0, imgY0 + edges[SkinBorder.EDGE_TOP], imgX0 + edges[SkinBorder.EDGE_LEFT], imgY0 + edges[SkinBorder.EDGE_TOP] + 1, null);

				// Right
				g.drawImage(image.getImage(), x + width - edges[SkinBorder.EDGE_RIGHT], y + edges[SkinBorder.EDGE_TOP], x + width, (y + height) - edges[SkinBorder.EDGE_BOTTOM], (imgX1 - edges[SkinBorder.EDGE_RIGHT]), imgY0 + edges[SkinBorder.EDGE_TOP], imgX1, imgY0 + edges[SkinBorder.EDGE_TOP] + 1, null);

				// Center (fill)
				g.drawImage(image.getImage(), x + edges[SkinBorder.EDGE_LEFT], y + edges[SkinBorder.EDGE_TOP], (x + width) - edges[SkinBorder.EDGE_RIGHT], (y + height) - edges[SkinBorder.EDGE_BOTTOM], imgX0 + edges[SkinBorder.EDGE_LEFT], imgY0 + edges[SkinBorder.EDGE_TOP], imgX1 - edges[SkinBorder.EDGE_RIGHT], imgY1 - edges[SkinBorder.EDGE_BOTTOM], null);

			} else {
				// Stretch image across component rectangle
				g.drawImage(image.getImage(), x, y, x + width, y + height, imgX0, imgY0, imgX1, imgY1, null);
			}

		}

		// Content starts after the left gap and left selection margin, following the same order as
		// the width sum.
		int curX = innerBounds.x + this.componentMenuItem.getLeftGap() + this.componentMenuItem.getSelectionMargins().left;
		boolean haveIcon = sizes[1].width > 0;
		boolean haveText = sizes[0].width > 0;

		if (haveIcon) {
			// Centered using the measured icon slot height, not the height of the icon actually
			// drawn.
			int yOff = (innerBounds.height - sizes[1].height) / 2;

			// Priority: checked state with an alternate icon, then armed with a selection icon,
			// then getIcon, which may be the default image.
			if (this.getState() && this.getAlternateIcon() != null) {
				this.getAlternateIcon().paintIcon(this, g, curX, innerBounds.y + yOff);
			} else if (isSelected && this.getSelectionIcon() != null) {
				this.getSelectionIcon().paintIcon(this, g, curX, innerBounds.y + yOff);
			} else {
				this.getIcon().paintIcon(this, g, curX, innerBounds.y + yOff);
			}

		}

		// The advance happens even when no icon was drawn and uses resolved widths, so the text
		// offset follows the resolved icon slot.
		curX += resolvedSizes[1].width + resolvedSizes[5].width;

		if (haveText) {
			// The disabled color wins over the selection foreground.
			if (!this.isEnabled()) {
				g.setColor(this.componentMenuItem.getAttributes().getDisabledColor());
			} else {
				if (isSelected) {
					g.setColor(this.componentMenuItem.getSelectForeground());
				} else {
					g.setColor(this.getForeground());
				}
			}

			FontMetrics fontMetrics = g.getFontMetrics(this.getFont());
			// Example: inner y 2, height 20 and text height 15 give baseline 19; with a max
			// descent of 4 the string is drawn at y 16.
			int baseLine = innerBounds.y + (innerBounds.height + sizes[0].height) / 2;

			g.drawString(this.getText(), curX, baseLine - fontMetrics.getMaxDescent() + 1);

			String text = this.getText();
			int mnemonicIndex = Mnemonic.indexOfMnemonic(this, text);

			// The underline starts after the measured prefix width and spans the mnemonic
			// character's width, one pixel above the computed baseline.
			if (mnemonicIndex >= 0 && mnemonicIndex < text.length()) {
				// Underline the mnemonic character
				int width = 0;
				Rectangle2D rect = fontMetrics.getStringBounds(text.substring(0, mnemonicIndex), g);

				width = (int) rect.getWidth();
				rect = fontMetrics.getStringBounds(text.substring(mnemonicIndex, mnemonicIndex + 1), g);
				g.drawLine(curX + width, baseLine - 1, curX + width + (int) rect.getWidth(), baseLine - 1);
			}

		}

		curX += resolvedSizes[0].width;

		if (this.acceleratorText.length() > 0) {
			g.setFont(this.componentMenuItem.getAcceleratorFont());

			// When disabled or armed, the accelerator keeps the color last set on g, which is the
			// text color if text was drawn.
			if (!this.isEnabled() || isSelected) {
				// Nothing to do
			} else {
				g.setColor(this.componentMenuItem.getAcceleratorColor());
			}

			FontMetrics fontMetrics = g.getFontMetrics(this.componentMenuItem.getAcceleratorFont());
			// Right-aligned: the inner right edge minus the accelerator width, trailing gap, slot
			// 4 and right end gap.
			int x = innerBounds.x + innerBounds.width - resolvedSizes[3].width - resolvedSizes[8].width - resolvedSizes[4].width - resolvedSizes[10].width;
			int baseLine = innerBounds.y + (innerBounds.height + sizes[3].height) / 2;

			g.drawString(this.acceleratorText, x, baseLine - fontMetrics.getMaxDescent() + 1);
			// The font is reset to the template's attribute font after the accelerator is drawn.
			g.setFont(this.componentMenuItem.getAttributes().getFont());
		}

	}

}
