/*
 * Holds the security level for locally installed jars: one default level plus per-path overrides
 * keyed by absolute path with forward slashes. Changing or writing the state demands the
 * accessPolicy permission first, while getPathLevel is open to any caller and falls back to the
 * default for unlisted paths. write serializes the state as a local element that
 * SecurityConfigParser reads back through setDefaultLevel and setPathLevel.
 */
package qnext.client.security;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.QnextPermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.server.QnextServerCore;

public final class LocalPolicy  {
    public static final int NONE = 0;
    public static final int FULL = 1;
    public static final int SANDBOX = 2;

    private QnextServerCore server;
    /**
     * Used both for unlisted jars and as the fallback when setPathLevel receives an unrecognized
     * level name.
     */
    private int defaultLevel = SANDBOX;

    private Hashtable<String,Integer> pathLevels = new Hashtable<String,Integer>();

    public LocalPolicy(QnextServerCore server) {
        this.server = server;
    }

        //--- Requires the accessPolicy permission from the installed security manager
    private void checkAccess() {
    	QnextPermission qPer = new QnextPermission("accessPolicy");
    	SecurityManager sm = System.getSecurityManager();
    	sm.checkPermission(qPer);
    }


    /**
     * Any value other than FULL or SANDBOX, including out-of-range ints, maps to "none".
     */
    public static String levelName(int level) {
        if (level == FULL) {
            return "full";
        } else if (level == SANDBOX) {
            return "sandbox";
        } else {
            return "none";
        }
    }

    /**
     * Matching is exact and case-sensitive; an unknown name such as "Full" returns the supplied
     * level unchanged.
     */
    public static int parseLevel(String name, int level) {
        if (name.equals("full")) {
            return FULL;
        } else if (name.equals("sandbox")) {
            return SANDBOX;
        } else if (name.equals("none")) {
            return NONE;
        } else {
            return level;
        }
    }

    public void setDefaultLevel(String level) {
        checkAccess();
        defaultLevel = parseLevel(level, defaultLevel);
    }

    public void setPathLevel(String zonePath,String level) {
        checkAccess();
        int lv = parseLevel(level, defaultLevel);
        File f = new File(zonePath);
        // Paths that do not exist on disk are dropped without notice, so such an entry disappears
        // from the file on the next save.
        if (f.exists()) {
            String zp = f.getAbsolutePath().replace('\\','/');
            pathLevels.put(zp,lv);
        }
    }

    public int getPathLevel(String jar) {
        // Only separators are normalized here, not absoluteness, so a relative path misses its
        // entry and gets the default level.
        Integer lev = pathLevels.get(jar.replace('\\','/'));
        if (lev == null) {
            return defaultLevel;
        } else {
            return lev;
        }
    }

    public void write(OutputStreamWriter w,int indent) throws IOException {
        checkAccess();
        server.writeIndented(w,indent++,"<local>");
        server.writeIndented(w,indent,"<default>" + levelName(defaultLevel) + "</default>");
        // Hashtable enumerates keys and elements of an unchanged table in the same order, which
        // keeps the two enumerations paired.
        Enumeration keys = pathLevels.keys();
        Enumeration e = pathLevels.elements();
        while (e.hasMoreElements()) {
            String permLev = levelName((Integer) e.nextElement());
            // indent is raised for the jar and permission lines and lowered before the closing
            // tag, so each policy block returns to the same depth.
            server.writeIndented(w,indent++,"<policy>");
            server.writeIndented(w,indent,"<jar>" + Utility.xmlEncode((String)keys.nextElement()) + "</jar>");
            server.writeIndented(w,indent,"<permission>" + permLev + "</permission>");
            server.writeIndented(w,--indent,"</policy>");
        }
        server.writeIndented(w,--indent,"</local>");
    }
}
