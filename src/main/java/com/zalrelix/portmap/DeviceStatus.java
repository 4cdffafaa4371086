package com.zalrelix.portmap;

/**
 * Immutable snapshot of a device's status.
 */
public final class DeviceStatus {
  
  private int statusCode;
  private boolean secure;
  private boolean enabled;
  private boolean cached;
  private String name;
  
  /**
   * Parameter order is cached before enabled, unlike the field order; callers must pass the flags
   * in this order.
   */
  protected DeviceStatus(int statusCode, boolean secure, boolean cached, boolean enabled, String name) {
    this.name = name;
    this.statusCode = statusCode;
    this.cached = cached;
    this.secure = secure;
    this.enabled = enabled;
  }
  
  /**
   * Returns the device status code.
   * @return the status code
   */
  public int getStatusCode() {
    return statusCode;
  }
  
  /**
   * Returns the device name.
   * @return the name
   */
  public String getName() {
    return name;
  }
  
  /**
   * Returns true if the device can be managed securely.
   * @return true for a secure device
   */
  public boolean isSecure() {
    return secure;
  }
  
  /**
   * Returns true if device is enabled, otherwise returns false.
   * @return the enabled state
   */
  public boolean isEnabled() {
    return enabled;
  }
  
  /**
   * Returns true if status was obtained from the cache.
   * @return true if cached, false for current status
   */
  public boolean isCached() {
    return cached;
  }
}
