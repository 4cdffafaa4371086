/*
 * Installs as the JVM security manager and decides each permission request from the class loader
 * of the nearest non-system caller on the stack. Requests with no such caller, from fully trusted
 * external jars, from non-streaming zone loaders or from other loaders are approved; sandboxed
 * callers get only reads of their own jar or the zone jar plus a few clipboard, window and
 * property permissions. File requests from non-system callers are also refused if they target the
 * stored config.xml or security.xml or a byte-identical copy. It owns the LocalPolicy and
 * StreamedPolicy and persists them to security.xml in the app data directory.
 */
package qnext.client.security;

import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.OutputStreamWriter;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PropertyPermission;
import java.util.zip.CRC32;

import qnext.client.ExternalClassLoader;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.ZoneLoader;

public final class SandboxSecurityManager extends SecurityManager {
    private QnextServerCore server;
    private LocalPolicy     localPolicy;
    private StreamedPolicy  streamedPolicy;
    /**
     * Threads currently inside checkPermission; a nested check on the same thread, such as one
     * raised by the file reads in checkConfigFile, returns at once instead of recursing.
     */
    private List<Thread>    activeThreads = Collections.synchronizedList(new ArrayList<Thread>());

    public SandboxSecurityManager(QnextServerCore server) {
        this.server = server;
        this.localPolicy = new LocalPolicy(server);
        this.streamedPolicy = new StreamedPolicy(server);
    }


    public LocalPolicy getLocalPolicy() {
        return localPolicy;
    }

    public StreamedPolicy getStreamedPolicy() {
        return streamedPolicy;
    }

    /**
     * Prints the stack trace before throwing so a denial shows in the error output even if the
     * caller swallows the exception.
     */
    private void rethrow(SecurityException ex) {
        ex.printStackTrace();
        throw ex;
    }

    /**
     * Returns null when the loader needs no sandboxing: an external jar with full permission, a
     * zone loader that is not streaming, or any other loader; otherwise returns the loader itself.
     * The permission argument is not consulted.
     */
    private ClassLoader resolveLoader(ClassLoader loader,Permission permission) {
        if (loader instanceof ExternalClassLoader) {
            ExternalClassLoader jar = (ExternalClassLoader) loader;
            return (jar.hasFullPermission() ? null : loader);
        } else if (loader instanceof ZoneLoader.ZoneClassLoader) {
            ZoneLoader.ZoneClassLoader zone = (ZoneLoader.ZoneClassLoader) loader;
            return (zone.isNotStreaming() ? null : loader);
        } else {
            return null; //--- Not a QNext loader. Not relevant
        }
    }

    //---------------------------------------------------
    //--- SANDBOX CALLER FILE ACCESS POLICY
    //---------------------------------------------------

    /**
     * checkFileAccess
     *
     * Only allows callers to read the current zone jar.
     * If the caller is a client jar, they are allowed to read the local jar path.
     *
     * All other file access attempts are denied.
     */
    private void checkFileAccess(ClassLoader loader,FilePermission perm) {
        // The action string must equal "read" ignoring case, so a combined request such as
        // "read,write" is denied.
        if (!perm.getActions().equalsIgnoreCase("read")) {
            rethrow(new SecurityException("File Access Denied: " + perm.getName()));
        } else {
            String name = perm.getName().replace('\\','/');
            // Compared against the slash-normalized name, so the zone jar path only matches if it
            // also uses forward slashes.
            if (server.skin != null && server.skin.getJarFile() != null && name.equals(server.skin.getJarFile())) {
                return; //--- Allow if same name as zone jar
            } else if ( (loader instanceof ExternalClassLoader) &&  name.equals(((ExternalClassLoader) loader).getJarPath())) {
                return; //--- Allow access to local jar path
            } else {
                rethrow(new SecurityException("File Access Denied: " + perm.getName()));
            }
        }
    }

    /**
     * Refuses the two stored files by absolute path, and any other file ending in those names
     * whose CRC32 equals that of the stored file with the same name; e.g. /tmp/a/config.xml with
     * bytes identical to the stored config.xml gives equal CRCs and is denied.
     */
    private void checkConfigFile(FilePermission perm) {
        //--- Don't allow access to the local config.xml and security.xml files or copies of them
        if (perm.getName().endsWith("config.xml") || perm.getName().endsWith("security.xml")) {
            File nf = new File((perm.getName().replace('\\','/')));
            String fpath = nf.getAbsolutePath().replace('\\','/');
            String fname = nf.getName();
            if (Toolbox.filenameEquals(fpath,server.getAppDataDirectory() + "security.xml")) {
                rethrow(new SecurityException("File Access Denied: " + perm.getName()));
            }
            if (Toolbox.filenameEquals(fpath,server.getAppDataDirectory() + "config.xml")) {
                rethrow(new SecurityException("File Access Denied: " + perm.getName()));
            }

            // Both CRCs start at zero; requiring a nonzero stored CRC keeps two unreadable files
            // from counting as a match.
            long inCrc = 0;
            long storeCrc = 0;

            try {
                byte[] incomingBytes = FileTools.readFile(fpath);
                if (incomingBytes != null) {
                    CRC32 crc = new CRC32();
                    crc.update(incomingBytes);
                    inCrc = crc.getValue();
                }
            } catch (Exception ex) {
            }

            byte[] bytes = FileTools.readFile(server.getAppDataDirectory() + fname);
            if (bytes != null) {
                CRC32 crc = new CRC32();
                crc.update(bytes);
                storeCrc = crc.getValue();
            }
            if ((storeCrc == inCrc) && (storeCrc != 0)) {
                rethrow(new SecurityException("File Access Denied: " + perm.getName()));
            }
        }
    }

    /**
     * Runs the check with this class's own privileges so the file reads inside it are not judged
     * against the sandboxed caller's stack.
     */
    private void checkConfigFilePrivileged(final FilePermission perm) {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                checkConfigFile(perm);
                return null;
            }
        });
    }

    //---------------------------------------------------
    //--- GENERIC DENIAL MECHANISM
    //---------------------------------------------------

    //
    // Throws Security Exceptions
    //
    private void deny(Permission perm,boolean debug) {
        // With debug set, a console line and an exception report come before the
        // SecurityException, which is thrown in every case.
        if (debug) {
            System.err.println("Permission Denied: " + perm + " --> " + perm.getName());
            Toolbox.reportException("Security Manager Exception Report");
        }
        throw new SecurityException("Permission Denied: " + perm + " [" + perm.getName() + "]");
    }


    /**
     * getClassContext lists the stack from the most recent call outward; the first class with a
     * non-null, non-system loader decides, unless a system-loaded PrivilegedAction appears before
     * it, which approves the request.
     */
    private ClassLoader findCallerLoader() {
        Class[] classes = super.getClassContext();

        //--- Find the first caller loaded by a non-system class loader
        for (int n = 0; n < classes.length; n++) {
            ClassLoader cl = classes[n].getClassLoader();
            if ((cl != null) && (cl != ClassLoader.getSystemClassLoader())) {
                return cl;
            } else if (PrivilegedAction.class.isAssignableFrom(classes[n])) {
                return null; //--- If the class is a system-loaded PrivilegedAction, approve
            }
        }
        return null;
    }


    //---------------------------------------------------
    //--- DYNAMIC PERMISSION CHECK
    //---------------------------------------------------

    public void checkPermission(Permission perm) {

    	// Re-entrant calls on the same thread are approved outright; this keeps checkConfigFile
    	// and the other checks from looping back here.
    	if (this.activeThreads.contains(Thread.currentThread())) {
    		return;
    	}
    	try {
    		// Removed again in the finally block on every exit path, denials included.
    		activeThreads.add(Thread.currentThread());

            ClassLoader loader = findCallerLoader();

            //----- Approve if no non-system caller loader was found (or a PrivilegedAction is on the stack)
            if (loader == null) {
                return; //--- Approve
            } else if (perm instanceof FilePermission) {
                // The config-file check precedes the trust test below, so even a fully trusted jar
                // cannot touch the stored config files.
                checkConfigFilePrivileged((FilePermission) perm);
            }

            //----- Approve if caller is not QNext, or QNext trusted
            if (resolveLoader(loader,perm) == null) {
                return; //--- Approve
            }

            //----- If permission is FILE, defer to special policy
            if (perm instanceof FilePermission) {
                // File requests from sandboxed callers end here, either allowed by checkFileAccess
                // or refused by its exception; they never reach the generic deny.
                checkFileAccess(loader,(FilePermission) perm);
                return;
            } else if (perm instanceof AWTPermission && perm.getName().equals("accessClipboard")) {
                return;
            } else if (perm instanceof AWTPermission && perm.getName().equals("showWindowWithoutWarningBanner")) {
                return;
            } else if (perm instanceof PropertyPermission) {
                if (perm.getName().equals("line.separator")) {
                    return;
                }

                    //---- This is to prevent DOM creation error
                if (perm.getName().equals("elementAttributeLimit")) {
                    return;
                } else if (perm.getName().equals("maxOccurLimit")) {
                    return;
                }

                //--- This is to prevent malicious malformed schema and xml instance doc problems
                if (perm.getName().equals("entityExpansionLimit")) {
                    return;
                }
            }

            //----- Reject
            deny(perm,true);
    	} finally {
    		activeThreads.remove(Thread.currentThread());
    	}

    }

    public void checkPermission(Permission perm,Object ctx) {
    	// With an AccessControlContext the decision is delegated to that context and the loader
    	// logic is skipped; any other context object is denied.
    	if (ctx instanceof AccessControlContext) {
            ((AccessControlContext) ctx).checkPermission(perm);
        } else {
        	System.err.println("Permission Context Denied...");
            deny(perm,true);
        }
    }

	/**
	 * Parse errors and a missing file are swallowed, so the policies keep their defaults or
	 * whatever was applied before the failure.
	 */
	public void loadConfig() {
        /*
         * Requires the accessPolicy permission
         */
		QnextPermission qPer = new QnextPermission("accessPolicy");
    	SecurityManager sm = System.getSecurityManager();
    	sm.checkPermission(qPer);

    	try {
            SecurityConfigParser cfg = new SecurityConfigParser();
            cfg.load(server.getAppDataDirectory() + "security.xml",this);
        } catch (Throwable ex) {}
    }

    public void saveConfig() {
        /*
         * Requires the accessPolicy permission
         */
		QnextPermission qPer = new QnextPermission("accessPolicy");
    	SecurityManager sm = System.getSecurityManager();
    	sm.checkPermission(qPer);

        File f = null;
        OutputStreamWriter w = null;

        try {
            f = new File(server.getAppDataDirectory() + "security.xml");
            // Writes the wrapper elements itself and lets each policy write its own block at depth
            // 2, matching the element paths SecurityConfigParser looks for.
            w = new OutputStreamWriter(new FileOutputStream(f),"utf-8");

            server.writeIndented(w,0,"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            server.writeIndented(w,0,"");
            server.writeIndented(w,0,"<qnext>");
            server.writeIndented(w,1,"<security>");
            localPolicy.write(w,2);
            streamedPolicy.write(w,2);
            server.writeIndented(w,1,"</security>");
            server.writeIndented(w,0,"</qnext>");
            server.writeIndented(w,0,"");
            w.close();
            // Cleared after a successful close so the finally block only closes a writer left open
            // by a failure.
            w = null;
        } catch (Exception ex) {
            // Failures while writing are rethrown unchecked, and security.xml may be left partly
            // written since the stream truncated it on opening.
            throw new RuntimeException("Unable to save security settings: " + ex.getMessage(), ex);
        } finally {
            //--- We have to close this if we started
            if (w != null) {
                try {
                    w.close();
                } catch (Exception eex) {}
            }
        }
    }

}
