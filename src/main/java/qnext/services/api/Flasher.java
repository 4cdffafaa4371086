package qnext.services.api;

import com.zalrelix.dependent.NativeLink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Flashes a native window until end() is called, toggling it every flashSpeed milliseconds.
 */
public final class Flasher implements ActionListener
{
   private final NativeLink nativeLink;
   private final int windowHandle;
   private final Timer timer;
   private boolean flashOn = false;

   public Flasher(NativeLink nativeLink, int windowHandle, int flashSpeed)
   {
      this.nativeLink = nativeLink;
      this.windowHandle = windowHandle;
      timer = new Timer(flashSpeed, this);
      timer.start();
   }

   public void actionPerformed(ActionEvent e)
   {
      flashOn = !flashOn;
      nativeLink.flashWindow(windowHandle, flashOn);
   }

   /**
    * Stops flashing and leaves the window unflashed.
    */
   public void end()
   {
      timer.stop();
      nativeLink.flashWindow(windowHandle, false);
   }
}
