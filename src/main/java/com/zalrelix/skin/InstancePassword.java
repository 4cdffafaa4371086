/*
 * Builds a password field whose look and input rules come from a ComponentTextEdit template and a
 * FrameTextEdit frame component. The constructor copies the template's colours and attributes,
 * sets editability from the frame component, installs a TemplateDocument limited by the frame
 * component's settings, and loads the initial text. The field keeps its own enabled background so
 * that setEnabled can switch between it and the template's disabled background. Preferred size is
 * either an explicit value or one measured from the font and insets. Painting runs the normal
 * Swing text painting between the skin theme manager's prepare and restore calls.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JToolTip;

public class InstancePassword extends JPasswordField
  implements InstanceQuery, InstanceFocusTracker
  {
  private ComponentTextEdit componentTemplate = null;
  private FrameTextEdit frameComponent = null;
  private Insets borderInsets = null;
  private Skin skin = null;
  /**
   * Explicit size stored by setPreferredSize; while null, getPreferredSize(Graphics) measures a
   * default instead.
   */
  private Dimension preferredSize = null;
  /**
   * Optional hit shape in component coordinates; when set it replaces the rectangular bounds test
   * in contains.
   */
  private Area regionArea = null;
  private boolean mouseEvent = false;
  private ComponentBounds componentBounds = new ComponentBounds();
  /**
   * Background used while enabled; it is read from the template at construction and replaced by
   * setBackground, so disabling the field never loses it.
   */
  private Color background;
  private String themeWindowID = null;

  public InstancePassword(SkinFrame skinFrame, ComponentTextEdit pcompTemplate,
    FrameTextEdit pframeComponent, Insets pborderInsets)
    {

    componentTemplate = pcompTemplate;
    frameComponent = pframeComponent;
    borderInsets = pborderInsets;

    if (skinFrame != null)
      {
      skin = skinFrame.getSkin();
      }

    InstanceToolBox.applyAttributes(pframeComponent, pcompTemplate, this);

    setSelectionColor(componentTemplate.getSelectBackground());
    setSelectedTextColor(componentTemplate.getSelectForeground());

    setDisabledTextColor(componentTemplate.getAttributes().getDisabledColor());
    setEditable(frameComponent.getEditable());
    setInstanceBounds(skinFrame);

    // The document is replaced before setText, so the initial text goes into the TemplateDocument
    // built from the frame component's length, minimum and template instead of into the default
    // document.
    setDocument(new TemplateDocument(frameComponent.getLength(), frameComponent.getMinimum(), frameComponent.getTextTemplate()));
    setText(pframeComponent.getText());

    addFocusListener(new TextEditFocusListener());

    background = componentTemplate.getAttributes().getBackground();
    setComponentOrientation(Skin.getComponentOrientation());
    new SkinAdapter(this, frameComponent);
    }

  public InstancePassword(Skin pSkin, ComponentTextEdit pcompTemplate,
    FrameTextEdit pframeComponent, Insets pborderInsets)
    {
    // The delegated constructor runs with a null SkinFrame, so skin stays null during its whole
    // body and is assigned only afterwards.
    this((SkinFrame)null, pcompTemplate, pframeComponent, pborderInsets);
    skin = pSkin;
    }

  public void setThemeWindowID(String pthemeWindowID)
    {
    themeWindowID = pthemeWindowID;
    }

  public String getThemeWindowID()
    {
    return themeWindowID;
    }

  public Insets getBorderInsets()
    {
    return borderInsets;
    }

  public void setMouseEvent(boolean mouseEvent)
    {
    this.mouseEvent = mouseEvent;
    }

  public boolean getMouseEvent()
    {
    return mouseEvent;
    }

  /**
   * Keeps a copy so that setEnabled(true) can restore this colour after a disabled period.
   */
  public void setBackground(Color background)
    {
    this.background = background;
    super.setBackground(background);
    }

  /**
   * Disabling shows the template's disabled background without touching the stored colour. For
   * example, setBackground(red), setEnabled(false), setEnabled(true) ends with red again.
   */
  public void setEnabled(boolean pEnabled)
    {
    super.setEnabled(pEnabled);

    if (pEnabled == true)
      {
      super.setBackground(background);
      }
    else
      {
      super.setBackground(componentTemplate.getDisabledBackground());
      }
    }

  /**
   * Counts the entered characters against the frame component's minimum. With a minimum of 6, five
   * characters give false and six give true.
   */
  public boolean isDataValid()
    {
    return getPassword().length >= frameComponent.getMinimum();
    }

  public ComponentBounds getComponentBounds()
    {
    return componentBounds;
    }

  public JToolTip createToolTip()
    {
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
    }

  public void setRegionArea(Area pregionArea)
    {
    regionArea = pregionArea;
    }

  /**
   * With a region area, clicks outside that shape are not counted as hits, even when they fall
   * inside the bounds.
   */
  public boolean contains(int iX, int iY)
    {
    if (regionArea == null)
      {
      return super.contains(iX, iY);
      }
    else
      {
      return regionArea.contains(iX, iY);
      }
    }

  @Override
  public boolean contains(Point p)
    {
    return contains(p.x, p.y);
    }

  public void resetState()
    {
    }

  public void setInstanceBounds(SkinFrame skinFrame)
    {
    InstanceToolBox.updateBounds(skinFrame, this);
    }

  /**
   * Without a skin this is plain Swing sizing; with one, InstanceToolBox decides using the
   * explicit size stored here, which may be null.
   */
  public Dimension getPreferredSize()
    {
    if (skin == null)
      {
      return super.getPreferredSize();
      }
    else
      {
      return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
      }
    }

  public void setPreferredSize(Dimension ppreferredSize)
    {
    preferredSize = ppreferredSize;
    }

  public void setExpressionBounds(Rectangle prectangle)
    {
    }

  /**
   * An explicit size is returned as it is and is not passed through clampSize.
   */
  public Dimension getPreferredSize(Graphics g)
    {
    if (preferredSize != null)
      {
      // note this is the 'explicit' preferred size;
      // the one returned by getPreferredSize() may be different
      return preferredSize;
      }

    Skin.prepareGraphics(g);

    // here we compute the 'default' size (for templates that don't set preferred size)
    Dimension datadim = new Dimension(90, 0);
    Insets margins = componentTemplate.getAttributes().getMargins();
    datadim.height = g.getFontMetrics(getFont()).getHeight()+ borderInsets.top + borderInsets.bottom +
      margins.top + margins.bottom;

    return InstanceToolBox.clampSize(this, datadim);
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
    return componentTemplate;
    }

  @Override
  public FrameComponent getFrameComponent()
    {
    return frameComponent;
    }

  /**
   * The theme manager's prepare and restore calls bracket the Swing painting, and the
   * ThemeGraphics returned by prepare is handed back to restore.
   */
  protected void paintComponent(Graphics g)
    {
    Skin.validateThread();

    SkinFrame frame = SkinWindow.getSkinFrame(this);
    ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(frame, this, g, borderInsets);

    super.paintComponent(g);

    skin.getThemeManager().restoreComponent(this, themeGraphics);
    }

  }
