/*
 * Desktop services behind one object. The window, tray, privilege and auto-start calls return 0 or
 * false or do nothing. Browsing, opening, running and restarting use java.awt.Desktop,
 * ProcessBuilder and the runtime MX bean, and each of these catches its own exceptions and prints
 * them. The chooser methods show a modal JFileChooser on the caller's thread and return absolute
 * paths, or null when the user does not approve. createChooser, shared by the open and save
 * dialogs, turns the label and wildcard pairs into extension filters.
 */
package com.zalrelix.dependent;

import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Bridge to the desktop, written in pure Java. What Java can do is done for real
 * (browser, files, processes, file choosers, file icons); the Win32-only services
 * (window handles by title, tray, regions, always-on-top, auto-start) are not
 * supported: window handles are 0, the is*Supported() checks answer false and the
 * other calls do nothing.
 */
public final class NativeLink {

  /** Receives the tray and context menu events of the native layer. */
  public interface Callback {
  }

  private ThreadGroup threadGroup;
  private boolean utility;
  private Callback callback = null;

    public NativeLink(ThreadGroup threadGroup, boolean utility) {
        this.threadGroup = threadGroup;
        this.utility = utility;
    }

    // --- Supported services ---

    public static boolean isSystemTraySupported() {
        return false;
    }

    public static boolean isMyPCSupported() {
        return false;
    }

    public static boolean isNativeFileChooserSupported() {
        return false;
    }

    public static boolean isAutoStartSupported() {
        return false;
    }

    public static ImageIcon getFileIcon(File file, boolean largeMode) {
        // The platform's system icon for the file; largeMode is not read, so both sizes get the
        // same icon, and an icon that is not an ImageIcon gives null.
        Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
        if (icon instanceof ImageIcon)
            return (ImageIcon) icon;
        return null;
    }

    // --- Windows ---

    public int getWindowHandle(String title) {
        // Every handle is 0, and the window and tray methods that take one do nothing with it.
        return 0;
    }

    public void registerWindow(int handle) {
    }

    public void unregisterWindow(int handle) {
    }

    public void setWindowRegion(int handle, int[][] rects) {
    }

    public int getWindowStyle(int handle, boolean extended) {
        return 0;
    }

    public void setWindowStyle(int handle, boolean extended, int mask) {
    }

    public void setControlMenu(int handle, boolean minimize, boolean maximize) {
    }

    public void addContextCallback(ActionListener listener, int handle) {
    }

    public void setContextMenuItem(int id, String text) {
    }

    public void initializeSystemTray(int handle, int command, int icon, Callback callback, String text) {
    }

    public void setAlwaysOnTop(int handle, boolean onTop) {
    }

    public void startSystemTrayFlash(int eventType, String text) {
    }

    public void updateSystemTrayFlash(int eventType, String text) {
    }

    public void endSystemTrayFlash(String text) {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void showAndMinimizeWindow(int handle) {
    }

    public void flashWindow(int handle, boolean flash) {
    }

    public void increasePrivs() {
    }

    public void restorePrivs() {
    }

    // --- Auto start ---

    public boolean getAutoStart() {
        return false;
    }

    public void setAutoStart(String installDirectory, boolean autoStart) {
    }

    // --- Desktop ---

    /**
     * Starts the program again with this process's command line (JVM options, main jar or class
     * and arguments) in the install directory; the caller then exits. Where there is a POSIX
     * shell, the new program starts once this process has ended, so it gets the ports this one
     * holds.
     */
    public void restart(String installPath) {
        try {
            ArrayList<String> command = new ArrayList<String>();
            // The shell wrapper is used only where /bin/sh can be run; elsewhere the new program
            // starts at once, while this process may still be alive.
            if (new File("/bin/sh").canExecute()) {
                command.add("/bin/sh");
                command.add("-c");
                // The script gets this pid as $0 and the java command line as $@. It checks with
                // kill -0 every 0.2 seconds until the pid is gone, then execs the command in its
                // place.
                command.add("while kill -0 $0 2>/dev/null; do sleep 0.2; done; exec \"$@\"");
                command.add(Long.toString(ProcessHandle.current().pid()));
            }
            // Falls back to "java" on the PATH when the path of the running executable is not
            // known.
            command.add(ProcessHandle.current().info().command().orElse("java"));
            // Only JVM options such as -Xmx come from here; the main jar or class and the program
            // arguments come from sun.java.command below.
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            // The property holds the main jar or class followed by the program arguments, split on
            // whitespace; with no property, nextToken throws and the catch prints it.
            StringTokenizer tokenizer = new StringTokenizer(System.getProperty("sun.java.command", ""));
            String main = tokenizer.nextToken();
            // A jar is started with -jar; for a main class the class path is passed, since the JVM
            // option list does not hold it.
            if (main.endsWith(".jar")) {
                command.add("-jar");
            } else {
                command.add("-cp");
                command.add(System.getProperty("java.class.path"));
            }
            command.add(main);
            while (tokenizer.hasMoreTokens())
                command.add(tokenizer.nextToken());
            // The child shares this process's standard streams and resolves relative paths against
            // the install path.
            new ProcessBuilder(command).directory(new File(installPath)).inheritIO().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Where Java's Desktop can't browse, the address goes to the desktop's opener (xdg-open). */
    public void activateBrowser(String url) {
        try {
            // Desktop.browse is used only when both the desktop and its BROWSE action are
            // supported; otherwise xdg-open gets the address, and where xdg-open is missing, start
            // throws and the catch prints it.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(new URI(url));
            else
                new ProcessBuilder("xdg-open", url).inheritIO().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void activateResource(String resource) {
        try {
            File file = new File(resource);
            // An existing path opens in its associated application; any other string is taken as a
            // URI, and one that does not parse ends in the catch.
            if (file.exists())
                Desktop.getDesktop().open(file);
            else
                Desktop.getDesktop().browse(new URI(resource));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute(String command) {
        try {
            ArrayList<String> tokens = new ArrayList<String>();
            // Tokens are separated by whitespace; the first is the program and the rest its
            // arguments, and an empty command makes start throw, which the catch prints.
            StringTokenizer tokenizer = new StringTokenizer(command);
            while (tokenizer.hasMoreTokens())
                tokens.add(tokenizer.nextToken());
            new ProcessBuilder(tokens).inheritIO().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- File choosers ---

    public String browseForFolder(int mode, JFrame parent, String title, String startDir) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        return chooser.getSelectedFile().getAbsolutePath();
    }

    public String[] getOpenFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx, boolean createFile, boolean extendedBrowsing) {
        JFileChooser chooser = createChooser(title, startDir, fileName, labels, labelNdx);
        chooser.setMultiSelectionEnabled(true);
        // Lets folders be picked as well as files.
        if (extendedBrowsing)
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        File[] files = chooser.getSelectedFiles();
        // An approved dialog that reports no multiple selection falls back to the single selected
        // file, so the result always has at least one path.
        if (files == null || files.length == 0)
            files = new File[] { chooser.getSelectedFile() };
        String[] result = new String[files.length];
        for (int i = 0; i < files.length; i++)
            result[i] = files[i].getAbsolutePath();
        return result;
    }

    public String getSaveFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx) {
        JFileChooser chooser = createChooser(title, startDir, fileName, labels, labelNdx);
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        return chooser.getSelectedFile().getAbsolutePath();
    }

    /** labels holds pairs of description and wildcard list, such as "Text", "*.txt;*.log". */
    private JFileChooser createChooser(String title, String startDir, String fileName, String[] labels, int labelNdx) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogTitle(title);
        // Preselects startDir/fileName so the name shows in the dialog; with a null startDir the
        // name stands alone.
        if (fileName != null && fileName.length() > 0)
            chooser.setSelectedFile(new File(startDir, fileName));
        if (labels != null) {
            // Pairs are read two at a time; an odd last label that has no wildcard list is
            // skipped.
            for (int i = 0; i + 1 < labels.length; i += 2) {
                ArrayList<String> extensions = new ArrayList<String>();
                StringTokenizer tokenizer = new StringTokenizer(labels[i + 1], ";");
                while (tokenizer.hasMoreTokens()) {
                    String pattern = tokenizer.nextToken().trim();
                    int dot = pattern.lastIndexOf('.');
                    // "*.txt" gives "txt", and a pattern without a dot, such as "txt", is taken
                    // whole; "*" and "*.*" both give "*" and are dropped, because an extension
                    // filter needs real extensions.
                    String extension = dot < 0 ? pattern : pattern.substring(dot + 1);
                    if (extension.length() > 0 && !extension.equals("*"))
                        extensions.add(extension);
                }
                // A pair made only of catch-all patterns adds no filter, leaving those files to
                // the chooser's own accept-all filter.
                if (extensions.isEmpty())
                    continue;
                FileNameExtensionFilter filter = new FileNameExtensionFilter(labels[i], extensions.toArray(new String[extensions.size()]));
                chooser.addChoosableFileFilter(filter);
                // labelNdx counts pairs, not array slots: with labels {"Text", "*.txt", "Images",
                // "*.png;*.jpg"}, index 1 selects the Images filter, found at i = 2.
                if (i / 2 == labelNdx)
                    chooser.setFileFilter(filter);
            }
        }
        return chooser;
    }
}
