package qnext.client;

import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.QnextPermission;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import qnext.client.server.QnextServerCore;

/**
 * Handle Application properties file.
 */
public class AppProperties {
    /** The internal properties data. */
    private static Properties properties = new Properties();

    /**
     * Load a properties file into persistent storage.
     *
     * @param fileName - name of the properties file to load
     */
    protected static void loadFile(String fileName) {
        // Values are merged into the shared table, and later files override the same keys. Any
        // failure, such as a missing file, is ignored.
        try {
            Properties prop = new Properties();
            FileInputStream file = new FileInputStream(fileName);
            try {
                prop.load(file);
            } finally {
                file.close();
            }
            properties.putAll(prop);
        } catch(Throwable e) {
            // no properties
        }
    }

    /**
     * Gets the property of a specific key
     *
     * @return      The property value, or msg if the property is not set.
     */
    public static String getProperty(String key, String msg) {
        // Under a security manager, the caller must hold QnextPermission on the properties file
        // path before any key is read.
        QnextPermission perm;
        if(System.getSecurityManager() != null) {
            perm = new QnextPermission(QnextServerCore.getAppDataDirectory() + "qnext.properties");
            System.getSecurityManager().checkPermission(perm);
        }
        return (properties.getProperty(key, msg));
    }

    /**
     * Writes the given properties to the file.
     *
     * @param fileName the properties file name
     * @param strData  properties to write
     */
    protected static boolean writeProperties(String fileName, String[][] strData) {
        // Rewrites the file in place, keeping line order, comments and unknown lines. Rows are
        // [key, value], and the array is modified: matched keys are set to null.
        try {
            /* Read all the properties. */
            byte[] buffer = FileTools.readFile(fileName);
            String strList = (buffer == null) ? "" : new String(buffer, "utf-8");
            StringBuffer strBuff = new StringBuffer();
            // Delimiters are returned as tokens, so the original \r and \n sequences are written
            // back unchanged.
            StringTokenizer tokenizer = new StringTokenizer(strList, "\r\n", true);
            while(tokenizer.hasMoreTokens()) {
                String entry = tokenizer.nextToken();
                boolean processed = false;

                /* Check if the property should be processed by looking for the
                 * '=' character. */
                int pos = entry.indexOf("=");
                // pos > 0 skips lines that begin with '='.
                if(pos > 0 && pos < entry.length()) {
                    // The file key is trimmed and lowercased before comparing, so keys in strData
                    // must be lowercase. For example, "Language = fr" matches "language".
                    String strIndex = entry.substring(0, pos).trim();

                    /* Look up the identifier in the specified list. */
                    if(!strIndex.startsWith(";") && !strIndex.startsWith("#")) {
                        for(int i = 0; i < strData.length; i++) {
                            if(strData[i][0] != null && strData[i][0].equals(strIndex.toLowerCase())) {
                                // A null value prefixes "# " to every matching line and never
                                // appends the key.
                                if(strData[i][1] == null) {
                                    strBuff.append("# " + entry);
                                    processed = true;
                                } else {
                                    // Only the first matching line is replaced. The key is then
                                    // nulled, so later duplicate lines are kept unchanged.
                                    strBuff.append(strData[i][0]).append("=").append(strData[i][1]);
                                    strData[i][0] = null; /* Set the entry as processed. */
                                    processed = true;
                                }
                                break;
                            }
                        }
                    }
                }

                /* Build up the text. */
                if(!processed) {
                    strBuff.append(entry);
                }
            }

            /* Any item not found in the existing property file must be added. */
            for(int i = 0; i < strData.length; i++) {
                // Keys not found in the file are appended, each surrounded by newlines.
                if(strData[i][0] != null && strData[i][1] != null) {
                    strBuff.append("\n" + strData[i][0] + "=" + strData[i][1] + "\n");
                }
            }

            /* Update the file. */
            return (FileTools.writeFile(fileName, strBuff.toString().getBytes("utf-8")));

        } catch(Throwable e) {
            // no properties
        }
        // Any exception during read, encode or write yields false.
        return (false);
    }
}
