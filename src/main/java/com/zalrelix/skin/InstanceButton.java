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
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;

/**
 * Title: InstanceButton
 * Description: Button component painted with skin images
 */
public class InstanceButton extends JButton implements InstanceQuery {
	/** amount of padding between text and icon in pixels */
	private static final int iconTextGap = 5;
	
	/** single pixel spacing used around the default image and underlines */
	private static final int pixelSpacing = 1;
	
	
	/**
	 * Minimum width applied to buttons that show text without an icon.
	 */
	private static int minimumButtonWidth = 0;
	
	/** the component template which contains the button image */
	private ComponentButton componentTemplate = null;
	
	/** the frame component which contains the button text */
	private FrameButton frameComponent = null;
	
	/** the border insets */
	private Insets borderInsets = null;
	
	/** parent skin instance */
	private Skin skin = null;
	
	/** preferred button size */
	private Dimension preferredSize = null;
	
	/** button border region */
	private Area regionArea = null;
	
	/** the component bounds */
	private ComponentBounds componentBounds = new ComponentBounds();
	
	/** rollover state */
	private boolean rollover = false;
	
	/** pressed state */
	private boolean pressed = false;
	
	/** default button flag */
	private boolean defaultButton = false;
	
	/**
	 * Theme window ID used when processing themes.
	 */
	private String themeWindowID = null;
	
	/**
	 * Repainted on every enter, exit, press and release of this button.
	 */
	private JComponent attachedComponent = null;
	
	/**
	 * <code>true</code> to show the button rollover while disabled.
	 */
	private boolean showRolloverWhileDisabled = false;
	
	
	/** forces the pressed state image while set */
	private boolean menuLock = false;
	
	
	/**
	 * Constructs a default instance button.
	 */
	public InstanceButton() {
		// Template, frame component, insets and skin stay null here. getPreferredSize() falls back
		// to Swing while skin is null, but painting and getPreferredSize(Graphics) read the rest.
		super();
	}
	
	
	/**
	 * Constructor
	 *
	 * @param frame
	 * @param componentTemplate
	 * @param frameComponent
	 * @param borderInsets
	 */
	public InstanceButton(
			final SkinFrame frame,
			final ComponentButton componentTemplate,
			final FrameButton frameComponent,
			final Insets borderInsets) {
		super();
		Skin.validateThread();
		this.componentTemplate = componentTemplate;
		this.frameComponent = frameComponent;
		this.borderInsets = borderInsets;
		this.defaultButton = frameComponent.isDefaultButton();
		
		if (frame != null) {
			skin = frame.getSkin();
		}
		
		// set standard properties and attributes
		InstanceToolBox.applyAttributes(frameComponent, componentTemplate, this);
		setRolloverEnabled(true);
		setText(frameComponent.getText());
		frameComponent.getMnemonic().applyTo(this);
		setIcon(frameComponent.getIconImage());
		setInstanceBounds(frame);
		setDefaultCapable(componentTemplate.getDefaultEnabled());
		
		// add adapter to apply standard skin images
		new SkinAdapter(this, frameComponent);
		
		// Kept because this, inside the listeners below, names the listener and not the button.
		final InstanceButton button = this;
		
		// add a mouse listener to handle rollover transitions
		addMouseListener(new MouseAdapter() {
			
			public void mouseEntered(final MouseEvent e) {
				// get transition thread
				final TransitionThread thread =
						TransitionThread.beginTransition(
								button,
								true);
				// Rollover is set before the end image is captured, so the transition ends on the
				// rollover frame.
				rollover = true;
				
				// capture next image
				if (thread != null) {
					thread.captureEndImage();
				}
				
				// repaint the attached component (if specified)
				if (attachedComponent != null) {
					attachedComponent.repaint();
				}
			}
			
			
			public void mouseExited(final MouseEvent e) {
				// get transition thread
				TransitionThread thread =
						TransitionThread.beginTransition(
								button,
								false);
				rollover = false;
				
				// capture current image
				if (thread != null) {
					thread.captureStartImage();
				} else {
					// With no transition running, the new state is shown by an immediate repaint.
					repaint();
				}
				
				// repaint the attached component (if specified)
				if (attachedComponent != null) {
					attachedComponent.repaint();
				}
			}
			
			
			public void mousePressed(final MouseEvent e) {
				// end transition
				TransitionThread.endTransition(button);
				pressed = true;
				
				// repaint the attached component (if specified)
				if (attachedComponent != null) {
					attachedComponent.repaint();
				}
			}
			
			
			public void mouseReleased(final MouseEvent e) {
				// end transition
				TransitionThread.endTransition(button);
				pressed = false;
				
				// repaint the attached component (if specified)
				if (attachedComponent != null) {
					attachedComponent.repaint();
				}
				repaint();
			}
		});
		
		// rebinds the default button when the focus moves away from this button
		addFocusListener(new FocusListener() {
			
			public void focusGained(FocusEvent anEvent) {}
			
			
			public void focusLost(FocusEvent anEvent) {
				// Rebinding happens only when this button holds the default role without being a
				// configured default, and focus did not move to another button. Skin frames only.
				if (getRootPane() != null &&
					frame != null &&
					getRootPane().getDefaultButton() == button &&
					!getDefault() &&
					!(anEvent.getOppositeComponent() instanceof JButton)) {
					SkinWindow.bindDefaultButton(
							getRootPane(),
							frame.getSkinContentPane().getComponents());
				}
			}
		});
		
	}
	
	
	/**
	 * Constructor
	 *
	 * @param skin
	 * @param componentTemplate
	 * @param frameComponent
	 * @param borderInsets
	 */
	public InstanceButton(
			final Skin skin,
			final ComponentButton componentTemplate,
			final FrameButton frameComponent,
			final Insets borderInsets) {
		// The frame-based constructor receives a null frame, so it leaves skin null and sets it
		// here. With no frame, focus-loss rebinding and effective focus never apply.
		this((SkinFrame) null, componentTemplate, frameComponent, borderInsets);
		this.skin = skin;
	}
	
	
	/**
	 * Sets the theme window ID used in processing themes.
	 *
	 * @param themeWindowID
	 */
	public void setThemeWindowID(final String themeWindowID) {
		this.themeWindowID = themeWindowID;
	}
	
	
	/**
	 * Gets the theme window ID that is used in processing themes.
	 *
	 * @return String
	 */
	public String getThemeWindowID() {
		return themeWindowID;
	}
	
	
	public Insets getBorderInsets() {
		return borderInsets;
	}
	
	
	/**
	 * Get the minimum button width.
	 *
	 * @return
	 */
	public static int getMinimumButtonWidth() {
		return minimumButtonWidth;
	}
	
	
	/**
	 * Set the minimum button width. This value is used to set a minimum button
	 * width ONLY when the button contains text.
	 *
	 * @param minimumButtonWidth
	 */
	public static void setMinimumButtonWidth(final int minimumButtonWidth) {
		// Static, so one value applies to every InstanceButton.
		InstanceButton.minimumButtonWidth = minimumButtonWidth;
	}
	
	
	/**
	 * Returns the component bounds.
	 *
	 * @return
	 */
	public ComponentBounds getComponentBounds() {
		return componentBounds;
	}
	
	
	/**
	 * Get the button tool tip
	 *
	 * @return JToolTip
	 */
	public JToolTip createToolTip() {
		return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
	}
	
	
	/**
	 * Set the region used for hit testing. If null the standard bounds are used.
	 *
	 * @param area
	 */
	public void setRegionArea(final Area area) {
		regionArea = area;
	}
	
	
	/**
	 * Outside a set region, points count as outside the button for mouse dispatch.
	 */
	public boolean contains(final int x, final int y) {
		if (regionArea == null) {
			return super.contains(x, y);
		}
		return regionArea.contains(x, y);
	}
	
	
	public boolean contains(final Point p) {
		// This routes through the int version so the hit region applies here too.
		return contains(p.x, p.y);
	}
	
	
	/**
	 * Reset the button state
	 */
	public void resetState() {
		// Ending the transition first stops it from repainting the old state.
		TransitionThread.endTransition(this);
		pressed = false;
		rollover = false;
	}
	
	
	/**
	 * Set the rollover and pressed state
	 *
	 * @param rollover indicates the button is in the rolled over state
	 * @param pressed  indicates the button is in the pressed state
	 */
	public void setStates(final boolean rollover, final boolean pressed) {
		// No repaint is done here; callers repaint.
		this.rollover = rollover;
		this.pressed = pressed;
	}
	
	
	public void setEnabled(final boolean enabled) {
		Skin.validateThread();
		// The state is reset only on a real change, so a button disabled while pressed or rolled
		// over does not keep that image.
		if (enabled != isEnabled()) {
			super.setEnabled(enabled);
			resetState();
		}
	}
	
	
	protected void setRollover(final boolean rollover) {
		Skin.validateThread();
		this.rollover = rollover;
	}
	
	
	protected boolean getRollover() {
		return rollover;
	}
	
	
	/**
	 * Indicates if the button should paint in a pressed state
	 *
	 * @return
	 */
	protected boolean isPressedEffective() {
		return pressed && InstanceToolBox.shouldPaint(this);
	}
	
	
	/**
	 * Set the border
	 *
	 * @param newBorder
	 */
	public void setBorder(final Border newBorder) {
		Skin.validateThread();
		// Look-and-feel border defaults come in as this type. Ignoring them keeps the skin insets
		// as the only border, while other borders are still applied.
		if (newBorder instanceof BorderUIResource.CompoundBorderUIResource) {
			return;  // disable setting the panel border
		}
		super.setBorder(newBorder);
	}
	
	
	/**
	 * Sets a component that is attached to the button. The attached component
	 * will be repainted when the button state changes.
	 *
	 * @param component
	 */
	protected void setAttachedComponent(final JComponent component) {
		attachedComponent = component;
	}
	
	
	/**
	 * Closes the button. Does nothing here.
	 */
	public void close() {
		// do nothing
	}
	
	
	/**
	 * Indicates if the button is a default button.
	 *
	 * @return
	 */
	public boolean getDefault() {
		// Both the frame flag and the template's default capability must hold.
		return defaultButton && isDefaultCapable();
	}
	
	
	/**
	 * Indicates if the button is a default button.
	 *
	 * @param flag <code>true</code> to set the button as a default button
	 */
	public void setDefault(final boolean flag) {
		defaultButton = flag;
	}
	
	
	public void setInstanceBounds(final SkinFrame frame) {
		InstanceToolBox.updateBounds(frame, this);
	}
	
	
	/**
	 * Gets the preferred button size. If no skin is set the standard
	 * preferred size is used.
	 *
	 * @return Dimension
	 */
	public Dimension getPreferredSize() {
		Skin.validateThread();
		if (skin == null) {
			return super.getPreferredSize();
		} else {
			return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
		}
	}
	
	
	/**
	 * Sets the preferred size.
	 *
	 * @param preferredSize
	 */
	public void setPreferredSize(final Dimension preferredSize) {
		Skin.validateThread();
		// The size is kept only here and Swing is not told of it. Null makes
		// getPreferredSize(Graphics) measure again.
		this.preferredSize = preferredSize;
	}
	
	
	/**
	 * Width is the border insets plus margins plus edge clips, plus either the content width or
	 * the base image width. For example, insets 2+2, margins 4+4 and clips 3+3 give 18; text 40,
	 * an icon 16 and the 5 pixel gap add 61, so the width is 79. A stored preferred size skips all
	 * of this.
	 */
	public Dimension getPreferredSize(final Graphics g) {
		Skin.validateThread();
		
		// return cached value
		if (preferredSize != null) {
			return preferredSize;
		}
		
		// prepare graphics
		Skin.prepareGraphics(g);
		
		// compute button size
		final Dimension size = new Dimension(0, 0);
		final Insets margins = componentTemplate.getAttributes().getMargins();
		final int[] edgeClip = componentTemplate.getEdgeClip();
		
		// determine width
		size.width =
				borderInsets.left + borderInsets.right +
				(margins.right + margins.left);
		// edgeClip holds the left, top, right and bottom slice sizes in that order, as the
		// painting code uses them.
		size.width += edgeClip[SkinBorder.EDGE_LEFT] + edgeClip[SkinBorder.EDGE_RIGHT];
		
		// add text width
		Rectangle2D textBounds = new Rectangle(0, 0, 0, 0);
		final FontMetrics fontmetrics = g.getFontMetrics(getFont());
		boolean hasText = false;
		if (getText() != null && getText().length() > 0) {
			textBounds = fontmetrics.getStringBounds(getText(), g);
			hasText = true;
		}
		
		// add icon width
		Rectangle iconBounds = new Rectangle(0, 0, 0, 0);
		boolean hasIcon = false;
		if (getIcon() != null) {
			iconBounds.width = getIcon().getIconWidth();
			// The icon is a vertical strip of getIconImageCount frames, so one frame is that
			// fraction of the height, found by integer division.
			iconBounds.height =
					getIcon().getIconHeight() /
					frameComponent.getIconImageCount();
			hasIcon = true;
		}
		
		// add default image width
		Rectangle defaultImageBounds = new Rectangle(0, 0, 0, 0);
		boolean hasDefaultImage = false;
		if (componentTemplate.getDefaultImage() != null && defaultButton) {
			defaultImageBounds.width =
					componentTemplate.getDefaultImage().getIconWidth();
			defaultImageBounds.height =
					componentTemplate.getDefaultImage().getIconHeight() /
					componentTemplate.getDefaultImageCount();
			hasDefaultImage = true;
		}
		
		// get the content width
		int contentWidth =
				(int) textBounds.getWidth() + iconBounds.width +
				defaultImageBounds.width;
		if (hasIcon && (hasText || hasDefaultImage)) {
			contentWidth += iconTextGap;
		}
		if (hasDefaultImage && hasText) {
			contentWidth += pixelSpacing;
		}
		
		// add width
		if (componentTemplate.isEdgeClipSet()) {
			// Only edge-clipped images stretch to fit the content. Otherwise the base image width
			// fixes the button width, and the content is not measured into it.
			size.width += contentWidth;
		} else if (componentTemplate.getBaseImage() != null) {
			size.width += componentTemplate.getBaseImage().getIconWidth();
		}
		
		// determine height
		size.height =
				borderInsets.top + borderInsets.bottom +
				(margins.top + margins.bottom);
		
		if (componentTemplate.getBaseImage() != null) {
			size.height +=
					componentTemplate.getBaseImage().getIconHeight() /
					componentTemplate.getBaseImageCount();
		}
		
		// enforce a minimum width if the button has only text
		if (hasText && !hasIcon) {
			// The minimum applies only to text-only buttons; icon buttons keep their measured
			// width.
			size.width = Math.max(size.width, getMinimumButtonWidth());
		}
		
		// return the size
		return InstanceToolBox.clampSize(this, size);
	}
	
	
	/**
	 * Sets the bounds for the button expression if one exists.
	 *
	 * @param bounds
	 */
	public void setExpressionBounds(final Rectangle bounds) {}
	
	
	public JComponent getBaseComponent() {
		Skin.validateThread();
		return this;
	}
	
	
	public ComponentTemplate getComponentTemplate() {
		return componentTemplate;
	}
	
	
	public FrameComponent getFrameComponent() {
		return frameComponent;
	}
	
	
	/**
	 * Indicates if the button has the "effective" focus: it owns the focus,
	 * or it is the default button while no other button or text pane owns the
	 * focus in the active window.
	 *
	 * @param frame
	 * @return
	 */
	private boolean hasEffectiveFocus(final SkinFrame frame) {
		if (getRootPane() == null) {
			return false;
		} else if (!isEnabled()) {
			return false;
		} else if (!componentTemplate.getDefaultEnabled()) {
			return false;
		} else if (frame == null) {
			return false;
		} else if (frame.getWindow().isActive()) {
			if (isFocusOwner()) {
				return true;
			} else {
				if (!getDefault()) {
					return false;
				} else {
					// make sure the focus owner is not a button or text pane
					final Component owner =
							FocusManager.getCurrentManager().getFocusOwner();
					return
							!(owner instanceof JButton) &&
							!(owner instanceof JTextPane);
				}
			}
		}
		return false;
	}


	/**
	 * Enable or disable rollover feature on button while the button disabled.
	 *
	 * @param allow <code>true</code> to show rollover
	 */
	public void setShowRolloverWhileDisabled(boolean allow) {
		showRolloverWhileDisabled = allow;
	}


	/**
	 * Indicates if the rollover is shown while the button is disabled.
	 *
	 * @return true if the rollover is shown while disabled, else false
	 */
	public boolean getShowRolloverWhileDisabled() {
		return showRolloverWhileDisabled;
	}


	/** Overridden to paint text manually. */
	protected void paintComponent(final Graphics g) {
		// In a skin frame the content pane paints into this graphics first, and the button images
		// are drawn over it.
		final SkinFrame sf = SkinWindow.getSkinFrame(this);
		if (sf != null) {
			sf.getSkinContentPane().clipToContent(this, g);
		}

		// prepare the component and get the attribute theme
		final ThemeGraphics tg =
				skin.getThemeManager().prepareComponent(sf, this, g, borderInsets);

		// paint the component
		paintContent(g, sf);
		skin.getThemeManager().restoreComponent(this, tg);
	}


	/**
	 *
	 * @param lock <code>true</code> to enable a component state lock which
	 * 			   forces the "Pressed" state image.
	 */
	public void setMenuLock(boolean lock) {
		this.menuLock = lock;
		// Repaints at once so the forced pressed image appears without waiting for a state change.
		repaint();
	}


	protected void paintContent(final Graphics g, final SkinFrame frame) {
		Skin.validateThread();
		
		// check if a transition is replacing the paint
		if (TransitionThread.paintTransition(this, g)) {
			// transition has replaced paint
			return;
		} else {
			// prepare the graphics instance
			Skin.prepareGraphics(g);
			
			Shape currentClip = null;
			boolean clipSet = false;
			// Inside a scroll bar the clip is replaced, not intersected, with the full button
			// area, and it is put back at the end of this method.
			if (getParent() instanceof InstanceScrollBar) {
				currentClip = g.getClip();
				clipSet = true;
				g.setClip(0, 0, getWidth(), getHeight());
			}
			
			// get state information
			final boolean shouldPaint = InstanceToolBox.shouldPaint(this);
			boolean effectiveRollover = rollover;
			// A combo box here adds its highlight to the rollover and its open popup to the
			// pressed state.
			if (attachedComponent instanceof InstanceComboBox) {
				effectiveRollover =
						rollover ||
						((InstanceComboBox) attachedComponent).isHighlighted();
			}
			// When shouldPaint is false, rollover and a real press are not shown, but a menu lock
			// or an open combo popup still forces the pressed image.
			if (!shouldPaint) {
				effectiveRollover = false;
			}
			boolean effectivePressed =
				(pressed && shouldPaint) || menuLock;
			if (attachedComponent instanceof InstanceComboBox) {
				effectivePressed |=
						((InstanceComboBox) attachedComponent).isPopupActive();
			}
			
			// determine the image index
			// the index order is as follows:
			//
			// 0 - normal image
			// 1 - rollover image
			// 2 - pressed image
			// 3 - disabled image
			int index = 0;
			if (effectiveRollover) {
				index = 1;
			}
			if (effectivePressed) {
				index = 2;
			}
			// Later index assignments win, so disabled beats pressed and pressed beats rollover. A
			// menu lock keeps the pressed image even while disabled. A rollover stays visible on a
			// disabled button only when showRolloverWhileDisabled is set.
			if (!menuLock &&
				(!effectiveRollover || !showRolloverWhileDisabled) &&
				!isEnabled()) {
				index = 3;
			}
			// Logical state indexes are mapped separately for the base image, the icon and the
			// default image, since each strip may order or share frames differently.
			int imageIndex = componentTemplate.getImageIndex(index);
			int fcIndex = frameComponent.getIconImageIndex(index);
			int diIndex = componentTemplate.getDefaultImageIndex(index);
			
			// get the base image and size
			ImageIcon image = componentTemplate.getBaseImage();
			// Painting needs a base image; only the sizing code allows none.
			int imageWidth = image.getIconWidth();
			int imageHeight =
					image.getIconHeight() / componentTemplate.getBaseImageCount();
			// The base image is a vertical strip of equal frames. For example, an 88 pixel strip
			// with 4 frames gives 22 pixel frames, and the pressed frame (index 2) starts at y 44.
			int imageY = imageHeight * imageIndex;
			int imageX = 0;
			
			// determine image layers (if focus is active)
			final boolean hasFocus = hasEffectiveFocus(frame);
			// Template index 4 is the focus overlay frame, and a negative value means the template
			// has none. With effective focus it is painted as a second layer over the state frame.
			final int focusIndex = componentTemplate.getImageIndex(4);
			final int imageCount = (hasFocus && (focusIndex >= 0)) ? 2 : 1;
			
			// set the default button property
			if (hasFocus && getRootPane().getDefaultButton() != this) {
				getRootPane().setDefaultButton(this);
			}
			
			// initialize image arrays
			final int[] widthArray = new int[imageCount];
			final int[] heightArray = new int[imageCount];
			final int[] xArray = new int[imageCount];
			final int[] yArray = new int[imageCount];
			
			// set active image information
			widthArray[0] = imageWidth;
			heightArray[0] = imageHeight;
			yArray[0] = imageY;
			xArray[0] = imageX;
			
			// set focus image information
			if (imageCount == 2) {
				widthArray[1] = imageWidth;
				heightArray[1] = imageHeight;
				yArray[1] = imageHeight * focusIndex;
				xArray[1] = imageX;
			}
			
			// compute new width and height
			final Rectangle dim = getBounds();
			dim.width -= borderInsets.left + borderInsets.right;
			dim.height -= borderInsets.top + borderInsets.bottom;
			
			// adjust width and height for edge clipping
			final int[] edgeClip = componentTemplate.getEdgeClip();
			// The content area is kept at least one pixel larger than the combined corners, so the
			// stretched edges and centre always have width. With left and right clips of 4, the
			// minimum width is 9.
			dim.width =
					Math.max(dim.width, edgeClip[SkinBorder.EDGE_LEFT] + edgeClip[SkinBorder.EDGE_RIGHT] + 1);
			dim.height =
					Math.max(dim.height, edgeClip[SkinBorder.EDGE_TOP] + edgeClip[SkinBorder.EDGE_BOTTOM] + 1);
			
			// paint background
			g.setColor(getBackground());
			if (isOpaque()) {
				g.fillRect(
						borderInsets.left,
						borderInsets.top,
						dim.width,
						dim.height);
			}
			
			// paint image
			final int x = borderInsets.left;
			final int y = borderInsets.top;
			// Each layer is drawn as a nine-slice when edge clipping is set: the four corners are
			// copied unscaled, each edge is stretched from a one-pixel row or column just inside
			// the corner, and the centre is stretched to fill. Without edge clipping the whole
			// frame is scaled to the content size.
			for (int j = 0; j < imageCount; j++) {
				final int imgX = xArray[j];
				final int imgY = yArray[j];
				final int imgW = widthArray[j];
				final int imgH = heightArray[j];
				
				// paint button
				if (componentTemplate.isEdgeClipSet()) {
					// top left
					g.drawImage(
							image.getImage(),
							x,
							y,
							x +
							edgeClip[SkinBorder.EDGE_LEFT],
							y +
							edgeClip[SkinBorder.EDGE_TOP],
							imgX,
							imgY,
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT],
							imgY +
							edgeClip[SkinBorder.EDGE_TOP],
							null);
					
					// top right
					g.drawImage(
							image.getImage(),
							x +
							dim.width -
							edgeClip[SkinBorder.EDGE_RIGHT],
							y,
							x +
							dim.width,
							y +
							edgeClip[SkinBorder.EDGE_TOP],
							imgX +
							imgW -
							edgeClip[SkinBorder.EDGE_RIGHT],
							imgY,
							imgX +
							imgW,
							imgY +
							edgeClip[SkinBorder.EDGE_TOP],
							null);
					
					// bottom left
					g.drawImage(
							image.getImage(),
							x,
							y +
							dim.height -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							x +
							edgeClip[SkinBorder.EDGE_LEFT],
							y +
							dim.height,
							imgX,
							imgY +
							imgH -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT],
							imgY +
							imgH,
							null);
					
					// bottom right
					g.drawImage(
							image.getImage(),
							x +
							dim.width -
							edgeClip[SkinBorder.EDGE_RIGHT],
							y +
							dim.height -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							x +
							dim.width,
							y +
							dim.height,
							imgX +
							imgW -
							edgeClip[SkinBorder.EDGE_RIGHT],
							imgY +
							imgH -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							imgX +
							imgW,
							imgY +
							imgH,
							null);
					
					// top
					g.drawImage(
							image.getImage(),
							x +
							edgeClip[SkinBorder.EDGE_LEFT],
							y,
							x +
							dim.width -
							edgeClip[SkinBorder.EDGE_RIGHT],
							y +
							edgeClip[SkinBorder.EDGE_TOP],
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT],
							imgY,
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT] +
							1,
							imgY +
							edgeClip[SkinBorder.EDGE_TOP],
							null);
					
					// bottom
					g.drawImage(
							image.getImage(),
							x +
							edgeClip[SkinBorder.EDGE_LEFT],
							y +
							dim.height -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							x +
							dim.width -
							edgeClip[SkinBorder.EDGE_RIGHT],
							y +
							dim.height,
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT],
							imgY +
							imgH -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT] +
							1,
							imgY +
							imgH,
							null);
					
					// left
					g.drawImage(
							image.getImage(),
							x,
							y +
							edgeClip[SkinBorder.EDGE_TOP],
							x +
							edgeClip[SkinBorder.EDGE_LEFT],
							y +
							dim.height -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							imgX,
							imgY +
							edgeClip[SkinBorder.EDGE_TOP],
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT],
							imgY +
							edgeClip[SkinBorder.EDGE_TOP] +
							1,
							null);
					
					// right
					g.drawImage(
							image.getImage(),
							x +
							dim.width -
							edgeClip[SkinBorder.EDGE_RIGHT],
							y +
							edgeClip[SkinBorder.EDGE_TOP],
							x +
							dim.width,
							y +
							dim.height -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							imgX +
							imgW -
							edgeClip[SkinBorder.EDGE_RIGHT],
							imgY +
							edgeClip[SkinBorder.EDGE_TOP],
							imgX +
							imgW,
							imgY +
							edgeClip[SkinBorder.EDGE_TOP] +
							1,
							null);
					
					// center
					g.drawImage(
							image.getImage(),
							x +
							edgeClip[SkinBorder.EDGE_LEFT],
							y +
							edgeClip[SkinBorder.EDGE_TOP],
							x +
							dim.width -
							edgeClip[SkinBorder.EDGE_RIGHT],
							y +
							dim.height -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							imgX +
							edgeClip[SkinBorder.EDGE_LEFT],
							imgY +
							edgeClip[SkinBorder.EDGE_TOP],
							imgX +
							imgW -
							edgeClip[SkinBorder.EDGE_RIGHT],
							imgY +
							imgH -
							edgeClip[SkinBorder.EDGE_BOTTOM],
							null);
					
				} else {
					// draw the scaled image
					g.drawImage(
							image.getImage(),
							x,
							y,
							dim.width,
							dim.height,
							imgX,
							imgY,
							imgX +
							imgW,
							imgY +
							imgH,
							null);
				}
			}
			
			// get the bounds of the text
			Rectangle2D textBounds = new Rectangle(0, 0, 0, 0);
			final FontMetrics fontmetrics = g.getFontMetrics(getFont());
			boolean hasText = false;
			if (getText() != null && getText().length() > 0) {
				textBounds = fontmetrics.getStringBounds(getText(), g);
				hasText = true;
			}
			
			// get the bounds of the icon
			Rectangle iconBounds = new Rectangle(0, 0, 0, 0);
			boolean hasIcon = false;
			if (getIcon() != null) {
				iconBounds.width = getIcon().getIconWidth();
				iconBounds.height =
						getIcon().getIconHeight() /
						frameComponent.getIconImageCount();
				hasIcon = true;
			}
			
			// get the default image bounds
			Rectangle defaultBounds = new Rectangle(0, 0, 0, 0);
			boolean hasDefaultImage = false;
			if (componentTemplate.getDefaultImage() != null && defaultButton) {
				defaultBounds.width =
						componentTemplate.getDefaultImage().getIconWidth();
				defaultBounds.height =
						componentTemplate.getDefaultImage().getIconHeight() /
						componentTemplate.getDefaultImageCount();
				hasDefaultImage = true;
			}
			
			// get the content width
			int contentWidth =
					(int) textBounds.getWidth() + iconBounds.width +
					defaultBounds.width;
			// These gap rules match getPreferredSize(Graphics). Change both together, or the
			// centred content stops fitting the measured width.
			if (hasIcon && (hasText || hasDefaultImage)) {
				contentWidth += iconTextGap;
			}
			if (hasDefaultImage && hasText) {
				contentWidth += pixelSpacing;
			}
			
			// determine starting location
			int textX = 0;
			if (getHorizontalAlignment() == LEFT) {
				// use left margin
				final Insets margins =
						componentTemplate.getAttributes().getMargins();
				textX = borderInsets.left + margins.left;
				
			} else if (getHorizontalAlignment() == RIGHT) {
				// use right margin
				final Insets margins =
						componentTemplate.getAttributes().getMargins();
				textX =
						borderInsets.left +
						dim.width -
						margins.right -
						contentWidth;
				
			} else {
				// align content in center
				textX =
						((dim.width - contentWidth) / 2) + x;
			}
			
			int textY = y;
			if (effectivePressed) {
				// update text X and Y information if the button is pressed
				textX += componentTemplate.getOffset(0);
				textY += componentTemplate.getOffset(1);
			}
			
			// paint the default logo
			if (hasDefaultImage) {
				// get the default image (override standard image)
				image = componentTemplate.getDefaultImage();
				
				final int defaultImageHeight = defaultBounds.height;
				final int iy = defaultImageHeight * diIndex;
				
				// This centres the image within the content height, one pixel higher. For example,
				// height 22 and image 12 give (22 - 12 - 1) / 2 = 4.
				final int defaultY =
						((dim.height - defaultImageHeight - 1) / 2);
				
				// paint the default logo
				g.drawImage(
						image.getImage(),
						textX,
						textY +
						defaultY,
						textX +
						image.getIconWidth(),
						textY +
						defaultY +
						defaultImageHeight,
						0,
						iy,
						image.getIconWidth(),
						iy +
						defaultImageHeight,
						null);
				
				// The next item starts one pixel after the default image.
				textX += pixelSpacing + image.getIconWidth();
			}
			
			// paint the icon
			if (hasIcon) {
				// Painting needs the icon to be an ImageIcon; any other Icon fails this cast.
				final ImageIcon baseIcon = (ImageIcon) getIcon();
				final int iconWidth = iconBounds.width;
				final int iconHeight = iconBounds.height;
				final int iy = iconHeight * fcIndex;
				final int ix = 0;
				
				final int iconY =
						((dim.height - iconBounds.height) / 2);
				
				g.drawImage(
						baseIcon.getImage(),
						textX,
						textY +
						iconY,
						textX +
						iconWidth,
						textY +
						iconY +
						iconHeight,
						ix,
						iy,
						ix +
						iconWidth,
						iy +
						iconHeight,
						null);
				
				textX += iconTextGap + iconBounds.width;
			}
			
			// paint the text
			if (hasText) {
				if (!isEnabled()) {
					g.setColor(
							componentTemplate.getAttributes().getDisabledColor());
				} else {
					g.setColor(getForeground());
				}
				
				// This centres a text-height box in the content height. For example, height 22 and
				// text height 15 give (22 + 15 - 1) / 2 = 18; with a max descent of 4 the baseline
				// lands at 15 below textY.
				final int textYPos =
						(int) (((dim.height +
								 textBounds.getHeight() -
								 1.0) / 2.0)) +
						textY;
				g.drawString(
						getText(),
						textX,
						textYPos -
						fontmetrics.getMaxDescent() +
						1);
				
				// paint the focus rectangle
				if (hasFocus() && isEnabled() && !hasFocus &&
					frame != null && frame.showFocus()) {
					final Color color = g.getColor();
					
					g.setColor(skin.getFocusColor());
					
					final int focusWidth = (int) textBounds.getWidth() + 4;
					int defaultOffset = 0;
					if (hasDefaultImage) {
						defaultOffset =
								pixelSpacing +
								componentTemplate.getDefaultImage().getIconWidth();
					}
					
					g.drawRect(
							textX - 2 - defaultOffset,
							textYPos -
							(int) textBounds.getHeight(),
							focusWidth + defaultOffset,
							(int) textBounds.getHeight());
					
					g.setColor(color);
				}
				
				// paint the underscore
				if (effectiveRollover && isEnabled() && !effectivePressed) {
					g.drawLine(
							textX,
							textYPos -
							pixelSpacing,
							textX +
							(int) textBounds.getWidth(),
							textYPos -
							pixelSpacing);
					
				} else {
					// underline the mnemonic
					final String text = getText();
					final int mncIndex =
							Mnemonic.indexOfMnemonic(this, text);
					// The index is checked against the text because a mnemonic may be set that is
					// not in the text. Only the single mnemonic character is measured.
					if ((mncIndex >= 0) && (mncIndex < text.length())) {
						final Rectangle2D prefixBounds =
								fontmetrics.getStringBounds(
										text.substring(0, mncIndex),
										g);
						final Rectangle2D mncBounds =
								fontmetrics.getStringBounds(
										text.substring(
												mncIndex,
												mncIndex +
												pixelSpacing),
										g);
						
						final int lineX = textX + (int) prefixBounds.getWidth();
						g.drawLine(
								lineX,
								textYPos -
								pixelSpacing,
								lineX + (int) mncBounds.getWidth(),
								textYPos -
								pixelSpacing);
					}
				}
			}
			
			// restore the clip
			if (clipSet) {
				g.setClip(currentClip);
			}
		}
	}

	
}
