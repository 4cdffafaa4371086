/*
 * Wraps one file or directory and tracks every stream and random-access handle opened on it, so
 * close can shut them all and dispose can then delete the file or its whole directory tree. Each
 * getter opens a new handle and records it in a list created on first use; the matching close
 * method removes and closes it. Every method except toString synchronizes on the instance.
 */
package com.zalrelix.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class TempFile {

  private File file = null;
  private ArrayList<FileOutputStream> outputStreams = null;
  private ArrayList<FileInputStream> inputStreams = null;
  private ArrayList<RandomAccessFile> randomAccessFiles = null;

  protected TempFile(File file) {
    this.file = file;
  }

  @Override
  public String toString() {
    return file.getAbsolutePath();
  }

  public synchronized FileOutputStream getOutputStream() throws FileNotFoundException {
    if (outputStreams == null) outputStreams = new ArrayList();
    // Each call opens a fresh stream that truncates the file; streams opened earlier stay open and
    // tracked.
    FileOutputStream os = new FileOutputStream(file);
    outputStreams.add(os);
    return os;
  }

  public synchronized FileInputStream getInputStream() throws FileNotFoundException {
    if (inputStreams == null) inputStreams = new ArrayList();
    FileInputStream is = new FileInputStream(file);
    inputStreams.add(is) ;
    return is;
  }

  public synchronized void closeOutputStream(FileOutputStream fileOutputStream) throws IOException {
    // Expects a stream obtained from getOutputStream first, since this list stays null until then.
    outputStreams.remove(fileOutputStream);
    fileOutputStream.close();
  }

  public synchronized void closeInputStream(FileInputStream fileInputStream) throws IOException {
    inputStreams.remove(fileInputStream);
    fileInputStream.close();
  }

  public synchronized RandomAccessFile getRandomAccess(String mode) throws FileNotFoundException {
    if (randomAccessFiles == null) randomAccessFiles = new ArrayList();
    RandomAccessFile rafile = new RandomAccessFile(file, mode);
    randomAccessFiles.add(rafile);
    return rafile;
  }

  public synchronized void closeRandomAccess(RandomAccessFile rafile) throws IOException {
    randomAccessFiles.remove(rafile);
    rafile.close();
  }

  /**
   * Depth-first: children are deleted before their directory so it is empty when its own delete
   * runs; failures are ignored and leave entries behind.
   */
  private void deleteRecursively(File file) {
    File list[] = file.listFiles();
    for (int i = 0; i < list.length; i++) {
      try {
        if (list[i].isDirectory()) deleteRecursively(list[i]);
        else list[i].delete();
      } catch (Throwable e) {
        ;
      }
    }
    try {
      file.delete();
    } catch (Throwable e) {
      ;
    }
  }

  public synchronized void dispose() {
    // Handles are closed before deleting, because an open handle can stop the delete from
    // succeeding on some platforms.
    close();
    try {
      // remove all directory structure if directory
      if (file.isDirectory()) deleteRecursively(file);
      // delete the file
      else file.delete();
    } catch (Throwable e) { ; }
  }

  public synchronized void close() {
    if (inputStreams != null) {
      // close all input streams
      while (inputStreams.size() > 0) try { closeInputStream(inputStreams.get(0)); } catch (Throwable e) { }
      inputStreams = null;
    }

    if (outputStreams != null) {
      // close all output streams
      while (outputStreams.size() > 0) try { closeOutputStream(outputStreams.get(0)); } catch (Throwable e) { }
      outputStreams = null;
    }

    if (randomAccessFiles != null) {
      // close all random access files
      while (randomAccessFiles.size() > 0) try { closeRandomAccess(randomAccessFiles.get(0)); } catch (Throwable e) { }
      randomAccessFiles = null;
    }
  }

}
