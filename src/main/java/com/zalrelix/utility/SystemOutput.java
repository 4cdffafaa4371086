/*
 * A PrintStream with autoflush that takes the place of System.out or System.err, so console output
 * goes to the given stream, and can echo each write to the stream it replaced. The original
 * streams are captured when the instance is built, and uninstallRedirect puts both back.
 */
package com.zalrelix.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * primitive replacement for System.out and System.err objects, for simple
 * redirects for log file storage.
 */
public class SystemOutput extends PrintStream {

  /**
   * Captured by field initializers at construction, before installRedirect runs, so these hold
   * whatever streams were installed at that moment.
   */
  private PrintStream originalOut = System.out;
  private PrintStream originalErr = System.err;
  private boolean echo = false;
  private boolean redirectedToErr = false;

  public SystemOutput(OutputStream o) {
    super(o, true);

  }

  public static SystemOutput getInstance(OutputStream out, boolean echo, boolean redirectToErr) {
    SystemOutput systemOutput = new SystemOutput(out);
    systemOutput.installRedirect(redirectToErr);
    systemOutput.setEcho(echo);
    return systemOutput;
  }

  public static SystemOutput getInstance(File file, boolean append, boolean echo, boolean redirectToErr) {
    try {
      SystemOutput systemOutput = new SystemOutput(new FileOutputStream(file, append));
      systemOutput.installRedirect(redirectToErr);
      systemOutput.setEcho(echo);
      return systemOutput;
    } catch (IOException e) {
      // A file that cannot be opened yields null and leaves the System streams unchanged.
      return null;
    }
  }

  public void installRedirect(boolean redirectToErr) {
    // set up redirect
    this.redirectedToErr = redirectToErr;
    if (redirectToErr) System.setErr(this);
    else System.setOut(this);
  }

  public void uninstallRedirect() {
    // restore the original streams
    System.setOut(originalOut);
    System.setErr(originalErr);
  }

  public boolean getEcho() {
    return echo;
  }

  public void setEcho(boolean echo) {
    // set up mirroring of output
    this.echo = echo;
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    // With echo on, the same byte range is mirrored to the original stream that installRedirect
    // replaced.
    super.write(buf, off, len);
    if (echo) {
      if (redirectedToErr) {
        if (originalErr != null) originalErr.write(buf, off, len);
      } else {
        if (originalErr != null) originalOut.write(buf, off, len);
      }
    }
  }

}
