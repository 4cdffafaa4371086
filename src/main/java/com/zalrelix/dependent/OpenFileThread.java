/*
 * Runs a native open-file dialog on a background thread while the caller waits in a
 * BlockingDialog, and returns the chosen paths as an array. show starts the thread and blocks; run
 * gets the names from nlGetOpenFileName, waits until the dialog is visible, then hides it so show
 * can return. Paths go out with backslashes and come back with forward slashes. No choice or any
 * error gives null.
 */
package com.zalrelix.dependent;

public final class OpenFileThread extends Thread {
  private NativeLink nativeLink;
  private int ownerHandle;
  private javax.swing.JFrame owner;
  private String title, initialDir, filter;
  private String[] filterDescriptions;
  private int filterIndex;
  private boolean multiSelect;
  private boolean allowFolders;
  private String[] result = null;
  private volatile BlockingDialog dialog = null;

    public OpenFileThread(NativeLink nativeLink, final int ownerHandle, javax.swing.JFrame owner, String title, String initialDir, String filter, String[] filterDescriptions, int filterIndex, boolean multiSelect, boolean allowFolders) {
        this.nativeLink = nativeLink;
        this.ownerHandle = ownerHandle;
        this.owner = owner;
        this.title = title;
        this.initialDir = initialDir;
        this.filter = filter;
        this.filterDescriptions = filterDescriptions;
        this.filterIndex = filterIndex;
        this.multiSelect = multiSelect;
        this.allowFolders = allowFolders;
    }

    public String[] show() {
        start();
        dialog = new BlockingDialog(owner);
        dialog.show();
        return result;
    }

    private String[] getOpenFileNames() {
        // Each description gets a trailing tab and two more tabs end the list, so {Text, All}
        // gives Text, tab, All, then three tabs.
        String filterText = "";
        for (int i = 0; i < filterDescriptions.length; i++) {
            filterText += filterDescriptions[i] + "\t";
        }
        filterText += "\t\t";	// list terminator
        
        if (initialDir == null)
            initialDir = "";
        if (filter == null)
            filter = "";
        
        initialDir = initialDir.replace('/', '\\');
        try {
            String fileNames = nativeLink.nlGetOpenFileName(ownerHandle, title, initialDir, filter, filterText, filterIndex, multiSelect, allowFolders);
            
            if (fileNames.length() < 1)
                return null;
            
            // The native result is tab separated. One token is a single full path; several tokens
            // are a folder followed by file names inside it, e.g. folder C:\dir with a.txt and
            // b.txt gives C:/dir/a.txt and C:/dir/b.txt. A string of only tabs has no tokens and
            // ends in the catch, which returns null.
            java.util.StringTokenizer st = new java.util.StringTokenizer(fileNames, "\t");
            if(st.countTokens() == 1) {
                String[] n = new String[1];
                n[0] = st.nextToken().replace('\\','/');
                return n;
            } else {
                String[] n = new String[st.countTokens()-1];
                if (n.length < 1)
                    return null;
                String folder = st.nextToken().replace('\\', '/');
                if (!folder.endsWith("/"))
                    folder += "/";
                for (int i=0; i<n.length; i++)
                    n[i] = folder + st.nextToken().replace('\\','/');
                return n;
            }
        } catch (Throwable t) {
            return null;
        }
    }
    @Override
    public void run() {
    result = getOpenFileNames();
    // run() may finish before show() assigns and opens dialog, so it polls every 100 ms until dialog is visible.
    while (dialog == null || !dialog.isVisible()) {
      try {
        sleep(100);
      } catch (InterruptedException ex) {

      }
    }
    dialog.hide();
  }                           
}
