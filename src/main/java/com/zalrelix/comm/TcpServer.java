package com.zalrelix.comm;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import com.zalrelix.comm.filter.BlackListFilter;
import org.apache.mina.filter.SSLFilter;
import com.zalrelix.comm.socket.nio.ConfigServerAcceptor;
import com.zalrelix.comm.socket.nio.ServerAcceptor;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * TCP server around a ServerAcceptor. Every session event passes through PeerTrackingHandler,
 * which records peer state before calling the user handler.
 */
public class TcpServer implements ServerControl {

   /**
    * Read once at class load; later changes to the log level do not affect this flag.
    */
   private static final boolean LOG_ENABLED = CommLogger.getLogger().canLogInfo("TCPSer");

   /** Session attribute key of the peer info */
   public static final String PEER_INFO_ATTR_KEY = "TcpPeerInfo.attr.key";

   /** Filter chain name of the black list filter */
   private static final String BLACK_LIST_FILTER_KEY = "BlackList.Filter.Name.Key";

   private long startTimeMs;

   private SocketAddress bindAddress;

   /** Configuration */
   private final ServerConfig serverConfig;

   /** Server (i.e. non-blocking) socket acceptor */
   private final ServerAcceptor serverAcceptor;

   /** Stats & State keeper. */
   private final PeerTrackingHandler peerTracker;

   /** User supplied message processing handler */
   private final IoHandler userHandler;

   /** Address filter management */
   private final BlackListFilter blackListFilter;

   private final ConfigServerAcceptor configAcceptor;

   /**
    * Create and configure a TcpServer. The black list filter and, if the configuration has an SSL context, the SSL
    * filter are added to the filter chain.
    *
    * @param serverConfig Configuration information
    * @param handler Message handler
    */
   public TcpServer(final ServerConfig serverConfig, final IoHandler handler) {
      this.serverConfig = serverConfig;
      this.serverAcceptor = new ServerAcceptor();
      this.userHandler = handler;
      this.peerTracker = new PeerTrackingHandler();
      this.blackListFilter = new BlackListFilter();
      this.startTimeMs = 0L;
      configAcceptor = new ConfigServerAcceptor();
      configure();
   }

   /**
    * @return the user supplied handler
    */
   protected IoHandler getHandler() {
      return userHandler;
   }

   /**
    * Filters are added before start() binds. The black list filter goes in before the optional SSL
    * filter.
    */
   private void configure() {
      // Use the default filter chain
      final DefaultIoFilterChainBuilder chain = configAcceptor.getFilterChain();

      // setup by default a black list filter
      chain.addFilter(BLACK_LIST_FILTER_KEY, blackListFilter);

      // setup by default an ssl filter
      SSLContext sslContext = serverConfig.getSslContext();
      if (sslContext != null) {
         addSslFilter(chain, sslContext);
      }

      // Address reuse lets a restart bind the port while old connections still linger in
      // TIME_WAIT.
      configAcceptor.setReuseAddress(true);

      onConfigure(configAcceptor);
   }

   public final void start() throws IOException {
      // A null host binds the wildcard address, i.e. all local interfaces. A port outside 0..65535
      // makes InetSocketAddress throw IllegalArgumentException.
      if (serverConfig.getHost() != null)
         bindAddress = new InetSocketAddress(serverConfig.getHost(), serverConfig.getPort());
      else
         bindAddress = new InetSocketAddress(serverConfig.getPort());
      serverAcceptor.bind(bindAddress, peerTracker, configAcceptor);
      // Set only after a successful bind. getSnapshot uses it for uptime.
      startTimeMs = System.currentTimeMillis();
      if (LOG_ENABLED)
         logInfo("Server now listening on port " + serverConfig.getPort());
   }

   public DefaultIoFilterChainBuilder getFilterChain() {
      return configAcceptor.getFilterChain();
   }

   /**
    * Resolves a hostname to its IP addresses and adds them to the filter.
    *
    * @param hostName the host name to resolve
    * @throws UnknownHostException If no IP address for the <code>host</code> could be found
    */
   public void resolveHost(final String hostName) throws UnknownHostException {
      InetAddress[] list;

      // Every address the name resolves to, IPv4 and IPv6 alike, is passed to the filter.
      list = InetAddress.getAllByName(hostName);
      for (int i = 0; i < list.length; i++) {
         final InetAddress address = list[i];
         blackListFilter.addAddress(address);
      }
   }

   /**
    * Adds the address to the filter.
    *
    * @param address the address to add
    */
   public void addAllowedAddress(final InetAddress address) {
      blackListFilter.addAddress(address);
   }

   /**
    * Removes an address from the filter.
    *
    * @param address the address to remove
    */
   public void removeAllowedAddress(final InetAddress address) {
      blackListFilter.removeAddress(address);
   }

   /**
    * Resolves a hostname to its IP addresses and removes them from the filter.
    *
    * @param hostname the hostname or ip
    * @throws UnknownHostException If no IP address for the <code>host</code> could be found
    */
   public void addHost(final String hostname) throws UnknownHostException {
      InetAddress[] list;

      list = InetAddress.getAllByName(hostname);
      for (int i = 0; i < list.length; i++) {
         final InetAddress address = list[i];
         blackListFilter.removeAddress(address);
      }
   }

   /**
    * Extension point for subclasses. Does nothing by default.
    *
    * @param acceptor the acceptor configuration
    */
   protected void onConfigure(final ConfigServerAcceptor acceptor) {
   }

   private void logInfo(final String logMsg) {
      CommLogger.getLogger().traceInfo("TCPSer", logMsg);
   }

   private void addSslFilter(final DefaultIoFilterChainBuilder chain, SSLContext sslContext) {
      final SSLFilter sslFilter = new SSLFilter(sslContext);
      // Server mode: this side answers the client's handshake instead of starting one.
      sslFilter.setUseClientMode(false);
      chain.addFilter("sslFilterServerSide", sslFilter);
      if (LOG_ENABLED)
         logInfo("SSL ON");
   }

   @Override
   public final void stop() {
      throw new IllegalStateException("Not implement");
   }

   /**
    * Closes all sessions and unbinds the server.
    */
   @Override
   public final void reset() {
      // Runs only when a bound address is managed by the acceptor. Before start(), or after an
      // earlier reset, it just logs.
      if (bindAddress != null && serverAcceptor.isManaged(bindAddress)) {
         for (IoSession session : serverAcceptor.getManagedSessions(bindAddress)) {
            session.close();
         }
         // Sessions are closed one by one before the acceptor releases its bindings.
         serverAcceptor.unbindAll();
      } else {
         CommLogger.getLogger().traceInfo("TCPSer", "Server is not running");
      }
   }

   /**
    * Get server info. It is a snapshot of the connected peers, at the time when it was called.
    *
    * @return info instance
    */
   @Override
   public ServerSnapshot getSnapshot() {
      // Uptime is now minus startTimeMs; a start at 1 000 and a call at 61 000 give 60 000 ms.
      final Set<IoSession> sessionList = serverAcceptor.getManagedSessions(bindAddress);
      int counter = 0;
      final Peer[] peers = new TcpPeerInfo[sessionList.size()];
      for (IoSession session : sessionList) {
         final TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute(PEER_INFO_ATTR_KEY);
         // Each peer info is cloned, so the snapshot stays fixed while live sessions keep updating
         // their own.
         peers[counter++] = tcpPeerInfo.clone();
      }
      return new TcpServerSnapshot(peers, (System.currentTimeMillis() - startTimeMs));
   }

   /**
    * Set predefined values of limits. Used for closing of server session. The limits should be recognized so they
    * control which session is closed.
    *
    * This default implementation allows to close session uid.
    *
    * @param limits values of limits.
    */
   @Override
   public void setLimits(long[] limits) {
      // Each limit is compared with getLastSeenMs(), which TcpPeerInfo answers with its uid; a
      // match closes that session.
      final Set<IoSession> sessionList = serverAcceptor.getManagedSessions(bindAddress);
      for (IoSession session : sessionList) {
         TcpPeerInfo  tcpPeerInfo = (TcpPeerInfo)session.getAttribute(PEER_INFO_ATTR_KEY);
         for (int i=0; i < limits.length; i++) {
            if (limits[i] == tcpPeerInfo.getLastSeenMs()) {
               session.close();
            }
         }
      }
   }

   /**
    * Record client connect,disconnect,recieved data, etc... as well as status information and set.
    *
    */
   private final class PeerTrackingHandler implements IoHandler {

      @Override
      public void sessionCreated(final IoSession session) throws Exception {
         // Peer info is attached at creation so every later callback can read it. getHostName may
         // do a reverse lookup.
         InetSocketAddress socketAddress = (InetSocketAddress) session.getRemoteAddress();
         final TcpPeerInfo tcpPeerInfo = new TcpPeerInfo(socketAddress.getHostName(), socketAddress.getPort());
         // HALF_OPEN until sessionOpened moves the peer to CONNECTED.
         tcpPeerInfo.setState(Peer.PeerState.HALF_OPEN);
         session.setAttribute(PEER_INFO_ATTR_KEY, tcpPeerInfo);
         // State is recorded before the user handler runs, so the handler sees it, and it stays
         // recorded even if the handler throws.
         userHandler.sessionCreated(session);
      }

      @Override
      public void sessionOpened(final IoSession session) throws Exception {
         final TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute(PEER_INFO_ATTR_KEY);
         tcpPeerInfo.setState(Peer.PeerState.CONNECTED);
         userHandler.sessionOpened(session);
      }

      @Override
      public void sessionClosed(final IoSession session) throws Exception {
         final TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute(PEER_INFO_ATTR_KEY);
         tcpPeerInfo.setState(Peer.PeerState.DISCONNECTED);
         userHandler.sessionClosed(session);
      }

      @Override
      public void sessionIdle(final IoSession session, final IdleStatus status) throws Exception {
         final TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute(PEER_INFO_ATTR_KEY);
         tcpPeerInfo.setState(Peer.PeerState.IDLLE);
         userHandler.sessionIdle(session, status);
      }

      @Override
      public void exceptionCaught(final IoSession session, final Throwable cause) throws Exception {
         final TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute(PEER_INFO_ATTR_KEY);
         tcpPeerInfo.setState(Peer.PeerState.EXCEPTION);
         userHandler.exceptionCaught(session, cause);
      }

      @Override
      public void messageReceived(final IoSession session, final Object message) throws Exception {
         final TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute(PEER_INFO_ATTR_KEY);
         // Only the latest event is kept, so a message state overwrites CONNECTED or IDLLE.
         tcpPeerInfo.setState(Peer.PeerState.MESSAGE_RECEIVED);
         userHandler.messageReceived(session, message);
      }

      @Override
      public void messageSent(final IoSession session, final Object message) throws Exception {
         final TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute(PEER_INFO_ATTR_KEY);
         tcpPeerInfo.setState(Peer.PeerState.MESSAGE_SEND);
         userHandler.messageSent(session, message);
      }
   }

}
