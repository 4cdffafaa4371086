package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

/**
 * InstanceContainer is the instantiated Container component.
 * <p>
 * The primary drawing of the component will be the background image, sized
 * appropriately to fit its given size.
 */
public class InstanceContainer extends JPanel implements InstanceQuery
{
   /**
    * Used as a ComponentContainer for the base image, margins and edge clip, but handed out
    * through getComponentTemplate as a plain ComponentTemplate.
    */
   private ComponentContainer template = null;
   private FrameContainer frameContainer = null;
   private Insets borderInsets = null;
   private Skin skin = null;
   private Dimension preferredSize = null;
   private Area regionArea = null;
   private ComponentBounds componentBounds = new ComponentBounds();
   private String themeWindowId = null;

   /**
    * Constructs an InstanceContainer from the given template, frame, and skin.
    * 
    * @param skinFrame      the parent SkinFrame
    * @param template       the ComponentContainer template
    * @param frame          the FrameContainer for this instance
    * @param borderInsets   the border insets at the time of creation
    */
   public InstanceContainer(SkinFrame skinFrame, ComponentContainer template,
         FrameContainer frame, Insets borderInsets)
   {
      // must be on Event Queue thread
      Skin.validateThread();

      this.template = template;
      this.frameContainer = frame;
      this.borderInsets = borderInsets;

      if (skinFrame != null)
         this.skin = skinFrame.getSkin();

      // perform the attributes that are common to all the "Passive" components
      InstanceToolBox.applyAttributes(frame, template, this);

      // perform the resource specification
      setInstanceBounds(skinFrame);

      // add an adapter to listen for frame component changes
      new SkinAdapter(this, frame);
   }

   /**
    * Constructs an InstanceContainer from the given template, frame, and skin.
    * 
    * @param skin           the parent Skin
    * @param template       the ComponentContainer template
    * @param frame          the FrameContainer for this instance
    * @param borderInsets   the border insets at the time of creation
    */
   public InstanceContainer(Skin skin, ComponentContainer template,
         FrameContainer frame, Insets borderInsets)
   {
      // Skin stays null for the whole delegated constructor, so attribute setup, bounds setup and
      // the adapter all run without it. It is only filled in by the next line.
      this((SkinFrame) null, template, frame, borderInsets);
      this.skin = skin;
   }

   //
   // Public methods from InstanceQuery interface
   //

   public void setThemeWindowID(String id)
   {
      themeWindowId = id;
   }

   public String getThemeWindowID()
   {
      return themeWindowId;
   }

   public Insets getBorderInsets()
   {
      return borderInsets;
   }

   public ComponentBounds getComponentBounds()
   {
      return componentBounds;
   }

   /**
    * Creates a tool-tip for this instance using the skin's tool-tip settings.
    * 
    * @return              a new tool-tip instance
    */
   @Override
   public JToolTip createToolTip()
   {
      return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
   }

   public void setRegionArea(Area area)
   {
      regionArea  = area;
   }

   @Override
   public boolean contains(int x, int y)
   {
      // With a region set, hit testing follows the region's shape in local coordinates instead of
      // the rectangular bounds.
      if(regionArea == null)
         return super.contains(x, y);
      else
         return regionArea.contains (x, y);
   }
   
   @Override
   public boolean contains(Point point)
   {
      // Routed through the int version so a Point check also honours the region area.
      return contains(point.x, point.y);
   }

   public void resetState()
   {
   }

   /**
    * Perform a complete re-evaluation or setup of this component's bounds.
    */
   public void setInstanceBounds(SkinFrame skinFrame)
   {
      InstanceToolBox.updateBounds(skinFrame, this);
   }

   /**
    * Obtains this instance's preferred size, falling back to the default
    * when no skin is set.
    * 
    * @return              the preferred size
    */
   @Override
   public Dimension getPreferredSize()
   {
      // must be called by event queue thread
      Skin.validateThread();

      // Without a skin this falls back to Swing's default sizing, which covers the time during
      // construction before the skin is assigned.
      if (skin == null)
         return super.getPreferredSize();

      return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
   }

   /**
    * Sets the preferred size of this instance.
    * 
    * @param size          the size to use, or null
    */
   @Override
   public void setPreferredSize(Dimension size)
   {
      // must be called by event queue thread
      Skin.validateThread();

      preferredSize = size;
   }

   /**
    * Called during initialization to determine the normal size of the component.
    * 
    * @param graphics         The Graphics object with which to perform the layout.
    * @return                 Returns the size.
    */
   public Dimension getPreferredSize(Graphics graphics)
   {
      // must be called by event queue thread
      Skin.validateThread();

      // An explicit preferred size always wins over the size computed from the image.
      if (preferredSize != null)
         return preferredSize;

      Dimension size = new Dimension(0, 0);

      Insets margins = template.getAttributes().getMargins();

      // size from the base image plus insets and margins
      if (template.getBaseImage() != null)
      {
         // The base image plus both border insets and both margins. For example, a 40 pixel image
         // with insets 2 and 2 and margins 3 and 3 gives 50. Template margins must be non-null.
         size.width = template.getBaseImage().getIconWidth() + borderInsets.left
               + borderInsets.right + margins.right + margins.left;
         size.height = template.getBaseImage().getIconHeight() + borderInsets.top
               + borderInsets.bottom + margins.top + margins.bottom;
      }

      return InstanceToolBox.clampSize(this, size);
   }

   public void setExpressionBounds(Rectangle bounds)
   {
   }

   public void close()
   {
   }

   public JComponent getBaseComponent()
   {
      // must be on Event Queue thread
      Skin.validateThread();

      return this;
   }

   public ComponentTemplate getComponentTemplate()
   {
      return template;
   }

   public FrameComponent getFrameComponent()
   {
      return frameContainer;
   }

   //
   // Protected methods
   //

   @Override
   protected void paintComponent(Graphics g)
   {
      // must be called by event queue thread
      Skin.validateThread();

      SkinFrame skinFrame = SkinWindow.getSkinFrame(this);

      // Painting requires a skin, and every prepareComponent must be matched by the
      // restoreComponent at the end of this method.
      ThemeGraphics tg = skin.getThemeManager().prepareComponent(skinFrame, this,
            g, borderInsets);

      // determine the actual size
      Rectangle bounds = getBounds();
      // Only the size of getBounds is used; drawing starts at the border inset, so the border is
      // taken off the width and height.
      bounds.width -= borderInsets.left + borderInsets.right;
      bounds.height -= borderInsets.top + borderInsets.bottom;

      int[] clip = template.getEdgeClip();
      // Keeps room for both corners plus one stretched pixel. With clip 4,4,4,4 the painted area
      // is never smaller than 9 by 9. The minimum applies even when no edge clip is set.
      bounds.width = Math.max(bounds.width, clip[SkinBorder.EDGE_LEFT] + clip[SkinBorder.EDGE_RIGHT] + 1);
      bounds.height = Math.max(bounds.height, clip[SkinBorder.EDGE_TOP] + clip[SkinBorder.EDGE_BOTTOM] + 1);

      // first clear the entire background
      g.setColor(getBackground());
      // Only an opaque instance clears its background; otherwise whatever is beneath shows
      // through.
      if (this.isOpaque())
         g.fillRect(borderInsets.left, borderInsets.top, bounds.width, bounds.height);

      // now paint the configured background
      int localX = borderInsets.left;
      int localY = borderInsets.top;

      // get the image to display
      ImageIcon image = template.getBaseImage();

      int sourceX = 0;
      int sourceY = 0;
      // The base image must be set by the time this paints.
      int w = image.getIconWidth();
      int h = image.getIconHeight();
      // Nine-slice drawing. The clip array holds left, top, right and bottom widths. Corners are
      // copied unscaled, and edges stretch a single source pixel strip. The interior stretches the
      // whole middle of the source. For example, a 20 pixel wide image with left and right clips
      // of 5 drawn 100 wide keeps 5 pixel corners and stretches the middle 10 source pixels to 90.
      if (template.isEdgeClipSet())
      {
         // Edge clip corners
         g.drawImage(image.getImage(), localX, localY, localX + clip[SkinBorder.EDGE_LEFT],
               localY + clip[SkinBorder.EDGE_TOP], sourceX, sourceY, sourceX + clip[SkinBorder.EDGE_LEFT], sourceY
                     + clip[SkinBorder.EDGE_TOP], null);
         g.drawImage(image.getImage(), localX + bounds.width - clip[SkinBorder.EDGE_RIGHT], localY,
               localX + bounds.width, localY + clip[SkinBorder.EDGE_TOP], sourceX + w - clip[SkinBorder.EDGE_RIGHT],
               sourceY, sourceX + w, sourceY + clip[SkinBorder.EDGE_TOP], null);
         g.drawImage(image.getImage(), localX, localY + bounds.height - clip[SkinBorder.EDGE_BOTTOM],
               localX + clip[SkinBorder.EDGE_LEFT], localY + bounds.height, sourceX, sourceY + h
                     - clip[SkinBorder.EDGE_BOTTOM], sourceX + clip[SkinBorder.EDGE_LEFT], sourceY + h, null);
         g.drawImage(image.getImage(), localX + bounds.width - clip[SkinBorder.EDGE_RIGHT], localY
               + bounds.height - clip[SkinBorder.EDGE_BOTTOM], localX + bounds.width, localY
               + bounds.height, sourceX + w - clip[SkinBorder.EDGE_RIGHT], sourceY + h - clip[SkinBorder.EDGE_BOTTOM],
               sourceX + w, sourceY + h, null);

         // Edge clip across the top and bottom, stretched horizontally
         g.drawImage(image.getImage(), localX + clip[SkinBorder.EDGE_LEFT], localY, localX
               + bounds.width - clip[SkinBorder.EDGE_RIGHT], localY + clip[SkinBorder.EDGE_TOP], sourceX + clip[SkinBorder.EDGE_LEFT],
               sourceY, sourceX + clip[SkinBorder.EDGE_LEFT] + 1, sourceY + clip[SkinBorder.EDGE_TOP], null);
         // Like the top strip, this takes only the one source column at clip[0], so edge art must
         // be uniform along its length.
         g.drawImage(image.getImage(), localX + clip[SkinBorder.EDGE_LEFT], localY + bounds.height
               - clip[SkinBorder.EDGE_BOTTOM], localX + bounds.width - clip[SkinBorder.EDGE_RIGHT], localY + bounds.height,
               sourceX + clip[SkinBorder.EDGE_LEFT], sourceY + h - clip[SkinBorder.EDGE_BOTTOM], sourceX + clip[SkinBorder.EDGE_LEFT] + 1,
               sourceY + h, null);

         // Edge clip across the left and right, stretched vertically
         g.drawImage(image.getImage(), localX, localY + clip[SkinBorder.EDGE_TOP], localX + clip[SkinBorder.EDGE_LEFT],
               localY + bounds.height - clip[SkinBorder.EDGE_BOTTOM], sourceX, sourceY + clip[SkinBorder.EDGE_TOP],
               sourceX + clip[SkinBorder.EDGE_LEFT], sourceY + clip[SkinBorder.EDGE_TOP] + 1, null);
         // Takes only the one source row at clip[1], so the side edges must be uniform vertically.
         g.drawImage(image.getImage(), localX + bounds.width - clip[SkinBorder.EDGE_RIGHT], localY +
               clip[SkinBorder.EDGE_TOP], localX + bounds.width, localY + bounds.height - clip[SkinBorder.EDGE_BOTTOM],
               sourceX + w - clip[SkinBorder.EDGE_RIGHT], sourceY + clip[SkinBorder.EDGE_TOP], sourceX + w, sourceY +
               clip[SkinBorder.EDGE_TOP] + 1, null);

         // Fill the interior
         g.drawImage(image.getImage(), localX + clip[SkinBorder.EDGE_LEFT], localY + clip[SkinBorder.EDGE_TOP], localX
               + bounds.width - clip[SkinBorder.EDGE_RIGHT], localY + bounds.height - clip[SkinBorder.EDGE_BOTTOM],
               sourceX + clip[SkinBorder.EDGE_LEFT], sourceY + clip[SkinBorder.EDGE_TOP], sourceX + w - clip[SkinBorder.EDGE_RIGHT],
               sourceY + h - clip[SkinBorder.EDGE_BOTTOM], null);
      }
      else
      {
         // Without an edge clip, the whole image is scaled to fill the area inside the border.
         g.drawImage(image.getImage(), localX, localY, localX + bounds.width,
               localY + bounds.height, sourceX, sourceY, sourceX + w, sourceY + h, null);
      }
      
      // Restores what prepareComponent changed; it must stay the last step so nothing paints with
      // the prepared state left in place.
      skin.getThemeManager().restoreComponent(this, tg);
   }
}
