package qnext.client.proxy;

import java.util.ArrayList;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;

/**
 * Tracks registered proxy callbacks to ensure the socket is registered
 */
public class ProxyCallbackThread extends Thread
{
    /**
     * Callbacks fail once this much time has passed without completeCallback matching their proxy
     * uid.
     */
    private static final long CALLBACK_TIMEOUT_MS = 10000L;
    private ArrayList<PendingCallback> pendingCallbacks = new ArrayList<PendingCallback>();    // PendingCallback
    
    public ProxyCallbackThread(ThreadGroup tg) {
        super(tg, "Proxy callback tracker");
        // Daemon, so a waiting tracker never keeps the JVM alive.
        setDaemon(true);
    }
                
    public synchronized void addCallback(int uid, PeerRequest pr) {
        if (pr != null) {
            pendingCallbacks.add(new PendingCallback(uid, pr));
            notifyAll();
        }
    }
    
    /**
     * Returns the oldest entry for the uid. Callers must hold this object's lock.
     */
    private PendingCallback findCallback(int uid) {
        for (int i = 0; i < pendingCallbacks.size(); i++) {
            PendingCallback pc = pendingCallbacks.get(i);
            if (pc.proxyUid == uid) {
                return pc;
            }
        }
        return null;
    }
            
    /**
     * A thread that already has a registered connection is left untouched and its callback stays
     * pending. notifyAll wakes run so it re-reads the head of the list.
     */
    public synchronized void completeCallback(PeerThread pt, int uid) {
        // Check for existing registration
        if (pt.getRegisteredConnection() != null) {
            return;
        }
        
        // Complete existing callback
        PendingCallback pc = findCallback(uid);
        if (pc != null) {
            // Remove from list
            pendingCallbacks.remove(pc);
            
            // Register socket in callback
            pc.callback.setThread(pt);
            pt.rebindConnection(pc.callback.getId());
                        
            // Fire
            pc.callback.fireCallback(true);
            notifyAll();
        }
    }
    
    /**
     * Entries are appended in start order, so only the head needs checking for expiry. The lock is
     * released only inside wait.
     */
    public synchronized void run() {
        while(true) {
            // Wait for a callback to be registered
            if (pendingCallbacks.isEmpty()) {
                try {
                    wait();
                } catch(InterruptedException ie) {
                }
                continue;
            }

            // Check first entry to see if it's expired
            PendingCallback pc = pendingCallbacks.get(0);
            // Remaining time for the oldest callback. For example, one added 9950 ms ago has 50 ms
            // left, which is under the 100 ms margin, so it fails now instead of triggering a very
            // short wait.
            long delay = (pc==null ? 0 : CALLBACK_TIMEOUT_MS-(System.currentTimeMillis()-pc.startTime));
            
            // Process if expired
            if(delay <= 100) {
                // Remove and signal failure
                pendingCallbacks.remove(0);
                if (pc != null) {
                    pc.callback.fireCallback(false);
                }
                continue;
            }
            
            // Wait until we have receipt
            try {
                wait(delay);
            } catch(InterruptedException ie) {
                // Go until we have a callback
            }
        }
    }

    public class PendingCallback {
        int proxyUid;
        PeerRequest callback;
        long startTime;
        
        private PendingCallback(int uid, PeerRequest pr) {
            proxyUid = uid;
            callback = pr;
            startTime = System.currentTimeMillis();
        }
    }
}
