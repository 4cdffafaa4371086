package qnext.services.api;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple properties file interface for debugging.
 *
 */
public final class DebugPropertyFile {
    /** Separators to search through. */
    private static final String SEPARATORS = " \t=";
    /** The loaded properties. */
    private Map<String,String> properties = new HashMap<String,String>();
    /** The base directory containing debugging properties. */
    private static String propertiesDir;

    /** Set the debugging directory for finding properties. */
    static {
        // Runs with this class's own permissions, so property and file lookups do not depend on
        // the caller. The directory is chosen in this order: qnext.dev.prop (default "dev/prop")
        // if it exists, else qnext.home/debug, else user.home/.qnext/debug, else plain "debug" if
        // those lookups throw.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                String homeDirDefault = "debug";
                String propertiesDirTemp;
                try {
                    // Get home directory. Ignore any failure.
                    String qnextHome = System.getProperty("qnext.home");
                    if (qnextHome == null) {
                        String userHome = System.getProperty("user.home", "");
                        qnextHome = new File(userHome, ".qnext").getPath();
                    }
                    homeDirDefault = new File(qnextHome, "debug").getPath();
                } catch (Throwable e) { }

                // Attempt to get alternate properties directory. Ignore any
                // failure.
                try {
                    propertiesDirTemp = System.getProperty("qnext.dev.prop");
                } catch (Throwable e) {
                    propertiesDirTemp = null;
                }
                if (null == propertiesDirTemp) {
                    propertiesDirTemp = "dev/prop";
                }

                // If we can't see the alternate test directory, then use the
                // home directory.
                try {
                    File testFile = new File(propertiesDirTemp);
                    if (!testFile.exists()) {
                        propertiesDirTemp = homeDirDefault;
                    }
                } catch (Throwable e) {
                    propertiesDirTemp = homeDirDefault;
                }

                // Set the properties directory
                propertiesDir = propertiesDirTemp;
                return null;
            }
        }); 
    }

    /**
     * Constructs a new properties file from the filename. This file may be
     * situated in the user's home directory, or in the development
     * directory (dev/prop).
     *
     * @param filename  The filename of the properties file.
     */
    public DebugPropertyFile(final String filename) {
        // Loading runs privileged for the same reason. Any failure leaves the map empty or partly
        // filled, and getProperty then returns null.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                load(filename);
                return null;
            }
        });
    }

    /**
     * Loads a property file from the properties directory.
     * @param filename      The filename base.
     */
    private void load(String filename) {
        RandomAccessFile raf = null;
        try {
            // Filter out relative paths by removing dots and separators
            String innerFile = filename.replaceAll("[.\\\\/]", "");

            // Read key/value lines
            File file = new File(propertiesDir, innerFile +
                        ".properties");
            raf = new RandomAccessFile(file, "r");
            for (;;) {
                // RandomAccessFile.readLine maps each byte to one char, so multi-byte UTF-8 text
                // is not decoded.
                String readString = raf.readLine();
                if (null == readString) {
                    break;
                }

                // Don't process blank lines or comments
                int len = readString.length();
                if ((0 == len) || readString.startsWith("#")) {
                    continue;
                }

                // Get first seperator
                int i;
                // The key ends at the first space, tab or '='. Example: "level=3" gives key
                // "level" and value "3". Lines with no separator are skipped.
                for (i = 0; i < len; i++) {
                    if (SEPARATORS.indexOf(readString.charAt(i)) >= 0) {
                        break;
                    }
                }
                if ((i < 0) || (i >= len)) {
                    continue;
                }
                String key = readString.substring(0, i);
                String value = readString.substring(i + 1).trim();
                // A repeated key keeps the value from its last line.
                properties.put(key, value);
            }
        } catch (Throwable e) {
            if (null != raf) {
                try {
                    raf.close();
                } catch (Throwable t) { }
            }
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (Throwable t) { }
            }
        }
    }

    /**
     * Returns the associated property.
     * @param propertyName      The name of the property.
     * @return String           The value associated with "property"
     */
    public String getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
