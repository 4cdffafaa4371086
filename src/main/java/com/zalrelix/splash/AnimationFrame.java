/*
 * Holds the data for one splash animation frame: an id, an image, a display delay, the id of the
 * frame to show next, and an optional skin region. FrameLoader fills it from a frame element, and
 * SplashDialog reads it while it animates.
 */
package com.zalrelix.splash;

import com.zalrelix.skin.SkinRegion;

import javax.swing.ImageIcon;

/**
 * encapsulates a splash animation frame
 */
public class AnimationFrame
   {
   private String frameId = null;
   private ImageIcon image = null;
   /**
    * Milliseconds the dialog's animation thread waits on this frame. A value of 0 makes that wait
    * block until the thread is told to stop.
    */
   private long delay = 0;
   private String gotoFrameId = null;
   private SkinRegion region = null;
   
   // tag = <frame 
   //         id="0" 
   //         delay="5000" 
   //         image="images/frame_1.jpg"
   //         goto="1">
   //      </frame>
   //
   public AnimationFrame()
      {
      }
      
   public void setFrameId (String frameId) { this.frameId = frameId; }
   public String getFrameId() { return frameId; }
         
   public void setImage(ImageIcon image) { this.image = image; }
   /**
    * Null bytes leave the current image as it is rather than clearing it.
    */
   public void setImage(byte[] imageBytes) 
      { 
      if (imageBytes != null)
         this.image = new ImageIcon(imageBytes); 
      }
   public ImageIcon getImage() { return image; }
   public void setDelay(long delay) { this.delay = delay; }
   public long getDelay() { return delay; }
   
   public void setGotoFrameId (String gotoFrameId) { this.gotoFrameId = gotoFrameId; }
   public String getGotoFrameId() { return gotoFrameId; }
   
   public void setRegion (SkinRegion region) { this.region = region; }
   public SkinRegion getRegion() { return region; }   
      
   } // class AnimationFrame
