/*
 * Reentrant lock tied to threads and built on this object's monitor: waitForLock blocks until the
 * lock is free or already held by the caller, counting nested holds, and releaseLock frees it when
 * the count drops to zero.
 */
package com.zalrelix.utility;

public class LockObject {

  private Thread owner = null;
  private int holdCount = 0;

  public synchronized boolean isLocked() {
    return owner != null;
  }

  public boolean isOwner() {
    return owner == Thread.currentThread();
  }

  public synchronized boolean acquireIfUnlocked() {
    if (!isLocked()) {
      waitForLock();
      return true;
    }
    else return false;
  }

  public synchronized  void waitForLock() {
    if (owner == Thread.currentThread()) {
      holdCount++;
      return;
    }
    // wait for lock
    while (owner != null) {
      try {
        // Times out every 50 ms so owner gets checked again even without a notifyAll; interrupts
        // are swallowed and waiting resumes.
        wait( 50 ); // make sure we wake up if we miss a notify call
      }
      catch (InterruptedException e) {
      }
    }
    owner = Thread.currentThread();
    holdCount++;
  }

  public synchronized void releaseLock() {
    if (owner != Thread.currentThread()) return;
    holdCount--;
    if (holdCount == 0) {
      owner = null;
      notifyAll();
    }
  }

}
