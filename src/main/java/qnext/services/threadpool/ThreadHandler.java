package qnext.services.threadpool;

import java.util.ArrayList;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * It creates thread assets on demand and garbage collects idle ones over
 * a period set at construction.
 *
 * Stores its thread assets in an ArrayList.
 */
public final class ThreadHandler extends Thread implements PeerRequest.RequestCallback, PeerThread.ShutDown {
    /** the id used to look up the peer node for new assets */
    private int poolId;
    /** the pooled thread assets */
    private ArrayList<ThreadAsset> assets = new ArrayList<>();

    private QnextServerCore server;
    /** time allowed between jobs before an asset is returned to the pool */
    private long idleTimeout;

    private boolean closed = false;


    /**
     * @param idleTimeout time allowed between jobs before an asset is returned to the pool
     */
    public ThreadHandler(QnextServerCore server, int poolId, long idleTimeout) {
        super(server.utilityThreads, "Qnext Thread Pool: " + poolId);

        this.server = server;
        this.poolId = poolId;
        this.idleTimeout = idleTimeout;

        // Daemon, so the idle scan alone never keeps the JVM running.
        this.setDaemon(true);
    }

    /**
     * Registers the connecting PeerThread as an asset.
     *
     * A ThreadConnector is passed to the listener.
     */
    public void connectCallback(PeerRequest request, boolean success) {
        // Slot 0 holds the listener that allocate stored with the request.
        ThreadListener listener = (ThreadListener) request.getParams()[0];

        if (success) {
            // create asset
            synchronized (this) {
                this.assets.add(new ThreadAsset(this, request));
                if (this.server.hasDebugToken("threadpool"))
                    System.out.println("Thread pool asset allocated: " + this.assets.size() + " remaining");
                // Wakes the scan loop, which waits with no timeout while the pool is empty.
                this.notifyAll();
            }
        }
        // callback
        listener.connectCallback(new ThreadConnector(request), success);
    }

    // a pooled thread has shut down, drop its asset
    public synchronized void threadShutDownCallback(PeerThread thread) {
        ThreadAsset asset = this.findAsset(thread);
        if (asset != null) {
            asset.inUse = false;
            this.assets.remove(asset);
            if (this.server.hasDebugToken("threadpool"))
                System.out.println("Thread pool asset (shutdown) removed: " + this.assets.size() + " remaining");
        }
    }

    /**
     * Aborts all assets and stops the idle scan.
     */
    public void close() {
        // I know this isn't entirely thread safe
        this.closed = true;

        synchronized (this) {
            for (int i = 0; i < this.assets.size(); i++)
                this.assets.get(i).thread.abort();
            this.notifyAll();
        }
    }

    /**
     * Returns an asset to the pool.
     */
    public void release(PeerThread thread) {
        ThreadAsset asset = this.findAsset(thread);
        if (asset != null) {
            synchronized (this) {
                // lastUsed is stamped on release, so the idle timeout counts from the end of the
                // last job.
                asset.lastUsed = System.currentTimeMillis();
                asset.inUse = false;
            }
        }
        else if (thread != null) {
            // it should be an asset
            thread.abort();
        }
    }

    /**
     * Removes an asset from the pool and aborts its thread.
     */
    public void kill(PeerThread thread) {
        ThreadAsset asset = this.findAsset(thread);
        if (asset != null) {
            synchronized (this) {
                this.assets.remove(asset);
                if (this.server.hasDebugToken("threadpool"))
                    System.out.println("Thread pool asset (kill) removed: " + this.assets.size() + " remaining");
            }
        }
        // The thread is aborted even when it was not a pooled asset.
        if (thread != null)
            thread.abort();
    }

    /**
     * Returns true if this.closed is false at the end.
     */
    public boolean allocate(ThreadListener listener) {
        // When closed, the listener is never called and false is returned.
        if (!this.closed) {
            ThreadAsset asset = this.takeIdleAsset();

            if (asset == null) {
                // create new asset
                PeerNode node = this.server.getAccountManager().getCurrentEntry().getPeers().getNode(this.poolId);
                PeerRequest request = this.server.getRequestQueue().createRequest(3);
                request.setCallback(this);
                request.setParams(new Object[]{listener});
                // The listener is called later, from connectCallback, once the connection succeeds
                // or fails.
                this.server.requestConnection((PeerNodeClient)node, 3, request.getId(), true);
            }
            else {
                // got an asset
                listener.connectCallback(new ThreadConnector(asset.request), true);
            }

        }
        return !this.closed;
    }

    // find an asset given its PeerThread, or null
    private synchronized ThreadAsset findAsset(PeerThread thread) {
        for (int i = 0; i < this.assets.size(); i++) {
            ThreadAsset asset = this.assets.get(i);
            // Matched by reference, not equals.
            if (asset.thread == thread)
                return asset;
        }
        return null;
    }

    // try to take the least recently used asset
    private synchronized ThreadAsset takeIdleAsset() {

        // The asset is chosen and marked inUse under one lock, so two concurrent allocate calls
        // never get the same asset.
        ThreadAsset asset = null;
        for (int i = 0; i < this.assets.size(); i++) {
            ThreadAsset thisAsset = this.assets.get(i);
            if (!thisAsset.inUse) {
                if (asset == null)
                    asset = thisAsset;
                else if (asset.lastUsed > thisAsset.lastUsed)
                    asset = thisAsset;
            }
        }
        if (asset != null)
            asset.inUse = true;

        return asset;
    }


    /**
     * Scans for idle assets and removes those past the idle timeout.
     */
    @Override
    public void run() {

        while (!this.closed) {

            synchronized (this) {
                // sleep for a bit
                try {
                    // A wait of 0 blocks until notified, so an empty pool idles until
                    // connectCallback or close wakes it; otherwise it scans six times per timeout,
                    // e.g. every 10000 ms for a 60000 ms timeout.
                    this.wait((this.assets.size() == 0) ? 0 : (this.idleTimeout / 6));
                }
                catch (InterruptedException err) { }

                if (this.server.hasDebugToken("threadpool"))
                    System.out.println("Scanning thread pool assets");

                // scan for idles
                for (int i = this.assets.size() - 1; i >= 0 && !this.closed; i--) {
                    ThreadAsset asset = this.assets.get(i);
                    if (!asset.inUse) {
                        // idle, see if it's too old
                        if (System.currentTimeMillis() - asset.lastUsed > this.idleTimeout) {
                            this.assets.remove(asset);
                            asset.thread.abort();
                            if (this.server.hasDebugToken("threadpool"))
                                System.out.println("Thread pool asset (idle) removed: " + this.assets.size() + " remaining");
                        }
                    }
                }

            }
        }

    }


}
