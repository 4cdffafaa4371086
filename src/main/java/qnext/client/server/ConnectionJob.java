package qnext.client.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import qnext.client.PeerConstants;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.user.IpAddress;
import qnext.client.user.PeerNodeClient;

/**
 * The outgoing peer connection: connects over TLS to the addresses the pulse gave for a peer
 * client, one after the other, and hands the first link that completes its handshake to a peer
 * thread as the initiator, through the proxy for a proxy's address. Failed rounds are retried;
 * an address update from the pulse or a connect signal wakes the job at once. The job removes
 * itself from its manager when it ends.
 */
public class ConnectionJob extends Thread
{
    /** Time allowed for the TCP connect to one address. */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Time allowed for the TLS handshake. A peer that is still starting holds its listener paused
     * and does not answer, so the startup jobs of two peers starting together wait this long.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 10000;
    /** Pause between two rounds over the addresses. */
    private static final int RETRY_DELAY_MS = 20000;
    /** Protocols used for the link; the listener accepts the same. */
    private static final String[] PROTOCOLS = new String[] { "TLSv1.3", "TLSv1.2" };

    private final PeerInitiatorManager manager;
    private final PeerNodeClient client;

    /** Set once run() has begun. */
    public volatile boolean started = false;

    /** A primary job makes the main link to the peer; a job serving an existing thread is not. */
    public volatile boolean primary = true;

    private boolean silent = false;
    private boolean loop = false;
    private boolean background = true;
    private boolean reconnect = false;
    private boolean goingLive = false;
    private PeerThread thread = null;
    private int retries = 0;
    private int requestId = 0;
    private int attempts = 0;
    private boolean wakeUp = false;

    public ConnectionJob(PeerInitiatorManager manager, PeerNodeClient client)
    {
        super(manager.getClientContext().utilityThreads, "Connection job - " + client.getUID());
        this.manager = manager;
        this.client = client;
        setDaemon(true);
    }

    public PeerNodeClient getClient()
    {
        return this.client;
    }

    /** When silent, a job that gives up logs it only as information. */
    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    /** A looping job retries until the peer is online, whatever the retry count. */
    public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    /**
     * The existing thread to the peer this job serves; such a job opens a secondary link.
     */
    public void setThread(PeerThread thread)
    {
        this.thread = thread;
        this.primary = (thread == null);
    }

    /** Number of rounds tried after the first one fails. */
    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    /**
     * The id of the connect request whose time limit this job serves; the thread the job opens is
     * bound to that request. 0 means none.
     */
    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    /** A background job runs at low priority. */
    public void setBackground(boolean background)
    {
        this.background = background;
    }

    /**
     * A job made while reconnecting the network is a trigger: when the last trigger job ends, the
     * network is started again.
     */
    public void setReconnect(boolean reconnect)
    {
        this.reconnect = reconnect;
    }

    public boolean isTrigger()
    {
        return this.reconnect;
    }

    /** Set by the manager on the last trigger job; the network starts when it ends. */
    public void setGoingLive(boolean goingLive)
    {
        this.goingLive = goingLive;
    }

    /** Starts the retry count again and wakes the job for a new round. */
    public synchronized void reset()
    {
        this.attempts = 0;
        this.wakeUp = true;
        notifyAll();
    }

    /**
     * Takes new addresses for the peer and wakes the job to try them. Returns true, since the job
     * applies the addresses itself.
     */
    public synchronized boolean updateAddress(String ipList, int connectAttributes)
    {
        this.client.setIP(ipList);
        this.client.setConnectAttributes(connectAttributes);
        this.wakeUp = true;
        notifyAll();
        return true;
    }

    @Override
    public void run()
    {
        this.started = true;
        if (this.background)
            setPriority(Thread.MIN_PRIORITY);
        QnextServerCore core = this.manager.getClientContext();
        boolean connected = false;
        try
        {
            // A job serving a connect request (a zone's own link, a proxy's) dials whatever the peer's state
            while (this.requestId != 0 || !this.client.isOnline())
            {
                if (connect(core))
                {
                    connected = true;
                    break;
                }
                synchronized (this)
                {
                    this.attempts++;
                    if (!this.loop && this.attempts > this.retries)
                        break;
                    if (!this.wakeUp)
                        wait(RETRY_DELAY_MS);
                    this.wakeUp = false;
                }
            }
        }
        catch (InterruptedException ex)
        {
        }
        catch (Throwable ex)
        {
            DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.WARNING, "Connection job failed: " + DebugStrings.describeClient(this.client), ex);
        }
        finally
        {
            if (!connected)
            {
                DebugLoggers.getLogger(LogCategory.INITIATE).log(this.silent ? Level.INFO : Level.WARNING,
                    "Connection job gave up: " + DebugStrings.describeClient(this.client));
            }
            this.manager.removeInitiator(this);
            if (this.goingLive)
                core.startNetwork();
        }
    }

    /**
     * One round over the peer's addresses. Returns true when a link was handed to a peer thread.
     */
    private boolean connect(QnextServerCore core)
    {
        String[] list = this.client.getIPList(false);
        ArrayList<String> tried = new ArrayList<String>();
        for (int i = 0; i < list.length; i++)
        {
            String entry = list[i];
            if (entry == null || entry.startsWith("0.0.0.0") || tried.contains(entry))
                continue;
            tried.add(entry);
            IpAddress address = new IpAddress(entry);
            if (address.getHost() == null || address.getPort() <= 0)
                continue;

            SSLSocket socket = null;
            try
            {
                socket = openSocket(address);
                if (!SslHandshake.perform(socket, HANDSHAKE_TIMEOUT_MS))
                {
                    socket.close();
                    continue;
                }
                ZoneNode zone = core.connectionManager.getPeerNodes().findById(PeerConstants.ZONEID_LIMBO);
                if (zone == null)
                {
                    socket.close();
                    return false;
                }
                DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.INFO, "Connected to " + address.getAddress() + ": " + DebugStrings.describeClient(this.client));
                // The peer's own addresses come first; those after them are its proxies', which
                // relay the link to the peer
                return zone.connect(socket, true, this.client.getUID(), i >= 2, this.requestId, address);
            }
            catch (Exception ex)
            {
                DebugLoggers.getLogger(LogCategory.INITIATE).log(Level.FINE, "Connect to " + entry + " failed: " + ex.getMessage());
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens a TLS socket to the address, trusting the certificate of the keystore that the
     * listener serves from (user.keys in the install directory).
     */
    private static SSLSocket openSocket(IpAddress address) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream("user.keys");
        try
        {
            keys.load(in, "<keystore-password>".toCharArray());
        }
        finally
        {
            in.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);

        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(address.getHost(), address.getPort()), CONNECT_TIMEOUT_MS);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, address.getHost(), address.getPort(), true);
        socket.setUseClientMode(true);
        socket.setEnabledProtocols(PROTOCOLS);
        return socket;
    }
}
