/*
 * Rate-limits connecting peers by host address. Each hit is timestamped per address, and 24 hits
 * inside 24 seconds ban that address for four minutes. recordAttempt counts connections that have
 * no data parser yet. At the twelfth such connection it pushes a full window of hits through
 * banWithDuration, while ban adds a single hit. isBanned and isThreadBanned read the ban state,
 * and that read can also lift an expired ban. The tables and the inner Tracker objects are touched
 * only from the overseer's synchronized methods.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * Watches connection attempts before admitting the peer client.
 */
public class ConnectionOverseer
{
    private static final boolean ENABLED = true;

    private static final int WINDOW_HITS = 24;
    /**
     * 24 000 ms is both the span that WINDOW_HITS hits must fall within for a ban and the age at
     * which addHits drops a timestamp.
     */
    private static final int WINDOW_MS = (1000 * WINDOW_HITS);
    public static final int LIMIT_B = 8;
    private static final int LIMIT_C = 4;

    public static final int LIMIT_A = (LIMIT_B);

    /**
     * 240 000 ms; isBannedNow lifts a ban only once strictly more than this has passed.
     */
    private static final int BAN_MS = (1000 * 60 * 4); // milliseconds
    private static final int ATTEMPT_LIMIT = 12; // attempts without a data parser before the address is reported

    private QnextServerCore server;
    /**
     * Hit history per address, created lazily by banWithDuration and never removed, so an address
     * keeps its tracker after its ban expires.
     */
    private Hashtable<String, Tracker> trackers = new Hashtable<String, Tracker>();
    private Hashtable<String, java.lang.Integer> attemptCounts = new Hashtable<String, java.lang.Integer>();


    public ConnectionOverseer(QnextServerCore owner)
    {
        super();

        server = owner;
    }


    public synchronized void recordAttempt(PeerThread peerThread)
    {
        String threadIP = peerThread.getConnection().getHostAddress();
        java.lang.Integer intAttempts = null;
        int numAttempts = 0;

        // Once the user has successfully logged in, do not record any more connection attempts
        if(peerThread.getDataParser() != null)
        {
            // A completed login resets the count, so earlier unfinished attempts do not carry over
            // to later connections from that address.
            attemptCounts.remove(threadIP);
            return;
        }

        // We have not fully logged the user in yet
        intAttempts = attemptCounts.get(threadIP);

        if(intAttempts != null)
        {
            numAttempts = intAttempts.intValue();
        }

        numAttempts++;
        attemptCounts.put(threadIP, new java.lang.Integer(numAttempts));

        // Example: the twelfth parser-less attempt makes numAttempts 12. The count is dropped so
        // the next round starts at zero, and 24 hits with one timestamp fill a window at once,
        // which bans the address unless it is the local one.
        if(numAttempts >= ATTEMPT_LIMIT)
        {
            attemptCounts.remove(threadIP);

            // Report the address with a full window of hits
            banWithDuration(peerThread, peerThread.isInitiator(), WINDOW_HITS);
        }
    }


    public boolean ban(PeerThread source, boolean initiator)
    {
        return banWithDuration(source, initiator, 1);
    }


    public synchronized boolean banWithDuration(PeerThread source, boolean initiator, int count)
    {
        if(!ENABLED)
        {
            return false;
        }

        String addr = source.getConnection().getHostAddress();
        Tracker tracker = trackers.get(addr);

        if(tracker == null)
        {
            tracker = new Tracker(addr);
            trackers.put(addr, tracker);
        }

        tracker.addHits(count);
        // Returns the ban state after these hits, so the caller learns at once whether this call
        // tipped the address over.
        return tracker.isBannedNow();
    }


    public synchronized boolean isBanned(String addr)
    {
        Tracker existTracker = trackers.get(addr);

        if(existTracker != null)
        {
            return existTracker.isBannedNow();
        }

        return false;
    }


    public synchronized boolean isThreadBanned(PeerThread source)
    {
        return(isBanned(source.getConnection().getHostAddress()));
    }


    private class Tracker
    {
        private ArrayList<java.lang.Long> timeStamps = new ArrayList<java.lang.Long>();
        private boolean banned = false;
        private long bannedAt = 0L;
        private String address = "";


        public Tracker(String addr)
        {
            address = addr;
        }


        public boolean isLocalAddress()
        {
            // addHits returns early for the address the network policy reports as local, so that
            // address never collects hits and is never banned.
            return(address.equals(server.getNetworkPolicy().getLocalAddress()));
        }


        public int getHitCount()
        {
            return(timeStamps.size());
        }


        public void addHits(int hits)
        {
            if(isLocalAddress())
            {
                return;
            }

            long time = System.currentTimeMillis();

            // Drop the hits that fell out of the window
            while((timeStamps.size() != 0) && ((time - timeStamps.get(0).longValue()) >= WINDOW_MS))
            {
                // Stamps are appended in call order, so the oldest sits at index 0 and pruning can
                // stop at the first stamp still inside the window.
                timeStamps.remove(0);
            }

            for(int i = 0;i < hits;i++)
            {
                timeStamps.add(new java.lang.Long(time));
            }

            ban();
        }


        private void ban()
        {
            // Already banned
            if(isBannedNow())
            {
                return;
            }

            // Check binning
            if(timeStamps.size() < WINDOW_HITS)
            {
                return;
            }

            // first is the 24th newest stamp. Example: with one hit per second, the 24th hit gives
            // first = t and last = t + 23000, a span under 24000, so the address is banned.
            long first = timeStamps.get(timeStamps.size() - WINDOW_HITS).longValue();
            long last = timeStamps.get(timeStamps.size() - 1).longValue();

            if(((last - first)) < WINDOW_MS)
            {
                // Binned 'em
                bannedAt = System.currentTimeMillis();
                banned = true;
            }
        }


        public boolean isBannedNow()
        {
            if(banned)
            {
                long bannedTime = System.currentTimeMillis() - bannedAt;

                if(bannedTime > BAN_MS)
                {
                    qnext.client.logging.DebugLoggers.getLogger(qnext.client.logging.LogCategory.CONNECT).log(Level.INFO, "IP session ban expired: " + qnext.client.logging.DebugStrings.describeIp(address));

                    // Expiry is checked lazily on each read. Clearing the stamps means the address
                    // must collect a fresh 24 hits to be banned again.
                    banned = false;
                    timeStamps.clear();
                }
            }

            return banned;
        }
    }
}
