/*
 * Skins a Swing tabbed pane as one scrolling row of tabs, with left, right and overflow-menu
 * buttons. The nested layout lets the Metal layout compute the tab rectangles, then restacks them
 * into one row and decides whether the row overflows the pane. It then shifts every rectangle by a
 * scroll offset so that the tab at scrollIndex starts at the left of the visible strip between the
 * buttons. The outer class owns the buttons and scrollIndex. Button clicks and overflow menu items
 * arrive in actionPerformed, which calls the layout's animated scrollToTab. Mouse presses go first
 * to the pane's closer handling and otherwise to the Metal mouse listener.
 */
package com.zalrelix.skin;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * Serves as the action listener for the scroll buttons and the overflow menu items, and as the
 * pane's mouse listener in place of the one the superclass installs.
 */
public class SkinTabbedPaneUI extends MetalTabbedPaneUI implements ActionListener,
      MouseListener
{
   /**
    * When false, scrollToTab returns at once, so the scroll buttons and menu selections do not
    * move the strip.
    */
   private static final boolean ENABLED = true;

   /**
    * The animation runs at most MAX_STEPS frames; the first frame waits INITIAL_DELAY_MS and each
    * later frame waits one millisecond less, down to one.
    */
   private static final int MAX_STEPS = 100;
   private static final int INITIAL_DELAY_MS = 10;

   private static final int DEFAULT_STEP = 1;

   private static final int UNIT_STEP = 1;

   /**
    * Extra space around the tab area, added to the one-pixel base in getTabAreaInsets; its right
    * value also shrinks the width the tabs may fill before they count as overflowing.
    */
   private Insets tabInsets = new Insets(0, 0, 0, 0);
   private Insets contentInsets = new Insets(0, 0, 0, 0);

   private TabButton leftButton;
   private TabButton rightButton;
   private TabButton menuButton;
   private Skin skin;
   private InstanceTab tabbedPane;

   /**
    * Index of the first tab shown at the left of the visible strip; both this class and the nested
    * layout read and write it, and the layout clamps it to the last tab.
    */
   private int scrollIndex = 0;

   /**
    * A single layout instance, returned by createLayoutManager, so the scroll offset and overflow
    * state persist from one layout to the next.
    */
   private SkinTabbedPaneLayout tabLayout = new SkinTabbedPaneLayout();

   protected SkinTabbedPaneUI(Skin skin, InstanceTab tabbedPane)
   {
      this.skin = skin;
      this.tabbedPane = tabbedPane;
   }

   /**
    * Left empty so the Metal delegate paints neither the content border nor the tabs.
    */
   @Override
   protected void paintContentBorder(Graphics g, int tabPlacement,
      int selectedIndex)
   {
   }

   @Override
   protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects,
      int tabIndex, Rectangle iconRect, Rectangle textRect)
   {
   }

   /**
    * Jumps without animation; invalidating the pane lets the next layout clamp the index and apply
    * the offset in calculateTabRects.
    */
   public void ensureTabIsVisible(int index)
   {
      scrollIndex = index;
      tabbedPane.invalidate();
   }

   /**
    * The superclass registers its own mouse listener on the pane; that listener is removed and
    * this delegate forwards events to it, so closer clicks can be caught first. Removing this
    * before adding it keeps it from being registered twice.
    */
   @Override
   protected void installListeners()
   {
      super.installListeners();
      tabbedPane.removeMouseListener(mouseListener);
      tabbedPane.removeMouseListener(this);
      tabbedPane.addMouseListener(this);
   }

   @Override
   protected void uninstallListeners()
   {
      tabbedPane.removeMouseListener(this);
      super.uninstallListeners();
   }

   /**
    * A press that the pane's closer handling consumes is not passed on to the Metal listener.
    */
   @Override
   public void mousePressed(MouseEvent e)
   {
      if (!tabbedPane.processCloserClick(e))
      {
         mouseListener.mousePressed(e);
      }
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      mouseListener.mouseReleased(e);
   }

   @Override
   public void mouseEntered(MouseEvent e)
   {
      mouseListener.mouseEntered(e);
   }

   @Override
   public void mouseExited(MouseEvent e)
   {
      mouseListener.mouseExited(e);
   }

   @Override
   public void mouseClicked(MouseEvent e)
   {
      mouseListener.mouseClicked(e);
   }
   
   /**
    * Returns null when no template has that name or the template is not a button template. The
    * TabButton is built with the frame's border insets before the frame is realized against it.
    */
   public TabButton createTemplateButton(String name)
   {
      ComponentTemplate template = skin.findTemplate(name);

      if (template == null)
      {
         return null;
      }

      if (!(template instanceof ComponentButton))
      {
         return null;
      }

      FrameButton frameButton = new FrameButton();

      TabButton button = new TabButton(skin, (ComponentButton) template,
         frameButton, frameButton.getBorderInsets(skin, template));

      frameButton.realizeComponent(skin, button, template);
      
      return button;
   }

   private InstanceMenuItem createMenuItem(SkinPopupMenu menu, String title,
      int tabIndex)
   {
      return skin.skinMenu.constructMenuItem(null, title, this, menu, tabIndex);
   }

   /**
    * Builds one item per tab, in tab order, with the tab index as the item ID that actionPerformed
    * reads back to select the tab.
    */
   private SkinPopupMenu createPopupMenu()
   {
      SkinPopupMenu menu = new SkinPopupMenu();
      skin.skinMenu.initializePopup(menu);
      int count = tabbedPane.getTabCount();

      for (int i = 0; i < count; i++)
      {
          InstanceMenuItem item = createMenuItem(menu, tabbedPane.getTitleAt(i), i);
         menu.add(item);
      }

      return menu;
   }

   /**
    * Places the menu's top one pixel above the menu button's bottom edge; any exception raised
    * while building or showing it is printed and not passed on.
    */
   protected void showOverflowMenu()
   {
      try
      {
         SkinPopupMenu menu = createPopupMenu();

         if ((menu != null) && tabbedPane.isVisible())
         {
            menu.show(tabbedPane, menuButton.getX(), menuButton.getY()
               + menuButton.getHeight() - 1);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * The left and right buttons move the strip by one tab. Any other source is taken to be an
    * overflow menu item, whose tab is selected and scrolled to.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == leftButton)
      {
         tabLayout.scrollToTab(scrollIndex - 1);
      }
      else if (e.getSource() == rightButton)
      {
         tabLayout.scrollToTab(scrollIndex + 1);
      }
      else
      {
         int idx = skin.skinMenu
            .getMenuItemID((InstanceMenuItem) e.getSource());
         tabbedPane.setSelectedIndex(idx);
         tabLayout.scrollToTab(idx);
      }
   }

   /**
    * The buttons are created on the first install only and reused afterwards; each install adds
    * them to the pane again, and uninstallComponents removes them.
    */
   @Override
   protected void installComponents()
   {
      super.installComponents();

      if (leftButton == null)
      {
         leftButton = createTemplateButton("Tab.Button.Left");
         leftButton.addActionListener(this);
         rightButton = createTemplateButton("Tab.Button.Right");
         rightButton.addActionListener(this);
         menuButton = createTemplateButton("Tab.Button.Menu");
         // The menu button opens the overflow menu on a press, for a popup trigger or a single
         // click, rather than through actionPerformed.
         menuButton.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mousePressed(MouseEvent e)
            {
               if (e.isPopupTrigger() || (e.getClickCount() == 1))
               {
                  showOverflowMenu();
                  menuButton.resetState();
               }
            }
         });
      }

      tabbedPane.add(leftButton);
      tabbedPane.add(rightButton);
      tabbedPane.add(menuButton);
   }

   @Override
   protected void uninstallComponents()
   {
      tabbedPane.remove(leftButton);
      tabbedPane.remove(rightButton);
      tabbedPane.remove(menuButton);
      super.uninstallComponents();
   }

   @Override
   protected LayoutManager createLayoutManager()
   {
      return tabLayout;
   }

   public void setTabInsets(Insets insets)
   {
      tabInsets = insets;
   }

   public Insets getTabInsets()
   {
      return tabInsets;
   }

   @Override
   protected Insets getContentBorderInsets(int tabPlacement)
   {
      return contentInsets;
   }
   
    public void setContentInsets(Insets insets)
    {
        contentInsets = insets;
    }
    
   /**
    * Returns a new Insets on each call, so callers that change it leave tabInsets alone. Example:
    * TOP placement with tabInsets of top 2, left 3, bottom 0, right 3 gives 3, 3, 0, 3; any other
    * placement puts the base pixel at the bottom.
    */
   @Override
   protected Insets getTabAreaInsets(int tabPlacement)
   {
      Insets insets = (tabPlacement == TOP) ? new Insets(1,0, 0, 0)
         : new Insets(0, 0, 1, 0);

      insets.left += tabInsets.left;
      insets.top += tabInsets.top;
      insets.right += tabInsets.right;
      insets.bottom += tabInsets.bottom;

      return insets;
   }

   /**
    * The tabs always form a single row here, so the run count is ignored: the height is the
    * tallest tab plus the vertical tab-area insets.
    */
   @Override
   protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount,
      int maxTabHeight)
   {
      Insets insets = getTabAreaInsets(tabPlacement);
      return maxTabHeight + insets.top + insets.bottom;
   }

   @Override
   protected boolean shouldPadTabRun(int tabPlacement, int run)
   {
      return false;
   }

   /**
    * When the tab template has a base image, its height is split into getBaseImageCount equal
    * slices and each tab is at least one slice tall; a 120-pixel image with 4 slices gives at
    * least 30.
    */
   @Override
   protected int calculateMaxTabHeight(int tabPlacement)
   {
      ComponentTab tab = (ComponentTab) tabbedPane.getComponentTemplate();
      int result = super.calculateMaxTabHeight(tabPlacement);

      if (tab.getBaseImage()!=null)
      {
         result = Math
            .max(result, tab.getBaseImage().getIconHeight() / tab.getBaseImageCount());
      }

      return result;
   }

   /**
    * Null unless the tabs overflow.
    */
   protected Rectangle getOverflowTabArea()
   {
      return tabLayout.getOverflowTabArea();
   }

   public class SkinTabbedPaneLayout extends TabbedPaneLayout
   {
      private boolean overflowing = false;
      /**
       * Amount added to each tab rectangle's x after the row has been laid out without scrolling.
       */
      private int scrollOffset = 0;
      private int tabCount = 0;
      private Rectangle visibleTabArea = new Rectangle(0, 0, 0, 0);

      public SkinTabbedPaneLayout()
      {
         super();
      }

      /**
       * The Metal layout computes the tab rectangles first. The buttons then go into the tab row:
       * the left button one pixel past the left edge, the right button one pixel past the right
       * edge, and the menu button overlapping the right button by one pixel. The buttons show only
       * while the tabs overflow.
       */
      @Override
      public void layoutContainer(Container parent)
      {
         super.layoutContainer(parent);
         int maxTabHeight = calculateMaxTabHeight(tabbedPane.getTabPlacement());
         int top = (tabbedPane.getTabPlacement() == TOP) ? 0 : tabbedPane
            .getHeight() - maxTabHeight;

         leftButton.setBounds(-1, top,
            leftButton.getPreferredSize().width, maxTabHeight);
         int rightSize = rightButton.getPreferredSize().width;
         rightButton.setBounds(parent.getSize().width - rightSize+1, top,
            rightSize, maxTabHeight);

         int menuSize = menuButton.getPreferredSize().width;
         menuButton.setBounds(rightButton.getX() - menuSize+1, top, menuSize,
            maxTabHeight);

         leftButton.setVisible(overflowing);
         rightButton.setVisible(overflowing);
         menuButton.setVisible(overflowing);
      }

      public Rectangle getOverflowTabArea()
      {
         return (overflowing) ? visibleTabArea : null;
      }

      /**
       * Used in pairs with opposite signs to shift the rectangles for a moment, as scrollToTab
       * does.
       */
      private void shiftTabRects(int offset)
      {
         for (int i = 0; i < tabCount; i++)
         {
            rects[i].x += offset;
         }
      }

      /**
       * Total width of the tabs from ofs to the last one, including the one-pixel overlaps added
       * in calculateTabRects.
       */
      private int widthFromTab(int ofs)
      {
         int width = 0;

         for (int i = ofs; i < tabCount; i++)
         {
            width += rects[i].width;
         }

         return width;
      }

      /**
       * Example: visible strip at x 20 with width 200, menu button at 220, four 100-pixel tabs at
       * 0, 100, 200 and 300, and scrollIndex 3. Tabs 2 and 3 are 200 wide, not less than 200, so
       * the index stays at 3. The offset is 20 - 300 - 1 = -281, which would end the row at 119
       * and leave a space of 101. So the offset becomes -179, and tab 3 ends at 221.
       */
      private void updateScroll(boolean force)
      {
         // Moves the index left while the tabs from the previous one to the end would still fit,
         // so no gap opens after the last tab.
         while ((scrollIndex > 0)
            && (widthFromTab(scrollIndex - 1) < visibleTabArea.width))
         {
            scrollIndex--;
         }

         scrollOffset = visibleTabArea.x - rects[scrollIndex].x - 1;
         int right = rects[tabCount - 1].x + rects[tabCount - 1].width;
         int space = menuButton.getX() - right - scrollOffset;

         // A gap before the menu button pushes the row right until its end sits one pixel past the
         // button's left edge.
         if (space > 0)
         {
            scrollOffset += (space + 1);
         }

         if (force)
         {
            shiftTabRects(scrollOffset);
            leftButton.setEnabled(scrollIndex > 0);
            // The right button stays enabled only while some tab still extends past the menu
            // button.
            rightButton.setEnabled((scrollIndex < (tabCount - 1))
               && (space < 0));
         }
      }

      // Animates the tab strip from the current offset to the one for newIndex.
      private void scrollToTab(int newIndex)
      {
         // Also returns when newIndex is past the last rectangle.
         if (!ENABLED || (newIndex >= rects.length))
         {
            return;
         }

         // The rectangles carry the old offset. It is removed, the target offset is computed
         // without being applied, and the old offset is restored, so painting still matches the
         // current position.
         int oldScrollOffset = scrollOffset;
         int oldScrollIndex = scrollIndex;

         shiftTabRects(-scrollOffset);
         scrollIndex = newIndex;
         updateScroll(false);
         shiftTabRects(oldScrollOffset);

         // Example: an offset of -250 gives 100 steps of -2.5. Frame 1 shifts by -2 after
         // truncation, and the last frame uses exactly -250, so rounding cannot leave the strip
         // short of its target.
         int offset = scrollOffset - oldScrollOffset;
         int steps = Math.min(Math.abs(offset), MAX_STEPS);
         float step = (float) offset / steps;
         // scrollIndex keeps its old value while the frames are drawn and takes newIndex only
         // after the last one.
         scrollIndex = oldScrollIndex;

         int delay = INITIAL_DELAY_MS;

         for (int i = 0; i < steps; i++)
         {
            int realOffset = (int) (i * step);

            if (i == (steps - 1))
            {
               realOffset = offset;
            }

            // Each frame shifts the rectangles, paints the visible strip synchronously and shifts
            // them back, so between frames they hold the old offset.
            shiftTabRects(realOffset);

            tabbedPane.paintImmediately(visibleTabArea);
            shiftTabRects(-realOffset);

            // Sleeps on the calling thread. Delays of 10, 9 and so on down to 1, then 1 for each
            // later frame, give a 100-frame scroll about 145 ms of sleep.
            synchronized (this)
            {
               try
               {
                  Thread.sleep(delay);
               }
               catch (InterruptedException e)
               {
                  // ignoring this exception
               }
            }

            delay = Math.max(delay - 1, 1);
         }

         scrollIndex = newIndex;
         // Invalidating makes the next layout apply the new index through calculateTabRects and
         // updateScroll(true).
         tabbedPane.invalidate();
      }

      @Override
      protected void calculateTabRects(int tabPlacement, int tabCount)
      {
         super.calculateTabRects(tabPlacement, tabCount);
         this.tabCount = tabCount;
         ComponentTab tab = (ComponentTab) tabbedPane.getComponentTemplate();

         // With a base image, the Metal rectangles are restacked into one row starting at the
         // first tab's x, all with the same y and height, and tabs that have a closer are widened
         // by the closer's width.
         if ((tab.getBaseImage() != null) && (tabCount > 0))
         {
            int height = calculateMaxTabHeight(tabPlacement);
            int left = rects[0] != null ? rects[0].x: 0;
            int top = (tabbedPane.getTabPlacement() == TOP) ? 0
               : tabbedPane.getHeight() - height;

            for (int i = 0; i < tabCount; i++)
            {
               rects[i].x = left;
               rects[i].y = top;
               rects[i].height = height;

               if (tabbedPane.hasTabCloser(i))
               {
                  rects[i].width += tabbedPane.getCloserWidth();
               }

               // Advancing before the extra pixel is added makes each tab except the last overlap
               // the next one by one pixel.
               left += rects[i].width;

               if ((i + 1) < tabCount)
               {
                  rects[i].width += 1;
               }
            }

            // Overflow compares the row's right end with the pane width minus the right tab inset.
            overflowing = left > tabbedPane.getWidth() - tabInsets.right;
            // The visible strip runs from the left button's right edge to the menu button's left
            // edge, using whatever bounds those buttons hold when this runs.
            int startX = leftButton.getX()
               + leftButton.getWidth();
            int endX = menuButton.getX();
            visibleTabArea.setBounds(startX, top, endX - startX,
               height);

            if (!overflowing)
            {
               scrollIndex = 0;
               scrollOffset = 0;
            }
            else
            {
               // Clamped to the last tab, because the tab count may have dropped.
               scrollIndex = Math.min(scrollIndex, tabCount - 1);
               updateScroll(true);
            }
         }
      }
   }

   /**
    * Each construction sets the shared button template's default-enabled flag to false.
    */
   private class TabButton extends InstanceButton implements UIResource
   {
      public TabButton(Skin skin, ComponentButton component,
         FrameButton frameComponent, Insets effectiveMargins)
      {
         super(skin, component, frameComponent, effectiveMargins);
         setFocusable(true);
         component.setDefaultEnabled(false);
      }
   }
}
