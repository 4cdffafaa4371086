package com.zalrelix.portmap;

/**
 * Reports a failure invoking a service action.
 */
public class ActionException extends Exception {

  private String message = "";

  /**
   * @param reason a description that indicates the cause of the exception
   */
  public ActionException(String reason) {
    // getMessage returns this value as given, null included.
    message = reason;
  }
  
  @Override
  public String getMessage() {
    return message;
  }
}
