/*
 * Runs a native folder browser on a background thread while the calling thread waits inside a
 * BlockingDialog. show starts the thread and then blocks; run fetches the folder, waits until the
 * dialog is visible and hides it, which lets show return the stored selection. The initial folder
 * goes to the native call with backslashes and the answer comes back with forward slashes. An
 * empty answer or any thrown error, including a null initialDir failing inside the try, gives
 * null.
 */
package com.zalrelix.dependent;

public final class BrowseFolderThread extends Thread {
  private NativeLink nativeLink;
  private int ownerHandle;
  private javax.swing.JFrame owner;
  private String title, initialDir;
  private String selectedFolder = null;
  private volatile BlockingDialog dialog = null;

    public BrowseFolderThread(NativeLink nativeLink, final int ownerHandle, javax.swing.JFrame owner, String title, String initialDir) {
        this.nativeLink = nativeLink;
        this.ownerHandle = ownerHandle;
        this.owner = owner;
        this.title = title;
        this.initialDir = initialDir;
    }

    public String show() {
        start();
        dialog = new BlockingDialog(owner);
        dialog.show();
        return selectedFolder;
    }
    private String getFolder() {
        try {
            initialDir = initialDir.replace('/', '\\');
            String folder = nativeLink.nlBrowseForFolder(ownerHandle, title, initialDir);
            if (folder.length() < 1)
                return null;
            
            return folder.replace('\\','/');
        } catch (Throwable t) {
            return null;
        }
    }
  @Override
  public void run() {
    selectedFolder = getFolder();
    // run() may finish before show() has opened dialog, so it polls every 100 ms until dialog is visible.
    while (dialog == null || !dialog.isVisible()) {
      try {
        sleep(100);
      } catch (InterruptedException iex) {
      }
    }
    dialog.hide();
  }                           
}
