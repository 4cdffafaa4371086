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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Interactive base component for the tab frame component.
 */
public class InstanceTab extends JTabbedPane implements InstanceQuery {

  private static final int CLOSER_GAP = 4;
  private static final int ICON_GAP = 3;

  private ComponentTab componentTab = null;
  private FrameTab frameTab = null;
  private Insets borderInsets = null;
  private Skin skin = null;
  private Dimension preferredSize = null;
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  private String themeWindowId = null;
  private boolean mouseInside = false;
  private int hoverIndex = -1;
  /**
   * Lets the anonymous listeners below pass this component, since this inside them refers to the
   * adapter.
   */
  private InstanceTab tabComponent = this;
  private SkinBorder innerBorder = null;
  private boolean opaque = true;
  private InstanceButton closeButton;
  private Dimension closeButtonSize;
  private boolean closeButtonHovered = false;
  private InstanceTabCloseManager tabCloseManager;

  /**
   * Empty constructor.
   */
  public InstanceTab(){
  }

  /**
   * Constructor. Builds an instance of the themeable tabbed pane.
   */
  public InstanceTab(Skin skin, SkinFrame skinFrame,
                     ComponentTab componentTab, FrameTab frameTab,
                     Insets insets){

    this.componentTab = componentTab;
    this.frameTab = frameTab;
    borderInsets = insets;

    // The frame's skin, when a frame is given, takes precedence over the skin argument.
    if ( skinFrame != null ){
      skin = skinFrame.getSkin();
    }
    setComponentOrientation(Skin.getComponentOrientation());
    this.skin = skin;
    closeButton = skin.utility.createTemplateButton("Tab.Button.Close");
    closeButtonSize = closeButton.getPreferredSize();
    SkinTabbedPaneUI ui = new SkinTabbedPaneUI(skin, this);
    ui.installUI(this);
    // Indents the tab run on the left side by the template's shift.
    ui.setTabInsets(new Insets(0, componentTab.getShift(), 0, 0));
    ui.setContentInsets(new Insets(0, 0, 0, 0));
    setUI(ui);
    InstanceToolBox.applyAttributes(frameTab, componentTab, this);
    setInstanceBounds(skinFrame);
    if ( frameTab.getInnerBorder() != null ){
      innerBorder = new SkinBorder(skin.findBorder(frameTab.getInnerBorder()));
    } else {
      innerBorder = new SkinBorder(skin.findBorder(componentTab.getBorder()));
    }
    setTabPlacement(frameTab.getPlacement());

    // Hover tracking is only needed when the tabs are painted from the base image.
    if ( !hasNoBaseImage() ){
      // Get mouse moved events for hover effect.
      addMouseMotionListener(new MouseMotionAdapter(){
        // hoverIndex is -1 when the pointer is over no tab. A repaint happens on every move over a
        // tab with a closer, because the closer hover state can change within the same tab.
        public void mouseMoved(MouseEvent e){
          if ( mouseInside ){
            boolean changed = false;
            int oldIndex = hoverIndex;
            
            // Compute index of the tab for movement.
            hoverIndex = getUI().tabForCoordinate(tabComponent, e.getX(), e.getY());
            closeButtonHovered = false;
            if ( hoverIndex >= 0 && hasTabCloser(hoverIndex) ){
              Rectangle closerRect = getCloserBounds(hoverIndex);
              closeButtonHovered = closerRect.contains(e.getPoint());
              changed = true;
            }
            if ( hoverIndex != oldIndex ){
              changed = true;
            }
            if ( changed ){
              repaintTabs();
            }
          }
        }
      });
    
      // Reset hovered and moused state on leaving of the mouse.
      addMouseListener(new MouseAdapter(){
        public void mouseEntered(MouseEvent e){
          mouseInside = true;
        }
        public void mouseExited(MouseEvent e){
          mouseInside = false;
          if ( hoverIndex >= 0 ){
            hoverIndex = -1;
            closeButtonHovered = false;
            repaintTabs();
          }
        }
      });
    }

    new SkinAdapter(this, frameTab);
  }

  /**
   * Constructor. Builds an instance of the themeable tabbed pane.
   */
  public InstanceTab(SkinFrame skinFrame,
                     ComponentTab componentTab, FrameTab frameTab,
                     Insets insets){
    this(null, skinFrame, componentTab, frameTab, insets);
  }

  /**
   * Constructor. Builds an instance of the themeable tabbed pane.
   */
  public InstanceTab(Skin skin,
                     ComponentTab componentTab, FrameTab frameTab,
                     Insets insets){
    this(skin, null, componentTab, frameTab, insets);
  }

  public void addTab(String title, Icon icon, Component component, String tip){
    super.addTab(title, icon, component, tip);
    // The tab just added is the last one.
    ensureTabIsVisible(getTabCount()-1);
  }

  public void addTab(String title, Icon icon, Component component){
    super.addTab(title, icon, component);
    ensureTabIsVisible(getTabCount()-1);
  }

  public void addTab(String title, Component component){
    super.addTab(title, component);
    ensureTabIsVisible(getTabCount()-1);
  }

  public void updateUI(){
    // Once the skinned UI is installed, the look-and-feel reset is skipped so that a theme switch
    // does not replace it.
    if ( ! (ui instanceof SkinTabbedPaneUI)) {
      super.updateUI();
    }
  }

  public void setThemeWindowID(String id){
    themeWindowId = id;
  }

  public String getThemeWindowID(){
    return themeWindowId;
  }

  /**
   * Get the border insets.
   */
  public Insets getBorderInsets(){
    return borderInsets;
  }

  public ComponentBounds getComponentBounds(){
    return componentBounds;
  }

  /**
   * Invalidates the layout and tells the UI to ensure that the tab
   * with the specified <code>index</code> is visible.
   */
  public void ensureTabIsVisible(int index){
    invalidate();
    ((SkinTabbedPaneUI)getUI()).ensureTabIsVisible(index);
  }

  /**
   * Create a tool tip.
   */
  public JToolTip createToolTip(){
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
  }

  public void setRegionArea(Area area){
    regionArea = area;
  }

  /**
   * Returns true if this JComponent contains the specified (x,y) point.
   */
  public boolean contains(int x, int y){
    if ( regionArea == null ){
      return super.contains(x, y);
    } else {
      return regionArea.contains(x, y);
    }
  }

  public boolean contains(Point p){
    return contains(p.x, p.y);
  }

  /**
   * Changes state if something different from simple enabled.
   */
  public void resetState(){
    hoverIndex = -1;
    closeButtonHovered = false;
  }

  /**
   * Change the component's enable/disable state.
   */
  public void setEnabled(boolean enabled){
    Skin.validateThread();
    // Hover state is cleared only when the enabled flag actually changes.
    if ( enabled != isEnabled() ){
      super.setEnabled(enabled);
      resetState();
    }
  }

  public void setBorder(Border border){
    if ( border instanceof SkinBorder ){
      // Only skin borders update the insets used by painting. Other borders leave the previous
      // insets in place.
      borderInsets = border.getBorderInsets(this);
    }
    super.setBorder(border);
  }
    
  public void setInnerBorder(Border border){
    // Borders of any other type are ignored.
    if ( border instanceof SkinBorder ){
      innerBorder = (SkinBorder)border;
    }
  }

  /**
   * Closes the component.
   */
  public void close(){
  }

  /**
   * Sets instance bounds.
   */
  public void setInstanceBounds(SkinFrame skinFrame){
    InstanceToolBox.updateBounds(skinFrame, this);
  }

  /**
   * Gets preferred size.
   */
  public Dimension getPreferredSize(){
    if ( skin == null ){
      return super.getPreferredSize();
    } else {
      return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
    }
  }

  /**
   * Sets the preferred size of instance.
   */
  public void setPreferredSize(Dimension size){
    preferredSize = size;
  }

  /**
   * Set bounds of expression component.
   */
  public void setExpressionBounds(Rectangle bounds){
    /* Noop. */
  }

  /**
   * Gets preferred size for graphics.
   */
  public Dimension getPreferredSize(Graphics graphics){
    // Unlike getPreferredSize(), this returns a stored size as is, without consulting the skin.
    if ( preferredSize != null ){
      return preferredSize;
    } else {
      return super.getPreferredSize();
    }
  }

  /**
   * Gets base component.
   */
  public JComponent getBaseComponent(){
    return this;
  }

  /**
   * Gets component template.
   */
  public ComponentTemplate getComponentTemplate(){
    return componentTab;
  }

  /**
   * Gets linked frame component.
   */
  public FrameComponent getFrameComponent(){
    return frameTab;
  }

  /**
   * Always reports the component as non-opaque; the opaque property
   * only controls whether the background is filled.
   */
  public boolean isOpaque(){
    // Reporting non-opaque makes Swing paint the parent first, so areas the tab images leave
    // uncovered show the parent. The opaque field only decides whether paintComponent fills the
    // background.
    return false;
  }

  /**
   * Sets opaque property to some value.
   */
  public void setOpaque(boolean opaque){
    this.opaque = opaque;
  }

  /**
   * Repaints the area covered by the tabs.
   */
  private void repaintTabs(){
    if ( !hasNoBaseImage() ){
      int tabCount = getTabCount();
      // With no tabs there is no tab 0 to start the union from.
      if ( tabCount == 0 ){
        return;
      }
      TabbedPaneUI ui = getUI();
      // The repaint covers the union of all tab rectangles, not just the tabs whose state changed.
      Rectangle rect = ui.getTabBounds(this, 0);
      for ( int i = 1; i < tabCount; i ++ ){
        rect.add(ui.getTabBounds(this, i));
      }
      repaint(rect);
    }
  }

  /**
   * Sets a tab close handler.
   */
  public void setTabCloseManager(InstanceTabCloseManager handler){
    this.tabCloseManager = handler;
  }

  /**
   * Processes a mouse event for the tab closers.
   * Returns true if the event requested closing of the hovered tab.
   */
  protected boolean processCloserClick(MouseEvent e){
    // hoverIndex is set only by the mouse listeners, which exist only when a base image is
    // present. Without one, this always returns false.
    if ( hoverIndex >= 0 && hasTabCloser(hoverIndex) ){
      if ( closeButtonHovered ){
        if ( tabCloseManager != null ){
          tabCloseManager.closeTabRequested(hoverIndex);
        }
        return true;
      } else {
        // A middle click anywhere on a hovered tab that has a closer also closes it. The method
        // returns true even without a manager, so the caller treats the click as handled.
        if ( e.getButton() == MouseEvent.BUTTON2 ){
          if ( tabCloseManager != null ){
            tabCloseManager.closeTabRequested(hoverIndex);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns current width of the tab closer.
   */
  protected int getCloserWidth(){
    // Example: a 12-pixel-wide close button takes 16 pixels.
    return closeButtonSize.width + CLOSER_GAP;
  }

  /**
   * Returns true if there is a close button for the tab handler.
   */
  protected boolean hasTabCloser(int index){
    if ( tabCloseManager != null ){
      return tabCloseManager.hasTabCloser(index);
    } else {
      return false;
    }
  }

  /**
   * Returns the bounds for the closer button.
   */
  private Rectangle getCloserBounds(int index){
    TabbedPaneUI ui = getUI();
    Rectangle rect = ui.getTabBounds(this, index);
    // The button sits CLOSER_GAP pixels inside the tab's right edge and is centred within the tab
    // height, starting from the tab's y. Example: tab y 0, tab height 24 and
    // button height 12 give y = 6.
    int x = rect.x + rect.width - CLOSER_GAP - closeButtonSize.width;
    int y = rect.y + (rect.height - closeButtonSize.height) / 2;
    // The closer of the selected tab moves by the template's vertical offset, upward for bottom
    // placement.
    if ( index == getSelectedIndex() ) {
      y += getTabPlacement() == JTabbedPane.BOTTOM ? -componentTab.getOffset(1) : componentTab.getOffset(1);
    }
    rect.setBounds(x, y, closeButtonSize.width, closeButtonSize.height);
    return rect;      
  }

  /**
   * Returns true if the tab template has no base image.
   */
  private boolean hasNoBaseImage(){
    return componentTab.getBaseImage() == null;
  }

  /**
   * Renders custom representation of a themeable base component.
   */
  protected void paintComponent(Graphics graphics){
    Skin.validateThread();
    Skin.prepareGraphics(graphics);
    SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
    if ( skinFrame != null ){
      skinFrame.getSkinContentPane().clipToContent(this, graphics);
    }
    Rectangle bounds = getBounds();

    // Without a base image, only the area inside the border insets is filled. No theme graphics
    // are prepared on this path, so nothing needs restoring.
    if ( hasNoBaseImage() ){
      graphics.setColor(getBackground());
      if ( opaque ){
        graphics.fillRect(borderInsets.left, borderInsets.top,
                          bounds.width - (borderInsets.left + borderInsets.right),
                          bounds.height - (borderInsets.top + borderInsets.bottom));
      }
      return;
    }
    ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(skinFrame, this, graphics, borderInsets);
    boolean enabled = InstanceToolBox.shouldPaint(this);
    // Painting in the disabled state suppresses the hover look.
    int tabHover = hoverIndex;
    if ( !enabled ){
      tabHover = -1;
    }
    ImageIcon baseImage = componentTab.getBaseImage();
    TabbedPaneUI ui = getUI();

    // It's not very pretty, but we really do need
    // the tab rects each time through here:
    Rectangle[] tabRects = new Rectangle[ getTabCount()];
    // leftTop ends as the edge between the tab row and the content. For bottom placement it is the
    // highest tab top, otherwise the lowest tab bottom.
    int leftTop = 0;
    if ( getTabPlacement() == JTabbedPane.BOTTOM ){
      leftTop = bounds.height;
    }
    for ( int i=0; i < tabRects.length; i++){
      tabRects[i] = ui.getTabBounds(this, i);
      if ( getTabPlacement() == JTabbedPane.BOTTOM ){
        leftTop = Math.min(leftTop, tabRects[i].y);
      } else {
        leftTop = Math.max(leftTop, tabRects[i].y + tabRects[i].height);
      }
    }

    // Fill background and draw tab panel border if present.
    graphics.setColor(getBackground());
    // The background fill and inner border cover the content side of that edge, extended into the
    // tab row by the border's inset on that side.
    if ( getTabPlacement() == JTabbedPane.BOTTOM ){
      int inset = (innerBorder == null) ? 0 : innerBorder.getBorderInsets(this).bottom;
      if ( opaque ){
        graphics.fillRect(0, 0, bounds.width - 1, leftTop + inset);
      }
      if ( innerBorder != null ){
        innerBorder.paintBorder(this, graphics, 0, 0, bounds.width - 1, leftTop + inset);
      }
    } else {
      int inset = (innerBorder == null) ? 0 : innerBorder.getBorderInsets(this).top;
      if ( opaque ){
        graphics.fillRect(0, leftTop - inset, bounds.width - 1, bounds.height - leftTop + inset);
      }
      if ( innerBorder != null ){
        innerBorder.paintBorder(this, graphics, 0, leftTop - inset, bounds.width - 1, bounds.height - (leftTop - inset));
      }
    }

    int iconWidth = baseImage.getIconWidth();
    // The base image is a vertical strip of equal tiles. Example: height 160 and count 8 give
    // 20-pixel tiles.
    int tileHeight = baseImage.getIconHeight() / componentTab.getBaseImageCount();

    int[] clips = componentTab.getEdgeClip();
    Shape originalClip = graphics.getClip();

    // Limit painting to the tab area reported by the UI, if any.
    if ( ui instanceof SkinTabbedPaneUI ){
      // The original clip is restored at the end of painting.
      Rectangle tabArea = ((SkinTabbedPaneUI)ui).getOverflowTabArea();
      if ( tabArea != null ){
        graphics.setClip(tabArea.x, tabArea.y, tabArea.width, tabArea.height);
      }
    }
    for ( int tabIndex = 0; tabIndex < tabRects.length; tabIndex++ ){

      boolean enabledTab = isEnabled() && isEnabledAt(tabIndex);
      // Selected wins over disabled, which wins over hovered. Status 0 is the normal tile.
      int status = 0;
      
      if ( tabIndex == tabHover ){
        status = 1;
      }
      if ( !enabledTab ){
        status = 3;
      }
      if ( tabIndex == getSelectedIndex() ){
        status = 2;
      }

      // Bottom tabs use the second half of the base image tiles.
      if ( getTabPlacement() == JTabbedPane.BOTTOM ){
        // Continuing the example, a selected bottom tab gets status 2 + 4 = 6 and source y 120.
        status += componentTab.getBaseImageCount()/2;
      }
      // Each tile is drawn in three slices. The left and right edges, clips[0] and clips[2] pixels
      // wide, are copied unscaled, and the middle is stretched to fill the tab width. All slices
      // align with the tab's bottom, shifted by the tab offset.
      final int sy = status * tileHeight;

      // Draw the tab background: left edge, right edge and middle part of the tile.
      graphics.drawImage( baseImage.getImage(),
                          tabRects[tabIndex].x,
                          tabRects[tabIndex].y + tabRects[tabIndex].height - tileHeight + componentTab.getTabOffset(1),
                          tabRects[tabIndex].x + clips[SkinBorder.EDGE_LEFT],
                          tabRects[tabIndex].y + tabRects[tabIndex].height + componentTab.getTabOffset(1),
                          0,
                          sy,
                          clips[SkinBorder.EDGE_LEFT],
                          sy + tileHeight,
                          null);
      graphics.drawImage( baseImage.getImage(),
                          tabRects[tabIndex].x + tabRects[tabIndex].width - clips[SkinBorder.EDGE_RIGHT],
                          tabRects[tabIndex].y + tabRects[tabIndex].height - tileHeight + componentTab.getTabOffset(1),
                          tabRects[tabIndex].x + tabRects[tabIndex].width,
                          tabRects[tabIndex].y + tabRects[tabIndex].height + componentTab.getTabOffset(1),
                          iconWidth - clips[SkinBorder.EDGE_RIGHT],
                          sy,
                          iconWidth,
                          sy + tileHeight,
                          null);
      graphics.drawImage( baseImage.getImage(),
                          tabRects[tabIndex].x + clips[SkinBorder.EDGE_LEFT],
                          tabRects[tabIndex].y + tabRects[tabIndex].height - tileHeight + componentTab.getTabOffset(1),
                          tabRects[tabIndex].x + tabRects[tabIndex].width - clips[SkinBorder.EDGE_RIGHT],
                          tabRects[tabIndex].y + tabRects[tabIndex].height + componentTab.getTabOffset(1),
                          clips[SkinBorder.EDGE_LEFT],
                          sy,
                          iconWidth - clips[SkinBorder.EDGE_RIGHT],
                          sy + tileHeight,
                          null);

      FontMetrics fontMetrics = graphics.getFontMetrics(getFont());
      Rectangle2D titleRect = fontMetrics.getStringBounds(getTitleAt(tabIndex), graphics);
      int titleWidth = (int) titleRect.getWidth();
      int titleHeight = (int)titleRect.getHeight();

      Icon icon = enabledTab ? getIconAt(tabIndex) : getDisabledIconAt(tabIndex);
      
      if (icon != null) {
        titleWidth += icon.getIconWidth() + ICON_GAP;
      }
      // x is relative to the tab and centres the icon and title in the width left of the closer.
      // Example: tab width 100, closer width 16 and title width 40 give x = 22.
      int x = (tabRects[tabIndex].width - (hasTabCloser(tabIndex) ? getCloserWidth() : 0) - titleWidth) / 2;
      int y = (tabRects[tabIndex].height + titleHeight) / 2;
      int iconY = (icon == null) ? 0 : (tabRects[tabIndex].height - icon.getIconHeight()) / 2;
      // Bottom tabs draw their content one pixel higher.
      if ( getTabPlacement() == JTabbedPane.BOTTOM ) {
        y--;
        iconY--;
      }
      // Content of the selected tab moves by the template offsets, mirrored vertically for bottom
      // placement as in getCloserBounds.
      if (tabIndex == getSelectedIndex()) {
        x += componentTab.getOffset(0);
        int yOffset = getTabPlacement() == JTabbedPane.BOTTOM ? -componentTab.getOffset(1) : componentTab.getOffset(1);
        y += yOffset;
        iconY += yOffset;
      }

      // Draw the tab closer button.
      if ( hasTabCloser(tabIndex) ){
        Rectangle rect = getCloserBounds(tabIndex);
        // One shared close button serves every tab, so it is reset and set up again each time. A
        // hovered closer looks active; otherwise the button is enabled only on the selected tab.
        closeButton.resetState();
        if ( tabIndex == tabHover && closeButtonHovered ){
          closeButton.setEnabled(true);
          closeButton.setStates(true, false);
        } else {
          closeButton.setEnabled(tabIndex == getSelectedIndex());
        }
        // The button paints at its own origin, so the graphics are moved to the closer position
        // and back.
        graphics.translate(rect.x, rect.y);
        closeButton.setBounds(0, 0, closeButtonSize.width, closeButtonSize.height);
        closeButton.paintContent(graphics, skinFrame);
        graphics.translate(-rect.x, -rect.y);
      }

      // Draw the icon if it exists.
      if (icon != null){
        icon.paintIcon(this, graphics, tabRects[tabIndex].x  + x, tabRects[tabIndex].y  + iconY);
        // The title starts after the icon and its gap.
        x += icon.getIconWidth() + ICON_GAP;
      }

      // Render the text part of the tab.
      if (enabledTab){
        graphics.setColor(getForegroundAt(tabIndex));
      } else {
        graphics.setColor(componentTab.getAttributes().getDisabledColor());
      }
      graphics.drawString(getTitleAt(tabIndex),
                          tabRects[tabIndex].x  + x + 2,
                          tabRects[tabIndex].y  + y - fontMetrics.getMaxDescent() + 2);

      // Draw focus for selected tab.
      if ( hasFocus() && enabledTab && tabIndex == getSelectedIndex() &&
           skinFrame != null && skinFrame.showFocus()){
        // The previous colour is kept so the underline below still uses the text colour.
        Color c = graphics.getColor();
        graphics.setColor(skin.getFocusColor());
        graphics.drawRect(tabRects[tabIndex].x  + x,
                          tabRects[tabIndex].y  + y - (int)titleRect.getHeight() + 1,
                          (int)titleRect.getWidth() + 3,
                          (int)titleRect.getHeight() - 1);
        graphics.setColor(c);
      }

      // Draw underline for hovered tab.
      if ( tabIndex == tabHover && enabledTab &&
           getTitleAt(tabIndex).length() > 0 ){
        // The underline uses the text colour and needs a non-empty title.
        graphics.drawLine(tabRects[tabIndex].x  + x + 2,
                          tabRects[tabIndex].y + y,
                          tabRects[tabIndex].x + x + (int)titleRect.getWidth(),
                          tabRects[tabIndex].y + y);
      }
    }
    // The clip is restored before the theme graphics, undoing the setup in reverse order.
    graphics.setClip(originalClip);
    skin.getThemeManager().restoreComponent(this, themeGraphics);
  }
}
