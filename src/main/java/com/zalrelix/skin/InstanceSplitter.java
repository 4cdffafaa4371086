/*
 * Builds a skinned JSplitPane from a frame description and a component template, which set its
 * orientation, attributes, bounds, continuous layout and resize weight. The constructor looks up
 * two arrow-button templates, wraps them as InstanceButton objects and gives them to a
 * SkinSplitPaneUI, which updateUI then keeps in place. Hit testing can be narrowed to a region
 * area. Validation also asks the nearest enclosing SkinWindow to resize its components. Painting
 * runs between the theme manager's prepare and restore calls.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JToolTip;

/**
 * Interactive base component for the splitter frame component.
 */
public class InstanceSplitter extends JSplitPane implements InstanceQuery {

  private ComponentSplitter componentSplitter = null;
  private FrameSplitter frameSplitter = null;
  private Insets borderInsets = null;
  private Skin skin = null;
  private ComponentButton startButton = null;
  private ComponentButton endButton = null;
  /**
   * Size set through setPreferredSize; null until set, and passed to
   * InstanceToolBox.resolvePreferredSize as is.
   */
  private Dimension preferredSize = null;
  /**
   * When non-null, replaces the rectangular bounds for hit testing in contains.
   */
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  private String themeWindowId = null;
  private InstanceButton startInstanceButton = null;
  private InstanceButton endInstanceButton = null;

  /**
   * Constructor.
   */
  public InstanceSplitter(Skin skin, SkinFrame skinFrame,
                          ComponentSplitter componentSplitter, FrameSplitter frameSplitter,
                          Insets insets) {
    this.componentSplitter = componentSplitter;
    this.frameSplitter = frameSplitter;
    this.skin = skin;
    borderInsets = insets;
    // A non-vertical frame takes its buttons from the up and down templates, a vertical one from
    // left and right. Both names must be set, or neither button is looked up.
    if ( !frameSplitter.getVertical()){
      if ( componentSplitter.getDown() != null && componentSplitter.getUp() != null ){
        startButton = (ComponentButton) skin.findTemplate(componentSplitter.getUp());
        endButton = (ComponentButton) skin.findTemplate(componentSplitter.getDown());
      }
    } else {
      if ( componentSplitter.getLeft() != null && componentSplitter.getRight() != null ){
        startButton = (ComponentButton) skin.findTemplate(componentSplitter.getLeft());
        endButton = (ComponentButton) skin.findTemplate(componentSplitter.getRight());
      }
    }
    // One-touch expansion and the instance buttons exist only when both templates were found.
    // Otherwise both instance buttons stay null and are passed to the UI that way.
    if ( startButton != null && endButton != null ){
      setOneTouchExpandable(true);
      FrameButton startFrameButton = new FrameButton();
      FrameButton endFrameButton = new FrameButton();
      // With a skin frame the buttons are built against it; without one they fall back to the
      // skin.
      if ( skinFrame != null ){
        startInstanceButton = new InstanceButton(skinFrame, startButton, startFrameButton, startButton.getAttributes().getMargins());
        endInstanceButton = new InstanceButton(skinFrame, endButton, endFrameButton, endButton.getAttributes().getMargins());
      } else {
        startInstanceButton = new InstanceButton(skin, startButton, startFrameButton, startButton.getAttributes().getMargins());
        endInstanceButton = new InstanceButton(skin, endButton, endFrameButton, endButton.getAttributes().getMargins());
      }
    }
    // A vertical frame means a vertical divider with the panes side by side, which Swing calls
    // HORIZONTAL_SPLIT. This matches the left and right buttons chosen above.
    if ( frameSplitter.getVertical()){
      setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    } else {
      setOrientation(JSplitPane.VERTICAL_SPLIT);
    }
    setUI(new SkinSplitPaneUI(this, startInstanceButton, endInstanceButton));
    InstanceToolBox.applyAttributes(frameSplitter, componentSplitter, this);
    setContinuousLayout(frameSplitter.getDynamicSizing());
    setInstanceBounds(skinFrame);
    setResizeWeight(frameSplitter.getWeight());
    new SkinAdapter(this, frameSplitter);
  }

  public void updateUI(){
    // Any UI other than SkinSplitPaneUI gets the normal look-and-feel update. The skin UI set in
    // the constructor is not replaced.
    if ( ! (ui instanceof SkinSplitPaneUI)) {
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
    // Without a region area the normal rectangle test applies. With one, points outside the area
    // are not part of this component, even inside its bounds.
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
    // Without a skin this is the plain Swing size. Otherwise the stored size, possibly null, is
    // resolved through the skin.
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
    // Ignores both the graphics and the stored preferred size, and returns the size Swing
    // computes.
    return super.getPreferredSize();
  }

  /**
   * Validates this component, then lets the enclosing skin window,
   * if any, resize its components.
   */
  public void validate(){
    // Walks up the parent chain until it reaches a SkinWindow. If there is none, parent ends as
    // null and no resize request is made.
    Container parent = InstanceSplitter.this.getParent();
    while ( parent != null ){
      if ( parent instanceof SkinWindow ){
        break;
      } else {
        parent = parent.getParent();
      }
    }
    // The splitter's own layout is validated first, so the window resizes components against
    // up-to-date bounds.
    super.validate();
    if ( parent != null ){
      ((SkinWindow)parent).resizeComponents(this, false);
    }
  }

  /**
   * Closes the component.
   */
  public void close(){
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
    return componentSplitter;
  }

  /**
   * Gets linked frame component.
   */
  public FrameComponent getFrameComponent(){
    return frameSplitter;
  }

  /**
   * Paints the component within the prepared theme graphics.
   */
  protected void paintComponent(Graphics graphics){
    Skin.validateThread();
    SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
    // The returned theme graphics must be handed back to restoreComponent after the Swing
    // painting, so the prepared graphics state is undone.
    ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(skinFrame, this, graphics, borderInsets);
    super.paintComponent(graphics);
    skin.getThemeManager().restoreComponent(this, themeGraphics);
  }
}
