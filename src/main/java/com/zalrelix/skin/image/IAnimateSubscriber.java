package com.zalrelix.skin.image;

/** Must be implemented to subscribe to animation events. */
public interface IAnimateSubscriber {
  /** Access the current animation frame. */
  public int getCurrentFrame();
  /** Set the current animation frame. */
  public void setCurrentFrame(int frame);
  /** Return number of animation frames. */
  public int getFrameCount();
  /** Get animation delay in milliseconds. */
  public int getDelay();
  /** Get loop count. */
  public int getLoop();
  /** Set current loop count. */
  public void setLoop(int loop);
  /** Get loop delay in milliseconds. */
  public int getLoopDelay();
}
