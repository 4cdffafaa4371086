package com.zalrelix.portmap;

/**
 * Immutable snapshot of a device's status.
 */
public final class DeviceStatus {
  
  private int port;
  private boolean tcp;
  private boolean add;
  private boolean enabled;
  private String description;
  
  /**
   * Parameter order is enabled before add, unlike the field order; callers must pass the flags
   * in this order.
   */
  protected DeviceStatus(int port, boolean tcp, boolean enabled, boolean add, String description) {
    this.description = description;
    this.port = port;
    this.enabled = enabled;
    this.tcp = tcp;
    this.add = add;
  }
  
  /**
   * Returns the port.
   * @return the port
   */
  public int getPort() {
    return port;
  }
  
  /**
   * Returns the mapping description.
   * @return the description
   */
  public String getDescription() {
    return description;
  }
  
  /**
   * Returns true for TCP, false for UDP.
   * @return true for TCP
   */
  public boolean isTcp() {
    return tcp;
  }
  
  /**
   * Returns true if the mapping is to be added, false if it is to be deleted.
   * @return true to add, false to delete
   */
  public boolean isAdd() {
    return add;
  }
  
  /**
   * Returns true if the mapping is enabled.
   * @return the enabled state
   */
  public boolean isEnabled() {
    return enabled;
  }
}
