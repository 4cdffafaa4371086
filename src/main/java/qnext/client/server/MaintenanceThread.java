package qnext.client.server;

import java.util.logging.Level;

import qnext.client.PeerConstants;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.parser.PeerData;
import qnext.client.server.storage.Configuration;
import qnext.client.user.Account;

/**
 * Daemon thread that performs periodic maintenance for the server: shutting
 * down threads left in limbo or unclaimed, switching to away when idle,
 * logging memory use and running other periodic tasks.
 */

public class MaintenanceThread extends Thread {

    /** Period between background maintenance checks. */

    private static final int POLL_INTERVAL_MS = 5000;

    /** Grace period (not currently used). */

    private static final int SHUTDOWN_GRACE_MS = 30000;

    /** Age after which an unclaimed thread is shut down. */

    private static final int UNCLAIMED_TIMEOUT_MS = 60000;

    /** Milliseconds per minute; the idle time is configured in minutes. */

    private static final int MILLIS_PER_MINUTE = 60000;

    /** Interval for the periodic sweep. */

    private static final int GC_INTERVAL_MS = 300000;

    /** Interval for cleanup tasks. */

    private static final int CLEANUP_INTERVAL_MS = 30000;

    /** Age after which a thread in limbo is shut down. */

    private static final int LIMBO_TIMEOUT_MS = 30000;

    /** Owner. */

    private QnextServerCore server;

    /** Keep running while true. */

    private boolean running = true;


	/** Time the status refresh was last performed. */

	private long lastStatusTime = 0;
	
    /** Time the periodic sweep was last performed. */
    
    private long lastSweepTime = 0;
    
    /** Time the cleanup was last performed. */
    
    private long lastCleanupTime = 0;

    /** Time configuration changes were last checked. */

    private long lastConfigTime = 0;

    /** Time the next server pulse is due; the logon sent the first one. */

    private long nextPulseTime = System.currentTimeMillis() + MILLIS_PER_MINUTE;

    /**
     * Create the maintenance thread.
     * 
     * @param host
     *            Boss.
     */
    public MaintenanceThread(QnextServerCore host) {
        super(host.utilityThreads, "System Maintenance");
        this.server = host;
        this.setDaemon(true);
    }

    /**
     * Shut down the thread and don't return until completed.
     */
    public synchronized void shutdown() {
        if (this.running) {
            this.running = false;
            this.notifyAll();

            while (this.isAlive()) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Log the maximum, total and free memory in KB.
     */
    private void logMemoryUsage() {
        DebugLoggers
                .getLogger(LogCategory.MEMORY)
                .log(
                        Level.INFO,
                        "Memory - " + "Max: "
                                + (Runtime.getRuntime().maxMemory() / 1024)
                                + " " + "Total: "
                                + (Runtime.getRuntime().totalMemory() / 1024)
                                + " " + "Free: "
                                + (Runtime.getRuntime().freeMemory() / 1024));
    }

    /**
     * Abort threads with a PeerData parser that have been connected too long
     * without being renamed.
     * 
     * @param threads
     *            List of threads to check.
     */
    private void checkUnclaimedThreads(Object[] threads) {
        for (int i = 0; i < threads.length; i++) {
            PeerThread pt = (PeerThread) threads[i];

            if (!(pt.getDataParser() instanceof PeerData)) continue;

            if (pt.getConnectTime() > 0) {
                long diff = System.currentTimeMillis() - pt.getConnectTime();

                if (diff > UNCLAIMED_TIMEOUT_MS && !pt.isRenamed()) {
                    DebugLoggers.getLogger(LogCategory.CONNECT).log(
                            Level.INFO,
                            "Background maintenance ordered unclaimed thread "
                                    + "shutdown: " + pt);

                    pt.abort();
                }
            }
        }
    }

    /**
     * Abort threads in zone 0 that have stayed in limbo too long, then check
     * zones 1 and 2 for unclaimed threads.
     */
    private void checkLimboThreads() {
        ZoneManager zm = this.server.connectionManager.getPeerNodes();
        if (zm == null) return;

        ZoneNode zn = zm.findById(PeerConstants.ZONEID_LIMBO);
        if (zn == null) return;

        Object[] threads = zn.getItems();
        for (int i = 0; i < threads.length; i++) {
            PeerThread pt = (PeerThread) threads[i];

            if (!(pt.getDataParser() instanceof PeerData)
                    && (pt.getDataParser() != null)) {
                continue;
            }

            // Do not disconnect threads that have a proxy attached.

            if (pt.getProxyThread() != null) {
                continue;
            }

            if (pt.getStartTime() > 0) {
                long diff = System.currentTimeMillis() - pt.getStartTime();

                if (diff > LIMBO_TIMEOUT_MS) {
                    DebugLoggers
                            .getLogger(LogCategory.CONNECT)
                            .log(
                                    Level.INFO,
                                    "Background maintenance ordered (limbo) thread "
                                            + "shutdown: " + pt
                                            + " \t"
                                            + "Initiator="
                                            + pt.isInitiator()
                                            + " \t"
                                            + (pt.getDataParser() instanceof PeerData ? "Connection status: "
                                                    + ((PeerData) pt
                                                            .getDataParser())
                                                            .getState()
                                                    : "Parser: "
                                                            + pt.getDataParser()));

                    if (this.server.connectionOverseer.banWithDuration(pt, pt.isInitiator(), 8)) {
                        pt.scrubIp(pt.getExpectedUid(), false);
                    }

                    pt.abort();
                }
            }
        }

        zn = zm.findById(PeerConstants.ZONEID_KNOWNPEERS);
        if (zn == null) return;

        this.checkUnclaimedThreads(zn.getItems());

        zn = zm.findById(PeerConstants.ZONEID_UNKNOWNPEERS);
        if (zn == null) return;

        this.checkUnclaimedThreads(zn.getItems());
    }

    /**
     * Switch to away when the user has been idle longer than the configured
     * idle time.
     */

    private void checkIdleAway() {
        int idleMillis = (int) (System.currentTimeMillis() - this.server.qnextApp.getLastEventTime());
        int idleLimitMillis = this.server.getAccountManager().getCurrentEntry().getIdleTime() * MILLIS_PER_MINUTE;

        // An idle time of zero disables the automatic away.

        if (idleLimitMillis == 0) {
            return;
        }

        if (idleLimitMillis < idleMillis
                && this.server.getAccountManager().getCurrentEntry().getStatus() == Account.STATUS_ONLINE) {
            this.server.qnextApp.setEventLatchSetAway(true);
            this.server.qnextApp.setStatus(Account.STATUS_AWAY);
        }
    }
    
    /**
     * Perform the status refresh once a minute.
     */
    
    private void refreshStatus() {
        long now = System.currentTimeMillis();
        if (now - this.lastStatusTime > MILLIS_PER_MINUTE) {
            this.server.getProxyConnection().applyState();
            this.lastStatusTime = System.currentTimeMillis();            
        }       
    }

    /**
     * Perform the periodic sweep every five minutes.
     */
    
    private void runPeriodicSweep() {
        long now = System.currentTimeMillis();
        if (now - this.lastSweepTime > GC_INTERVAL_MS) {
            
            this.server.getRequestQueue().removeExpired();
           
            // Update time of last services.
            this.lastSweepTime = System.currentTimeMillis();            
        }
    }
    
    /**
     * Perform the cleanup every 30 seconds.
     */
    
    private void cleanupConnections() {
        long now = System.currentTimeMillis();
        if (now - this.lastCleanupTime > CLEANUP_INTERVAL_MS) {
            this.server.getPersistStore().save();
            this.lastCleanupTime = System.currentTimeMillis();            
        }
    }
    
    /**
     * Periodically compare the current account configuration with the
     * monitor's, and update the monitor if it changed.
     */

    private void updateConfiguration() {
        long now = System.currentTimeMillis();
        if (now - this.lastConfigTime > CLEANUP_INTERVAL_MS) {
            Account ma = this.server.getAccountManager().getCurrentEntry();
            if (ma != null) {
                Configuration c = new Configuration(this.server, ma);

                if (this.server.getConfigSyncManager()
                        .isConfigurationChanged(c)) {
                    this.server.getConfigSyncManager().updateConfiguration(false);
                }
            }
            this.lastConfigTime = System.currentTimeMillis();
            }
        }

    /**
     * Send the server pulse when it is due: it refreshes the addresses of the
     * offline peers and connects to those that came online. The server gives
     * the seconds to the next pulse; a failed pulse is tried again in a minute.
     */

    private void sendPulse() {
        long now = System.currentTimeMillis();
        if (now >= this.nextPulseTime) {
            int seconds = this.server.getPendingStore().sendPulse(true);
            this.nextPulseTime = System.currentTimeMillis()
                    + (seconds > 0 ? seconds * 1000L : MILLIS_PER_MINUTE);
        }
    }

    /**
     * Perform the tasks that are required of the maintenance thread.
     */
    
    private void runMaintenance() {
        this.checkIdleAway();
        this.logMemoryUsage();
        this.checkLimboThreads();
        this.refreshStatus();
        this.runPeriodicSweep();
        this.cleanupConnections();
        this.updateConfiguration();  
        this.sendPulse();
    }

    /**
     * Every poll interval, run the maintenance tasks while the peer network
     * is online, until shut down.
     */
    @Override
    public synchronized void run() {
        try {
            while (this.running) {
                try {
                    this.wait(POLL_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                }

                if (!this.running) continue;

                try {

                    if (this.server.isPeerOnline(this.server
                            .getNetworkPolicy().getTcpPort())) {
                        this.runMaintenance();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } finally {
            this.notifyAll();
        }

    }

}
