/*
 * Handles search requests that arrive from other peers. Each request is stored under a key built
 * from its owner UID and search ID, or turned away with a closed reply when it is a duplicate or a
 * limit is hit. An accepted request may be forwarded to further peers on a PropagateThread and is
 * searched locally on a LocalSearchThread. The same propagate path also sends the local user's own
 * searches out. A CleanupThread sweeps the shared searchRequests table every three minutes,
 * force-closing stale searches and dropping finished ones.
 */
package qnext.client.search;

import com.zalrelix.sax.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.server.PeerThread;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;

public class SearchManager
{
    /**
     * (60/20) is integer 3, so this is 180000 ms. It is both the sweep period and the age after
     * which a closed request may be purged, and four times it (720000 ms) is the age at which an
     * open request is forced closed.
     */
    private static final int cleanupInterval    =  (60/20) * 60000;    //clean the arrays every three minutes
    private static final int maxDepth     =  4;

    private Hashtable    searchRequests   =   new Hashtable();
    private SearchWindow      window     =   null;
    /**
     * Counts stored requests whose propagate flag is set. addRequest raises it, sweep lowers it as
     * such requests are removed, and new propagating requests are refused once it reaches 75.
     */
    private int propagatedCount = 0;

    public SearchManager(SearchWindow window)
    {
        this.window = window;
        new CleanupThread().start();
    }


    /** finds a request based on the response object. Uses a combination of the SearchID
     *  and OwnerUID to find the reponses origin */
    public SearchRequest findRequest(SearchResponse response)
    {
        return (SearchRequest) searchRequests.get(responseKey(response));
    }

    public static Long responseKey(SearchResponse resp)
    {
        // Packs the owner UID into the high 32 bits and adds the search ID, e.g. owner 5 and
        // search 7 give (5<<32)+7 = 21474836487. requestKey uses the same formula, which is what
        // lets findRequest match a response to its stored request.
        return new Long((((long)resp.getOwnerUID())<<32) + resp.getSearchID());
    }


    public static Long requestKey(SearchRequest req)
    {
        return new Long((((long)req.getOwnerUID())<<32) + req.getSearchID());
    }


    /** sweeps the array, removing any requests which have timed out */
    synchronized private void sweep()
    {
        //mark complete any requests which are taking too long
        for (Enumeration it=searchRequests.elements(); it.hasMoreElements();)
        {
            SearchRequest req = (SearchRequest) it.nextElement();

            //internally do a little mark/sweep
            if (req.isClosed())
            {
                if (System.currentTimeMillis() - req.eventEnd >= cleanupInterval)
                    req.purgeable = true;
            }
            else
            {
                // An open request 720000 ms past eventStart gets both closed flags set, after
                // which the closed-request rule above can purge it on a later sweep.
                if (System.currentTimeMillis() - req.eventStart >= cleanupInterval*4)
                {
                    if (window.getClient().hasDebugToken("search"))
                        System.out.println("Sweep forced close on search: " + req.getSearchID());

                    req.setClosed(true);
                    req.setLocalClosed(true);
                }
            }
        }

        //remove any requests which have been complete for more than three minutes
        ArrayList deleted = new ArrayList();
        // Keys and elements are advanced together to pair each key with its value, which relies on
        // both enumerations walking the unchanged table in the same order. Removal waits for the
        // list below so the table is not changed mid-walk.
        Enumeration keyit = searchRequests.keys();
        Enumeration itemit = searchRequests.elements();

        while (itemit.hasMoreElements())
        {
            Long key = (Long) keyit.nextElement();
            SearchRequest req = (SearchRequest) itemit.nextElement();

            if (req.purgeable)
            {
                deleted.add(key);

                if (req.getPropogate())
                    propagatedCount--;

                if (window.getClient().hasDebugToken("search"))
                    System.out.println("Sweep removed search: " + req.getSearchID());
            }
        }

        for (int i=0;  i<deleted.size(); i++)
            searchRequests.remove(deleted.get(i));
    }


    /** adds a request to the responder list */
    synchronized public void addRequest(SearchRequest request)
    {
        Long requestKey = requestKey(request);

        //has the request already been received? if so, dont save twice
        boolean reject = searchRequests.get(requestKey) != null;


        //have we exceeded the max number of propagated requests?
        if (propagatedCount >= 75 && request.getPropogate())
            reject = true;

        // Hard cap: once more than 225 requests are stored, any new one is refused whatever its
        // propagate flag.
        if (searchRequests.size() > 225)
            reject = true;

        if (reject)
        {
            // A refused request still gets an immediate closed response on its own pipe, so the
            // sender can count it as answered. It is neither stored nor searched locally.
            SearchResponse resp = new SearchResponse(request, true);
            request.getPipe().send(resp);
            return;
        }

        searchRequests.put(requestKey, request);

        if (request.getPropogate())
            propagatedCount++;


        //now propagate the request
        int total = 0;
        if (request.getPropogate())
        {
            //count is used as a flag
            int newUID = window.getClient().getAccountManager().getCurrentId();

            // Forward only when this peer did not originate the request and its search path has
            // fewer than 5 entries. A path of 4 is forwarded, a path of 5 is not.
            if (request.getOwnerUID() != newUID && request.getSearchPath().length < 5)
            {
                total += 1;
                SearchRequest newRequest = new SearchRequest(request, newUID);
                // Target 2 is not 0, so PropagateThread starts from the anonymous branch.
                // skip=true enables the search-path check, and passing the original as parent
                // makes each successful send raise its propagate count too.
                propagate(2, newRequest, request, true);
            }
        }

        // With nothing forwarded there are no outstanding peers, so the request closes at once.
        // Otherwise PropagateThread closes it later if no send succeeded.
        if (total == 0)
            request.setClosed(true);

        startLocalSearch(request);
    }


    private void startLocalSearch(SearchRequest request)
    {
        new LocalSearchThread(request).start();
    }


    /**
     * Builds the text that local searches match against: the zone description line unless
     * noDescription is set, then, for content zones only, one line per service formatted by
     * ServiceFormatter. A service that throws an Exception or Error is printed and skipped so the
     * rest are still described.
     */
    public String describeServices(Zone zone, boolean noDescription)
    {
        StringBuffer resultBuf = new StringBuffer(8192);

        resultBuf.append((noDescription) ? "" : zone.getInfo().getDescription() + "\n");

        if (zone.getInfo().isContent())
        {
            Object[] services = zone.getServices();
            for (int j = 0; j < services.length; j++)
            {
                ServiceInstance serviceInstance = (ServiceInstance) services[j];

                try
                {
                    String out = qnext.services.support.ServiceFormatter.describe(serviceInstance.getPeerService());
                    if (out != null)
                        resultBuf.append(out + "\n");
                }
                catch (Exception e) {e.printStackTrace();}
                catch (Error er) {er.printStackTrace(); }
            }
        }
        return resultBuf.toString();
    }



    /**
     * Only starts a thread, so the lock is held briefly. The tree walk itself runs outside it.
     */
    synchronized public void propagate(int targetType, SearchRequest request, SearchRequest parent, boolean skip)
    {
        new PropagateThread(targetType, request, parent, skip).start();
    }

//#######################################################################################################################
// Thread classes
//#######################################################################################################################

    // -------------------------------------------------------------------------
    // CLASS: SearchManager.CleanupThread
    // -------------------------------------------------------------------------
    private class CleanupThread extends Thread
    {
        public CleanupThread()
        {
            super(window.getClient().utilityThreads, "Search Array Cleanup");
        }

        /**
         * Synchronized so that wait() holds this thread's monitor. Each wake-up, whether by
         * timeout or by interrupt, leads to one sweep, and the loop never ends.
         */
        public synchronized void run()
        {
            while (true)
            {
                try { wait(cleanupInterval); } catch (InterruptedException ex) { }
                sweep();
            }
        }

    } //end class SearchManager.CleanupThread


    // -------------------------------------------------------------------------
    // CLASS: SearchManager.LocalSearchThread
    // -------------------------------------------------------------------------

    private class LocalSearchThread extends Thread
    {
        SearchRequest request = null;

        public LocalSearchThread(SearchRequest request)
        {
            setName("Local search worker thread");
            this.request = request;
        }

        /**
         * Case-insensitive substring test done line by line: the pattern and each
         * newline-separated line are trimmed and lower-cased, so "Music" matches " My MUSIC files
         * ". A match never spans a line break, and text with no lines returns false.
         */
        private boolean matches(String text, String pattern)
        {
            pattern = pattern.trim().toLowerCase();

            StringTokenizer strTok = new StringTokenizer(text, "\n");
            while (strTok.hasMoreTokens())
            {
                if (strTok.nextToken().trim().toLowerCase().indexOf(pattern) >= 0)
                    return true;
            }
            return false;
        }

        public void run()
        {
            int uid = window.getClient().getAccountManager().getCurrentId();
            String userName  = window.getClient().getAccountManager().getCurrentEntry().getName();

            //count this peer as searched
            request.peersSearched++;

            try
            {
                //get the zones available to the requesting user and check each one
                ArrayList zones = window.getClient().getAccountManager().getCurrentEntry().collectZones(request.getOwnerUID());

                // Only active zones are counted and matched. The zones are those the current
                // user's entry gives for the requesting owner's UID.
                for (int j=0; j< zones.size(); j++)
                {
                    Zone zone = (Zone) zones.get(j);

                    if (zone.getInfo().isActive())
                    {
                        String desc = describeServices(zone, false);

                        request.servicesSearched += zone.getServices().length;
                        request.zonesSearched++;

                        if (matches(desc, request.getSearchSpecification()))
                        {
                            String shortDesc = zone.getInfo().getDescription();
                            // A single space stands in for an empty description, so the last field
                            // of the userName/uid/zoneName/description entry is never empty.
                            if (shortDesc.length() == 0) shortDesc = " ";

                            request.addLocalZone( userName + "/" + uid + "/" + zone.getName() + "/" + Utility.xmlEncode(shortDesc) );
                        }
                    }
                }
            }
            catch (Exception e){e.printStackTrace();}

            // Sits after the try, so the local side is marked closed even when collecting or
            // matching zones threw an Exception.
            request.setLocalClosed(true);
        }
    }  //end class SearchManager.LocalSearchThread



    // -------------------------------------------------------------------------
    // CLASS: SearchManager.PropagateThread
    // -------------------------------------------------------------------------

    private class PropagateThread extends Thread
    {
        /**
         * Branch selector: 0 starts at the friends node, and any other value starts at the
         * anonymous node.
         */
        int target              =   0;
        SearchRequest request   =   null;
        SearchRequest parent    =   null;
        boolean recursive       =   false;

        public PropagateThread(int target, SearchRequest request, SearchRequest parent, boolean recursive)
        {
            setName("Search propogate worker thread");

            this.target     = target;
            this.request    = request;
            this.parent     = parent;
            this.recursive  = recursive;
        }


        /**
         * Depth-first walk: the node is sent the request if it is an online peer client not
         * already on the search path (when recursive). Every child is then visited whatever
         * happened to the node itself. The current user's own online node is skipped together with
         * its whole subtree.
         */
        private void propagateTo(PeerNode node)
        {
            NodeTreeManager manager = window.getClient().getAccountManager().getCurrentEntry().getPeers();

            if (node == null || node == manager.getOnlineNode())
                return;

            if (node.isPeerClient() && node.isOnline())
            {
                boolean alreadyVisited = false;

                //ensure no loops in the propagated searches
                if (recursive)
                    alreadyVisited = request.pathContains(node.getUID());

                //send the search to the peers service holder
                if (!alreadyVisited)
                {
                    // Only a peer with an active thread can receive the search, and addSearch
                    // returning false counts as not sent.
                    PeerThread peerThread = node.threads.getActiveThread();

                    if (peerThread != null)
                    {
                        if (peerThread.addSearch(request))
                        {
                            if (window.getClient().hasDebugToken("search"))
                                System.out.println("Node:" + node.getUID() + " ID: " + request.getSearchID() + " has been sent a request");

                            //increment global propogate count
                            request.setPropogateCount(request.getPropogateCount() + 1);

                            //if this is a recursive request, increment the parent operations propogate count
                            if (parent != null)
                                parent.setPropogateCount(parent.getPropogateCount() + 1);
                        }
                    }
                }
            }

            //this send is always recursive
            PeerNode[] children = node.getChildren();

            for (int i=0; i<children.length; i++)
                propagateTo(children[i]);
        }


        /**
         * If the propagate count is still zero after the walk, no peer took the request. In that
         * case the parent, or the request itself when there is no parent, is closed here;
         * otherwise closing waits for closed responses to bring the count to zero.
         */
        public void run()
        {
            NodeTreeManager manager = window.getClient().getAccountManager().getCurrentEntry().getPeers();

            //start from the friends branch or the anonymous branch
            if (target == 0)
                propagateTo(manager.getFriendsNode());
            else
                propagateTo(manager.getAnonymousNode());

            //if nothing could be propagated, close the parent or the request itself
            if (parent != null)
            {
                if (!parent.isClosed() && parent.getPropogateCount() == 0)
                    parent.setClosed(true);
            }
            else
            {
                if (!request.isClosed() && request.getPropogateCount() == 0)
                    request.setClosed(true);
            }
        }
    } //end class SearchManager.PropagateThread



} //end class SearchManager
