package com.zalrelix.utility;

/**
 * a simple text logger that buffers text until it is read
 */
public class Logger {

  private StringBuffer buffer = new StringBuffer();

  private LoggerListener listener = null;

  /**
   * Prints the text to the log without a line feed
   */
  public synchronized void print(String text) {
    buffer.append(text);
    if (listener != null) listener.logUpdated();
  }

  /**
   * Prints the text to the log with a line feed
   */
  public synchronized void println(String text) {
    buffer.append(text + "\n");
    if (listener != null) listener.logUpdated();
  }

  /**
   * Reading and clearing happen under one lock, so each piece of text is returned exactly once.
   */
  public synchronized String getData() {
    String result = buffer.toString(); // pull back the data
    clearBuffer();
    return result;
  }

  private void clearBuffer() {
    buffer.setLength(0);
  }

  public synchronized void setListener(LoggerListener listener) {
    this.listener = listener;
    // A listener attached after text was buffered is told at once, so the earlier text is not
    // missed.
    if (buffer.length() > 0 && this.listener != null) {
      this.listener.logUpdated();
    }
  }

  public interface LoggerListener {
    public void logUpdated();
  }
}
