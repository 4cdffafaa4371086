package com.zalrelix.skin;

import com.zalrelix.skin.label.HyperlinkListener;
import com.zalrelix.skin.label.RichLabel;
import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 *  Skin label component instance.
 */
public class InstanceLabel extends JPanel implements InstanceQuery, Scrollable {

  /**
   *  Component template from skin file.
   */
  private ComponentTemplate template = null;

  /**
   *  Frame label from skin file.
   */
  private FrameLabel frameLabel = null;

  /**
   *  Internal insets used by this JPanel.
   */
  private Insets insets = null;

  /**
   *  Text of the label.
   */
  private String text = "";

  /**
   *  Instance of Skin
   */
  private Skin skin = null;

  /**
   *  Preferred size as defined by new API.
   */
  private Dimension preferredSize = null;

  /**
   *  Instance of SkinFrame that contains this component
   */
  private SkinFrame skinFrame = null;
  
  /**
   *  Region frame area for partial shaped components
   */
  private Area regionArea = null;

  /**
   *  Component Bounds and action for this component.
   */
  private ComponentBounds componentBounds = new ComponentBounds();

  /**
   *  Used to remember the original Theme window ID.
   */
  private String themeWindowId = null;

  /**
   *  Used to help paint this label.
   */
  private RichLabel richLabel = new RichLabel();

  /**
   *  Instance expression bounds.
   */
  private Rectangle expressionBounds = null;

  /**
   *  Set to true when mousing into the label, false when mousing out.
   */
  private boolean mouseInside = false;

  /**
   *  Current hyperlink being moused over.
   */
  private int hyperlinkIndex = 0;

  /**
   *  Set to false on mouse up.  Set to true on mouse click.
   */
  private boolean mousePressed = false;

  /**
   *  Colors to use for the hyperlink.
   */
  private Color[] hyperlinkColors = null;

  /**
   *  Justification of the text.
   */
  private int justification;

  /**
   *  Used to flag if default justification has changed.
   */
  private boolean justificationSet = false;

  /**
   *  Set to true to always underline normal hyperlinks.
   */
  private boolean underlineNormalHyperlink = false;

  /**
   *  List of hyperlink listeners.
   */
  private List<HyperlinkListener> hyperlinkListeners = Collections.synchronizedList(new ArrayList<HyperlinkListener>());

  /**
   *  Creates an empty label.
   */
  public InstanceLabel() {
  }

  /**
   *  Creates a new label.
   *
   *  @param skinFrame     instance of skinFrame
   *  @param template      component template from skin file
   *  @param frameLabel    component frame from skin file
   *  @param insets        internal insets used by component
   */
  public InstanceLabel(SkinFrame skinFrame, ComponentTemplate template, FrameLabel frameLabel, Insets insets) {
    this.skinFrame = skinFrame;
    this.template = template;
    this.frameLabel = frameLabel;
    this.insets = insets;
    if ( skinFrame != null ) {
      this.skin = skinFrame.getSkin();
    }

    InstanceToolBox.applyAttributes(frameLabel, template, this);

    text = frameLabel.getText();

    richLabel.setText(text);
    justification = frameLabel.getJustification();

    setInstanceBounds(skinFrame);

    new SkinAdapter(this, frameLabel);

    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseDragged(MouseEvent event) {
        if ( mouseInside ) {
          // Hover tracking runs only between enter and exit, so late motion events cannot bring a
          // highlight back after the mouse has left. Drag is handled like move so the highlight
          // follows the pointer while a button is held.
          hyperlinkIndex = richLabel.hyperlinks.processMovement(getBaseComponent(), event, hyperlinkIndex);
        }
      }
      @Override
      public void mouseMoved(MouseEvent event) {
        if ( mouseInside ) {
          hyperlinkIndex = richLabel.hyperlinks.processMovement(getBaseComponent(), event, hyperlinkIndex);
        }
      }
    });
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        // Only a left press arms a launch; a right or middle press clears the flag, so the release
        // that follows fires nothing. The repaint draws the hyperlink in its pressed color.
        mousePressed = SwingUtilities.isLeftMouseButton(event);
        if ( mousePressed ) {
          repaint();
        }
      }
      @Override
      public void mouseReleased(MouseEvent event) {
        processMouseRelease(event);
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        mouseInside = true;
      }
      @Override
      public void mouseExited(MouseEvent e) {
        mouseInside = false;
        // An index of 0 means no hyperlink is highlighted. On exit any highlight is cleared and
        // redrawn, and the repaint is skipped when nothing was lit.
        if ( hyperlinkIndex > 0 ) {
          hyperlinkIndex = 0;
          repaint();
        }
      }
    });
  }

  /**
   *  Creates a new label.
   *
   *  @param skin         Skin instance
   *  @param template     component template from skin file
   *  @param frameLabel   component frame from skin file
   *  @param insets       insets use by component
   */
  public InstanceLabel(Skin skin, ComponentTemplate template, FrameLabel frameLabel, Insets insets) {
    // Through this path skinFrame is null, so skin stays null for all of the delegated
    // constructor, including applyAttributes and setInstanceBounds; it is set only afterwards.
    this((SkinFrame)null, template, frameLabel, insets);
    this.skin = skin;
  }

  // ************************************************************
  // Override acess methods
  // ************************************************************

  /**
   *  Adds a new listener for hyperlink notification.
   *
   *  @param listener   listener to add
   */
  public void addHyperlinkListener(HyperlinkListener listener) {
    hyperlinkListeners.add(listener);
  }

  /**
   *  Removes a listener from hyperlink notification.
   *
   *  @param listener   listener to remove
   */
  public void removeHyperlinkListener(HyperlinkListener listener) {
    hyperlinkListeners.remove(listener);
  }

  /**
   *  Fires a hyperlink event to all registered listeners.
   *
   *  @param hyperlink   name of hyperlink
   */
  private void fireHyperlinkPressed(String hyperlink) {
    // Listeners are called on a copy, so one may add or remove listeners during the callback
    // without touching the list being walked.
    HyperlinkListener[] list = hyperlinkListeners.toArray(new HyperlinkListener[0]);

    for (int i = 0; i < list.length; i++) {
      list[i].hyperlinkPressed(hyperlink);
    }
  }

  /**
   *  Sets the window ID used by theme.
   *
   *  @param themeWindowId    ID used by theme
   */
  public void setThemeWindowID(String themeWindowId) {
    this.themeWindowId = themeWindowId;
  }

  /**
   *  Returns the window ID used by theme.
   *
   *  @return   ID used by theme
   */
  public String getThemeWindowID() {
    return themeWindowId;
  }

  /**
   *  Returns the parent's border's insets.
   *
   *  @return  insets used by component
   */
  public Insets getBorderInsets() {
    return insets;
  }

  /**
   *  Process a mouse release to see if a launch is occuring.
   *
   *  @param event    event that caused call
   */
  private void processMouseRelease(MouseEvent event) {
    String hyperlink = null;
    // A launch needs both the press and the release on the left button. The pressed state is
    // cleared and repainted even when the pointer is not over a hyperlink, so the pressed look
    // always goes away.
    if ( SwingUtilities.isLeftMouseButton(event) && mousePressed ) {
      if ( hyperlinkIndex > 0 ) {
        hyperlink = richLabel.hyperlinks.processHyperlink(hyperlinkIndex, event.getClickCount());
      }
      mousePressed = false;
      repaint();
    }
    // processHyperlink may yield null, and then neither the frame action nor the listeners are
    // run.
    if ( hyperlink != null ) {
      // The frame is looked up from the hierarchy at release time, not taken from the constructor
      // field. The frame action runs before the listeners are told.
      SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
      if ( skinFrame != null ) {
        skinFrame.performAction(this, hyperlink);
      }
      fireHyperlinkPressed(hyperlink);
    }
  }
 
  /**
   *  Gets the instance of its component bounds/action.
   *
   *  @return  ComponentBounds instance of its component bounds/action
   */
  public ComponentBounds getComponentBounds() {
    return componentBounds;
  }

  /**
   *  Creates a JToolTip using common code.
   */
  @Override
  public JToolTip createToolTip() {
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
  }

  /**
   *  Set the region array this frame
   *
   *  @param regionArea    region area to use
   */
  public void setRegionArea(Area regionArea) {
    this.regionArea = regionArea;
  }
  
  /**
   *  Determines if a point is in the frame or not. Used for rollovers
   *  and rollunders.
   *
   *  @param  x           x coordinate.
   *  @param  y           y coordinate.
   *  @return             boolean true if inside, false if outside.
   */  
  @Override
  public boolean contains(int x, int y) {
    if ( regionArea == null ) {
      return super.contains(x, y);
    }
    return regionArea.contains(x, y);
  } 
  
  /**
   *  Determines if a point is in the frame or not. Used for rollovers
   *  and rollunders.
   *
   *  @param  p           point.
   *  @return             boolean true if inside, false if outside.
   */  
  @Override
  public boolean contains(Point p) {
    return contains(p.x, p.y);
  } 
  
  /**
   *  Resets component to initial state.
   */
  public void resetState() {
    //  Don't do anything
  }

  /**
   *  Sets the bounds of the instance component. Can as be used to
   *  update any internal preferred sizes based on instance values. For
   *  example label, will allow its text to auto extend after
   *  expression values are resolved.
   */
  public void setInstanceBounds(SkinFrame skinFrame) {
    InstanceToolBox.updateBounds(skinFrame, this);
  }

  /**
   *  Returns the preferred size of this label.
   *
   *  @return  preferred size
   */
  @Override
  public Dimension getPreferredSize() {
    if ( skin == null ) {
      return super.getPreferredSize();
    }
    // Inside a viewport the visible width is the width limit, so the text is measured wrapped to
    // what can be seen. The viewport's parent must be an InstanceScrollPane. The Graphics comes
    // from this label or else from the frame, and it is disposed after measuring.
    if ( getParent() instanceof JViewport) {
      InstanceScrollPane pane = (InstanceScrollPane)getParent().getParent();
      Rectangle viewRect = pane.getViewport().getViewRect();
      Dimension availableSize = new Dimension(viewRect.width, 0);
      SkinFrame sf = skinFrame;
      if ( sf == null ) {
        sf = SkinWindow.getSkinFrame(this);
      }
      Graphics g = getGraphics();
      if ( g == null ) {
        g = sf.getFrame().getGraphics();
      }
      Dimension preferredSize = measureComponent(g, sf, availableSize.width);
      g.dispose();
      return preferredSize;
    }
    return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
  }

  /**
   *  Sets the preferred size of this label.
   *
   *  @param  preferredSize     size to use.
   */
  @Override
  public void setPreferredSize(Dimension preferredSize) {
    this.preferredSize = preferredSize;
  }

  /**
   *  Set the instance expression bounds. 
   *
   *  @param bounds  bounds to use.
   */
  public void setExpressionBounds(Rectangle bounds) {
    expressionBounds = new Rectangle(bounds);
  }

  /**
   *  Returns the preferred size of this label.
   *
   *  @return  preferred size
   */
  public Dimension getPreferredSize(Graphics g) {
  
    // An explicit preferred size wins. Otherwise the size is measured with width 0, which turns
    // wrapping off, and is then clamped.
    if ( preferredSize != null ) {
      return preferredSize;
    }
    SkinFrame sf = skinFrame;
    if ( sf == null ) {
      sf = SkinWindow.getSkinFrame(this);
    }
    return InstanceToolBox.clampSize(this, measureComponent(g, sf, 0));
  }

  /**
   *  Measures the label component.
   *
   *  @param g          Graphics instance
   *  @param sf         SkinFrame instance
   *  @param maxWidth   maximum width for label, 0 disables condition
   *
   *  @return           resultant size
   */
  private Dimension measureComponent(Graphics g, SkinFrame sf, int maxWidth) {

    if ( sf == null ) {
      return new Dimension(0, 0);
    }
    // Height 0 and doPainting false mean paintContent only measures. A maxWidth of 0 also disables
    // wrapping, because paintContent wraps only when bounds.width is not 0.
    Rectangle bounds = new Rectangle(0, 0, maxWidth, 0);
    Dimension actualDimension = paintContent(g, bounds, false);

    Insets margins = template.getAttributes().getMargins();
    // Height always includes insets and margins. For example, text 14 high with insets 2/2 and
    // margins 3/3 gives 24.
    actualDimension.height += (insets.top+insets.bottom+margins.top+margins.bottom);

    // Width padding is added only outside a viewport, where it includes one extra pixel. For
    // example, text 100 wide with insets 2+2 and margins 4+4 gives 113.
    if ( !(getParent() instanceof JViewport) ) {
      actualDimension.width += (insets.left+insets.right+margins.left+margins.right+1);
    }
    return actualDimension;
  }

  /**
   *  Measures the component and returns its size. This method is a
   *  public entry point for outside classes to access.
   *
   *  @param skinFrame   skin frame
   *  @param maxWidth    maximum allowed width, 0 for unlimited
   *
   *  @return  size needed to display component
   */
  public Dimension calculateDimension(SkinFrame skinFrame, int maxWidth) {
    Graphics g = getGraphics();
    if ( g == null ) {
      g = skinFrame.getFrame().getGraphics();
    }
    Dimension dim = measureComponent(g, skinFrame, maxWidth);
    g.dispose();
    return dim;
  }

  @Override
  public void setBorder(Border border) {
    // Border insets replace the insets passed to the constructor, and a null border sets them to
    // zero.
    if ( border != null ) {
      insets = border.getBorderInsets(this);
    }
    else {
      insets = new Insets(0, 0, 0, 0);
    }
    super.setBorder(border);
  }

  /**
   *  Sets the bounds of the component. If the width or height is 0
   *  and adjusting is enabled, the size is set from the measured
   *  content.
   *
   *  @param  bounds    bounds of the component.
   */
  @Override
  public void setBounds(Rectangle bounds) {
    SkinFrame sf = skinFrame;
    if ( sf == null ) {
      sf = SkinWindow.getSkinFrame(this);
    }
    // Inside a viewport, or with no frame, the bounds are used unchanged. Note that the passed
    // Rectangle is modified in place.
    if ( sf != null && !(getParent() instanceof JViewport) ) {
      Graphics g = getGraphics();
      if ( g == null ) {
        g = sf.getFrame().getGraphics();
      }
      Dimension actualDimension = measureComponent(g, sf, bounds.width);
      g.dispose();
      if ( getComponentBounds().getAdjustZeroWidth() && bounds.width == 0 ) {
        bounds.width = actualDimension.width;
      }
      // Height adjusting reads expressionBounds, so setExpressionBounds must have been called
      // before this point whenever adjust-zero-height is on.
      if ( getComponentBounds().getAdjustZeroHeight() && expressionBounds.height == 0 ) {
        bounds.height = actualDimension.height;
      }
    }
    super.setBounds(bounds);
  }

  /**
   *  Calculates the minimum width for this component.
   *
   *  @return  resulting dimension
   */
  public Dimension calculateMinimumWidth(int defaultWidth) {
    Dimension minimumSize = null;
    SkinFrame sf = skinFrame;
    if ( sf == null ) {
      sf = SkinWindow.getSkinFrame(this);
    }
    // Returns null when no frame is found or the label is inside a viewport, so callers must
    // handle null.
    if ( sf != null && !( getParent() instanceof JViewport) ) {
      Graphics g = getGraphics();
      if ( g == null ) {
        g = sf.getFrame().getGraphics();
      }
      minimumSize = measureComponent(g, sf, defaultWidth);
      g.dispose();
    }
    return minimumSize;
  }

  /**
   *  Free any resources used by the component.
   */
  public void close() {
  }

  /**
   *  Returns a reference to itself.
   *
   *  @return  Component instance of itself
   */
  public JComponent getBaseComponent() {
    return this;
  }

  /**
   *  Gets instance of its component template.
   *
   *  @return  instance of its component template
   */
  public ComponentTemplate getComponentTemplate() {
    return template;
  }

  /**
   *  Gets instance of its FrameComponent.
   *
   *  @return  instance of its FrameComponent
   */
  public FrameComponent getFrameComponent() {
    return frameLabel;
  }

  /**
   *  Returns the label's current text.
   *
   *  @return  text of label
   */
  public String getText() {
    return text;
  }

  /**
   *  Sets the text of the label.
   *
   *  @param text   text of label
   */
  public void setText(String text) {
    // Null becomes empty, so setText never stores null. richLabel and text are kept holding the
    // same string.
    if ( text == null ) {
      text = "";
    }
    richLabel.setText(text);
    this.text = text;
    //  Text inside a viewport may change the size of the scroll pane.
    if ( getParent() instanceof JViewport &&
       getParent() != null ) {
      // The scroll pane is invalidated, resized by the content pane, and then validated again so
      // it takes on the size of the new text. Nothing is done when no frame is found.
      InstanceScrollPane parent = (InstanceScrollPane)getParent().getParent();
      if ( parent != null ) {
        SkinFrame sf = SkinWindow.getSkinFrame(this);
        if ( sf != null ) {
          parent.invalidate();
          sf.getSkinContentPane().resizeComponents(parent, true);
          parent.validate();
        }
      }
    }
    repaint();
  }

  // ************************************************************
  // Override from Scrollable
  // ************************************************************

  /**
   *  Returns the preferred size of the viewport for a component.
   */
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }


  /**
   *  Returns the amount (in pixels) that a row/column should
   *  be scrolled when you click arrow.
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect,
                                        int orientation,
                                        int direction) {
    return getFontMetrics(getFont()).getHeight();
  }



  /**
   *  Returns the amount (in pixels) that row/column should be
   *  page scrolled.
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect,
                                         int orientation,
                                         int direction) {
    if (orientation == SwingConstants.VERTICAL) {
      return visibleRect.height;
    }
    else {
      return visibleRect.width;
    }
  }


  /**
   *  Returns true to disable wrapping down the page
   */
  public boolean getScrollableTracksViewportWidth() {
    // While wrapping, the label follows the viewport width, so lines are laid out to the visible
    // width and no horizontal scrolling occurs. Height is never tracked.
    return frameLabel.getWrap();
  }


  /**
   *  Returns true to disable wrapping across the page
   */
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  /**
   *  Overriden to allow for delegate painting.
   *
   *  @param g   Graphics instance.
   */
  @Override
  protected void paintComponent(Graphics g) {
    // Painting and measuring share paintContent, so the painted layout matches the measured size.
    paintContent(g, getBounds(), true);
  }

  /**
   *  Sets the links to use for hyperlinks. 
   *
   *  @param  array of colors, first is normal, second is rollover, third is pressed
   */
  public void setHyperlinkColors(Color[] colors) {
    hyperlinkColors = colors;
  }

  /**
   *  Set to true to underline normal hyperlinks to have all look the
   *  same. Default is false.
   *
   *  @param underlineNormalHyperlink  true or false.
   */
  public void setUnderlineNormalHyperlink(boolean underlineNormalHyperlink) {
    this.underlineNormalHyperlink = underlineNormalHyperlink;
  }

  /**
   *  Return true if hyperlinks are underlined. Default is false.
   *
   *  @return  true or false.
   */
  public boolean getUnderlineNormalHyperlink() {
    return underlineNormalHyperlink;
  }

  /**
   *  Sets justification for text (JLabel.LEFT, 
   *  JLabel.CENTER or JLabel.RIGHT).
   *
   *  @param justification  justification value to use.
   */
  public void setJustification(int justification) {
    this.justification = justification;
    // Once set, this value overrides the frame label's justification at paint time.
    justificationSet = true;
  }

  /**
   *  Return the justification value to use (JLabel.LEFT, 
   *  JLabel.CENTER or JLabel.RIGHT).
   *
   *  @return  justification used.
   */
  public int getJustification() {
    return justification;
  }

  // ************************************************************
  // Protected methods
  // ************************************************************

  /**
   *  Paints (or evaluates if painting) the content of the component.
   *
   *  @param g           graphics instance
   *  @param bounds      bounds that painted area must fit
   *  @param doPainting  true to paint, false to only measure
   *  @return            dimension of painted area
   */
  private Dimension paintContent(final Graphics g, final Rectangle bounds, final boolean doPainting) {
  
    if ( doPainting ) {
      // The thread check applies only to painting; measuring skips it.
      Skin.validateThread();
    }
    SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
    if ( skinFrame != null ) {
      skinFrame.getSkinContentPane().clipToContent(this, g);
    }
   
    // skin must be non-null here. Only painting draws the theme decoration: measuring gets its
    // Graphics from getGraphics(), which draws on the screen even while the label is hidden. The
    // restoreComponent at the end takes the null that measuring leaves.
    ThemeGraphics themeGraphics = doPainting ? skin.getThemeManager().prepareComponent(skinFrame, this, g, insets) : null;

    // Fill the background region inside the border.

    if ( doPainting ) {
      g.setColor(getBackground());
      // Only an opaque label fills its background, and only the area inside the insets.
      if (isOpaque()) {
        g.fillRect(insets.left, insets.top,
                   bounds.width - (insets.left + insets.right),
                   bounds.height - (insets.top + insets.bottom));
      }
    }

    //  First check if font is overriden.
    Font font;
    // A font on the frame label overrides the template font.
    if ( frameLabel.getFont() != null ) {
      font = frameLabel.getFont();
    }
    else {
      font = template.getAttributes().getFont();
    }
    richLabel.setFont(font);
    richLabel.setColor(getForeground());

    // Wrapping happens only with a non-zero width and wrapping enabled on the frame label. Colors
    // set through setHyperlinkColors override the frame label's colors.
    Dimension actualDimension = richLabel.paint(g,
                                                bounds,
                                                insets,
                                                Skin.adjustJustification(justificationSet ? justification : frameLabel.getJustification()),
                                                bounds.width != 0 && frameLabel.getWrap(),
                                                doPainting,
                                                hyperlinkIndex,
                                                mousePressed,
                                                hyperlinkColors != null ? hyperlinkColors :
                                                frameLabel.getHyperLinkColors(),
                                                underlineNormalHyperlink);

    skin.getThemeManager().restoreComponent(this, themeGraphics);
    return actualDimension;
  }

}
