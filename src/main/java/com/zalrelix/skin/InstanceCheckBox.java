package com.zalrelix.skin;

import com.zalrelix.skin.label.RichLabel;
import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToolTip;

/***********************************************************************

	CLASS DESCRIPTION:
	This is the runtime object for a checkbox object whose visual properties and attributes
	were defined in the RHtm template. External objects should not hold direct references
	to instances of this and related objects; these objects should be accessed through public
	Skin object methods.

************************************************************************/

public class InstanceCheckBox extends JCheckBox implements InstanceQuery
  {
// Private Properties
  private static final int imageGap = 4;							// Gap between this component and check box itself
  private ComponentCheckBox componentCheckBox = null;				// Reference to this component used in config
  private FrameCheckBox frameCheckBox = null;							// Reference to this component settings held in SkinFrame blocker
  private Insets borderInsets = null;
  private Skin skin = null;											// Reference to main Skin object
  private Dimension preferredSize = null;							// Manually set preferred size
  private boolean hovered = false;									// Mouse Hover
  private Area regionArea = null;									// Optional hot spot area
  private ComponentBounds componentBounds = new ComponentBounds();	// Where this component is placed on big layout
  private SkinFrame skinFrame = null;									// Reference to invoking frame
  private String themeWindowID = null;
  private RichLabel underlinedLabel = new RichLabel();
  private RichLabel mnemonicLabel = new RichLabel();

  /**********************************************************************

	  METHOD DESCRIPTION:
	   Instance constructor

	**********************************************************************/

  public InstanceCheckBox(SkinFrame skinFrame, ComponentCheckBox componentCheckBox, FrameCheckBox frameCheckBox, Insets borderInsets)
    {
    // Remember template references
     Skin.validateThread();
    this.skinFrame = skinFrame;
    this.componentCheckBox = componentCheckBox;
    this.frameCheckBox = frameCheckBox;
    this.borderInsets = borderInsets;
    // Without a frame the skin stays null here. The Skin-taking constructor assigns it afterwards.
    if (skinFrame != null)
      this.skin = skinFrame.getSkin();

    // Get configuration attributes and set text in component
    InstanceToolBox.applyAttributes(frameCheckBox, componentCheckBox, this);
    // The overridden setText also rebuilds the mnemonic label and the fully underlined label that
    // painting uses.
    setText(frameCheckBox.getText());
    frameCheckBox.getMnemonic().applyTo(this);

    // Setup and mouse over behavior
    setRolloverEnabled(true);

    // Get position and apply & register listener so that we get initial and resize events
    setInstanceBounds(skinFrame);

    // Make us listen to attribute changes
    new SkinAdapter(this, frameCheckBox);

    // Listen for mouse hover events
    addMouseListener(new MouseAdapter()
      {
      @Override
      public void mouseEntered(MouseEvent e)
        {
        // The flag picks the hover image row and the underlined text on the next paint, so every
        // change repaints.
        hovered = true;
        repaint();
        }

      @Override
      public void mouseExited(MouseEvent e)
        {
        hovered = false;
        repaint();
        }
      });
    }

	/**********************************************************************

		METHOD DESCRIPTION:
		 Constructor to create a completely orphan checkbox object

	**********************************************************************/

  public InstanceCheckBox(Skin skin, ComponentCheckBox componentCheckBox, FrameCheckBox frameCheckBox, Insets borderInsets)
    {
    // The cast picks the SkinFrame constructor, because a bare null would match both constructors.
    // The skin is assigned only after that constructor returns, so during construction skin is
    // null and getPreferredSize falls back to the Swing default.
    this((SkinFrame) null, componentCheckBox, frameCheckBox, borderInsets);
    this.skin = skin;
    }

  /**********************************************************************
  * Public instance methods                                           *
  **********************************************************************/

  public void setThemeWindowID(String themeWindowID)
	{
	this.themeWindowID = themeWindowID;
	}

  /**********************************************************************/

  public String getThemeWindowID()
	{
	return themeWindowID;
	}

  /**********************************************************************/

  public Insets getBorderInsets()
    {
    return borderInsets;
    }

  /**********************************************************************/

  @Override
  public void setText(String text)
	{
	Skin.validateThread();
    String out = text;
    // Builds both painted labels. For "Open" with the mnemonic at index 0, mnemonicLabel gets
    // "[u]O[/u]pen" and underlinedLabel gets "[u]Open[/u]". An index of -1 or past the end leaves
    // the text without a mnemonic underline.
    int index = Mnemonic.indexOfMnemonic(this, text);
    if (index >= 0 && index < text.length())
	  out = text.substring(0,index) + "[u]" + text.substring(index, index+1) + "[/u]" + text.substring(index + 1);
    underlinedLabel.setText("[u]" + text + "[/u]");
	mnemonicLabel.setText(out);

	super.setText(text);
	}

  /**********************************************************************/

  @Override
  public void setMnemonic(int mnemonic)
	{
    super.setMnemonic(mnemonic);
	setText(getText());
	}

  /**********************************************************************/

  @Override
  public void setMnemonic(char mnemonic)
	{
    super.setMnemonic(mnemonic);
	setText(getText());
	}

  /**********************************************************************/

  public ComponentBounds getComponentBounds()
    {
    return componentBounds;
    }

	/**********************************************************************

	  METHOD DESCRIPTION:
	   Creates the tool tip to be used for this label. The JToolTip can be
	   overridden to provide specialized tool tips.
	   NOTE: This method is defined in JComponent and is overridden here

	**********************************************************************/

	@Override
	public JToolTip createToolTip()
	{
	return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
	}

	/**********************************************************************

	  METHOD DESCRIPTION:
		Set Area defining the region that is sensitive to mouse activity for this control, if any

	**********************************************************************/

  public void setRegionArea(Area regionArea)
	{
	this.regionArea = regionArea;
	}

  /**********************************************************************/

  @Override
  public boolean contains(int x, int y)
    {
    // When set, the region area replaces the rectangular hit test, so clicks and hover react only
    // inside it. Its coordinates are in this component's space.
    if (regionArea == null)
      return super.contains(x,y);

    return regionArea.contains(x,y);
    }

  /**********************************************************************/

  @Override
  public boolean contains(Point point)
    {
    // Goes through the int version so Point lookups also honour the region area.
    return contains(point.x, point.y);
    }

  /**********************************************************************/

  public void resetState()
    {
    hovered = false;
    }

  /**********************************************************************/

  @Override
  public void setEnabled(boolean state)
    {
	Skin.validateThread();
    // Acts only on a real change. resetState then clears the hover flag so it does not carry over
    // across enabling or disabling.
    if (state != isEnabled())
      {
      super.setEnabled(state);
      resetState();
      }
    }

  /**********************************************************************

		METHOD DESCRIPTION:
		Set absolute bounds in layout

	**********************************************************************/

   public void setInstanceBounds(SkinFrame skinFrame1)
	{
	InstanceToolBox.updateBounds(skinFrame1, this);
	}

  /**********************************************************************/

  @Override
  public Dimension getPreferredSize()
    {
    Skin.validateThread();
    // Without a skin, for example while the Skin-taking constructor is still running, the Swing
    // default size is used.
    if (skin == null)
      {
      return super.getPreferredSize();
      }

    return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
    }

  /**********************************************************************/

  @Override
  public void setPreferredSize(Dimension dimension)
    {
    Skin.validateThread();
    preferredSize = dimension;
    }

  /**********************************************************************/

  public void setExpressionBounds(Rectangle bounds)
	{
	}

  /**********************************************************************/

  public Dimension getPreferredSize(Graphics graphics)
    {
    Skin.validateThread();
    // Manually set preferred size
    if (preferredSize != null)
      {
      return preferredSize;
      }

    // Ensure that we have a non-null reference to the affecting frame
    SkinFrame skinFrameReference = skinFrame;
    // Instances built without a frame store none, so the frame holding this component is looked up
    // instead.
    if (skinFrameReference == null)
      skinFrameReference = SkinWindow.getSkinFrame(this);

    // Return the computed preferred size
    return InstanceToolBox.clampSize(this, computePreferredSize(skinFrameReference));
    }

  /**********************************************************************/

  private Dimension computePreferredSize(SkinFrame skinFrameReference)
    {
    // Has no parent, just return zero dimension
    if (skinFrameReference == null)
      {
      return new Dimension(0,0);
      }

    // getGraphics returns null while the component is not displayable, hence the fallback to the
    // frame's graphics. Either way a new context is obtained, and it must be disposed below.
    Graphics graphics = getGraphics();
    if (graphics == null)
      graphics = skinFrameReference.getFrame().getGraphics();

    // Measuring pass only: render is false, so nothing is drawn and only the text size comes back.
    Dimension dim = paintContents(graphics, new Rectangle(0,0,0,0), false);
    graphics.dispose();

    if (componentCheckBox.getBaseImage() != null)
	  {
	  // The base image is a vertical strip of getBaseImageCount frames, so one frame's height is
	  // the strip height divided by the count. For example, a 65 px strip of 5 frames gives 13 px.
	  // The width adds the image plus the gap before the text.
	  dim.height = Math.max(dim.height, componentCheckBox.getBaseImage().getIconHeight()/componentCheckBox.getBaseImageCount());
	  dim.width += componentCheckBox.getBaseImage().getIconWidth() + imageGap;
	  }

    Insets insets = new Insets(borderInsets.top, borderInsets.left, borderInsets.bottom, borderInsets.right);
    Insets insets1 = componentCheckBox.getAttributes().getMargins();

    // 1 = 1 pixel outside of check box
    dim.height += insets.top + insets.bottom + insets1.top + insets1.bottom + 1;
    // A second imageGap is added to the width, and one extra pixel to the height. Example: 40x14
    // text, a 13 px square frame, and zero insets and margins give 40+13+4+4 = 61 by 15.
    dim.width += insets.left + insets.right + insets1.left + insets1.right + imageGap;

    // Done
    return dim;
    }

  /**********************************************************************

    PUBLIC CONTROL METHODS:

  **********************************************************************/

  public void close()
    {
    return;
    }

	/**********************************************************************

		METHOD DESCRIPTION:
		Return component used in Java Swing: In case control does not have
		that directly as part of its definition

	**********************************************************************/

	public JComponent getBaseComponent()
	  {
      Skin.validateThread();
	  return this;
	  }

	/**********************************************************************

		METHOD DESCRIPTION:
		Return pointer to template blocker for this component

	**********************************************************************/

	public ComponentTemplate getComponentTemplate()
	  {
	  return componentCheckBox;
	  }

  /**********************************************************************/

  public FrameComponent getFrameComponent()
    {
    return frameCheckBox;
    }

  /**********************************************************************

	  PAINTING:

	  This method paints the body of this component.

	**********************************************************************/

	@Override
	protected void paintComponent(Graphics g)
	{
    paintContents(g, getBounds(), true);
	}

  /**********************************************************************/

  private Dimension paintContents(Graphics g, Rectangle bounds, boolean render)
	{
    Skin.validateThread();
	// When shouldPaint says no paint is required, hover is ignored and the plain image and text
	// are used.
	boolean paintRequired = InstanceToolBox.shouldPaint(this);
	// Here is where we do the hover behavior
    boolean hover = hovered;
    if (!paintRequired)
      hover = false;

    // Let the content pane paint behind this component
    SkinFrame sf = SkinWindow.getSkinFrame(this);
    if (sf != null)
      sf.getSkinContentPane().clipToContent(this, g);

    // Retrieve the button "skin" image and all appropriate info
    ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(sf, this, g, borderInsets);

	// Determine the image index
    int value = (hover) ? 5 : 2;
    // State codes: 0 selected, 1 selected hovered, 2 unselected, 5 unselected hovered, 3 disabled
    // selected, 4 disabled unselected. Disabled states ignore hover. getImageIndex maps a code to
    // a row of the strip.
    if (isSelected())
      value = (hover) ? 1 : 0;
    if (!isEnabled())
      {
      value = 4;
      if (isSelected())
      value = 3;
      }

	// Fill in the background color behind the border cutouts
    Insets insets = new Insets(borderInsets.top, borderInsets.left, borderInsets.bottom, borderInsets.right);

    if (render)
      {
      g.setColor(getBackground());
      // The fill stays inside the border insets and happens only for opaque checkboxes.
      // Transparent ones keep the content pane background painted above.
      if (isOpaque())
        g.fillRect(insets.left, insets.top, bounds.width - (insets.left+insets.right), bounds.height - (insets.top+insets.bottom));
      }

    if (!isEnabled())
      {
      // This colour is copied into the label further down, so it must be set before
      // label.setColor.
      g.setColor(componentCheckBox.getAttributes().getDisabledColor());
      }
    else
      {
      g.setColor(getForeground());
	  }

	// Get the font
	Font font = (frameCheckBox.getFont() != null) ? frameCheckBox.getFont() : componentCheckBox.getAttributes().getFont();

	// Render the image and render the text using the "rich" text
	// information
	Point loc = new Point(0,0);
	int extraWidth = 0;
	int justification = Skin.adjustJustification(frameCheckBox.getJustification());

  	// Paint the image
    if (componentCheckBox.getBaseImage() != null)
      {
      int width  = componentCheckBox.getBaseImage().getIconWidth();
      int height = componentCheckBox.getBaseImage().getIconHeight()/componentCheckBox.getBaseImageCount();
      int ypos   = height * componentCheckBox.getImageIndex(value);

      // Allow for different justifications (1 = right)
      int xpos = 0;
      // Only justification 1 moves the image to the right edge. Every other value keeps it at x 0.
      if (justification == Skin.JUSTIFY_RIGHT)
        {
        xpos = bounds.width - componentCheckBox.getBaseImage().getIconWidth();
        }

      // Draw the check box image
      if (render)
        {
        // The frame is centred vertically. For example, bounds height 20 with a 13 px frame gives
        // y = 3. The source rectangle selects the strip row starting at ypos.
        g.drawImage(componentCheckBox.getBaseImage().getImage(), xpos, (bounds.height - height)/2,  xpos + width, (bounds.height - height)/2 + height,
                                                            0, ypos,  width, ypos + height, null);
        }

      // Left justification (0) places the text after the image, otherwise the image follows the text
      if (justification == Skin.JUSTIFY_LEFT)
        {
        loc.x += (componentCheckBox.getBaseImage().getIconWidth() + imageGap);
        }
      else
        {
        loc.x += imageGap;
        // The right inset grows by the image width plus the gap, so the text stops before an image
        // drawn at the right edge.
        extraWidth = componentCheckBox.getBaseImage().getIconWidth() + imageGap;
        }
      }

	// Choose the label and render the text
    RichLabel label = (hover && isEnabled() && render) ? underlinedLabel : mnemonicLabel;
    // Fully underlined text is used only when rendering an enabled, hovered checkbox. Measuring
    // always uses the mnemonic label.
    Insets inset2 = new Insets(borderInsets.top + loc.y, borderInsets.left + loc.x, borderInsets.bottom, borderInsets.right + extraWidth);
	label.setFont(font);
    label.setColor(g.getColor());
    // The returned size is the extent of the text alone. It serves both as this method's result
    // and as the size of the focus rectangle.
    Dimension dim = label.paint(g, bounds, inset2, justification, false, render, 0, false, Skin.getHyperlinkColors(), true);

	// Focus
    if (render)
      {
      if (hasFocus() && isEnabled())
        {
        if (sf != null && sf.showFocus())
          {
          int xPos = loc.x;
          int yPos = (bounds.height - dim.height)/2;
          if (justification == Skin.JUSTIFY_RIGHT)
            xPos = bounds.width - borderInsets.right - extraWidth - dim.width -1;

          g.setColor(skin.getFocusColor());
          // The rectangle extends 2 px past the text on each side.
          g.drawRect(xPos - 2, yPos, dim.width + 4, dim.height);
          }
		}
      }

    // All done
    skin.getThemeManager().restoreComponent(this, themeGraphics);
    // prepareComponent and restoreComponent bracket measuring passes too. Callers receive only the
    // text size; computePreferredSize adds the image, insets and margins.
    return dim;
  }
}
