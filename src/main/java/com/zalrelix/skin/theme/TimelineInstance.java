package com.zalrelix.skin.theme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A run-time instance of a timeline that contains trigger instance.
 */
public final class TimelineInstance implements ActionListener {

  /* The target frame instance */
  private FrameInstance frameInstance;

  /* Array of triggers copied from theme */
  private Trigger[] triggers = new Trigger[0];

  /* Index of current trigger */
  private int triggerIndex = -1;

  /* Reset flag when trigger list is over */
  private boolean finished = false;

  /* Current trigger */
  private Trigger currentTrigger = null;

  /* Repeat count for trigger */
  private int repeatCount = 0;

  /* The timer object */
  private Timer timer = null;

  /* The player object */
  private Player player = null;

  /**
   * Constructs a new TimelineInstance object based on a timeline and frame configuration parameters.
   * @param theme Theme object
   * @param timeline Theme object for the timeline
   * @param frameInstance The target frame instance
   */
  protected TimelineInstance(Theme theme, Timeline timeline, FrameInstance frameInstance) {
    this.frameInstance = frameInstance;
    /* Copy timeline object locally */
    if (timeline != null) {
      String[] names = timeline.getTriggerNames();
      triggers = new Trigger[names.length];
      for (int i = 0; i < names.length; i++) {
        Trigger trigger = theme.getTrigger(names[i]);
        // Each instance gets its own trigger copies. A name the theme cannot resolve, or a failed
        // copy, leaves a null slot that nextTrigger skips.
        triggers[i] = (trigger != null) ? trigger.copy() : null;
      }
    }
  }

  /**
   * Resets instance to default state.
   * @pre caller is synchronized
   */
  private void reset() {
    // References are dropped without stopping anything; stop() halts the timer and player before
    // calling this.
    triggerIndex = -1;
    finished = false;
    currentTrigger = null;
    repeatCount = 0;
    timer = null;
    player = null;
  }

  /**
   * Returns the next trigger after the current trigger index.
   * @pre caller is synchronized
   * @return Trigger
   */
  private Trigger nextTrigger() {
    // Null slots are skipped. For [null, A, null, B], starting from -1 gives A at index 1, then B
    // at index 3, then null.
    for (int i = triggerIndex + 1; i < triggers.length; i++) {
      if (triggers[i] != null) {
        triggerIndex = i;
        return triggers[i];
      }
    }
    return null;
  }

  /**
   * Returns true if the timeline is finished.
   * @return True if the timeline is finished
   */
  protected boolean isFinished() {
    return finished;
  }

  /**
   * The timer for a trigger has expired.
   * @param event Event object
   */
  public synchronized void actionPerformed(ActionEvent event) {
    // stop() sets timer to null, so a firing already queued after stop does nothing. finished is
    // true while a player runs, as well as after the last trigger.
    if (timer != null) {
      /* Flag the timeline as finished */
      finished = true;
      /* Flush the timer */
      timer = null;
      /* Create a new player */
      player = new Player(frameInstance, this);
      /* Start the player */
      player.start();
    }
  }

  private void scheduleTimer(long delay) {
    // A one-shot timer: each playback schedules its own next wait, and the delay is truncated to
    // int.
    timer = new Timer((int) delay, this);
    timer.setRepeats(false);
    timer.start();
  }

  /**
   * Returns a random number between two values.
   * @param v1 Minimum range of number
   * @param v2 Maximum range of number
   * @return in the range v1 to v2
   */
  protected static int randomBetween(long v1, long v2) {
    /* Find the difference */
    long diff = Math.max(v2, v1) - Math.min(v2, v1);
    /* Diff times a random index from 0 to 1 */
    long val = (long) (Math.random() * diff);
    /* Add the difference to the lesser of the two values */
    return (int) (Math.min(v2, v1) + val);
  }

  /**
   * Returns the next delay value.
   * @return Next delay value
   */
  private int nextDelay() {
    // The delay is min + random * (max - min), in either order. For example, 2000 and 5000 give
    // 2000 to 4999 ms, and the defaults of 5000 and 5000 always give 5000.
    return randomBetween(currentTrigger.getMinDelay(), currentTrigger.getMaxDelay());
  }

  /**
   * Repaints the frame instance.
   */
  private void repaintFrame() {
    /* If the decoration causes the frame to render, then paint the frame */
    if (frameInstance.getDecoration().isRenderable()) {
      // Only renderable decorations trigger a repaint of the base component.
      frameInstance.getQuery().getBaseComponent().repaint();
    }
  }

  /**
   * Loads the next trigger and prepares the timer.
   */
  private void advance() {
    /* Load the next trigger */
    currentTrigger = nextTrigger();
    repeatCount = 0;
    /* If there are no more triggers, then flag the timeline to be finished. */
    if (currentTrigger == null) {
      // With no trigger left, no timer is scheduled, and the timeline stays idle until start() is
      // called again.
      finished = true;
    } else {
      /* Reset wait timer */
      scheduleTimer(nextDelay());
    }
  }

  /**
   * Returns the current player object.
   * @return Player object
   */
  protected synchronized Player getPlayer() {
    return player;
  }

  /**
   * Called when a player stops playing.
   */
  protected synchronized void onPlayerFinished() {
    /* Flush the player */
    player = null;
    /* Set finished flag to false */
    finished = false;
    /* Paint the frame */
    repaintFrame();
    /* If there is a trigger executing, then continue the timer. */
    if (currentTrigger != null) {
      /* Increment the repeat count */
      repeatCount++;
      /* If repeat forever or we have not exceeded repeat count */
      if (currentTrigger.getRepeatCount() == 0 || repeatCount < currentTrigger.getRepeatCount()) {
        /* Reset wait timer */
        scheduleTimer(nextDelay());
      } else {
        /* Repeat count was exceeded, now load new trigger. */
        advance();
      }
    }
  }

  /**
   * Returns true if there is at least one valid trigger object.
   * @return True if there is at least one valid trigger object
   */
  protected boolean hasTriggers() {
    // Counts slots, including unresolved null ones, so this can be true even when no trigger will
    // ever fire.
    return (triggers.length > 0);
  }

  /**
   * Resets the timeline to the beginning of the timeline and starts
   * a timer for the first trigger.
   */
  protected synchronized void start() {
    /* Reset current timeline first */
    reset();
    /* Load the first trigger */
    advance();
  }

  /**
   * Stops triggers from being executed and resets instance to default state.
   */
  protected synchronized void stop() {
    // The timer and player are stopped first, because reset only drops the references.
    if (timer != null) {
      timer.stop();
    }
    if (player != null) {
      player.stop();
    }
    /* Reset instance to default state */
    reset();
  }
}
