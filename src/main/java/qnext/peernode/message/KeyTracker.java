/*
 * Turns keystrokes into typing-started and typing-stopped notifications for an
 * InstantMessageCenter. The first key press starts a Timer thread, which reports typing started
 * and then sleeps until DELAY, 2000 ms, has passed since the latest key press; later presses only
 * move lastKeyPressed forward. When that quiet period ends, or endSequence is called from outside,
 * typing stopped is reported and the timer is dropped, so the next key starts a new one. Both
 * notifications reach parent.sendTyping through Toolbox.invokeLater.
 */
package qnext.peernode.message;

import com.zalrelix.utility.Toolbox;

// ---------------------------------------------------------------------------
// This class keeps track of keystrokes
// ---------------------------------------------------------------------------
public class KeyTracker
{
  private static final int DELAY = 2000;

  private Timer timer = null;
  /**
   * Written by the key-press caller and read by the Timer thread without taking the lock, hence
   * volatile.
   */
  private volatile long lastKeyPressed = 0;
  private InstantMessageCenter parent;
  /**
   * True between a started and a stopped notification, so neither one is sent twice in a row.
   */
  private boolean sequence = false;

  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------
  public KeyTracker(InstantMessageCenter parent)
  { this.parent = parent;
  }

  // -------------------------------------------------------------------------
  // A key was pressed
  // -------------------------------------------------------------------------
  protected void processKeyPressed()
  { synchronized(this)
    { lastKeyPressed = System.currentTimeMillis();
      if (timer==null)
      { timer = new Timer();
        timer.start();
      }
    }
  }

  // -------------------------------------------------------------------------
  // This thread has detected that a timer has gone off
  // -------------------------------------------------------------------------
  private void clearTimer()
  { synchronized(this)
    { timer = null;
    }
  }

  // -------------------------------------------------------------------------
  // This is a thread to check typing timer
  // -------------------------------------------------------------------------
  private class Timer extends Thread
  { private volatile boolean abort = false;
    private void close()
    { abort = true;
      clearTimer();
    }
    public synchronized void run()
    { startSequence();
      while (true)
      { long end = lastKeyPressed + DELAY;
        long delay = end - System.currentTimeMillis();
        // A closed timer exits without reporting, because endSequence has already sent the stop.
        if (delay<=0)
        { if (!abort)
            endSequence();
          return;
        }
        else
          try
          { wait(delay);
          } catch (InterruptedException exp) { }
      }
    }
  }

  // -------------------------------------------------------------------------
  // Process start/stop
  // -------------------------------------------------------------------------
  private void processSequence(final boolean state)
  { Runnable onSwing = new Runnable()
    { public void run()
      { parent.sendTyping(state);
      }
    };
    Toolbox.invokeLater(onSwing);
  }

  private void startSequence()
  { synchronized(this)
    { if (sequence==true)
        return;
      sequence = true;
    }
    processSequence(true);
  }

  protected void endSequence()
  { synchronized(this)
    { if (sequence==false)
        return;
      // Closing aborts the timer and clears the field, so a still-running thread sends no second
      // stop and the next key press starts a new thread.
      if (timer!=null)
        timer.close();
      sequence = false;
    }
    processSequence(false);
  }

}
