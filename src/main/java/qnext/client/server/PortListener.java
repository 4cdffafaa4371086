package qnext.client.server;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import qnext.client.PeerConstants;
import qnext.client.user.IpAddress;

/**
 * Thread where one TCP port is monitored as a server socket. Each accepted
 * connection is handed to a background task that performs the connection
 * processing.
 */

public final class PortListener extends Thread {

    /** Time that the SSL handshake will wait. */

    private static final int DEFAULT_TIMEOUT_MS = 60000;

    /** Ports at or below this value need raised privileges to bind. */

    public static final int PRIVILEGED_PORT_MAX = 1024;

    /**
     * Owner of this TCP listening port.
     */
    private PeerListenerManager listenerManager;

    /**
     * Whether this listener will accept connections.
     */
    boolean running = true;

    /**
     * The port being listened on.
     */
    public int port;

    /**
     * Server socket of this listener. Null until binding succeeded and after
     * shutdown.
     */
    private ServerSocket serverSocket = null;

    /**
     * While true, no connections are handed out; accepted sockets are closed.
     */
    private boolean paused = true;

    /**
     * Set once run() has attempted to bind the server socket. Callers of
     * startListening() wait for this.
     */
    private boolean started = false;

    /**
     * Whether this socket will be bound as an SSL server socket.
     */

    private boolean secure;

    /**
     * Create a listener thread.
     * 
     * @param listenerManager
     *            Owning listener manager.
     * @param port
     *            Port to listen on.
     * @param secure
     *            Whether the listener socket is secure.
     */
    public PortListener(PeerListenerManager listenerManager, int port, boolean secure) {
        super(listenerManager.getClient().utilityThreads, "TCP Port Listener - " + port);
        this.port = port;
        this.listenerManager = listenerManager;
        this.secure = secure;
    }

    /**
     * Return an identifying string.
     * 
     * @return The port, labeled.
     */
    @Override
    public String toString() {
        return "Listener Port: " + this.port;
    }

    /**
     * Return the server.
     * 
     * @return The server.
     */
    public QnextServerCore getServer() {
        return this.listenerManager.getClient();
    }

    /**
     * Get the port number being monitored by this thread.
     * 
     * @return The port number.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Pause or resume handing out connections.
     * 
     * @param paused
     *            Whether to pause.
     */
    protected void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Whether this listener will currently hand out accepted TCP connections.
     * 
     * @return True if not paused.
     */
    protected boolean isAccepting() {
        return !this.paused;
    }

    /**
     * Stop accepting socket connections, close the server socket and wait
     * until the listener thread has released it.
     */
    public synchronized void stopListening() {
        this.running = false;
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ex) {
            }
        }

        while (true) {
            if (this.serverSocket != null) {
                try {
                    this.wait(600);
                } catch (InterruptedException e) {
                }
                continue;
            }
            break;
        }
    }

    /**
     * Start the listener thread and wait until it has tried to bind.
     * 
     * @return Success status.
     */
    public synchronized boolean startListening() {
        this.start();

        while (!this.started) {
            try {
                this.wait(1000);
            } catch (InterruptedException e) {
            }
        }
        return this.serverSocket != null;
    }

    /**
     * Notify all waiters that the state has changed.
     */
    private synchronized void notifyStarted() {
        this.notifyAll();
    }

    /**
     * Whether the thread will accept any more connections.
     * 
     * @return Whether we're running.
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Hand a connected socket to the zone node with the given ID.
     * 
     * @param zoneId
     *            Numerical ID of the ZoneNode to connect to.
     * @param sock
     *            A connected TCP socket to route.
     * @return Whether the zone node was found.
     */
    public synchronized boolean dispatchSocket(int zoneId, Socket sock,
            boolean initiator, int uid, boolean proxy, int connectionId,
            IpAddress address) {
        ZoneNode zone = this.listenerManager.getPeerNodes().findById(zoneId);

        if (zone != null) {
            zone.connect(sock, initiator, uid, proxy, connectionId, address);
        }

        return zone != null;
    }

    /**
     * Create an SSL server socket from the local key store, bound to our
     * port.
     * 
     * @return The bound server socket.
     * @throws Exception
     */
    public SSLServerSocket createSslServerSocket() throws Exception {
        KeyStore masterKeys = KeyStore.getInstance("JKS");
        char keystorePassword[] = "<keystore-password>".toCharArray();
        InputStream myKeys = new FileInputStream("user.keys");
        try {
            masterKeys.load(myKeys, keystorePassword);
        } finally {
            myKeys.close();
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(masterKeys);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(masterKeys, keystorePassword);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        SSLServerSocketFactory factory = sslContext
                .getServerSocketFactory();
        SSLServerSocket sss = (SSLServerSocket) factory.createServerSocket();
        sss.setReuseAddress(true);
        sss.bind(new InetSocketAddress(this.port), 100);
        return sss;
    }

    /**
     * Bind the server socket, wait while paused, then accept connections
     * until stopped. Each accepted socket is checked and dispatched on a
     * background task.
     */
    @Override
    public void run() {
        try {
            try {

                // Binding a privileged port needs raised privileges;
                // they are restored in the finally block below.

                if (this.port <= PortListener.PRIVILEGED_PORT_MAX) {
                    this.listenerManager.getClient().nativeLink.increasePrivs();
                }

                if (this.secure) {
                    this.serverSocket = this.createSslServerSocket();

                    String protocols[] = new String[] { "TLSv1.3",
                            "TLSv1.2" };
                    ((SSLServerSocket) this.serverSocket)
                            .setEnabledProtocols(protocols);
                } else {
                    this.serverSocket = new ServerSocket();
                    this.serverSocket.setReuseAddress(true);
                    this.serverSocket.bind(new InetSocketAddress(
                            this.port), 100);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                if (this.port <= PortListener.PRIVILEGED_PORT_MAX) {
                    this.listenerManager.getClient().nativeLink
                            .restorePrivs();
                }
            }

            // We're ready, even if we're unable to bind to the
            // port somehow.

            this.started = true;
            this.notifyStarted();

            // Only go on if our socket exists.

            if (this.serverSocket == null) {
                return;
            }

            // While paused, check again every 600 ms without
            // accepting anything; quit if stopped meanwhile.

            synchronized (this) {
                while (this.paused) {
                    if (!this.running) {
                        this.serverSocket.close();
                        this.listenerManager.removeListener(this);
                        return;
                    }
                    try {
                        this.wait(600);
                    } catch (InterruptedException e) {
                    }
                }
            }

            while (this.running) {
                try {
                    final Socket sock = this.serverSocket.accept();

                    if (this.paused) {
                        sock.close();
                        continue;
                    }

                    // Check and dispatch this connection on its own
                    // task.

                    BackgroundTask thread = new BackgroundTask(
                            "Server Socket Preamble: "
                                    + sock.getRemoteSocketAddress(), true) {
                        @Override
                        public void performTask() {
                            boolean barred = false;

                            if (sock instanceof SSLSocket) {
                                if (PortListener.this.running) {
                                    barred = false == SslHandshake
                                            .perform((SSLSocket) sock,
                                                    PortListener.DEFAULT_TIMEOUT_MS);
                                }

                            }

                            if (PortListener.this.listenerManager
                                    .getClient().connectionOverseer
                                    .isBanned(sock.getInetAddress()
                                            .getHostAddress())) {
                                barred = true;
                            }

                            if (!PortListener.this.running
                                    || barred) {
                                try {
                                    sock.close();
                                } catch (Throwable ignored) {
                                }

                            } else {
                                PortListener.this.dispatchSocket(PeerConstants.ZONEID_LIMBO,
                                        sock, false, 0, false, 0,
                                        null);
                            }

                        }
                    };
                    thread.start();
                } catch (InterruptedIOException e) {
                } catch (SocketException e) {
                    // Most likely a shutdown in process
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (this.serverSocket != null) {
                try {
                    this.serverSocket.close();
                } catch (Throwable e) {
                }
            }

            if (this.serverSocket != null) {
                if (!this.serverSocket.isClosed()) {
                    Toolbox.reportException("Server socket not closed");
                }
            }

            this.running = false;
            this.serverSocket = null;
            this.notifyStarted();
            this.listenerManager.removeListener(this);
        }
    }
}
