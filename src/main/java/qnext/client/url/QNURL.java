package qnext.client.url;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.PeerConstants;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeItem;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * This class represents an URL which has been through the validation process and can now be
 * used to connect to a Qnext zone.
 */
public class QNURL implements PeerRequest.RequestCallback
{
    /**
     * The object is in the error state.
     */
    public static final int ERRORSTATE = -1;

    /**
     * The object is just allocated, no connection attempt is yet in place.
     */
    public static final int INITIALIZED = 0;

    /**
     * The object is still trying to find the client specified in the URL
     */
    public static final int RESOLVING = 1;

    /**
     * The object is communication with the server containing the specified zone.
     */
    public static final int RESOLVED = 2;

    /**
     * Entered when the object is successfully establishing a connection
     */
    public static final int COMPLETE = 3;


    /**
     * No error occurred, URL is resolved and connecting
     */
    public static final int ERROR_NONE            = 0;

    /**
     * We could not find the user on the network
     */
    public static final int ERROR_UNABLE_TO_RESOLVE  = 1;


    /**
     * Could not contact online user
     */
    public static final int ERROR_OFFLINE            = 2;

    /**
     * When we could contact the user, we can't resolve the container
     */
    public static final int ERROR_ZONE_NOT_FOUND     = 3;


    /**
     * The URL's prefex
     */
    public static final String QNEXT_PROTOCOL = "qn";

    /**
     * The magic number between qn and the host/zone seperator
     */
    public static final String PROTOCOL_SEPERATOR = "://";

    /**
     * Used to split the zone from the URL
     */
    public static final String HOST_SEPERATOR = "/";


    //These are the important fields of a Qn://12345/zone
    private QnextServerCore server        = null;
    private int       uid           = 0;
    private String    zone          = null;
    private PeerNodeClient peerNode      = null;
    /**
     * linked is true only while this object has put a new node of its own into the tree.
     */
    private boolean   linked        = false;
    private NodeItem  zoneObject    = null;

    private QNURLConnector.ConnectionListener listener   = null;
    /**
     * The normal path is INITIALIZED, RESOLVING, RESOLVED, COMPLETE. ERRORSTATE is final.
     */
    private int       status        = INITIALIZED;
    private int       error         = ERROR_NONE;
    private Hashtable<String, String> params        = null;

  /**
   * Parse an URL of the form qn://uid/zone
   *
   * @param server the client server object
   * @param url the url to translate to this object
   * @throws QNURLException when parsing malformed URLs
   */
    public QNURL(QnextServerCore server, String url) throws QNURLException
    {
        this.server = server;

        //Strip the parameters first
        url = parseParams(url);

        int j = url.indexOf(PROTOCOL_SEPERATOR);

        if (j<0)
        {
            throw new QNURLException(formatMessage("qnurl.no.protocol", url));
        }

        String z = url.substring(0, j);
        if (!z.equalsIgnoreCase(QNEXT_PROTOCOL))
        {
            throw new QNURLException(formatMessage("qnurl.protocol", url));
        }

        String path = url.substring(j + PROTOCOL_SEPERATOR.length());
        j = path.indexOf(HOST_SEPERATOR);

        if (j<0)
            throw new QNURLException(formatMessage("qnurl.no.host", url));

        z = path.substring(0, j);

        try
        {
            uid = Integer.parseInt(z);
        }
        catch(Exception e)
        {
            throw new QNURLException(formatMessage("qnurl.invalid.uid", url));
        }

        // Zero and negative UIDs are rejected like non-numeric ones.
        if (uid<=0)
            throw new QNURLException(formatMessage("qnurl.invalid.uid", url));

        zone = path.substring(HOST_SEPERATOR.length()+j);
    }

    /**
     * Return a string from the main application skin
     *
     * @param code the string table code to format
     * @param value the value to embed
     * @return the formatted string
     */
    private String formatMessage(String code, String value)
    {
        return Toolbox.replaceAll(server.skin.findStringTableEntry(code), "%1", value);
    }

    /**
     * Do an encoding of a potentially arbitrary input string so it won't mess up the parameter parsing
     *
     * @param  value the value to encode
     * @return the encoded representation of <CODE>data</CODE>
     */
    public static String paramEncode(String value)
    {
        // "%" is encoded first so the escapes added afterwards are not encoded again. "50% off"
        // becomes "50%25%20off".
        value = Toolbox.replaceAll(value, "%", "%25");
        value = Toolbox.replaceAll(value, " ", "%20");
        value = Toolbox.replaceAll(value, "=", "%3D");
        value = Toolbox.replaceAll(value, "&", "%26");
        value = Toolbox.replaceAll(value, "?", "%3F");

        return value;
    }

    /**
     * Do an decoding of an encoded string
     *
     * @param  value the encoded text to decode to plain text
     * @return the encoded representation of <CODE>data</CODE>
     */
    public static String paramDecode(String value)
    {
        value = Toolbox.replaceAll(value, "%3F", "?");
        value = Toolbox.replaceAll(value, "%26", "&");
        value = Toolbox.replaceAll(value, "%3D", "=");
        value = Toolbox.replaceAll(value, "%20", " ");
        // "%25" is decoded last, mirroring paramEncode. "%2520" becomes "%20", not a space.
        value = Toolbox.replaceAll(value, "%25", "%");

        return value;
    }

    /**
     * Get an URL into the current JAR file.
     *
     * @param parent the full path name to the parent JAR file
     * @param file the child file/resource to get
     * @return the corresponding JAR URL, for example jar:file:/c:/Qnext.jar!/META-INF/index.txt
     */
    public static String getJarURL(String parent, String file)
    {
        if (file.startsWith("/"))
            file = file.substring(1);

        // Backslash paths and paths with a leading slash give the same form. "C:\Qnext.jar" and
        // file "/a.txt" give "jar:file:/C:/Qnext.jar!/a.txt" before encoding.
        parent = parent.replace('\\', '/');
        if (parent.startsWith("/"))
          return paramEncode(Utility.xmlEncode("jar:file:/" + parent.substring(1) + "!/" + file));

        return paramEncode(Utility.xmlEncode("jar:file:/" + parent + "!/" + file));
    }

    /**
     * Parse and tokenize the URL
     *
     * @param url the URL to parse
     * @return the URL without parameters if any exist
     * @throws QNURLException when data is incorrect
     */
    private String parseParams(String url) throws QNURLException
    {
        int j=url.indexOf('?');
        if (j<0)
            return url;

        String args = url.substring(j+1);
        String path = url.substring(0, j);
        // Empty pairs such as "a=1&&b=2" are skipped by the tokenizer.
        StringTokenizer s = new StringTokenizer(args, "&");
        while(s.hasMoreTokens())
        {
            String item = s.nextToken();
            j=item.indexOf('=');
            // A pair with no name or no "=" rejects the whole URL.
            if (j<=0)
                throw new QNURLException(formatMessage("qnurl.invalid.uid", path));

            // The split is at the first "=", so "a=b=c" gives name "a" and value "b=c". A repeated
            // name keeps its last value.
            String name   = item.substring(0, j);
            String value  = item.substring(j+1);

                // Only values are decoded; names are kept as written.
                value = paramDecode(value);

            if (params==null)
                params = new Hashtable<String, String>();

            params.put(name, value);
        }

        return path;
    }

    /**
     * This call back is called from the server to confirm that our reverse connection succeeded or failed.
     * 
     * @param req the pending request
     * @param connected true if the connection succeeded
     */
    public synchronized void connectCallback(PeerRequest req, boolean connected)
    {
        // This runs on another thread while connect() is blocked in waitForStatusChange. notifyAll
        // wakes it.
        if (!connected)
            fail(ERROR_OFFLINE);
        else
            setStatus(RESOLVED);

        notifyAll();
    }

    /**
     * Called to wait for a status change by a thread handling other actions.
     * 
     * @param current the current status before the wait call
     */
    private synchronized void waitForStatusChange(int current)
    {
        while(getStatus()==current)
        {
            try
            {
                // wait releases this object's monitor, which connect() holds, so connectCallback
                // can enter.
                wait();
            }
            catch(InterruptedException e)
            {
                ;
            }
        }
    }

    /**
     * Handle a request to connect an associate an optional listener
     *
     * @param listener the listener to notify, or null if no monitoring is desired
     */
    protected synchronized void connect(QNURLConnector.ConnectionListener listener)
    {
        // Each object connects at most once; later calls return at once.
        if (getStatus()!=INITIALIZED)
            return;

        this.listener = listener;
        setStatus(RESOLVING);

        //Record that we're basically using the connection thread
        NodeTreeManager tree = server.getAccountManager().getCurrentEntry().getPeers();

        PeerNode node = tree.findNodeByUid(uid);
        if ((node!=null)&&(node.isPeerClient()))
        {
            //Try and connect
            peerNode = (PeerNodeClient)node;
        }

        //Is it ready...?
        if (peerNode!=null)
        {
            if (!peerNode.isOnline())
            {
                fail(ERROR_OFFLINE);
                return;
            }

            //If its proxied we need to fork the peer
            if (server.getProxyManager().findClient(uid) != null)
            {
                //Okay we need to fork it...
                peerNode = (PeerNodeClient)peerNode.copy();
                peerNode.setAttributes(0);
                tree.addChild(tree.getAnonymousNode(), peerNode);
            }

            if (!peerNode.allowsExternalPeerZones())
            {
                //Ask the user for a connection...
                PeerRequest pr = server.getRequestQueue().createConnector(PeerRequest.TYPE_URL_CONNECTION);
                pr.setCallback(this);

                PeerThread pt = peerNode.threads.getActiveThread();
                pt.rebindConnection(pr.getId());
                pt.send(new PeerWrapper(PeerConstants.BCI_RESYNC));//Ask for a connection being a URL connection

                //Sleep until we've been rebound...
                waitForStatusChange(RESOLVING);
            }
            else
                setStatus(RESOLVED);
        }
        else
        {
            // An unknown UID gets a temporary node named after this URL, and linked records that
            // it was added here.
            peerNode = new PeerNodeClient(tree, toString(), uid, PeerNode.ALLOWEXTERNALPEERZONES);
            peerNode.setKnownPeer(false);
            // A user the server reports offline (or doesn't know) comes back without an address,
            // and no connection to him can be asked for.
            if (!peerNode.refreshIP(server) || !peerNode.isIPSet())
            {
                fail(ERROR_UNABLE_TO_RESOLVE);
                return;
            }

            tree.addChild(tree.getAnonymousNode(), peerNode);
            linked = true;

            //Enter a try and wait loop!
            PeerRequest pr = server.getRequestQueue().createConnector(PeerRequest.TYPE_URL_CONNECTION);
            pr.setCallback(this);

            server.requestConnectionNoThread(peerNode, 3, pr.getId());

            //On another thread, we may be rebinding from time to time, so we need to wait for a fail
            waitForStatusChange(RESOLVING);
        }

        // Any failure above leaves ERRORSTATE, so only a resolved peer continues.
        if (getStatus()==RESOLVED)
        {
            // The zone is found by name in the peer's external zone list.
            zoneObject = peerNode.externZoneList.findZoneByName(zone);
            if (zoneObject==null)
            {
                fail(ERROR_ZONE_NOT_FOUND);
                return;
            }

            PeerNode pn = tree.findNodeByUid(uid);
            if (pn!=null)
            {
                PeerThread pt = ((PeerNodeClient)pn).threads.getActiveThread();
                if (pt!=null)
                    pt.requestContactList(true);
            }

            Toolbox.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    server.getZoneManager().openZone(peerNode.getUID(), zoneObject.getNumber(), zoneObject.getName(), params, true);
                }
            });

            // COMPLETE is set only after the zone connect call has returned.
            setStatus(COMPLETE);
        }
    }

    /**
     * Return the URL representation of the current object
     * 
     * @return the URL representation of the current object
     */
    public String toString()
    {
        return QNEXT_PROTOCOL + PROTOCOL_SEPERATOR + uid + HOST_SEPERATOR + zone;
    }

    /**
     * Return the current status
     *
     * @return the current status
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Set the current status and inform the listener.
     *
     * @param status the new status
     */
    private void setStatus(int status)
    {
        // Once failed, later status changes are ignored and the listener hears nothing more.
        if (this.status==ERRORSTATE)
            return; //Ok, just ignore it...

        this.status = status;

        if (listener!=null)
        {
            // Every change is reported. COMPLETE additionally triggers connectionComplete.
            listener.connectionStatus(this, status);
            if (status==COMPLETE)
                listener.connectionComplete(this);
        }
    }

    /**
     * Return the current error status
     *
     * @return the current error status
     */
    public int getError()
    {
        return error;
    }

    /**
     * Become an error status
     *
     * @param error the error status
     */
    private void fail(int error)
    {
        // Only the first error is kept and reported.
        if (status==ERRORSTATE)
            return; //Ok, just ignore it...

        status = ERRORSTATE;
        this.error  = error;

        if (linked)
        {
            if (peerNode.getParent()!=null)
            {
                server.getAccountManager().getCurrentEntry().getPeers().removeChild(peerNode.getParent(), peerNode);
            }

            linked=false;
        }

        if (listener!=null)
            listener.connectionError(this, error);
    }

    /**
     * Get the user ID of the peer which this class is trying to connect to.
     *
     * @return the user ID of the peer which this class is trying to connect to.
     */
    public int getUID()
    {
        return uid;
    }
    
    /**
     * Get the zone ID which we are connecting to.
     * 
     * @return the zone ID which we are connecting to.
     */
    public String getZone()
    {
        return zone;
    }
}
