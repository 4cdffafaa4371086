package com.zalrelix.skin;

/**
 * Defines a tab close manager interface.
 */
public interface InstanceTabCloseManager {

  /**
   * Returns true if the tab at the given index has a closer.
   */
  public boolean hasTabCloser(int index);

  /**
   * Called when closing the tab at the given index is requested.
   */
  public void closeTabRequested(int index);
}
