/*
 * Runs a native save-file dialog on a background thread while the caller waits in a
 * BlockingDialog, and returns one chosen path. show starts the thread and blocks; run stores the
 * name from nlGetSaveFileName, waits until the dialog is visible and hides it so show can return.
 * Paths go out with backslashes and come back with forward slashes. An empty answer or any error
 * gives null.
 */
package com.zalrelix.dependent;

public final class SaveFileThread extends Thread {
  private NativeLink nativeLink;
  private int ownerHandle;
  private javax.swing.JFrame owner;
  private String title, initialDir, filter;
  private String[] filterDescriptions;
  private int filterIndex;
  private String result = null;
  private volatile BlockingDialog dialog = null;

    public SaveFileThread(NativeLink nativeLink, final int ownerHandle, javax.swing.JFrame owner, String title, String initialDir, String filter, String[] filterDescriptions, int filterIndex) {
        this.nativeLink = nativeLink;
        this.ownerHandle = ownerHandle;
        this.owner = owner;
        this.title = title;
        this.initialDir = initialDir;
        this.filter = filter;
        this.filterDescriptions = filterDescriptions;
        this.filterIndex = filterIndex;
    }

  public String show() {
    start();
    dialog = new BlockingDialog(owner);
    dialog.show();
    return result;
  }

    private String getSaveFileName() {
        // Each filter description gets a trailing tab and two more tabs close the list, the same
        // format OpenFileThread builds.
        String filterText = "";
        for (int i = 0; i < filterDescriptions.length; i++) {
            filterText += filterDescriptions[i] + "\t";
        }
        filterText += "\t\t";	// list terminator
        
        // A null directory or filter becomes an empty string before the backslash conversion,
        // which would otherwise fail on null.
        if (initialDir == null)
            initialDir = "";
        if (filter == null)
            filter = "";
        
        initialDir = initialDir.replace('/', '\\');
        try {
            String fileName = nativeLink.nlGetSaveFileName(ownerHandle, title, initialDir, filter, filterText, filterIndex);
            
            if (fileName.length() < 1)
                return null;
            
            return fileName.replace('\\', '/');
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void run() {
    result = getSaveFileName();
    // run() may finish before show() has opened dialog, so it polls every 100 ms until dialog is visible.
    while (dialog == null || !dialog.isVisible()) {
      try {
        sleep(100);
      } catch (InterruptedException ex) {

      }
    }
    dialog.hide();
  }                           
}
