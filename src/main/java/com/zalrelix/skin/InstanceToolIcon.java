package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * Tool button painted from the skin: a base image strip, an icon strip and text beneath them. The
 * frame taken from each strip follows the hover, press, menu-lock and enabled state.
 */
public class InstanceToolIcon extends JButton implements InstanceQuery
	{
	private static final int DEFAULT_STATE=0;

	private ComponentToolIcon componentTemplate = null;
	private FrameToolIcon frameComponent = null;
	private Insets borderInsets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;

	private boolean hovered = false;
	private boolean pressed = false;
	private boolean menuLocked = false;

	/**
	 * Constructor
	 * @param frame
	 * @param icon
	 * @param fcmp
	 * @param border
	 */
	public InstanceToolIcon(SkinFrame frame, ComponentToolIcon icon,
			FrameToolIcon fcmp, Insets border)
		{
		super();
		componentTemplate = icon;
		frameComponent = fcmp;
		borderInsets = border;

		if (frame != null)
			{
			skin = frame.getSkin();
			}

		// Apply common component attributes
		InstanceToolBox.applyAttributes(fcmp, icon, this);

		// Setup rollover
		setRolloverEnabled(true);

		// Set text
		setText(fcmp.getText());

		// Set mnemonic
		fcmp.getMnemonic().applyTo(this);

		// Set icon
		this.setIcon(fcmp.getIconImage());

		// Set bounds
		setInstanceBounds(frame);

		// Apply mouse listener
		new SkinAdapter(this, fcmp);

		// Setup mouse listener for rollover detection
		this.addMouseListener(new MouseAdapter()
			{
			public void mouseEntered(MouseEvent e)
				{
				// The transition is begun before the flag changes and the end image is captured
				// after it, so the transition spans the old and new look. t is null when no
				// transition is started.
				TransitionThread t=TransitionThread.beginTransition(InstanceToolIcon.this,true);
				hovered = true;
				if (t != null) { t.captureEndImage(); }
				repaint();
				}

			public void mouseExited(MouseEvent e)
				{
				// Same order as on entry, but here the start image is captured after the flag
				// clears.
				TransitionThread t=TransitionThread.beginTransition(InstanceToolIcon.this,false);
				hovered = false;
				if (t != null) { t.captureStartImage(); }
				repaint();
				}

			public void mousePressed(MouseEvent e)
				{
				// A press or release ends any running transition first, so the new state paints at
				// once.
				TransitionThread.endTransition(InstanceToolIcon.this);
				pressed = true;
				repaint();
				}

			public void mouseReleased(MouseEvent e)
				{
				TransitionThread.endTransition(InstanceToolIcon.this);
				pressed = false;
				repaint();
				}
			});
		}

	public InstanceToolIcon(Skin skin, ComponentToolIcon icon,
			FrameToolIcon fcmp, Insets border)
		{
		// The frame passed on is null, so skin stays null through the other constructor and is set
		// only here, after attributes and bounds were applied.
		this((SkinFrame)null,icon,fcmp,border);
		this.skin=skin;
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
	 * Return true if the specified point is within the button
	 * @param x
	 * @param y
	 */
	public boolean contains(int x, int y)
		{
		// A component clipped out of bounds takes no hits unless the frame component allows
		// clipped display. A region area, when set, replaces the rectangle test.
		if (!frameComponent.getShowClipped()&&InstanceToolBox.isOutOfBounds(this)) { return false; }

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
	 * Return true if the specified point is within the button
	 * @param p
	 */
	public boolean contains(Point p)
		{
		return contains(p.x,p.y);
		}

	/**
	 * Reset the state of the button
	 */
	public void resetState()
		{
		TransitionThread.endTransition(this);
		pressed = false;
		hovered = false;
		}

	/**
	 * Set the current state of the button
	 * @param hover If true then hovered
	 * @param press If true then pressed
	 */
	public void setStates(boolean hover, boolean press)
		{
		// Only the flags change; no repaint is requested and no transition is ended.
		hovered = hover;
		pressed = press;
		}

	/**
	 * Set if the button is enabled or disabled
	 * @param flag If true then enabled else disabled
	 */
	public void setEnabled(boolean flag)
		{
		Skin.validateThread();
		// Setting the current value again does nothing. A real change also clears hover and press
		// and ends any transition.
		if (flag!=isEnabled())
			{
			super.setEnabled(flag);
			resetState();
			}
		}

	/**
	 * Empty method provided to support polymorphism
	 */
	public void close()
		{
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
	 * Get the preferred size for the button.
	 * <br>If the skin is not null we can calculate the preferred size.
	 * <br>If the skin is null we default to the <code>super.getPreferredSize()</code> behavior.
	 */
	public Dimension getPreferredSize()
		{
		// Without a skin the Swing size is returned and a size given to setPreferredSize is not
		// used here.
		if (skin==null) { return super.getPreferredSize(); }
		return InstanceToolBox.resolvePreferredSize(skin,this,preferredSize);
		}

	/**
	 * Set the preferred size for the button
	 * @param d The preferred size
	 */
	public void setPreferredSize(Dimension d)
		{
		preferredSize = d;
		}

	/**
	 * Empty method provided to support polymorphism
	 */
	public void setExpressionBounds(Rectangle r)
		{
		}

	/**
	 * Get the preferred size for the button
	 * @param g A graphics object
	 */
	public Dimension getPreferredSize(Graphics g)
		{
		// A size given to setPreferredSize wins over the measured one.
		if (preferredSize!=null) { return preferredSize; }

		Skin.prepareGraphics(g);

		int w = 0;
		int h = 0;
		Dimension size = new Dimension(0, 0);
		Insets margins = componentTemplate.getAttributes().getMargins();

		// Get text bounds
		Rectangle2D sbounds = new Rectangle(0, 0, 0, 0);
		FontMetrics met = g.getFontMetrics(this.getFont());
		boolean hasText = false;

		if (getText() != null&&getText().length()>0)
			{
			sbounds = met.getStringBounds(getText(), g);
			hasText = true;
			}

		// Calculate the largest
		ImageIcon icon = componentTemplate.getBaseImage();
		int maxWidth = (icon == null) ? 0 : icon.getIconWidth();
		// The base image is a vertical strip of getBaseImageCount frames, so one frame is the
		// total height divided by the count, e.g. 60 high with 3 frames gives 20.
		int maxHeight = (icon == null) ? 0 : icon.getIconHeight()/componentTemplate.getBaseImageCount();

		if (getIcon() != null)
			{
			maxWidth = Math.max(maxWidth, getIcon().getIconWidth());
			maxHeight = Math.max(maxHeight, getIcon().getIconHeight()/frameComponent.getIconImageCount());
			}

		// Width is the widest image or the text plus 5, e.g. a 32 wide image and 40 wide text give
		// 45 before insets and margins.
		w = Math.max(maxWidth, (int)sbounds.getWidth()+5);
		w += borderInsets.left+borderInsets.right+(margins.right+margins.left);
		h = maxHeight;
		h += borderInsets.top+borderInsets.bottom+(margins.top+margins.bottom);

		if (hasText)
			{
			// Add text
			int textMargin = 0;
			// Text sits below the image, so its height, the vertical text offset and 2 more pixels
			// are added.
			h += textMargin+(int)sbounds.getHeight()+componentTemplate.getTextOffset(1)+2;
			}

		size.width = w;
		size.height = h;

		return InstanceToolBox.clampSize(this,size);
		}

	public JComponent getBaseComponent()
		{
		return this;
		}

	public ComponentTemplate getComponentTemplate()
		{
		return componentTemplate;
		}

	public FrameComponent getFrameComponent()
		{
		return frameComponent;
		}

	/**
	 * Set a flag to show if this button should be in menu lock mode
	 * @param lock If true then button is locked
	 */
	public void setMenuLock(boolean lock)
		{
		menuLocked = lock;
		repaint();
		}

	/**
	 * Paint the component
	 * @param g
	 */
	protected void paintComponent(Graphics g)
		{
		// A clipped-out component paints nothing, as in contains. An active transition paints in
		// place of the normal drawing.
		if (!frameComponent.getShowClipped()&&InstanceToolBox.isOutOfBounds(this)) { return; }
		if (TransitionThread.paintTransition(this,g)) { return; }

		Skin.prepareGraphics(g);

		boolean paintable = InstanceToolBox.shouldPaint(this);
		boolean hover = (hovered&&paintable);
		boolean press = (pressed&&paintable);

		SkinFrame frame=SkinWindow.getSkinFrame(this);

		if (frame!=null)
			{
			frame.getSkinContentPane().clipToContent(this,g);
			}

		ThemeGraphics tgrphx=skin.getThemeManager().prepareComponent(frame,this,g,borderInsets);

		// States: 0 normal, 1 hovered, 2 pressed while hovered or menu locked, 3 disabled. Later
		// tests override earlier ones, so menu lock wins over disabled.
		int state = DEFAULT_STATE;

		if (hover)
			{
			state = 1;
			}
		if ((press&&hover) || menuLocked )
			{
			state = 2;
			}
		if (!menuLocked && !isEnabled()) { state = 3; }


		int idx = componentTemplate.getImageIndex(state);
		int iconIdx = frameComponent.getIconImageIndex(state);

		ImageIcon icon = componentTemplate.getBaseImage();
		int w = (icon==null) ? 0 : icon.getIconWidth();
		int h = (icon==null) ? 0 : icon.getIconHeight()/componentTemplate.getBaseImageCount();

		// Frame idx of the strip starts at row h*idx, e.g. with h 20 and idx 2 rows 40 to 60 are
		// copied.
		int sy = h*idx;
		int sx = 0;

		int rowHeight = h;

		Rectangle bounds = getBounds();
		bounds.width -= borderInsets.left+borderInsets.right;
		bounds.height -= borderInsets.top+borderInsets.bottom;

		g.setColor(getBackground());
		if (isOpaque()) { g.fillRect(borderInsets.left,borderInsets.top,bounds.width,bounds.height); }

		int dx = borderInsets.left;
		int dy = borderInsets.top;

		// The base image is centred horizontally inside the border and drawn from the top inset,
		// not centred vertically.
		int startX = (bounds.width-w)/2;

		// Paint the button's image
		if (icon!=null)
			{
			g.drawImage(
					icon.getImage(),
					startX+dx,
					dy,
					startX+dx+w,
					dy+h,
					sx,
					sy,
					sx+w,
					sy+h,
					null);
			}

		// Paint the button's icon
		if (getIcon()!=null)
			{
			// The icon must be an ImageIcon. Its frames are stacked vertically like the base
			// image, and the chosen frame is centred both ways.
			ImageIcon i = (ImageIcon)getIcon();

			int iw = i.getIconWidth();
			int ih = i.getIconHeight()/frameComponent.getIconImageCount();

			sy = ih*iconIdx;
			sx = 0;

			int startY;
			startX = (bounds.width-iw)/2;
			startY = (bounds.height-ih)/2;

			// Shift icon if down
			if (press&&hover&&isEnabled())
				{
				// A pressed, hovered, enabled button nudges its icon by the template offsets.
				startX += componentTemplate.getOffset(0);
				startY += componentTemplate.getOffset(1);
				}

			// Paint the icon
			g.drawImage(
					i.getImage(),
					startX+dx,
					startY+dy,
					startX+dx+iw,
					startY+dy+ih,
					sx,
					sy,
					sx+iw,
					sy+ih,
					null);
			}

		// Get text bounds
		Rectangle2D sbounds = new Rectangle(0, 0, 0, 0);
		FontMetrics met = g.getFontMetrics(this.getFont());
		boolean hasText = false;

		if (getText() != null&&getText().length()>0)
			{
			sbounds = met.getStringBounds(getText(), g);
			hasText = true;
			}

		/*
		 * Paint the text
		 */
		if (hasText)
			{
			if (!isEnabled())  // Disabled color
				{
				g.setColor(componentTemplate.getAttributes().getDisabledColor());
				}
			else
				{
				g.setColor(getForeground());  // User text color
				}

			int textStart = (bounds.width-(int)sbounds.getWidth())/2;  // Start in middle of button

			int textMargin = 0;  // Adjust to get off bottom boarder

			// Adjust start
			textStart += componentTemplate.getTextOffset(0);

			// The text row sits below one frame of the base image. The baseline drawn later is
			// this y less the font's max descent plus 1.
			int y = dy+rowHeight+textMargin+met.getHeight()+componentTemplate.getTextOffset(1);

			int tstate=TransitionThread.getAnimationState(this);

			// Outside animation state 1 the text position and colour are handed to
			// TransitionThread and painting stops here. Text is drawn only when hovered and the
			// state is not 2, and no focus box or underline is drawn.
			if (tstate != TransitionThread.MODE_FADE_IN)
				{
				// Buffer text location and color
				Rectangle r = new Rectangle(	textStart,
												y,
												(int)sbounds.getWidth(),
												(int)sbounds.getHeight());

				TransitionThread.setTextInfo(this,getText(),r,g.getColor());

				if (hover && tstate != TransitionThread.MODE_FADE_OUT)
					{
					g.drawString(getText(), textStart,y-met.getMaxDescent()+1);
					}
				skin.getThemeManager().restoreComponent(this,tgrphx);
				return;
				}

			// Paint text
			g.drawString(getText(), textStart,y-met.getMaxDescent()+1);

			// Paint focus rectangle
			if (hasFocus()&&isEnabled()&&frame!=null&&frame.showFocus())
				{
				Color color = g.getColor();
				g.setColor(skin.getFocusColor());
				g.drawRect(	textStart-2,
								y-(int)sbounds.getHeight(),
								(int)sbounds.getWidth()+4,
								(int)sbounds.getHeight());

				g.setColor(color);
				}

			// Hovered and enabled text is underlined whole. Otherwise only the mnemonic character
			// is underlined, and only if its index lies inside the text.
			if (hover&&isEnabled())  // Underline text
				{
				g.drawLine(textStart, y-1, textStart+(int)sbounds.getWidth(), y-1);
				}
			else
				{
				String item=getText();
				int mnemonicIndex=Mnemonic.indexOfMnemonic(this,item);
				if (mnemonicIndex>=0&&mnemonicIndex<item.length())
					{
					// Paint underline of mnemonic character (alt key+character)
					Rectangle2D preBounds = met.getStringBounds(item.substring(0, mnemonicIndex), g);
		    		Rectangle2D mnBounds = met.getStringBounds(item.substring(mnemonicIndex, mnemonicIndex+1), g);

		    		// The mnemonic underline starts after the width of the text before it and
		    		// spans that one character.
		    		int shiftX = (int)preBounds.getWidth();

		    		g.drawLine(textStart+shiftX, y-1, textStart+shiftX+(int)mnBounds.getWidth(), y-1);
					}
				}
			}

		// Pairs with prepareComponent above.
		skin.getThemeManager().restoreComponent(this,tgrphx);
		}
	}
