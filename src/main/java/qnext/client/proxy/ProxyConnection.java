package qnext.client.proxy;

import com.zalrelix.utility.BackgroundTask;

import java.util.ArrayList;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNodeClient;

public final class ProxyConnection {
    public static final int STATE_OPEN = 0;
    public static final int STATE_OPEN_PROXY = 1;
    public static final int STATE_PROXY = 2;
    public static final int STATE_CLOSED = 3;
    private ProxyEntryList proxyPool;
    private QnextServerCore owner = null;
    private ProxyUpdater proxySetApplier = null;
    private PeerThreadList proxyRegistry = new PeerThreadList();
    private ProxyRetryDelay pendingRegistry = new ProxyRetryDelay();
    private ProxyCallbackThread callbackTracker = null;
    private ProxyResetTracker proxyNotifier = new ProxyResetTracker();

    public ProxyConnection(QnextServerCore parent) {
        owner = parent;
        proxyPool = new ProxyEntryList(parent);
        callbackTracker = new ProxyCallbackThread(owner.utilityThreads);
        proxySetApplier = new ProxyUpdater(parent);
    }

    public PeerThreadList getProxyRegistry() {
        return proxyRegistry;
    }

    public ProxyRetryDelay getPendingRegistry() {
        return pendingRegistry;
    } 
    
    public ProxyCallbackThread getCallbackTracker() {
        return callbackTracker;
    }
    
    public ProxyResetTracker getProxyNotifier() {
        return proxyNotifier;
    }

    public boolean hasProxies() {
        return proxyPool.size() > 0;
    }

    /**
     * Retrieves current connection state
     */
    public int currentState() {
        if (!owner.isProxyRequired()) {
            // Check policy port
            if (owner.getNetworkPolicy().getTcpPort() == 443) {
                return STATE_OPEN;
            }
            return STATE_OPEN_PROXY;
        } else if (proxyPool.size() > 0) {
            return STATE_PROXY;
        }
        return STATE_CLOSED;
    }

    /**
     * Performs state transition actions
     */
    public void applyState() {
        // Apply state actions
        if (owner.skin != null) {
            switch (currentState()) {
                case STATE_OPEN:
                    owner.skin.performStateAction("Connection=open");
                    break;
                case STATE_OPEN_PROXY:
                    owner.skin.performStateAction("Connection=open.proxy");
                    break;
                case STATE_PROXY:
                    owner.skin.performStateAction("Connection=proxy");
                    break;
                case STATE_CLOSED:
                    owner.skin.performStateAction("Connection=close");
                    break;
            }
        }

        // Inform GUI of connection status
        owner.qnextApp.updateStatus();
    }

    /**
     * Builds saved local proxy address
     */
    public String buildProxyAddress() {
        String address = owner.getActiveClient().getIP();

        // Don't attempt to save list if we don't have direct access
        if (!owner.isDirectAllowed()) {
            return address;
        }

        // Append proxies as a chain string
        if (!address.endsWith(":")) {
            address += ":";
        }

        // Derive local ips from proxy list
        ArrayList localProxies = proxyPool.getLocalIpChain();
        for (int i = 0; i < localProxies.size(); i++) {
            address += (String) localProxies.get(i) + ":";
        }

        // Remove final ":"
        return address.substring(0, address.length() - 1);
    }

    /**
     * Moves the pair at index and index + 1 to the front. It removes both from the caller's list
     * and returns a new list.
     */
    private ArrayList<String> promotePair(ArrayList<String> proxies, int index) {
        String local = proxies.get(index);
        String server = proxies.get(index + 1);
        proxies.remove(local);
        proxies.remove(server);
        ArrayList ordered = new ArrayList();
        ordered.add(local);
        ordered.add(server);
        for (int i = 0; i < proxies.size(); i++) {
            ordered.add(proxies.get(i));
        }
        return ordered;
    }

    /**
     * Expects local/server pairs, so the list length must be even. A pair whose server address is
     * on the local subnet wins over one found in the pool.
     */
    private ArrayList promoteSuperProxy(ArrayList<String> proxies) {
        // Check for super proxy assigned to our local network segment
        for (int i = 0; i < proxies.size(); i += 2) {
            // Check server connection entry
            String serverIp = proxies.get(i + 1);
            if (owner.isLocalSubnet(serverIp) == 1) {
                return promotePair(proxies, i);
            }
        }

        // Check for an online super proxy
        for (int i = 0; i < proxies.size(); i += 2) {
            // Check template proxy entries
            String entry = proxies.get(i + 1);
            if (proxyPool.containsProxy(entry)) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy list changed: Designated super proxy: " + DebugStrings.describeIp(entry));
                return promotePair(proxies, i);
            }
        }

        // No super proxies found
        return proxies;
    }

    /**
     * Order: apply the set, log it, run state actions, refresh peer IPs, and only then request
     * assigned proxies if none exist yet.
     */
    private void applyProxyList() {
        ArrayList proxies = promoteSuperProxy(proxyPool.getLocalIpChain());

        // Change proxy set
        proxySetApplier.scheduleUpdate(proxies);

        // Dump out full proxy address list
        StringBuffer log = new StringBuffer();
        log.append("Proxy set to: ");
        for (int i = 0; i < proxyPool.size(); i++) {
            log.append(" \t" + proxyPool.getEntry(i));
        }
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, log.toString());
        owner.getProxyManager().logProxyList();

        // Perform transition actions
        applyState();

        // Refresh online ips of active peers
        owner.getProxyManager().refreshProxyIps();

        // Request assigned proxies if we have no proxy clients
        if (owner.getProxyManager().clientCount() == 0) {
            new BackgroundTask("Update External Proxies", true) {
                public void performTask() {
                    owner.getProxyManager().updateExternalProxies(true);
                }
            }.start();
        }
    }

    /**
     * Works on a snapshot of the entries, because each removeProxy call changes the pool and
     * reapplies the list. A node whose IP differs from the entry's IP is treated as invalid.
     */
    public synchronized void removeNodelessProxies() {
        // Repeat proxy check for all open proxies
        ProxyEntry[] entries = proxyPool.getEntries();
        for (int i = 0; i < entries.length; i++) {
            // Retrieve client, remove proxy if not present, offline or with a mismatched ip
            PeerNodeClient pnc = (PeerNodeClient) owner.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(entries[i].getUid());
            if (pnc == null) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Removing nodeless proxy: " + entries[i]);
                removeProxy(entries[i].getUid());
            } else if (!pnc.isOnline() || !pnc.getIP().equals(entries[i].getAddress())) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Removing offline or invalid proxy: " + entries[i]);
                removeProxy(entries[i].getUid());
            }
        }
    }

    /**
     * Ignored while initializing or when direct connections are not allowed. The list is reapplied
     * only if an entry was actually removed.
     */
    public synchronized void removeProxy(int uid) {
        if (owner.isInitializing()) {
            return;
        }

        // Ensure we are in a mode supporting direct connections
        if (!owner.isDirectAllowed()) {
            return;
        }

        // Check for peer presence
        if (proxyPool.removeEntry(uid)) {
            applyProxyList();
        }
    }

    public synchronized void addProxy(int uid, String address) {
        if (owner.isInitializing()) {
            return;
        }

        // Ensure we are in a mode supporting direct connections
        if (!owner.isDirectAllowed()) {
            return;
        }

        // Ignore offline addresses
        if (address.indexOf("0.0.0.0") >= 0) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Attempt to add offline proxy detected and ignored");
            return;
        }

        // Ignore invalid addresses
        if (address.startsWith(":")) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Poorly formed proxy: " + DebugStrings.describeIp(address));
            return;
        }

        // Ignore missing entries
        if (address.length() < 15) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Poorly formed proxy: " + DebugStrings.describeIp(address));
            return;
        }

        // Add to proxy list
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Adding proxy: " + DebugStrings.describeIp(address));
        // Captured before addEntry changes the size, so connectAll runs only when the pool goes
        // from empty to one entry.
        boolean wasEmpty = (proxyPool.size() == 0);
        if (proxyPool.addEntry(uid, address)) {
            applyProxyList();

            // If we were empty, we need to connect all peers
            if (wasEmpty && owner.isNetworkStarted()) {
                owner.connectAll(false, 3, true);
            }
        }
    }
}
