package com.zalrelix.skin.image;

/** Animation data for an image. */
public class ImageAnimateSet {
   /**
    * Number of frames in animation, the default value is 1.
    */
   private int frames = 1;
   /**
    * Delay in milliseconds to pause on each frame in the animation.
    */
   private int delay = 1000;
   /**
    * Number of times to loop animation. A loop of -1 continues indefinitely (which is the default
    * behavior).
    */
   private int loop = -1;
   /**
    * Delay in milliseconds between loops, the default is none.
    */
   private int loopDelay = 0;

   /** Access number of animation frames, the default is 1. */
   public int getFrames() {
      // ImageRenderer treats the image as this many equal-width frames side by side. For example,
      // a 90 pixel strip with 3 frames gives 30 pixel frames.
      return frames;
   }

   /** Set number of animation frames. */
   public void setFrames(int frames) {
      // Must be at least 1, because ImageRenderer divides the image width by it.
      this.frames = frames;
   }

   /** Access delay in milliseconds between frames, the default is 1000. */
   public int getDelay() {
      return delay;
   }

   /** Set delay in milliseconds between frames. */
   public void setDelay(int delay) {
      this.delay = delay;
   }

   /** Access number of times to run animation loop, the default is -1 (loop indefinitely). */
   public int getLoop() {
      return loop;
   }

   /** Set number of times to run animation loop. */
   public void setLoop(int loop) {
      this.loop = loop;
   }

   /** Access delay in milliseconds between animation loops, the default is 0. */
   public int getLoopDelay() {
      return loopDelay;
   }

   /** Set delay in milliseconds between animation loops. */
   public void setLoopDelay(int loopDelay) {
      this.loopDelay = loopDelay;
   }
}
