/*
 * Holds a single security level applied to every streamed zone, with only sandbox and none
 * available. Changing or writing it demands the accessPolicy permission, while reading it does
 * not. write emits the streamed element that SecurityConfigParser feeds back into setLevel.
 */
package qnext.client.security;

import com.zalrelix.utility.QnextPermission;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import qnext.client.server.QnextServerCore;

public class StreamedPolicy  {
    /**
     * These values differ from LocalPolicy's, where SANDBOX is 2, so levels from the two classes
     * cannot be compared directly.
     */
    public static final int NONE = 0;
    public static final int SANDBOX = 1;

    private int level = SANDBOX;
    private Hashtable levels = new Hashtable();
    
    private QnextServerCore server;

    public StreamedPolicy(QnextServerCore server) {
        this.server = server;
    }

    //--- Requires the accessPolicy permission from the installed security manager
    private void checkAccess() {
    	QnextPermission qPer = new QnextPermission("accessPolicy");
    	SecurityManager sm = System.getSecurityManager();
    	sm.checkPermission(qPer);
    }

    public static String levelName(int level) {
        if (level == SANDBOX) {
            return "sandbox";
        } else {
            return "none";
        }
    }

    /**
     * Exact, case-sensitive match; "full" or any other name keeps the current level.
     */
    public static int parseLevel(String name, int level) {
        if (name.equals("sandbox")) {
            return SANDBOX;
        } else if (name.equals("none")) {
            return NONE;
        } else {
            return level;
        }
    }


    public void setLevel(String level) {
        checkAccess();
        this.level = parseLevel(level, this.level);
    }

    /**
     * The zoneId is ignored; every zone gets the same level.
     */
    public int getLevel(int zoneId) {
        return level;
    }
    
    public void write(OutputStreamWriter w,int indent) throws IOException {
        checkAccess();
        server.writeIndented(w,indent++,"<streamed>");
        server.writeIndented(w,indent,"<default>" + levelName(level) + "</default>");
        server.writeIndented(w,--indent,"</streamed>");
    }
}
