package com.zalrelix.comm;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Host, port and uid never change after construction; state changes, and a clone keeps the uid.
 */
public class TcpPeerInfo implements Peer {

   private final int port;

   private final String host;

   private PeerState state;

   private long uid;

   /**
    * Counter of the uids given to peers.
    */
   private static final AtomicLong uidCounter = new AtomicLong(0);

   private TcpPeerInfo(final String host, final int port, final long uid) {
      this.port = port;
      this.host = host;
      this.uid = uid;
   }

   /**
    * Create peer information.
    *
    * @param host host name or address
    * @param port port number
    */
   public TcpPeerInfo(final String host, final int port) {
      // getAndIncrement keeps uids unique across threads: the first peer gets 0, the next 1, and
      // so on.
      this(host, port, uidCounter.getAndIncrement());
   }

   /**
    * Package-private, so only classes in this package update the state.
    */
   void setState(final PeerState state) {
      this.state = state;
   }

   /**
    * Get peer state
    *
    * @return the last recorded state of the peer
    */
   public PeerState getState() {
      return state;
   }

   @Override
   public int getIndex() {
      return port;
   }

   @Override
   public String getName() {
      return host;
   }

   @Override
   public long getLastSeenMs() {
      // Returns the uid; TcpServer.setLimits matches its limits against this value.
      return uid;
   }

   @Override
   public String toString() {
      return "TcpPeerInfo{" +
            "host='" + host + '\'' +
            ", port=" + port +
            ", state=" + state +
            ", uid=" + uid +
            '}';
   }

   @Override
   protected Peer clone() {
      // The private constructor reuses the uid, so a clone takes no new value from the counter.
      final TcpPeerInfo peerInfo = new TcpPeerInfo(this.getName(), this.getIndex(), this.uid);
      peerInfo.setState(this.getState());
      return peerInfo;
   }
}
