package com.zalrelix.skin.image;

import javax.swing.JComponent;

/** Animates an image. */
public class Animator extends Thread {
   boolean closed = false;
   private JComponent component;
   private IAnimateSubscriber subscriber;

   /** Create animator. */
   public Animator(JComponent component, IAnimateSubscriber subscriber) {
      this.component = component;
      this.subscriber = subscriber;
   }

   /** Close animation thread. */
   public void close() {
      synchronized (this) {
         closed = true;
         notifyAll();
      }
   }

   /** Wake the animation thread. */
   public void poke() {
      synchronized (this) {
         notifyAll();
      }
   }

   /** Run the animation thread. */
   @Override
   public synchronized void run() {
      // The loop ends only after close() sets closed. run() holds the monitor except while inside
      // wait(), so close() and poke() block until this thread waits, and their notifyAll() ends
      // that wait early.
      while (!closed) {
         // A loop count of 0 means nothing to play, so the thread waits with no timeout until
         // poke() or close().
         if (subscriber.getLoop() == 0) {
            try {
               // Nothing to do yet - just wait for activity.
               wait(0);
            } catch (InterruptedException e) {
               // Fall through and start while loop from top.
            }
         } else {
            // Keep current frame within the correct range.
            if (subscriber.getCurrentFrame() < 0 || subscriber.getCurrentFrame() >= subscriber.getFrameCount()) {
               subscriber.setCurrentFrame(0);
            }
            // Paint the current frame.
            component.repaint();
            // Pause for the appropriate delay.
            try {
               // Using wait() rather than sleep() frees the monitor so poke() or close() can cut
               // the frame delay short. A delay of 0 waits until notified.
               wait(subscriber.getDelay());
            } catch (InterruptedException e) {
            }
            // Move to the next frame.
            subscriber.setCurrentFrame(subscriber.getCurrentFrame() + 1);
            // Ran out of frames?
            if (subscriber.getCurrentFrame() >= subscriber.getFrameCount()) {
               // Reduce animation loop count.
               if (subscriber.getLoop() > 0) {
                  // Only positive counts are reduced, so a negative count such as -1 repeats
                  // forever. Reaching 0 sends the thread back to the idle wait.
                  subscriber.setLoop(subscriber.getLoop() - 1);
               }
               // Wait for additional delay between loops.
               if (subscriber.getLoopDelay() > 0) {
                  try {
                     wait(subscriber.getLoopDelay());
                  } catch (InterruptedException e) {
                  }
               }
            }
         }
      }
   }
}
