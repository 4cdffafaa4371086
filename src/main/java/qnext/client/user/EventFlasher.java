package qnext.client.user;

public final class EventFlasher extends Thread {
  
   // to flash the icon
  private static final int flashCycles = 6;
  private int frame = 0;

  private PeerNode node = null;
  private volatile boolean stopped = false;
  
  protected EventFlasher( PeerNode node ) {
    this.node = node;
    setName("Event flasher: " + node.getUID());
  }
  
  protected void stopFlashing() {
    stopped = true;
  }

  protected int getFrame() {
    return frame;
  }

  /**
   * Repaints every 220 ms, so one 6-frame cycle takes about 1.3 s. Interrupts are ignored; only
   * stopFlashing ends the loop.
   */
  public void run() {
    while (!stopped) {
      // force icon to change by modifying the node
      node.event.notifyNodeChanged();
      frame++;
      // continues to flash until stopped
      if (frame == flashCycles) {
        frame = 0;
      }
      synchronized (this) {
        try {
          sleep( 4 * 55 );
        } catch (InterruptedException e) {
        }
      }
    } // end while
  }
  
} // end EventFlasher class
