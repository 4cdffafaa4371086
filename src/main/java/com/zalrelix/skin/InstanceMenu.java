/*
 * A skinned Swing menu that measures and paints itself from a skin template rather than through
 * the look and feel. The constructor copies text, icons, mnemonic and borders from the frame item
 * and wires mouse hover tracking. Border choice follows `isSelected()` or hover. One static field
 * records the single top-level menu under the mouse, and it is cleared when any top-level popup
 * opens. Content sizes are measured into an 11-slot `Dimension` array that is cached until text or
 * an icon changes. `getPreferredSize(Graphics)` sums these with insets and margins, and
 * `paintComponent` lays out the base image, icon, arrow and text from the same slots.
 */
package com.zalrelix.skin;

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

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolTip;
import javax.swing.border.Border;

public class InstanceMenu extends JMenu implements InstanceQuery
{
  private ComponentMenuItem menuItem = null;
  private FrameMenuItem frameItem = null;
  private Insets borderInsets = null;
  private Skin skin = null;
  /**
   * Hover flag for this menu, set only for top-level menus; it feeds both the border choice and
   * the highlight state in painting.
   */
  private boolean pending = false;
  /**
   * Optional custom hit shape in component coordinates; while null, hit testing falls back to the
   * rectangular bounds.
   */
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  private String themeWindowID = null;
  private Dimension preferredSize = null;
  private Border selectedBorder = null;
  private Border normalBorder = null;
  /**
   * Measured sizes by slot: 0 text, 1 icon, 4 submenu arrow, 5 icon-to-text gap, 6 arrow gap, 8
   * trailing gap, 9 left gap, 10 right gap. Slots 2, 3 and 7 are left at zero by `measureContent`.
   * Null means the array must be rebuilt.
   */
  private Dimension[] cachedSizes = null;
  private ImageIcon selectionIcon = null;
  /**
   * When set, supplies the widths used for layout in place of `cachedSizes`, while the presence
   * checks for label, icon and arrow still read `cachedSizes`.
   */
  private Dimension[] paintSizes = null;
  private boolean hovered = false;
  /**
   * Shared by all instances, so at most one top-level menu is recorded as hovered at a time.
   */
  private static InstanceMenu hoveredMenu = null;
  private static Icon defaultIcon = null;
  /**
   * Marks that the default icon lookup was attempted, so it runs once even if it found nothing.
   */
  private static boolean defaultIconLoaded = false;

  public InstanceMenu(Skin skin, ComponentMenuItem menuItem, FrameMenuItem frameItem, Insets borderInsets)
  {
    this.skin = skin;
    this.menuItem = menuItem;
    this.frameItem = frameItem;
    this.borderInsets = borderInsets;
    setRolloverEnabled(true);
    if (!defaultIconLoaded)
    {
      defaultIconLoaded = true;
      defaultIcon = Skin.findImage("Menu.Default", true);
    }
    InstanceToolBox.applyAttributes(frameItem, menuItem, this);
    setText(frameItem.getText());
    setIcon(frameItem.getIconImage());
    setSelectionIcon(frameItem.getSelectionImage());
    setFocusable(false);
    frameItem.getMnemonic().applyTo(this);
    skin.skinMenu.initializePopup(getPopupMenu());
    frameItem.realizeComponent(skin, this, menuItem);
    // Captured after `realizeComponent`, so the normal border is whatever that call installed.
    // `adjustBorder` swaps back to it.
    normalBorder = getBorder();
    selectedBorder = new SkinBorder(skin.findBorder(menuItem.getSelectionBorder()));
    addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseEntered(MouseEvent e)
      {
        if (isTopLevelMenu())
        {
          hovered = true;
          hoveredMenu = InstanceMenu.this;
          adjustBorder();
        }
      }
      @Override
      public void mouseExited(MouseEvent e)
      {
        // Acts only if this menu had recorded a hover, so non-top-level menus and menus already
        // reset do nothing on exit.
        if (hovered)
        {
          hovered = false;
          hoveredMenu = null;
          adjustBorder();
        }
      }
    });
  }

  public void setThemeWindowID(String themeWindowID)
  {
    this.themeWindowID = themeWindowID;
  }

  public String getThemeWindowID()
  {
    return themeWindowID;
  }

  public Insets getBorderInsets()
  {
    return borderInsets;
  }

  @Override
  public void setPopupMenuVisible(boolean visible)
  {
    super.setPopupMenuVisible(visible);
    // Opening a top-level popup ends the hover state of whichever menu had it. The other menu's
    // border is restored, while this menu's border is left to its selection state.
    if ((visible) && (isTopLevelMenu()) && (hoveredMenu != null))
    {
      hoveredMenu.hovered = false;
      if (hoveredMenu != this)
        hoveredMenu.adjustBorder();
      hoveredMenu = null;
    }
  }
  
  public void adjustBorder()
  {
    // A selected or hovered menu shows the selection border; otherwise the normal border is shown.
    setBorder((isSelected() || hovered) ? selectedBorder : normalBorder);
  }
  
  public void setInstanceBounds(SkinFrame frame)
  {
  }

  /**
   * Obtains the menu item's bounds information
   * @return the component's bounds information
   */
  public ComponentBounds getComponentBounds()
  {
    return componentBounds;
  }

  @Override
  public JToolTip createToolTip()
  {
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
  }

  public void setRegionArea(Area regionArea)
  {
    this.regionArea = regionArea;
  }

  @Override
  public boolean contains(int x, int y)
  {
    if (regionArea == null)
      return super.contains(x, y);
    return regionArea.contains(x, y);
  }

  @Override
  public boolean contains(Point point)
  {
    // Delegates to the int version, so the region area also governs point-based hit tests.
    return contains(point.x, point.y);
  }

  @Override
  public void setSelected(boolean flag)
  {
    super.setSelected(flag);
    // Keeps the border in step with every selection change, including those made by Swing's menu
    // selection handling.
    adjustBorder();
  }

  public void resetState()
  {
    hovered = false;
    // Clearing `hovered` first means the `adjustBorder` call inside `setSelected` restores the
    // normal border.
    setSelected(false);
  }
  
  @Override
  public Dimension getPreferredSize()
  {
    // Until the constructor has assigned `skin`, the standard Swing size is used.
    if (skin == null)
      return super.getPreferredSize();
    return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
  }

  @Override
  public void setPreferredSize(Dimension preferredSize)
  {
    // Stores an explicit override without calling super. `getPreferredSize(Graphics)` returns it
    // as is, skipping measurement.
    this.preferredSize = preferredSize;
  }

  @Override
  public void setText(String text)
  {
    super.setText(text);
    // The text width is part of the cached sizes, so the cache is dropped and remeasured on next
    // use.
    cachedSizes = null;
  }
  
  @Override
  public Icon getIcon()
  {
    Icon icon = super.getIcon();
    // A menu without its own icon that is not placed directly in a menu bar, such as a submenu,
    // shows the shared default icon. Top-level menus show none.
    return ((icon == null) && (!(getParent() instanceof JMenuBar))) ? defaultIcon : icon;
  }

  @Override
  public void setIcon(Icon icon)
  {
    super.setIcon(icon);
    cachedSizes = null;
  }

  public void setSelectionIcon(ImageIcon selectionIcon)
  {
    this.selectionIcon = selectionIcon;
    cachedSizes = null;
  }
  
  public ImageIcon getSelectionIcon()
  {
    return selectionIcon;
  }

  private void measureContent(Graphics g, Dimension[] sizes)
  {
    Skin.prepareGraphics(g);
    // Text is measured only when a `Graphics` is available, so with a null `g` the text slot stays
    // zero and the label is treated as absent.
    if ((getText() != null) && (g != null))
    {
      FontMetrics fontMetrics = g.getFontMetrics(getFont());
      Rectangle2D r = fontMetrics.getStringBounds(getText(), g);
      sizes[0].width = (int)r.getWidth();
      sizes[0].height = (int)r.getHeight();
    }
    // Uses `getIcon()`, so the default icon's size is measured for submenus that have no icon of
    // their own.
    if (getIcon() != null)
    {
      sizes[1].width = getIcon().getIconWidth();
      sizes[1].height = getIcon().getIconHeight();
    }
    // indicator section
    if ((menuItem.getSubImage() != null) && (!isTopLevelMenu()))
    {
      sizes[4].width = menuItem.getSubImage().getIconWidth();
      // The sub image is a vertical strip of equal frames. For example, a 48-pixel-tall strip with
      // 4 frames gives a 12-pixel arrow.
      sizes[4].height = menuItem.getSubImage().getIconHeight() / menuItem.getSubImageCount();
    }
    // gaps
    sizes[9].setSize(menuItem.getLeftGap(), 0);
    sizes[10].setSize(menuItem.getRightGap(), 0);
    // The icon-to-text gap counts only when an icon is present, and the arrow gaps only when an
    // arrow is present.
    if (sizes[1].width > 0)
      sizes[5].setSize(menuItem.getTextGap(), 0);
    if (sizes[4].width > 0)
    {
      sizes[6].setSize(menuItem.getArrowGap(), 0);
      sizes[8].setSize(menuItem.getATrailingGap(), 0);
    }
  }
  
  protected Dimension[] computeSizes(Graphics g)
  {
    // Returns the cached array as is, so a later call with a different `Graphics` does not
    // remeasure until a setter clears the cache.
    if (cachedSizes != null)
      return cachedSizes;
    cachedSizes = new Dimension[11];
    for (int i = 0; i < cachedSizes.length; ++i)
      cachedSizes[i] = new Dimension(0, 0);
    measureContent(g, cachedSizes);
    return cachedSizes;
  }

  protected void setPaintSizes(Dimension[] paintSizes)
  {
    this.paintSizes = paintSizes;
  }
  
  public Dimension getPreferredSize(Graphics g)
  {
    if (preferredSize != null)
      return preferredSize;
    computeSizes(g);
    Dimension[] paintSizes = (this.paintSizes == null) ? cachedSizes : this.paintSizes;
    int[] edgeClip = menuItem.getEdgeClip();
    Dimension size = new Dimension();
    // For example, an edge clip of 4 and 4, border insets of 1 and 1, and attribute margins of 2
    // and 2 give 14 before content widths are added.
    size.width = edgeClip[SkinBorder.EDGE_LEFT] + edgeClip[SkinBorder.EDGE_RIGHT];
    size.width += borderInsets.left + borderInsets.right +
     (menuItem.getAttributes().getMargins().left + menuItem.getAttributes().getMargins().right);
    boolean gotLabel = cachedSizes[0].width > 0;
    boolean gotIcon = cachedSizes[1].width > 0;
    boolean gotIndicator = cachedSizes[4].width > 0;
    int sumWidth = paintSizes[9].width + paintSizes[0].width + paintSizes[1].width + paintSizes[10].width + paintSizes[5].width + paintSizes[4].width + paintSizes[6].width + paintSizes[7].width + paintSizes[3].width + paintSizes[8].width +
      (menuItem.getSelectionMargins().left + menuItem.getSelectionMargins().right);
    size.width += sumWidth;
    size.height = borderInsets.top + borderInsets.bottom + (menuItem.getSelectionMargins().top + menuItem.getSelectionMargins().bottom) +
      (menuItem.getAttributes().getMargins().top + menuItem.getAttributes().getMargins().bottom);
    // Height is the tallest of one base-image frame, the text, the icon and the arrow. Insets and
    // margins are added on top.
    int maxHeight = ((menuItem.getBaseImage() != null) ? (menuItem.getBaseImage().getIconHeight() / menuItem.getBaseImageCount()) : 0);
    if (gotLabel)
      maxHeight = Math.max(maxHeight, cachedSizes[0].height);
    if (gotIcon)
      maxHeight = Math.max(maxHeight, cachedSizes[1].height);
    if (gotIndicator)
      maxHeight = Math.max(maxHeight, cachedSizes[4].height);
    size.height += maxHeight;
    return InstanceToolBox.clampSize(this, size);
  }

  public void setExpressionBounds(Rectangle rectangle)
  {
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
    return menuItem;
  }
  
  public FrameComponent getFrameComponent()
  {
    return frameItem;
  }
  
  @Override
  protected void paintBorder(Graphics g)
  {
    SkinMenu.paintItemBorder(g, this);
  }
  
  @Override
  protected void paintComponent(Graphics g)
  {
    // reject bad threads
    Skin.validateThread();
    Skin.prepareGraphics(g);
    // gather pertinent information
    boolean selected = hovered;
    boolean pushed = isSelected();
    // Hover counts as a highlight only when `InstanceToolBox.shouldPaint` allows it.
    if (selected)
      selected = InstanceToolBox.shouldPaint(this);
    Dimension[] paintSizes = (this.paintSizes == null) ? cachedSizes : this.paintSizes;
    int imageState = 0;
    if (selected)
      imageState = 1;
    if (pushed)
      imageState = 2;
    // Later checks override earlier ones, so disabled beats pushed, which beats hovered. For
    // example, hovered and pushed gives state 2.
    if (!isEnabled())
      imageState = 3;
    int displayIndex = menuItem.getImageIndex(imageState);
    ImageIcon graph = menuItem.getBaseImage();
    Insets margins = menuItem.getAttributes().getMargins();
    Rectangle bounds = getBounds();
    // draw background
    g.setColor(getBackground());
    if (isOpaque())
      g.fillRect(0, 0, bounds.width, bounds.height);
    // The area inside the border insets and attribute margins, then further shrunk by the skin
    // border's own frame insets.
    Rectangle paintBounds = new Rectangle(borderInsets.left + margins.left, borderInsets.top + margins.top, bounds.width -
      (margins.left + margins.right) - (borderInsets.left + borderInsets.right), bounds.height - (margins.top + margins.bottom) -
      (borderInsets.top + borderInsets.bottom));
    // draw plain border
    SkinBorder plainBorder = (SkinBorder)getBorder();
    if (plainBorder != null)
    {
      plainBorder.paintBorder(this, g, paintBounds.x, paintBounds.y, paintBounds.width, paintBounds.height);
      Insets frameBorderInsets = plainBorder.getFrameBorderInsets();
      paintBounds.x += frameBorderInsets.left;
      paintBounds.y += frameBorderInsets.top;
      paintBounds.width -= (frameBorderInsets.left + frameBorderInsets.right);
      paintBounds.height -= (frameBorderInsets.top + frameBorderInsets.bottom);
    }
    int[] edgeClip = menuItem.getEdgeClip();
    // Kept at least one pixel larger than the clipped corners so the stretched middle never has
    // negative size.
    paintBounds.width = Math.max(paintBounds.width, edgeClip[SkinBorder.EDGE_LEFT] + edgeClip[SkinBorder.EDGE_RIGHT] + 1);
    paintBounds.height = Math.max(paintBounds.height, edgeClip[SkinBorder.EDGE_TOP] + edgeClip[SkinBorder.EDGE_BOTTOM] + 1);
    // draw the selection highlight
    if ((pushed || selected) && isOpaque())
    {
      g.setColor(menuItem.getSelectBackground());
      g.fillRect(paintBounds.x, paintBounds.y, paintBounds.width, paintBounds.height);
    }
    // draw the base image
    if (graph != null)
    {
      // target area on the component
      int dx1 = paintBounds.x;
      int dy1 = paintBounds.y;
      int dx2 = dx1 + paintBounds.width;
      int dy2 = dy1 + paintBounds.height;
      // area within the image strip
      int sx1 = 0;
      int sy1 = 0;
      int sx2 = graph.getIconWidth();
      int sy2 = graph.getIconHeight() / menuItem.getBaseImageCount();
      // Source top of the frame for this state. For example, a 60-pixel strip with 3 frames gives
      // frames 20 tall, and index 2 starts at y 40.
      int ss = displayIndex * sy2;
      // Nine-slice drawing: corners are copied at their clip size, edges are stretched from a
      // one-pixel-wide or one-pixel-tall slice next to the corner, and the middle is stretched to
      // fill.
      if (menuItem.hasEdgeClip())
      {
        int s2l = edgeClip[SkinBorder.EDGE_LEFT];
        int s2r = edgeClip[SkinBorder.EDGE_RIGHT];
        int s2t = edgeClip[SkinBorder.EDGE_TOP];
        int s2b = edgeClip[SkinBorder.EDGE_BOTTOM];
        int s2x = sx2 - s2r;
        int s2y = sy2 - s2b;
        // corners
        g.drawImage(graph.getImage(), dx1, dy1, dx1 + s2l, dy1 + s2t, sx1, ss, sx1 + s2l, ss + s2t, null);
        g.drawImage(graph.getImage(), dx2 - s2r, dy1, dx2, dy1 + s2t, sx1 + s2x, ss, sx1 + sx2, ss + s2t, null);
        g.drawImage(graph.getImage(), dx1, dy2 - s2b, dx1 + s2l, dy2, sx1, ss + s2y, sx1 + s2l, ss + sy2, null);
        g.drawImage(graph.getImage(), dx2 - s2r, dy2 - s2b, dx2, dy2, sx1 + s2x, ss + s2y, sx1 + sx2, ss + sy2, null);
        // edges
        g.drawImage(graph.getImage(), dx1 + s2l, dy1, dx2 - s2r, dy1 + s2t, sx1 + s2l, ss, sx1 + s2l + 1, ss + s2t, null);
        g.drawImage(graph.getImage(), dx1 + s2l, dy2 - s2b, dx2 - s2r, dy2, sx1 + s2l, ss + s2y, sx1 + s2l + 1, ss + sy2, null);
        g.drawImage(graph.getImage(), dx1, dy1 + s2t, dx1 + s2l, dy2 - s2b, sx1, ss + s2t, sx1 + s2l, ss + s2t + 1, null);
        g.drawImage(graph.getImage(), dx2 - s2r, dy1 + s2t, dx2, dy2 - s2b, sx1 + s2x, ss + s2t, sx1 + sx2, ss + s2t + 1, null);
        // middle
        g.drawImage(graph.getImage(), dx1 + s2l, dy1 + s2t, dx2 - s2r, dy2 - s2b, sx1 + s2l, ss + s2t, sx1 + sx2 - s2r, ss + sy2 - s2b, null);
      }
      else
        g.drawImage(graph.getImage(), dx1, dy1, dx2, dy2, sx1, ss, sx1 + sx2, ss + sy2, null);
    }
    // draw icon
    // ...padded base
    int baseLine = paintBounds.x + menuItem.getLeftGap() + menuItem.getSelectionMargins().left;
    boolean gotIcon = cachedSizes[1].width > 0;
    boolean gotLabel = cachedSizes[0].width > 0;
    boolean gotIndicator = cachedSizes[4].width > 0;
    if (gotIcon)
    {
      int drawX = baseLine;
      int drawY = paintBounds.y + (paintBounds.height - cachedSizes[1].height) / 2;
      if ((selected || pushed) && (getSelectionIcon() != null))
        getSelectionIcon().paintIcon(this, g, drawX, drawY);
      else
        getIcon().paintIcon(this, g, drawX, drawY);
    }
    baseLine += (paintSizes[1].width + paintSizes[5].width);
    // display the indicator
    if (gotIndicator)
    {
      // The arrow is right-aligned: the right edge of the paint area minus the right gap and the
      // arrow's width.
      int drawX = paintBounds.x + paintBounds.width - paintSizes[10].width - paintSizes[4].width;
      int drawWidth = paintSizes[4].width;
      int textHeight = cachedSizes[4].height;
      // target area on the component
      int dx1 = drawX;
      int dy1 = paintBounds.y + (paintBounds.height - textHeight) / 2;
      int dx2 = dx1 + drawWidth;
      int dy2 = dy1 + textHeight;
      // area within the image strip
      int sx1 = 0;
      // Each arrow frame is one arrow height tall, and the state picks the row through
      // `getSubImageIndex`.
      int sy1 = textHeight * menuItem.getSubImageIndex(imageState);
      int sx2 = drawWidth;
      int sy2 = sy1 + textHeight;
      g.drawImage(menuItem.getSubImage().getImage(), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
    }
    // draw text
    if (gotLabel)
    {
      if (!isEnabled())
        g.setColor((menuItem.getAttributes()).getDisabledColor());
      else if (selected || pushed)
        g.setColor(menuItem.getSelectForeground());
      else
        g.setColor(getForeground());
      FontMetrics fontMetrics = g.getFontMetrics(getFont());
      // Vertically centers the text box. For example, y 2, height 20 and text height 16 gives 20,
      // and the string is drawn at that line minus the font's maximum descent plus one.
      int textLine = paintBounds.y + (paintBounds.height + cachedSizes[0].height) / 2;
      g.drawString(getText(), baseLine, textLine - fontMetrics.getMaxDescent() + 1);
      String text = getText();
      int lineOffset = Mnemonic.indexOfMnemonic(this, text);
      // The underline runs from the width of the text before the mnemonic to the width of the
      // mnemonic character, one pixel above the centered line.
      if ((lineOffset >= 0) && (lineOffset < text.length()))
      {
        Rectangle2D preCheckBounds = fontMetrics.getStringBounds(text.substring(0, lineOffset), g);
        Rectangle2D checkBounds = fontMetrics.getStringBounds(text.substring(lineOffset, lineOffset + 1), g);
        int mnemonicPlacement = baseLine + (int)preCheckBounds.getWidth();
        int lineSize = (int)checkBounds.getWidth();
        g.drawLine(mnemonicPlacement, textLine - 1, mnemonicPlacement + lineSize, textLine - 1);
      }
    }
  }
}
