/*
 * Holds the set of super proxy IP strings, with synchronized methods so callers on different
 * threads see one consistent list.
 */
package qnext.client.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;

/**
 * List of on-line super proxies
 */
public class SuperProxyList {
    private List<String> superProxies = new ArrayList<String>();    // String
    private QnextServerCore owner = null;
    
    protected SuperProxyList(QnextServerCore parent) {
        owner = parent;
    }

    /**
     * Duplicates are not stored again, only logged, so each ip appears at most once.
     */
    public synchronized void addSuperProxy(String ip) {
        if (!superProxies.contains(ip)) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Adding super proxy: " + DebugStrings.describeIp(ip));
            superProxies.add(ip);
        } else {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Attempt to add existing super proxy: " + DebugStrings.describeIp(ip));
        }
    }

    /**
     * Removing an ip that is not in the list does nothing and logs nothing.
     */
    public synchronized void removeSuperProxy(String ip) {
        if (superProxies.contains(ip)) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Removing super proxy: " + DebugStrings.describeIp(ip));
            superProxies.remove(ip);
        }
    }

    public synchronized boolean isSuperProxy(String ip) {
        return superProxies.contains(ip);
    }
}
