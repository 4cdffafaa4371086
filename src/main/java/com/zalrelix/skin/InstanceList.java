package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.JViewport;

/**
 *  Skin list component instance.
 */
public class InstanceList extends JList implements InstanceQuery, ContainerRolloverListener {

  /**
   *  Template JList from skin file.
   */
  private ComponentList template = null;

  /**
   *  Frame List from skin file.
   */
  private FrameList frameList = null;

  /**
   *  Internal insets used by this List.
   */
  private Insets insets = null;

  /**
   *  Instance of Skin
   */
  private Skin skin = null;

  /**
   *  Preferred size as defined by new API.
   */
  private Dimension preferredSize = null;

  /**
   *  Region area for partial shapes.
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
   *  Container rollover use to tell current list element item color.
   */
  private ContainerRollover rollover;

  /**
   *  Constructs a new JList.
   *
   *  @param skinFrame     instance of skinFrame
   *  @param template      component template from skin file
   *  @param frameList     component frame from skin file
   *  @param insets        insets use by component
   */
  public InstanceList(final SkinFrame skinFrame, final ComponentList template, final FrameList frameList, final Insets insets) {

    this.template = template;
    this.frameList = frameList;
    this.insets = insets;
    if ( skinFrame != null ) {
      skin = skinFrame.getSkin();
    }
    InstanceToolBox.applyAttributes(frameList, template, this);

    setSelectionBackground(template.getSelectBackground());
    setSelectionForeground(template.getSelectForeground());

    setCellRenderer(new InstanceListRenderer());
    setInstanceBounds(skinFrame);

    new SkinAdapter(this, frameList);
    // The list serves as both container and listener for the rollover.
    rollover = new ContainerRollover(this, this);
  }

  /**
   *  Contructs a new JList.
   *
   *  @param skin          instance of Skin
   *  @param template      component template from skin file
   *  @param frameList     component frame from skin file
   *  @param insets        insets use by component
   */
  public InstanceList(Skin skin, ComponentList template, FrameList frameList, Insets insets) {
    this((SkinFrame)null, template, frameList, insets);
    // The delegated constructor runs with skin null; it is set only here.
    this.skin = skin;
  }

  // ************************************************************
  // Override acess methods
  // ************************************************************

  /**
   *  Return index that is currently highlighted with current mouse
   *  location.
   *
   *  @return   index currently highlighted by rollover.
   */
  public int getContainerFocusedItem() {
    Object object = rollover.getCurrentItem();
    // Rollover items are Integer indexes from getContainerItem; no item maps to -1.
    return object == null ? -1 : ((Integer)object).intValue();
  }

  /**
   *  Returns the index of an item.
   *
   *  @return   item index
   */
   public int indexOf(Object object) {
   
    // Items are matched by identity, not equals. Any exception, such as the model shrinking during
    // the loop, gives -1.
    try {
      for ( int i = 0, icount = getModel().getSize(); i < icount; i++ ) {
        if ( object == getModel().getElementAt(i) ) {
          return i;
        }
      }
    }
    catch (Exception e) {
    }
    return -1;
  }

  /**
   *  Repaints the entity that represents the container item.
   *
   *  @param  oldContainerItem previous entity to repaint.
   *  @param  containerItem    current entity to repaint.
   */
  public void repaintContainerItems(final Object oldContainerItem, final Object containerItem) {
    // Null items map to -1 and are skipped. When both cells exist, their union is repainted.
    int newIndex = containerItem != null ? ((Integer)containerItem).intValue() : -1;
    int oldIndex = oldContainerItem != null ? ((Integer)oldContainerItem).intValue() : -1;
    Rectangle newBounds = null;
    Rectangle oldBounds = null;
    if ( newIndex >= 0  ) {
      newBounds = getCellBounds(newIndex, newIndex);
    }
    if ( oldIndex >= 0 ) {
      oldBounds = getCellBounds(oldIndex, oldIndex);
    }
    Rectangle bounds = newBounds != null ? newBounds : oldBounds;
    if ( newBounds != null && oldBounds != null ) {
      bounds = bounds.union(oldBounds);
    }
    // Width and height grow by one so the right and bottom edge pixels are repainted too. For
    // example, cells (0,0,100,20) and (0,20,100,20) join into (0,0,100,40) and repaint
    // (0,0,101,41).
    if ( bounds != null ) {
      bounds.width++;
      bounds.height++;
      repaint(bounds);
    }
  }

  /**
   *  Converts a Mouse event to a container item, the index of the
   *  list cell under the mouse.
   *
   *  @param  event   mouse event that occurred.
   *
   *  @return  container item that represents the list cell.
   */
  public Object getContainerItem(MouseEvent event) {
    // This yields -1 when the pointer is not over a cell, because locationToIndex is narrowed
    // below.
    return Integer.valueOf(locationToIndex(event.getPoint()));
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
   *  Assigns the tool tip text for the list. Used for context sensitive
   *  tip.
   *
   *  @param event    event that caused call
   *
   *  @return         tool tip text for the list or null
   */
  @Override
  public String getToolTipText(MouseEvent event) {
    String text = super.getToolTipText(event);
    // The list-wide tip is suppressed, so only per-item tips that differ from it are shown.
    return text != null && text.equals(getToolTipText()) ? null : text;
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
   *  Calculates the preferred size for this component when no
   *  graphics context is provided. If no skin is set super is called.
   */
  @Override
  public Dimension getPreferredSize() {
    if ( skin == null ) {
      return super.getPreferredSize();
    }
    return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
  }

  /**
   *  Sets the preferred size of this list.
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
  }

  /**
   *  Returns the index of the cell geometry that contains the point.
   *  Returns -1 if the point is not within the boundary of a cell.
   *
   *  @param  point    point to locate.
   *
   *  @return  index of point or -1 if not in a cell geometry.
   */
  @Override
  public int locationToIndex(Point point) {
    // JList returns the nearest cell even for points past the last item. This narrows the result
    // to points that actually lie inside a cell.
    int index = super.locationToIndex(point);
    if ( index >= 0 ) {
      Rectangle rect = super.getCellBounds(index, index);
      if ( !rect.contains(point) ) {
        index = -1;
      }
    }
    return index;
  }

  /**
   *  Returns the preferred size of this list.
   *
   *  @return  preferred size
   */
  public Dimension getPreferredSize(Graphics g) {
  
    // Inside a viewport, JList's own sizing is used and any explicit preferred size is ignored.
    if ( getParent() instanceof JViewport) {
      return super.getPreferredSize();
    }
    if ( preferredSize != null ) {
      return preferredSize;
    }

    Skin.prepareGraphics(g);

    // Outside a viewport the width is a fixed 90 and the height is one font line plus insets. For
    // example, a font height of 15 with insets 2/2 gives 90x19 before clamping.
    Dimension actualDimension = new Dimension(90, 0);
    FontMetrics fontMetrics;
    Font font = frameList.getFont() != null ? frameList.getFont() : template.getAttributes().getFont();
    fontMetrics = g.getFontMetrics(font);
    actualDimension.height = fontMetrics.getHeight();
 
    actualDimension.height += insets.top + insets.bottom;
    return InstanceToolBox.clampSize(this, actualDimension);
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
    return frameList;
  }

  /**
   *  Paints the list with the theme applied.
   *
   *  @param  g    Graphics instance.
   */
  @Override
  protected void paintComponent(Graphics g) {
    Skin.validateThread();
    SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
    // Default JList painting runs between the theme's prepare and restore calls.
    ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(skinFrame, this, g, insets);
    super.paintComponent(g);
    skin.getThemeManager().restoreComponent(this, themeGraphics);
  }

  // ************************************************************
  // Private inner classes
  // ************************************************************

  /**
   *  Inner class used to allow us to highlight entire panel, not just
   *  text.
   */
  private class InstanceListRenderer extends DefaultListCellRenderer {

    /**
     * Constructs a default renderer object for an item
     * in a list.
     */
    protected InstanceListRenderer() {
      super();
    }

    /**
     *  Returns a component that has been configured to display the
     *  spedcified value.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
      JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // Unselected cells follow the list's opacity, so a transparent list shows its background.
      // Selected cells are always opaque, so the selection color fills the whole cell.
      if ( isSelected == false) {
        label.setOpaque(list.isOpaque());
      }
      else {
        label.setOpaque(true);
      }
      return label;
    }
  }
}
