/*
 * Reads security.xml through a token-based SAX handler and applies its settings directly to a
 * SandboxSecurityManager's local and streamed policies. Text under the local default sets the
 * local default level, text under the streamed default sets the streamed level, and each local
 * policy element collects a jar and a permission that are applied when the element closes. A
 * version value below 1001 aborts parsing with outOfDate set, and load reports I/O, SAX or
 * number-format failures as false.
 */
package qnext.client.security;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;

public final class SecurityConfigParser extends SAXHandler {
    /**
     * Each constant is the index of its element name in tokenNames, so the two must change
     * together.
     */
    private static final int QNEXT_TOKEN      = 0;
    private static final int LOCAL_TOKEN      = 1;
    private static final int SECURITY_TOKEN   = 2;
    private static final int DEFAULT_TOKEN    = 3;
    private static final int STREAMED_TOKEN   = 4;
    private static final int POLICY_TOKEN     = 5;
    private static final int JAR_TOKEN        = 6;
    private static final int PERMISSION_TOKEN = 7;
    private static final int VERSION_TOKEN    = 8;
    
    private SandboxSecurityManager manager = null;

    /**
     * This starting value only remains if the file has no version element; checkVersion runs only
     * when a version value is read.
     */
    private int configVersion = 1000;
    private boolean outOfDate = false;
    private boolean sawRoot = false;
    
    private String jarPath = null;
    private String permissionName = null;

    //! must match TOKENS
    private String[] tokenNames = { "qnext",
                                    "local",
                                    "security",
                                    "default",
                                    "streamed",
                                    "policy",
                                    "jar",
                                    "permission",
                                    "version" };


    /**
     * manager must be set before parsing because the handlers call into it; settings applied
     * before a failure stay applied even when this returns false.
     */
    public boolean load(String filename,SandboxSecurityManager manager) {
        try {
        	this.manager = manager;
            Parser p = new Parser(this,tokenNames);
            p.parse(filename);
        } catch (java.io.IOException ex) {
            return false;
        } catch (org.xml.sax.SAXException sax) {
            return false;
        } catch (NumberFormatException nfe) {
            return false;
        } finally {
            // Runs on success and failure alike, so a file lacking the root element, or failing
            // before reaching it, is logged.
            if (!sawRoot) {
                DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO,"Configuration file did not contain a qnext token");
            }
        }
        return true;
    }

    public boolean isOutOfDate() {
        return outOfDate;
    }

    //--- SAX HANDLERS BELOW

    public void startElement(int token) throws org.xml.sax.SAXException {
        switch (token) {
            case QNEXT_TOKEN: {
                sawRoot = true;
                break;
            }
            case POLICY_TOKEN: {
                // Clears leftovers so a policy without a jar or permission child does not reuse
                // the previous policy's values.
                if (tokenPath(new int[] {SECURITY_TOKEN,LOCAL_TOKEN,POLICY_TOKEN})) {
                    permissionName = null;
                    jarPath = null;
                }
                break;
            }

        }
    }

    public void endElement(int token) throws org.xml.sax.SAXException {
        switch (token) {
            case POLICY_TOKEN: {
                if (tokenPath(new int[] {SECURITY_TOKEN,LOCAL_TOKEN,POLICY_TOKEN})) {
                    // An unrecognized permission name resolves to the local default read so far,
                    // so a default element placed after the policies does not affect them.
                    manager.getLocalPolicy().setPathLevel(jarPath,permissionName);
                    permissionName = null;
                    jarPath = null;
                }
                break;
            }
        }
    }

    public void checkVersion() throws org.xml.sax.SAXException {
        // E.g. a version of 1000 sets outOfDate and throws, making load return false; 1001 or
        // higher passes.
        if (configVersion < 1001) {
            outOfDate = true;
            throw new org.xml.sax.SAXException("security.xml version out of date. A new security.xml will be generated...");

        }
    }

    public void characters(String data) throws org.xml.sax.SAXException {
        if (tokenPath(new int[] {QNEXT_TOKEN,VERSION_TOKEN})) {
            // Non-numeric text throws NumberFormatException, which load turns into false.
            configVersion = Integer.parseInt(data.trim());
            checkVersion();
        } else if (tokenPath(new int[] {SECURITY_TOKEN,LOCAL_TOKEN,DEFAULT_TOKEN})) {
            manager.getLocalPolicy().setDefaultLevel(data.trim());
        } else if (tokenPath(new int[] {SECURITY_TOKEN,STREAMED_TOKEN,DEFAULT_TOKEN})) {
            manager.getStreamedPolicy().setLevel(data.trim());
        } else if (tokenPath(new int[] {SECURITY_TOKEN,LOCAL_TOKEN,POLICY_TOKEN,JAR_TOKEN})) {
            this.jarPath = data.trim();
        } else if (tokenPath(new int[] {SECURITY_TOKEN,LOCAL_TOKEN,POLICY_TOKEN,PERMISSION_TOKEN})) {
            this.permissionName = data.trim();
        }
    }
}
