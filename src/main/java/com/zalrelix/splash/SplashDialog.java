/*
 * Shows an animated splash from an archive in an undecorated, non-modal dialog. The constructor
 * loads the model through FrameLoader and takes frame 0 as the current frame. If there is no
 * frame, setup stops early and ready stays false, so setVisible and updateText then do nothing.
 * Showing the dialog registers its native window, applies the frame's region and starts an
 * AnimationThread that follows each frame's goto link. Hiding it stops that thread. The
 * constructor and setVisible both call Skin.validateThread first.
 */
package com.zalrelix.splash;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinRegion;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * This dialog provides the client with a simple way to display a splash dialog 
 * view
 */
public class SplashDialog extends JDialog
   {
   /**
    * Native handle found by window title. It stays 0 if setup stopped early, and native calls run
    * only while it is positive.
    */
   private int windowHandle = 0;
   private NativeLink nativeLink;
   
   private boolean ready = false;
   private SplashModel model = new SplashModel();
   private SplashPanel panel = new SplashPanel(model);
   private AnimationFrame currentFrame = null;
   private AnimationThread animator = null;
   
   /**
    * Constructor.
    * @param frame <code>JFrame</code> 
    * @param informationalText <code>String</code>
    * @param archiveFile <code>String</code> - path to the archive
    * @param fileName <code>String</code> - splash description file inside the archive
    */
   public SplashDialog(JFrame frame, String informationalText, String archiveFile, String fileName) 
      throws Exception
      {
      super(frame);
      
      Skin.validateThread();      
      nativeLink = new NativeLink(null, false);
      
      setModal(false);
      setUndecorated(true);

      FrameLoader loader = new FrameLoader(archiveFile, fileName, model); 
      loader.load();
      // getFrame returns null on an empty model, which is how a file without frame elements is
      // detected.
      currentFrame = model.getFrame(0);
      panel.setFrame(currentFrame);
      
      ready = currentFrame != null;
      
      if (!ready)
         return;
               
      setContentPane(panel);
      pack();      
      
      // The fixed temporary title lets NativeLink find this window by title before the real
      // informational text replaces it.
      setTitle("java_dialog_frame_splash");
      windowHandle = nativeLink.getWindowHandle(getTitle());
      setTitle(informationalText);
      
      // center splash
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers the dialog using the packed size, so pack must run before this.
      super.setLocation((screen.width - super.getSize().width) / 2,
         (screen.height - super.getSize().height) / 2);      
      
      } // constructor
         
   /**
    * Show or hide the dialog
    * @see java.awt.Component#setVisible(boolean)
    */
   @Override
   public void setVisible(final boolean show) 
      { 
      Skin.validateThread();      
      
      if (show)
         {
         if (!ready)
            return;
         
         getLayeredPane().setOpaque(false);
         getRootPane().setOpaque(false);         

         if (windowHandle > 0)
            {               
            nativeLink.registerWindow(windowHandle);

            SkinRegion region = currentFrame.getRegion();
            
            if (region != null)
               nativeLink.setWindowRegion(
                  windowHandle, region.calculate(model.getSize().width, model.getSize().height));
            }

         super.setVisible(show);

         // start animator
         if (animator != null)
            animator.requestStop();
         animator = new AnimationThread();
         animator.start();
         }
      else
         {
         if (!ready)
            return;
            
         super.setVisible(show);
         
         if (windowHandle > 0)
            nativeLink.unregisterWindow(windowHandle);
         
         if (animator != null)
            {
            animator.requestStop();
            animator = null;
            }
         }
      } // method
   
   /**
    * Update an overlay text field
    * @param id <code>String</code> - field name
    * @param text <code>String</code> - field value
    */
   public void updateText(String id, String text)
      {
      if (ready)
         panel.updateText(id, text);
      } // method

   /**
    * Provide current AnimationFrame to the panel
    */
   private class AnimationThread extends Thread
      {
      /**
       * Read and written only while holding this thread's monitor, since requestStop and run are
       * both synchronized.
       */
      private boolean stopRequested = false;
      
      public AnimationThread()
         {
         setPriority(Thread.NORM_PRIORITY + 2);
         }
      
      /**
       * notifyAll wakes run from its timed wait at once, so stopping does not wait out the current
       * frame's delay.
       */
      public synchronized void requestStop()
         {
         stopRequested = true;
         notifyAll();         
         }
      
      /**
       * @see java.lang.Runnable#run()
       */
      @Override
      public synchronized void run() 
         {
         // run holds the monitor for the whole loop. wait releases it, which is what lets
         // requestStop get in.
         while (!stopRequested)
            {
            try
               { wait(currentFrame.getDelay()); }
            catch (InterruptedException ie)
               { /* ignored */ }
               
            if (!stopRequested)
               {
               // A null or unknown goto id finds nothing, so the current frame stays and the loop
               // waits its delay again.
               AnimationFrame frame = model.findFrame(currentFrame.getGotoFrameId());
               
               if (frame != null)
                  {
                  currentFrame = frame;

                  SkinRegion region = currentFrame.getRegion();
                  
                  if (region != null)
                     nativeLink.setWindowRegion(
                        windowHandle, region.calculate(model.getSize().width, model.getSize().height));                              

                  panel.setFrame(currentFrame);
                  } 
                  
               // Repaint is requested even when the frame did not change.
               panel.repaint();   
               }
            } // while !stopRequested                     
         } // method
      } // inner class AnimationThread
   } // class SplashDialog
