/*
 * Queues events for peers by UID, saves them through the server's persist store after every add or
 * remove, and delivers them later. process starts a daemon thread that waits triggerDelay and then
 * calls deliverEvents, which prunes expired entries through getEventsForUID and hands each event
 * for that UID to the PeerNodeMenu named by its owner. An event is dropped when its peer node is
 * gone, no handler matches, or the handler reports delivery; it is kept when the peer is offline
 * or delivery fails. List access is synchronized on the manager, and setServer must run before
 * add, remove or delivery.
 */
package qnext.client.pending;

import java.util.ArrayList;
import java.util.logging.Level;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;

public final class PendingManager
{
    /**
     * This is how long the trigger thread waits after
     * process is called before delivering */
    protected final static long triggerDelay = 7 * 1000;

    protected final static long retryLimit = 30;

    /** This is the amount of time a pending event should
     *  live before its expunged */
    protected final static long expiryMillis = 30L * 24 * 3600 * 1000;

    protected ArrayList<PendingEvent> events = new ArrayList<PendingEvent>();
    private QnextServerCore server = null;

    public PendingManager()
    {

    }

    public void setServer(QnextServerCore server)
    {
        this.server = server;
    }

    public Object getProxyObject()
    {
        // Snapshot of the queue for the persist store to write; add(Object[]) reverses it on load.
        return events.toArray();
    }

    /**
     * Restores events read from the persist store; null entries are skipped, and no save is issued
     * because the data came from the store.
     */
    public synchronized void add(Object[] o)
    {
        if (o == null)
            return;
        DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
            "Restoring " + o.length + " global pending events");
        for (int k = 0; k < o.length; k++)
        {
            if (o[k] != null)
            {
                events.add((PendingEvent) o[k]);
            }
        }
    }

    /** getEventsForUID
     *  This routine removes expired events and then finds all
     *  pending events for the argument UID
     *
     *  @param UID int
     *  @return PendingEvent[]
     */
    private synchronized PendingEvent[] getEventsForUID(int UID)
    {
        long now = System.currentTimeMillis();
        try
        {
            /** check for expired events */
            for (int k = events.size() - 1; k >= 0; k--)
            {
                PendingEvent event = events.get(k);
                // Example: an event registered 31 days ago gives 2,678,400,000 ms, above
                // 2,592,000,000, so it is removed.
                if (now - event.getTime() > expiryMillis)
                {
                    remove(event);
                }
            }
            /** determine the size of the list */
            int count = 0;
            for (int k = 0; k < events.size(); k++)
            {
                PendingEvent event = events.get(k);
                if (event.getUID() == UID)
                {
                    count++;
                }
            }
            PendingEvent[] list = new PendingEvent[count];
            int m = 0;
            for (int k = 0; k < events.size(); k++)
            {
                PendingEvent event = events.get(k);
                if (event.getUID() == UID)
                    list[m++] = event;
            }
            return list;

        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        // Reached only when an exception was caught, so callers get an empty array instead of an
        // error.
        return new PendingEvent[0];
    }

    /** process
     *  This method schedules delivery of the pending events for
     *  the argument UID to happen after a few seconds.
     *
     *  @param UID int
     */
    public void process(int UID)
    {
        (new PendingEventTrigger(UID)).start();
    }

    /**
     * One short-lived daemon thread per process call; several calls for the same UID start several
     * threads, each running its own delivery pass.
     */
    private class PendingEventTrigger extends Thread
    {
        private int UID = 0;

        public PendingEventTrigger(int UID)
        {
            super("Pending Events Trigger: " + UID);
            this.UID = UID;
            this.setDaemon(true);
        }

        /**
         * Synchronized on the thread itself only so that wait may be called; it does not guard the
         * manager's list.
         */
        public synchronized void run()
        {
            try
            {
                // Returns after the delay, or earlier on interrupt or spurious wakeup; delivery
                // follows in every case.
                this.wait(PendingManager.triggerDelay);
            }
            catch (InterruptedException x)
            {}
            deliverEvents(UID);
        }

    }

    /** deliverEvents
     *  This routine finds all events associate with the argument UID
     *  and attempts to deliver them.
     *
     *  @param UID int
     */
    private synchronized void deliverEvents(int UID)
    {
        /** search for remaining events for this node */
        PendingEvent[] events = getEventsForUID(UID);
        // Each event is handled inside its own try, so a failure on one does not stop the rest.
        if (events.length > 0)
        {
            DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
                events.length + " events found for UID[" + UID + "]");
        }
        for (int k = 0; k < events.length; k++)
        {
            try
            {
                // Looked up again for each event, so a node removed during the loop is noticed.
                PeerNode peerNode = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(UID);
                if (peerNode == null)
                {
                    remove(events[k]);
                    DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
                        events.length + "A peer node for UID[" + UID +
                        "] was not found. [" + events[k] + "] discarded");
                }
                else
                {
                    // Offline peers keep their events; they are retried only when process is
                    // called again for this UID.
                    if (peerNode.isOnline() == false)
                    {
                        DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
                            events.length + "The peer for UID[" + UID +
                            "] is not online. [" + events[k] + "] retained");
                    }
                    else
                    {
                        PeerNodeMenu handler = server.findNodeMenuByName(events[k].getOwner());
                        if (handler != null)
                        {
                            // Milliseconds the event has waited; one queued five minutes ago gives
                            // 300,000.
                            long backlog = System.currentTimeMillis() - events[k].getTime();

                            DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
                                events.length + "Sending " + events[k] + " for " + handler.getName() +
                                " - UID[" + UID + "]");
                            // The handler runs while this manager's lock is held; a true result
                            // means the event was accepted and is dropped from the queue.
                            boolean delivered = handler.processPendingEvent(events[k], backlog);
                            if (delivered == true)
                            {
                                remove(events[k]);
                                DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
                                    "Removing sent " + events[k]);
                            }
                            else
                            {
                                DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
                                    "Unable to send " + events[k] + ". Event retained");
                            }
                        }
                        else
                        {
                            DebugLoggers.getLogger(LogCategory.PENDING).log(Level.WARNING,
                                "No event owner found for " + events[k] + ". Event removed");
                            remove(events[k]);
                        }
                    }
                }

            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    }

    /** remove
     *  This method removes a pending event
     *
     *  @param event PendingEvent
     */
    public synchronized void remove(PendingEvent event)
    {
        events.remove(event);
        // Every single removal writes the whole store, so removing n events causes n saves.
        server.getPersistStore().save();
    }

    /** remove
     *  This method removes all the pending events for the argument UID
     *
     *  @param UID int
     */
    public synchronized void remove(int UID)
    {
        // Also prunes expired events as a side effect; failures on individual removals are ignored
        // and the loop continues.
        PendingEvent[] events = getEventsForUID(UID);
        for (int k = 0; k < events.length; k++)
        {
            try
            {
                remove(events[k]);
            }
            catch (Exception x)
            {}
        }
    }

    public synchronized void add(String owner, int UID, Object data)
    {
        DebugLoggers.getLogger(LogCategory.PENDING).log(Level.INFO,
            "Adding " + owner + " event for UID[" + UID + "]: " + data);
        // The time is stamped here, so expiry counts from when the event was queued.
        events.add(new PendingEvent(owner, UID, data));
        server.getPersistStore().save();
    }

}
