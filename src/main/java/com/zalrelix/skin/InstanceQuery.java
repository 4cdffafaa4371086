package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;

/**
 * Shared contract for skinned instance components: access to their template and frame component,
 * the wrapped Swing component, bounds and region hit area, preferred size measured with a
 * Graphics, theme window id, border insets, and the close and resetState hooks.
 */
public interface InstanceQuery
  {
  public ComponentTemplate getComponentTemplate();

  public FrameComponent getFrameComponent();

  public void close();

  public JComponent getBaseComponent();

  public Dimension getPreferredSize(Graphics g);

  public ComponentBounds getComponentBounds();

  public void setInstanceBounds(SkinFrame skinFrame);

  public void setExpressionBounds(Rectangle prectangle);

  public void setRegionArea(Area pregionArea);

  public void resetState();

  public void setThemeWindowID(String pthemeWindowID);

  public String getThemeWindowID();

  public Insets getBorderInsets();
  }
