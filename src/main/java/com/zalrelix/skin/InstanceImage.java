package com.zalrelix.skin;

import com.zalrelix.skin.image.Animator;
import com.zalrelix.skin.image.IAnimateSubscriber;
import com.zalrelix.skin.image.ImageRenderer;
import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

/**
 * InstanceImage is the instantiated Image component.
 * <p>
 * It displays an image, clipped or tiled as needed, and animates it when the
 * image has more than one frame.
 */
public class InstanceImage extends JPanel implements InstanceQuery, IAnimateSubscriber
{
   private ComponentTemplate template = null;
   private FrameImage frameImage = null;
   private int animationFrame = 0;
   private Animator animator = null;
   private Insets borderInsets = null;
   private Skin skin = null;
   private Dimension preferredSize = null;
   private Icon icon = null;
   private int delay = 0;
   private int loopDelay = 0;
   /**
    * A negative loop count changes how setAnimationFrame stores the requested frame.
    */
   private int loop = -1;
   private boolean animationStarted = false;
   private Area regionArea = null;
   private ComponentBounds componentBounds = new ComponentBounds();
   private String themeWindowId = null;

   /**
    * Constructs an InstanceImage from the given template, frame, and skin.
    * 
    * @param skinFrame      the parent SkinFrame
    * @param template       the ComponentTemplate
    * @param frame          the FrameImage for this instance
    * @param borderInsets   the border insets at the time of creation
    */
   public InstanceImage(SkinFrame skinFrame, ComponentTemplate template,
         FrameImage frame, Insets borderInsets)
   {
      // must be on Event Queue thread
      Skin.validateThread();

      this.template = template;
      this.frameImage = frame;
      this.borderInsets = borderInsets;

      if (skinFrame != null)
         this.skin = skinFrame.getSkin();

      // perform the attributes that are common to all the "Passive" components
      InstanceToolBox.applyAttributes(frame, template, this);

      // These setters run before the animator exists, so their poke calls do nothing here. The
      // animator below is only created when there is more than one frame, and it picks up these
      // values afterwards.
      setIcon(frame.getImage());
      setDelay(frame.getAnimateSet().getDelay());
      setLoop(frame.getAnimateSet().getLoop());
      setLoopDelay(frame.getAnimateSet().getLoopDelay());

      // perform the resource specification
      setInstanceBounds(skinFrame);

      // add an adapter to listen for frame component changes
      new SkinAdapter(this, frame);

      // Create the animator if the image has more than one frame
      if (frame.getAnimateSet().getFrames() > 1)
         animator = new Animator(this, this);
   }

   /**
    * Constructs an InstanceImage from the given template, frame, and skin.
    * 
    * @param skin           the parent Skin
    * @param template       the ComponentTemplate
    * @param frame          the FrameImage for this instance
    * @param borderInsets   the border insets at the time of creation
    */
   public InstanceImage(Skin skin, ComponentTemplate template, FrameImage frame,
         Insets borderInsets)
   {
      // Skin stays null throughout the delegated constructor and is only set here, so
      // getPreferredSize falls back to Swing's default until then.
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
      if(regionArea == null)
         return super.contains(x, y);
      else
         return regionArea.contains (x, y);
   }

   @Override
   public boolean contains(Point point)
   {
      return contains(point.x, point.y);
   }

   public void resetState()
   {
   }

   /**
    * Obtains the icon containing the image used by this component.
    * 
    * @return              the image's icon
    */
   public Icon getIcon()
   {
      // must be called by event queue thread
      Skin.validateThread();

      return icon;
   }

   /**
    * Sets the icon of the image. Repainting is also performed to display
    * the new image.
    * 
    * @param icon          the icon to use
    */
   public void setIcon(Icon icon)
   {
      // must be called by event queue thread
      Skin.validateThread();

      this.icon = icon;
      this.repaint();
   }

   /**
    * Obtains the delay between animation frames.
    * 
    * @return              the animation frame delay
    */
   public int getDelay()
   {
      return delay;
   }

   /**
    * Sets the delay between animation frames. Negative values are ignored.
    * 
    * @param delay         the animation frame delay
    */
   public void setDelay(int delay)
   {
      // A negative delay keeps the previous value, and the animator is not poked.
      if (delay < 0)
         return;

      this.delay = delay;

      if (animator != null)
         animator.poke();
   }

   /**
    * Obtains the delay after each animation loop.
    * 
    * @return              the loop frame delay
    */
   public int getLoopDelay()
   {
      return loopDelay;
   }

   /**
    * Sets the delay after each animation loop.
    * 
    * @param delay         the loop delay
    */
   public void setLoopDelay(int delay)
   {
      // Unlike setDelay, any value is accepted, including negatives.
      loopDelay = delay;

      if (animator != null)
         animator.poke();
   }

   /**
    * Obtains the number of animation loops.
    * 
    * @return              the number of loops
    */
   public int getLoop()
   {
      return loop;
   }

   /**
    * Sets the number of animation loops.
    * 
    * @param loop          the number of loops
    */
   public void setLoop(int loop)
   {
      this.loop = loop;

      if (animator != null)
         animator.poke();
   }

  /**
    * Sets the animation frame to start animation at or to skip to
    * mid-animation.
    * 
    * @param frame         the animation frame
    */
   public void setAnimationFrame(int frame)
   {
      if (animator != null)
      {
         // With a negative loop count the stored frame is one less than requested. For example, 3
         // is stored as 2. Without an animator the call is ignored entirely.
         if (loop < 0)
            frame--;
         animationFrame = frame;
         animator.poke();
         repaint();
      }
   }

   /**
    * Obtains the current animation frame.
    * 
    * @return              the animation frame
    */
   public int getAnimationFrame()
   {
      return animationFrame;
   }

   /**
    * Obtains the current animation frame.
    * 
    * @return              the animation frame
    */
   public int getCurrentFrame()
   {
      return getAnimationFrame();
   }

  /**
    * Sets the current animation frame.
    * 
    * @param frame         the animation frame
    */
   public void setCurrentFrame(int frame)
   {
      // Stores the frame as given, with no loop adjustment, no poke and no repaint.
      animationFrame = frame;
   }

   /**
    * Obtains the number of animation frames.
    * 
    * @return              the number of animation frames
    */
   public int getFrameCount()
   {
      // The count comes from the frame's animate set, not from the icon, and is the divisor used
      // for sizing.
      return frameImage.getAnimateSet().getFrames();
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

   public void setExpressionBounds(Rectangle bounds)
   {
   }

   /**
    * Obtains the preferred size of the component, computed from the size of
    * one animation frame of the icon plus insets and margins.
    * 
    * @param graphics      the Graphics with which to perform the layout
    * @return              the preferred size
    */
   public Dimension getPreferredSize(Graphics graphics)
   {
      // must be called by event queue thread
      Skin.validateThread();

      if (preferredSize != null)
         return preferredSize;

      Dimension size = new Dimension(0, 0);

      Insets margins = template.getAttributes().getMargins();

      // the icon holds all animation frames side by side
      if (getIcon() != null)
      {
         // The icon holds all frames side by side, so one frame is the icon width divided by the
         // frame count. For example, a 120 pixel icon with 4 frames gives 30, before insets and
         // margins. Integer division drops any remainder. A frame count of 0 would throw
         // ArithmeticException.
         size.width = getIcon().getIconWidth()
               / frameImage.getAnimateSet().getFrames() + borderInsets.left
               + borderInsets.right + margins.right + margins.left;
         size.height = getIcon().getIconHeight() + borderInsets.top
               + borderInsets.bottom + margins.top + margins.bottom;
      }

      return InstanceToolBox.clampSize(this, size);
   }

   /**
    * Called when this object is being removed. Stops and releases the animator.
    */
   public void close()
   {
      // After close the animator is gone for good: pokes and setAnimationFrame become no-ops, and
      // painting never starts a new one.
      if (animator != null)
      {
         animator.close();
         animator = null;
      }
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
      return frameImage;
   }

   //
   // Protected methods
   //

   @Override
   protected void paintComponent(Graphics g)
   {
      SkinFrame skinFrame = SkinWindow.getSkinFrame(this);

      // The content pane paints its part for this instance before the theme state is prepared.
      if (skinFrame != null)
         skinFrame.getSkinContentPane().clipToContent(this, g);

      ThemeGraphics tg = skin.getThemeManager().prepareComponent(skinFrame, this,
            g, borderInsets);

      // paintImage also starts the animator on first paint, so animation only begins once the
      // component is actually painted.
      paintImage(g);
      
      skin.getThemeManager().restoreComponent(this, tg);
   }

   /**
    * Paints the image, clipped or tiled as needed, along with the color fill.
    *
    * @param g             The graphics object
    */
   protected void paintImage(Graphics g)
   {
      // must be called by event queue thread
      Skin.validateThread();

      // determine the actual size
      Rectangle bounds = getBounds();
      // Unlike getBounds, the rectangle passed to the renderers is in local coordinates, placed
      // just inside the border.
      bounds.x = borderInsets.left;
      bounds.y = borderInsets.top;
      bounds.width -= borderInsets.left + borderInsets.right;
      bounds.height -= borderInsets.top + borderInsets.bottom;

      // first clear the background
      g.setColor(getBackground());
      // Only an opaque instance clears its background before the image is drawn.
      if (this.isOpaque())
         g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

      // now paint the configured background

      if (frameImage.useEdgeClip())
      {
         // render the image using the edge clip
         ImageRenderer.renderClipped(this, g, getIcon(), frameImage
               .getAnimateSet(), animationFrame, frameImage.getEdgeClip(), bounds);
      }
      else
      {
         // render the image tiled
         ImageRenderer.render(this, g, getIcon(), frameImage.getTileSet(), frameImage
               .getAnimateSet(), animationFrame, frameImage.getGlue(), bounds);
      }

      // If animation not started yet, and we have an animator, start it now
      if (!animationStarted && animator != null)
      {
         // The flag is set first so the animator is started only once, on the first paint, even
         // though every paint passes through here.
         animationStarted = true;
         animator.start();
      }
   }
}
