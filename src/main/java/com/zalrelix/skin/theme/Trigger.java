package com.zalrelix.skin.theme;

/**
 * A decoration trigger.
 */
public final class Trigger implements Cloneable {

  /* Trigger name */
  private String name = "";

  /* Minimum trigger delay in ms */
  private long minDelay = 5000;

  /* Maximum trigger delay in ms */
  private long maxDelay = 5000;

  /* Number of trigger playback repeats */
  private int repeatCount = 1;

  /**
   * Constructs an empty Trigger object.
   */
  protected Trigger() {
  }

  /**
   * Sets the trigger name.
   * @param name Trigger name
   */
  protected void setName(String name) {
    this.name = name;
  }

  /**
   * Returns a copy of this trigger object.
   * @return Copy of this trigger object
   */
  protected Trigger copy() {
    try {
      // A shallow clone is enough because the fields are primitives and a String. On failure, null
      // is returned and TimelineInstance leaves that slot empty.
      return (Trigger) this.clone();
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Returns the trigger name.
   * @return Trigger name
   */
  protected String getName() {
    return name;
  }

  /**
   * Sets the minimum trigger delay in ms.
   * @param minDelay Minimum trigger delay in ms
   */
  protected void setMinDelay(long minDelay) {
    // The default minimum and maximum are both 5000, giving a fixed 5000 ms wait. A minimum above
    // the maximum is accepted, because randomBetween orders the two values.
    this.minDelay = minDelay;
  }

  /**
   * Returns the minimum trigger delay in ms.
   * @return Minimum trigger delay in ms
   */
  protected long getMinDelay() {
    return minDelay;
  }

  /**
   * Sets the maximum trigger delay in ms.
   * @param maxDelay Maximum trigger delay in ms
   */
  protected void setMaxDelay(long maxDelay) {
    this.maxDelay = maxDelay;
  }

  /**
   * Returns the maximum trigger delay in ms.
   * @return Maximum trigger delay in ms
   */
  protected long getMaxDelay() {
    return maxDelay;
  }

  /**
   * Sets the number of trigger playback repeats.
   * @param repeatCount Trigger playback repeats
   */
  protected void setRepeatCount(int repeatCount) {
    // 0 repeats forever. The default of 1 plays once, and 3 plays three times before the next
    // trigger.
    this.repeatCount = repeatCount;
  }

  /**
   * Returns the number of trigger playback repeats.
   * @return Trigger playback repeats
   */
  protected int getRepeatCount() {
    return repeatCount;
  }
}
