/*
 * Builds a list of installed components by scanning a base directory and a fixed set of its
 * subdirectories for jar files whose manifest has a Jar-Version attribute. The path constructor
 * calls scanDirectory for each subdirectory, which passes each jar to scanJar to read the manifest
 * and append a ComponentInfo named relative to the base. The list is then read through size, get
 * and findByName, or extended through add, all synchronized on the scanner.
 */
package qnext.client.update;

import java.io.File;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.update.ComponentInfo;

/**
 * This class scans all previously installed version entries to find current
 * versions.
 */
public class VersionScanner {

    /**
     * Each entry is joined directly onto the base path, so the base must end with a separator; the
     * empty entry scans the base directory itself.
     */
    private String[] subDirs = new String[] {"",
                                             "services",
                                             "skins",
                                             "skins/resources",
                                             "native",
                                             "resources",
                                             "resources/themes",
                                             "resources/emoticons",
                                             "resources/layouts",
                                             "lib"};
    private ArrayList<ComponentInfo> versions = new ArrayList<ComponentInfo>();
    /**
     * Removed from each jar's absolute path to form its component name; stays empty with the
     * no-argument constructor.
     */
    private String baseDir = "";

    /**
     * Leaves the list empty; entries then come only through add.
     */
    public VersionScanner() {}

    public VersionScanner(String path) {
        baseDir = path;

        for (int i = 0; i < subDirs.length; i++) {
            scanDirectory(path + subDirs[i]);
        }
    }

    public synchronized int size() {
        return versions.size();
    }

    /**
     * Linear search that ignores case and returns the first match, or null if none matches; size
     * and get re-enter the lock this method already holds.
     */
    public synchronized ComponentInfo findByName(String filename) {
        for (int i = 0; i < size(); i++) {
            ComponentInfo cpt = get(i);
            if (cpt.getName().compareToIgnoreCase(filename) == 0) {
                return cpt;
            }
        }
        return null;
    }

    public synchronized boolean add(ComponentInfo component) {
        return versions.add(component);
    }

    public synchronized ComponentInfo get(int index) {
        return versions.get(index);
    }

    /**
     * Records a jar only if its manifest has Jar-Version; Unpack-Directory and Update-Only may be
     * null and are passed on as they are. Any failure is logged and that jar skipped, so the scan
     * goes on with the next file.
     */
    private void scanJar(File f, StringBuffer buf) {
        buf.append("\n\tProcessing jar: " + f.getName());

        try {
            // Create the JAR file
            JarFile jarFile = new JarFile(f, false);

            // Get the JarFile attributes
            if (jarFile.getManifest() != null) {

                Attributes attribs = jarFile.getManifest().getMainAttributes();

                String unpackDirectory = 
                    attribs.getValue("Unpack-Directory");
                
                String jarVersion = 
                    attribs.getValue("Jar-Version");
                
                String updateOnly = 
                    attribs.getValue("Update-Only");
                
                if (jarVersion != null) {
                    // With base "/opt/q/" and jar "/opt/q/lib/a.jar" this gives "lib/a.jar";
                    // backslashes become forward slashes so Windows paths take the same form.
                    String name = 
                        f.getAbsolutePath().substring(baseDir.length()).
                        replace('\\', '/');
                    
                    versions.add(new ComponentInfo(name, 
                                                   f.length(), 
                                                   jarVersion, 
                                                   unpackDirectory,
                                                   updateOnly));
                    buf.append("\n\t\tVersion: " + jarVersion);
                }
            }
            jarFile.close();
        } catch (Exception e) {
            DebugLoggers.getLogger(LogCategory.VERSION).
                log(Level.SEVERE, f.getName(), e);
            e.printStackTrace();
        }
    }

    /**
     * Gathers one line per jar in buf and logs them together at INFO, once per directory.
     */
    private void scanDirectory(String path) {
        try {
            StringBuffer buf = new StringBuffer();
            buf.append("Processing version path: " + path);

            File[] files = new File(path).listFiles();
            // listFiles gives null when the path is missing or not a directory, so such a
            // subdirectory is skipped without any log entry.
            if (files == null) {
                return;
            }
            
            for (int i = 0; i < files.length; i++) {
                // Matches any name ending in "jar", not only a ".jar" extension.
                if (files[i].getName().endsWith("jar")) {
                    scanJar(files[i], buf);
                }
            }
            DebugLoggers.getLogger(LogCategory.VERSION).
                log(Level.INFO, buf.toString());

        } catch (Exception e) {
            DebugLoggers.getLogger(LogCategory.VERSION).
                log(Level.SEVERE, "Version - processing files", e);
            e.printStackTrace();
        }
    } 
}
