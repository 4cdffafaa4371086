/*
 * Keeps the set of proxy peers for the current account, creating them as peer nodes under the
 * tree's proxies node and tracking which ones came with a server-issued description. Clients with
 * a description are external or super proxies; clients without one are local network proxies.
 * updateExternalProxies asks the server for more described proxies, filters them through the ban
 * and block lists, adds them with addProxy, and starts a background monitor that repeats the
 * request until enough are held. removeProxy blocks the removed uid and triggers another request,
 * and compound checks lock proxyClients so the client list and description table are read
 * together.
 */
package qnext.client.proxy;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import qnext.client.AppProperties;
import qnext.client.internal.ProxyDescription;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.protocol.ErrorCodes;

/**
 * Assigns proxies to clients
 */
public final class ProxyManager {
    /**
     * Used both as the minimum gap between server requests and as the monitor's wait between
     * retries.
     */
    private static final int REFRESH_INTERVAL_MS = 180000;    // 3 minutes
    /**
     * Requests ask the server for enough proxies to bring the described count up to this number.
     */
    private static final int TARGET_PROXY_COUNT = 5;
    /**
     * Once this many described proxies exist, requests and the monitor stop, so a set one short of
     * the target counts as enough.
     */
    private static final int SATISFIED_PROXY_COUNT = 4;
    /**
     * Holds every proxy client, local or external; loops and check-then-act sequences lock on this
     * list as well.
     */
    private final List<PeerNodeClient> proxyClients = Collections.synchronizedList(new ArrayList<PeerNodeClient>());    // PeerNodeClient
    /**
     * Only proxies added with a description get an entry here, so a client without one is treated
     * as a local network proxy.
     */
    private Hashtable<Integer, ProxyDescription> proxyDescriptions = new Hashtable<Integer, ProxyDescription>();        // Integer uid, ProxyDescription pd
    private QnextServerCore owner = null;
    private ExternalProxyBlockList blockList = null;
    private BackgroundTask monitorTask = null;
    private long lastFetchTime = 0;
    /**
     * Lets only one server request run at a time; later callers return instead of waiting.
     */
    private LockObject fetchLock = new LockObject();

    public ProxyManager(QnextServerCore owner) {
        this.owner = owner;
        blockList = new ExternalProxyBlockList(owner);
    }

    public boolean hasDescription(int uid) {
        return proxyDescriptions.containsKey(uid);
    }

    public int descriptionCount() {
        return proxyDescriptions.size();
    }

    public int clientCount() {
        return proxyClients.size();
    }

    /**
     * True only for a proxy client that has no server description.
     */
    public boolean isLocalProxy(int uid) {
        synchronized (proxyClients) {
            return findClient(uid) != null && !hasDescription(uid);
        }
    }

    /**
     * A count difference means at least one client has no description, so a local network proxy is
     * present.
     */
    private boolean hasDescriptionMismatch() {
        synchronized (proxyClients) {
            return descriptionCount() != proxyClients.size();
        }
    }

    /**
     * Looks only at described proxies whose type is 1 and checks their online state through the
     * node tree, not the proxy client record.
     */
    private boolean hasOnlineSuperProxy() {
        synchronized (proxyClients) {
            // Iterate through description entries
            for (Enumeration<Integer> e = proxyDescriptions.keys(); e.hasMoreElements();) {
                int uid = e.nextElement().intValue();

                // Check for super proxies
                ProxyDescription pd = proxyDescriptions.get(new Integer(uid));
                if (pd.proxyType == 1) {

                    // Check our online state
                    PeerNodeClient pnc = (PeerNodeClient) owner.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
                    if (pnc != null && pnc.isOnline()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Each proxy appears as {E or L:node count:state-uid}, for example a described uid 123 found
     * in two online nodes logs "{E:2:online-123}"; E marks a description, L a local proxy, and
     * state is "unknown" when no node has the uid.
     */
    public void logProxyList() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Proxy list: ");
        NodeTreeManager ntm = owner.getAccountManager().getCurrentEntry().getPeers();
        synchronized (proxyClients) {
            for (int i = 0; i < proxyClients.size(); i++) {
                // build indicator string
                int uid = proxyClients.get(i).getUID();
                ArrayList nodes = ntm.getNodesByUid(uid);
                // The state comes from the first node found for the uid.
                PeerNodeClient pnc = (nodes.size() == 0 ? null : (PeerNodeClient) nodes.get(0));
                String nodeState = (pnc == null ? "unknown" : pnc.isOnline() ? "online" : "offline");
                buffer.append((hasDescription(uid) ? "{E" : "{L") + ":" + nodes.size() + ":" + nodeState + "-" + uid + "} ");
            }
        }
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, buffer.toString());
    }

    /**
     * Copies the uids under the list lock so the array length matches the list at that moment.
     */
    public int[] getProxyUids() {
        synchronized (proxyClients) {
            int[] uids = new int[proxyClients.size()];
            for (int i = 0; i < proxyClients.size(); i++) {
                uids[i] = proxyClients.get(i).getUID();
            }
            return uids;
        }
    }

    public PeerNodeClient findClient(int uid) {
        synchronized (proxyClients) {
            for (int i = 0; i < proxyClients.size(); i++) {
                PeerNodeClient pnc = proxyClients.get(i);
                if (pnc.getUID() == uid) {
                    return pnc;
                }
            }
            return null;
        }
    }

    /**
     * Nodes sitting directly under the proxies node are skipped, so a proxy is visible only if the
     * same uid also sits under the anonymous node or somewhere below the friends node.
     */
    public boolean isVisibleInTree(int uid) {
        NodeTreeManager ntm = owner.getAccountManager().getCurrentEntry().getPeers();

        // Look up node in node table
        ArrayList nodes = ntm.getNodesByUid(uid);
        for (int i = 0; i < nodes.size(); i++) {
            // Check parent node
            PeerNode pn = (PeerNode) nodes.get(i);
            if (pn.getParent() == ntm.getProxiesNode()) {
                continue;
            }
            if (pn.getParent() == ntm.getAnonymousNode() || pn.isAncestor(ntm.getFriendsNode())) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, "Peer " + DebugStrings.describeUid(uid) + ", child node of " + pn.getParent().getName() + ", requesting to be shown");
                return true;
            }
        }
        return false;
    }

    /**
     * Uids that are not proxy clients are never hidden; a proxy is hidden unless the same peer
     * also appears as a visible contact.
     */
    public boolean isHidden(int uid) {
        // Check client status
        if (findClient(uid) == null) {
            return false;
        }

        // Check clients aggregated by uid
        return !isVisibleInTree(uid);
    }

    /**
     * A missing property defaults to "false", which enables use; any value other than "false" in
     * any case, such as "true" or "yes", disables it.
     */
    private boolean isProxyUseEnabled() {
        return AppProperties.getProperty("disable_proxy_use", "false").equalsIgnoreCase("false");
    }

    /**
     * Defaults to 20; negative values clamp to 0 and values that fail to parse fall back to 20.
     */
    public int getMaxProxies() {
        String mp = AppProperties.getProperty("max_proxies", Integer.toString(20));
        try {
            return Math.max(0, Integer.parseInt(mp));
        } catch (Exception e) {
            return 20;
        }
    }

    /**
     * Returns false for a non-positive uid, our own uid, a banned uid, or a described proxy once
     * the description limit is reached; local proxies (null description) are not counted against
     * that limit. An already present client is not recreated but still gets its description info
     * applied.
     */
    public boolean addProxy(int uid, ProxyDescription description, boolean connectNow) {
        synchronized (proxyClients) {
            // Set only when a new client is created with a description, so existing proxies are
            // never reconnected from here.
            boolean doConnect = false;

            // Validity checks
            if (uid <= 0) {
                return false;
            }
            if (uid == owner.getActiveUid()) {
                return false;
            }
            if (owner.getAccountManager().getCurrentEntry().getBanned().findBan(uid) != null) {
                return false;
            }
            if (description != null && descriptionCount() >= getMaxProxies()) {
                return false;
            }

            // Retrieve node tree
            NodeTreeManager ntm = owner.getAccountManager().getCurrentEntry().getPeers();

            // Retrieve/create peer node client
            PeerNodeClient pnc = findClient(uid);
            if (pnc == null) {
                // Log proxy creation
                if (description != null) {
                    if (description.proxyType == 1) {
                        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Creating super proxy: " + DebugStrings.describeUid(uid) + " " + DebugStrings.describeIp(description.ip));
                    } else {
                        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Creating external proxy: " + DebugStrings.describeUid(uid) + " " + DebugStrings.describeIp(description.ip));
                    }
                } else {
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Creating local network proxy: " + DebugStrings.describeUid(uid));
                }

                // Create peer record
                pnc = (PeerNodeClient) ntm.createNode("Proxy", uid, 66, false);
                proxyClients.add(pnc);

                // Add peer to update list and connect
                if (description != null) {
                    pnc.setName(description.name);
                    
                    String ip = description.ip;
                    if (ip.indexOf(':') < 0) {
                        ip += ":" + ip;
                    }
                    
                    pnc.setIP(ip);
                    pnc.setConnectAttributes(description.attributes);
                    // Described proxies are marked for removal when a connection attempt fails.
                    pnc.setRemoveOnConnectionFailure(true);
                    proxyDescriptions.put(uid, description);
                    doConnect = connectNow;
                }

                // Register proxy with node tree
                ntm.addChild(ntm.getProxiesNode(), pnc);
                logProxyList();
            }

            // Update description info
            if (description != null) {
                pnc.setSuperProxy(description.proxyType == 1);
                // The online check uses whatever node the tree returns for this uid, which may be
                // a contact node sharing the uid rather than the proxy client.
                PeerNodeClient actual = (PeerNodeClient) ntm.findNodeByUid(uid);
                if (actual.isOnline()) {
                    // Hands an online proxy's address to the proxy connection so it joins the
                    // active proxy set.
                    owner.getProxyConnection().addProxy(uid, actual.getIP());
                }
            }

            // Perform connection request operation
            if (doConnect && !pnc.isOnline()) {
                owner.requestConnectionNoThread(pnc, 3, 0);
            }
            return true;
        }
    }

    /**
     * The client is removed under the list lock, while the blocking and the follow-up request
     * happen after the lock is released.
     */
    public void removeProxy(int uid) {
        PeerNodeClient pnc = null;
        synchronized (proxyClients) {
            // Check for active client
            pnc = findClient(uid);
            if (pnc != null) {
                // Remove from node tree; the peer's threads are shut down only when no other node
                // (a contact's) shares them
                NodeTreeManager ntm = owner.getAccountManager().getCurrentEntry().getPeers();
                // The last argument is true only when this is the only node for the uid.
                ntm.removeChild(pnc.getParent(), pnc, ntm.getNodesByUid(uid).size() == 1);

                // Log proxy destruction
                if (hasDescription(uid)) {
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Destroying external proxy: " + DebugStrings.describeUid(uid));
                } else {
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Destroying local network proxy: " + DebugStrings.describeUid(uid));
                }

                // Remove from active list
                pnc.setSuperProxy(false);
                proxyClients.remove(pnc);
                proxyDescriptions.remove(new Integer(uid));
                logProxyList();
            }
        }

        // Update external proxy list if a proxy was removed
        if (pnc != null) {
            if (owner.isDirectAllowed()) {
                // Block reassignment
                blockList.blockProxy(uid);

                // Check if we need to request more proxies
                new BackgroundTask("Update External Proxies", true) {
                    public void performTask() {
                        updateExternalProxies(true);
                    }
                }.start();
            }
        }
    }

    /**
     * Rejects uids already held as clients or banned; the block list applies only to non-super
     * proxies.
     */
    private boolean canAddProxy(int uid, boolean superProxy) {
        // Check for active client
        if (findClient(uid) != null) {
            return false;
        }

        // Prohibit going direct to an ignored client
        if (owner.getAccountManager().getCurrentEntry().getBanned().findBan(uid) != null) {
            return false;
        }

        // Super proxies bypass the block list
        if (!superProxy && blockList.isBlocked(uid)) {
            return false;
        }
        return true;
    }

    /**
     * The inverse of the block check: picks only blocked uids not already held, as a fallback
     * source when too few proxies were added.
     */
    private boolean canAssign(int uid) {
        // Check for active client
        if (findClient(uid) != null) {
            return false;
        }

        // Attempt to select from blocked proxies
        if (blockList.isBlocked(uid)) {
            return true;
        }
        return false;
    }

    /**
     * Gives up without waiting when direct connections are not allowed, enough proxies are held,
     * the client is initializing, a local or online super proxy exists, use is disabled, or
     * another request holds the lock.
     */
    public void updateExternalProxies(boolean autoConnect) {
        // Report calls on the event dispatch thread
        if (autoConnect && SwingUtilities.isEventDispatchThread()) {
            Toolbox.reportException("updateExternalProxies on event thread");
        }

        // Check preconditions
        if (!owner.isDirectAllowed()) {
            return;
        } else if (descriptionCount() >= SATISFIED_PROXY_COUNT) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Requesting server assigned proxies blocked: proxy requirements fulfilled");
            return;
        } else if (owner.isInitializing()) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Requesting server assigned proxies blocked: client is closing");
            return;
        } else if (hasDescriptionMismatch()) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Requesting server assigned proxies blocked: local proxy detected");
            return;
        } else if (!isProxyUseEnabled()) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Requesting server assigned proxies blocked: proxy use disabled");
            return;
        } else if (hasOnlineSuperProxy()) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Requesting server assigned proxies blocked: super proxy detected");
            return;
        } else if (fetchLock.isLocked()) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Requesting server assigned proxies blocked: request already being processed");
            return;
        }
        fetchLock.waitForLock();
        try {
            // Purge expired entries
            blockList.purgeExpired();

            // Skip the request if the last one was recent
            if (System.currentTimeMillis() - lastFetchTime < REFRESH_INTERVAL_MS) {
                // Start monitor if necessary
                startMonitor();
                return;
            }

            // Catch throwables inside the lock so we can release
            ProxyDescription pd[];
            // For example, with 2 described proxies this asks for 3; it never goes below zero.
            int desired = Math.max(TARGET_PROXY_COUNT - descriptionCount(), 0);

            // Log current proxies
            logProxyList();
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Requesting " + desired + " server assigned proxies ");

            // Send request to server
            Account account = owner.getAccountManager().getCurrentEntry();
            ServerResponse sr = owner.serverLayer.getProxies(account.getUid(), account.getSessionId(), account.getPrivateId(), desired);

            // Check response state
            boolean result = (sr.getErrorCode() == ErrorCodes.OPERATION_COMPLETED);
            if (result == false) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Request for server assigned proxies failed: " + sr.getErrorString());
            }

            // Process return data
            if (result) {
                try {
                    pd = (ProxyDescription[]) sr.getServerData();
                    lastFetchTime = System.currentTimeMillis();

                    // Log proxies
                    StringBuffer s = new StringBuffer();
                    s.append("Server assigned proxy list: " + pd.length + " potential entries\n");
                    for (int i = 0; i < pd.length; i++) {
                        s.append("\t" + pd[i].name + "(" + pd[i].UID + "): " + pd[i].ip);
                        if (findClient(pd[i].UID) != null) {
                            s.append(" (already exists)");
                        } else {
                            if (!canAddProxy(pd[i].UID, pd[i].proxyType == 1)) {
                                s.append(" (client blocked or banned)");
                            } else if (pd[i].proxyType == 1) {
                                s.append(" (super)");
                            } else {
                                s.append(" (valid)");
                            }
                        }
                        s.append("\n");
                    }
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, s.toString());

                    // Invalidate blocked proxies
                    // Throw out regular proxies in presence of super proxies
                    int superProxies = 0;
                    int validProxies = 0;
                    // Entries that cannot be added become null; for example, among four entries
                    // with one banned, one super and two regular, validProxies is 3 and
                    // superProxies 1.
                    for (int i = 0; i < pd.length; i++) {
                        if (canAddProxy(pd[i].UID, pd[i].proxyType == 1)) {
                            validProxies++;
                            if (pd[i].proxyType == 1) {
                                superProxies++;
                            }
                        } else {
                            pd[i] = null;
                        }
                    }
                    // When any super proxy is offered, regular ones are discarded, so in that
                    // example only the super proxy remains and validProxies drops to 1.
                    if (superProxies > 0) {
                        for (int i = 0; i < pd.length; i++) {
                            if (pd[i] != null && pd[i].proxyType != 1) {
                                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Disqualifying regular external proxy: " + DebugStrings.describeUid(pd[i].UID));
                                pd[i] = null;
                            }
                        }
                        validProxies = superProxies;
                    }

                    // Extract valid proxies
                    ProxyDescription[] proxies = new ProxyDescription[validProxies];
                    int index = 0;
                    for (int i = 0; i < pd.length; i++) {
                        if (pd[i] != null) {
                            proxies[index++] = pd[i];
                        }
                    }

                    // Add to list
                    for (int i = 0; i < proxies.length; i++) {
                        // Checked again because each addProxy call changes the client list.
                        if (canAddProxy(proxies[i].UID, proxies[i].proxyType == 1)) {
                            addProxy(proxies[i].UID, proxies[i], autoConnect);
                        }
                    }

                    // Add from block list (if necessary)
                    if (descriptionCount() < SATISFIED_PROXY_COUNT) {
                        for (int i = 0; i < proxies.length; i++) {
                            if (canAssign(proxies[i].UID)) {
                                blockList.unblockProxy(proxies[i].UID);
                                addProxy(proxies[i].UID, proxies[i], autoConnect);
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } finally {
            fetchLock.releaseLock();

            // Background-loop until we have acceptable count
            if (descriptionCount() < SATISFIED_PROXY_COUNT) {
                startMonitor();
            }
        }
    }

    /**
     * Synchronized on the manager so only one monitor task is created at a time.
     */
    private synchronized void startMonitor() {
        if (monitorTask != null) {
            return;
        }
        monitorTask = new BackgroundTask("Local Proxy Monitor", true) {
            public void performTask() {
                // Stops once enough described proxies exist or a local or online super proxy
                // appears, the same conditions that block updateExternalProxies.
                while (descriptionCount() < SATISFIED_PROXY_COUNT && !hasDescriptionMismatch() && !hasOnlineSuperProxy()) {
                    // Waits on the task object itself, so each pass sleeps the refresh interval
                    // before requesting again.
                    synchronized (this) {
                        try {
                            wait(REFRESH_INTERVAL_MS);
                        } catch (InterruptedException e) {
                        }
                    }
                    updateExternalProxies(true);
                }
                // Cleared so a later startMonitor call can create a new monitor.
                monitorTask = null;
            }
        };
        monitorTask.start();
    }

    /**
     * Runs on a background task, sending a character message over the active thread of each node
     * the filter returns; nodes without an active thread are skipped.
     */
    public void refreshProxyIps() {
        new BackgroundTask("Refresh Proxy IP", true) {
            public void performTask() {
                // Retrieve peer nodes
                ArrayList onlineNodes = owner.getAccountManager().getCurrentEntry().getPeers().getFilteredNodes(true, true, false, true, false, false, false);

                // Perform refresh
                for (int i = 0; i < onlineNodes.size(); i++) {
                    PeerNode pn = (PeerNode) onlineNodes.get(i);
                    PeerThread pt = pn.threads.getActiveThread();
                    if (pt != null) {
                        pt.sendCharacterMessage();
                    }
                }
            }
        }.start();
    }
}
