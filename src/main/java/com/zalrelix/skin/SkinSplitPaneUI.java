/*
 * Skins a split pane by replacing the basic divider with one that draws splitter images and holds
 * two skin one-touch buttons. The constructor caches the splitter's template and frame component.
 * The two inner classes read these, along with the outer splitter field, so they only work inside
 * a SkinSplitPaneUI instance. The basic UI calls createDefaultDivider. The divider installs
 * SkinDividerLayout, which places or hides the buttons. Its paint method draws the image, then the
 * buttons, then any other children.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class SkinSplitPaneUI extends BasicSplitPaneUI
{
  private InstanceSplitter  splitter            = null;
  private ComponentSplitter splitterComponent   = null;
  private FrameSplitter     frameSplitter       = null;
  public  InstanceButton    first               = null;
  public  InstanceButton    second              = null;

  public SkinSplitPaneUI(InstanceSplitter splitter, InstanceButton first, InstanceButton second)
  {
    super();
    this.splitter = splitter;
    this.first    = first;
    this.second   = second;


    // The casts expect these specific subclasses; any other template or frame type throws
    // ClassCastException here, at construction.
    splitterComponent  = (ComponentSplitter)splitter.getComponentTemplate();
    frameSplitter      = (FrameSplitter)splitter.getFrameComponent();

  }

  public BasicSplitPaneDivider createDefaultDivider()
  {
    return new SkinSplitPaneDivider(this, first, second);
  }

/**
 * Places the two one-touch buttons inside the divider. When one-touch expansion is off, both get
 * zero bounds, which hides them.
 */
public class SkinDividerLayout implements LayoutManager
{
   private static final int DEFAULT_VALUE = 0;
   InstanceButton leftButton  = null;
   InstanceButton rightButton = null;

   public SkinDividerLayout(InstanceButton leftButton,InstanceButton rightButton)
   {
      this.leftButton  = leftButton;
      this.rightButton = rightButton;
   }

   public void layoutContainer(Container dividerContainer)
   {
     if(leftButton == null || rightButton == null)
       return;
     if (!splitter.isOneTouchExpandable() )
     {
        leftButton.setBounds(0,0, 0,0);
        rightButton.setBounds(0,0, 0,0);
     }
     else
     {
        Dimension leftPreferredSize  = leftButton.getPreferredSize();
        Dimension rightPreferredSize = rightButton.getPreferredSize();
        Dimension size               = dividerContainer.getSize();

        // With the vertical tile flag, the buttons meet at the divider's centre; otherwise they
        // are packed from the origin. Example: a divider 100 wide with 12-wide buttons gives the
        // left button x 38 and the right button x 50. Without the flag they sit at x 0 and x 12.
        if(splitter.getOrientation() == JSplitPane.VERTICAL_SPLIT)
        {
          if(splitterComponent.isVerticalTileSet())
          {
            leftButton.setBounds(size.width/2 - leftPreferredSize.width,
                                 0,
                                 leftPreferredSize.width,
                                 size.height);
            rightButton.setBounds(size.width/2,
                                  0,
                                  rightPreferredSize.width,
                                  size.height);
          }
          else
          {
            leftButton.setBounds(0,
                                 0,
                                 leftPreferredSize.width,
                                 size.height);
            rightButton.setBounds(0+leftPreferredSize.width,
                                  0,
                                  rightPreferredSize.width,
                                  size.height);
          }
        }
        else
        {
          // Same placement along the height. Each button spans the divider's full width and keeps
          // its preferred height.
          if(splitterComponent.isVerticalTileSet())
          {
            leftButton.setBounds(0,
                                 size.height/2 - leftPreferredSize.height,
                                 size.width,
                                 leftPreferredSize.height);
            rightButton.setBounds(0,
                                  size.height/2,
                                  size.width,
                                  rightPreferredSize.height);
          }
          else
          {
            leftButton.setBounds(0,
                                 0,
                                 size.width,
                                 leftPreferredSize.height);
            rightButton.setBounds(0,
                                  0+leftPreferredSize.height,
                                  size.width,
                                  rightPreferredSize.height);
          }
        }
     }
  }

  /**
   * Always reports 0 by 0. Add and remove do nothing because the buttons live in fields, not in a
   * tracked list.
   */
  public Dimension minimumLayoutSize(Container c)
  {
    return new Dimension(DEFAULT_VALUE, DEFAULT_VALUE);
  }

  public Dimension preferredLayoutSize(Container dividerContainer)
  {
    return new Dimension(DEFAULT_VALUE, DEFAULT_VALUE);
  }

  public void addLayoutComponent(String string, Component c) {}

  public void removeLayoutComponent(Component c) {}
}

class SkinSplitPaneDivider extends BasicSplitPaneDivider
{
  InstanceButton   leftButton  = null;
  InstanceButton   rightButton = null;

  /**
   * oneTouchExpandableChanged runs after the fields are set, so the basic divider picks up these
   * skin buttons through the create hooks below.
   */
  public SkinSplitPaneDivider(BasicSplitPaneUI ui, InstanceButton leftButton, InstanceButton rightButton)
  {
    super(ui);
    this.leftButton  = leftButton;
    this.rightButton = rightButton;
    setLayout(new SkinDividerLayout(leftButton, rightButton));
    oneTouchExpandableChanged();
  }



  /**
   * Gives the button an explicit default cursor, so it does not inherit the divider's resize
   * cursor. A null field yields no button.
   */
  public JButton createLeftOneTouchButton()
  {
    if(leftButton != null)
    {
      leftButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return leftButton;
    }
    return null;
  }

  public JButton createRightOneTouchButton()
  {
    if(rightButton != null)
    {
      rightButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return rightButton;
    }
    return null;
  }

  public void setDividerSize(int size)
  {
    super.setDividerSize(size);
  }

  /**
   * The thickness is the largest of the image's icon width and the buttons' preferred widths
   * (vertical), or of the image's icon height and the buttons' preferred heights (horizontal).
   * Example: an image 6 wide and buttons 8 wide give 8. When
   * all of these are 0 or absent, the base size is used.
   */
  public int getDividerSize()
  {
    int size = 0;
    // Orientation comes from the skin frame component, not from the JSplitPane.
    if(frameSplitter.getVertical())
    {
      // For getting the maximum one between splitter normal
      // size and the one touch button size.
      if(splitterComponent.getVerticalImage()!=null)
       size = splitterComponent.getVerticalImage().getIconWidth();

      if(leftButton != null)
        size = Math.max (size,leftButton.getPreferredSize().width);

      if(rightButton != null)
        size = Math.max (size,rightButton.getPreferredSize().width);

      if(size > 0)
        return size;
    }
    else
    {
      if(splitterComponent.getHorizontalImage()!=null)
        size = splitterComponent.getHorizontalImage().getIconHeight();

      if(leftButton != null)
        size = Math.max (size,leftButton.getPreferredSize().height);

      if(rightButton != null)
        size = Math.max (size,rightButton.getPreferredSize().height);

      if(size > 0)
        return size;
    }

    return super.getDividerSize();
  }

  /**
   * Painting order: background fill, splitter image, one-touch buttons, then any other child
   * components.
   */
  public void paint(Graphics g)
  {
    // A missing template stops before anything is painted, including the background.
    if (splitterComponent == null)
      return;

    Rectangle bounds = getBounds();
    // Moved to the origin because painting happens in the divider's own coordinates.
    bounds.translate(-bounds.x,-bounds.y);

    if(isOpaque())
    {
      g.setColor(getBackground());
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

      int width;
      int height;
      Image img;

      if(frameSplitter.getVertical() && splitterComponent.getVerticalImage() != null)
      {
        img = splitterComponent.getVerticalImage().getImage();
        width = splitterComponent.getVerticalImage().getIconWidth();
        height = splitterComponent.getVerticalImage().getIconHeight();
        // Untiled, the whole image is stretched over the divider. Tiled, copies are drawn at steps
        // of the image height, each as wide as the divider. Example: a 50-tall divider with a
        // 20-tall image draws at 0, 20 and 40, and the last copy reaches 60.
        if (!splitterComponent.getVerticalTile() )
        {
          g.drawImage(img, bounds.x, bounds.y, bounds.x +bounds.width, bounds.y +bounds.height,
                      0,0,width, height,null);
        }
        else {
          for(int i = bounds.y; i < bounds.y + bounds.height; i += height)
          {
            g.drawImage(img, bounds.x, i, bounds.x + bounds.width, i + height,0,0,width, height,null);
          }
        }

      }
      else if(!frameSplitter.getVertical() && splitterComponent.getHorizontalImage() != null)
      {
        img = splitterComponent.getHorizontalImage().getImage();
        width = splitterComponent.getHorizontalImage().getIconWidth();
        height = splitterComponent.getHorizontalImage().getIconHeight();

        if (!splitterComponent.getHorizontalTile() )
        {
          g.drawImage(img, bounds.x, bounds.y, bounds.x +bounds.width, bounds.y +bounds.height,
                      0,0,width, height,null);
        }
        else {
          // Horizontal tiling steps by the image width, and each copy keeps the image's own height
          // rather than the divider's.
          for(int i = bounds.x; i < bounds.x + bounds.width; i += width)
          {
            g.drawImage(img, i, bounds.y, i + width, bounds.y + height,0,0,width, height,null);
          }
        }


      }

    // The buttons are painted only when one-touch expansion is on and the pane is enabled. Each is
    // drawn at its laid-out position.
    if(SkinSplitPaneUI.this.splitter.isOneTouchExpandable()
       && splitter.isEnabled())
    {
      if(leftButton != null)
      {
        bounds = leftButton.getBounds();
        g.translate(bounds.x, bounds.y);
        leftButton.paintComponent(g);
        g.translate(-bounds.x, -bounds.y);
      }
      if(rightButton != null)
      {
        bounds = rightButton.getBounds();
        g.translate(bounds.x, bounds.y);
        rightButton.paintComponent(g);
        g.translate(-bounds.x, -bounds.y);
      }
    }

    // Every other child is painted through its own Graphics copy, which is disposed afterwards.
    // The two buttons are skipped so they are not drawn twice.
    Component components[] = getComponents();
    int counter = 0;
    while(counter < components.length)
    {
      Component component = components[counter++];
      if(component.equals(leftButton) || component.equals(rightButton) )
      {
      }
      else
      {
        bounds = component.getBounds();
        g.translate(bounds.x, bounds.y);
        Graphics g2 = g.create();
        component.paint(g2);
        g2.dispose();
        g.translate(-bounds.x, -bounds.y);
      }
    }

    return;
  }
}
}
