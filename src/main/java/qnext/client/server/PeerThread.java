/*
 * Runs one peer socket connection on its own thread. The constructor links it to a queued
 * connection request and sets a read timeout. run sends an opening line when this side initiated,
 * then reads messages from a PeerChannel: the first message selects a PeerDataParser, and every
 * message goes to that parser until the parser, stream, ping check or abort ends the loop.
 * registerConnection binds the thread to a peer UID in the current account's node tree and moves
 * it between zones, and searches sent through it carry timeouts. closePipe is the one teardown
 * path; it runs at most once and may start reconnection.
 */
package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLSocket;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.PeerConstants;
import qnext.client.internal.PeerDataParser;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.search.SearchManager;
import qnext.client.search.SearchRequest;
import qnext.client.search.SearchResponse;
import qnext.client.server.parser.PeerData;
import qnext.client.user.Account;
import qnext.client.user.ColonTokens;
import qnext.client.user.IpAddress;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.Zone;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;

/**
 * Runs as a daemon in the server context's socket thread group; its name starts as the
 * private-connection label and is replaced when it becomes a main pipe or gets a proxy partner.
 */
public final class PeerThread extends Thread {

  /**
   * The tree node's user object is this thread; notifyTreeChanged reports label changes on it to
   * the engine's tree model.
   */
  private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
  private ThreadManager owner = null;
  private PeerChannel protocolStream = null;
  private boolean proxy = false;
  private PeerThread proxyThread = null;
  private String protocol = null;
  /**
   * initiator can be changed later by setInitiator, while initialInitiator keeps the value given
   * to the constructor.
   */
  private boolean initiator, initialInitiator;
  private boolean mainPipe = false;
  /**
   * Set by registerConnection and exposed through getConnectFlags.
   */
  private int sessionId = 0;
  private boolean aborted = false;
  private boolean reconnectSuppressed = false;
  private PeerDataParser dataParser = null;
  /**
   * The UID this connection was opened for; uid stays 0 until registerConnection sets it, and
   * unregisterPeer resets it to 0.
   */
  private int expectedUid;
  private int uid = 0;
  /**
   * Key into the engine's request queue; rebindConnection replaces it and clearConnectionId sets
   * it to 0.
   */
  private int connectionId = 0;
  private boolean cService = false;
  private boolean sService = false;
  private boolean zone = false;
  /**
   * Synchronized list, and closePipe also holds its lock while calling every callback.
   */
  private final List<ShutDown> shutDownCallbacks = Collections.synchronizedList(new ArrayList<ShutDown>());
  private Object privateInfo = null;
  private ClassLoader classLoader = null;
  /**
   * Searches sent by addSearch, keyed by SearchManager.requestKey; searchMonitors holds one
   * timeout entry per request here.
   */
  private Hashtable<Long,SearchRequest> pendingRequests = new Hashtable<Long,SearchRequest>();
  private ArrayList<SearchMonitor> searchMonitors = new ArrayList<SearchMonitor>();
  /**
   * Set once by closePipe; aborted only asks the read loop to stop.
   */
  private boolean closed = false;
  private boolean temporary = false;
  private int version = 0;
  private long connectTime = 0, startTime = 0;
  private boolean visible = true;
  /**
   * Starts at 2 and is replaced by computeRouteType only when registration finds a node for a
   * positive UID.
   */
  private int routeType = 2;
  private qnext.client.user.IpAddress address;
  private PeerSocket socket;
  public ForeignKeyCrypto outbox = null;
  private PingMonitor monitor = null;
  private boolean shuttingDown = false;
  /**
   * Set only in the constructor, when initiating through a proxy to a node the server context
   * reports as directly reachable; it blocks main-pipe designation and contact-list requests and
   * skips some proxy cleanup.
   */
  private boolean tempConnect = false;

  public static interface ShutDown {
    
    public void threadShutDownCallback(PeerThread peerThread);
 
  }
  
  public PeerThread(ThreadManager owner, Socket socket,
                    boolean initiator, int uid, boolean proxy, int connectionId, qnext.client.user.IpAddress address) {
    // Joins the server context's socket thread group with an empty name, which setName replaces
    // immediately.
    super(owner.getServerContext().socketThreads, "");
    this.owner = owner;
    this.initiator = initiator;
    this.initialInitiator = initiator;
    this.expectedUid = uid;
    this.proxy = proxy;
    this.connectionId = connectionId;
    this.address = address;
    this.socket = new PeerSocket(socket);
    setName(privateConnectionLabel());
    setDaemon(true);
    // A queued request with this connection ID gets this thread attached, so closePipe can later
    // report the outcome to it.
    PeerRequest request = getEngine().getRequestQueue().findById(connectionId);
    if (request != null) request.setThread(this);
    try {
      // With this timeout, readMessage in run throws InterruptedIOException every PING_RESOLUTION,
      // which drives search expiry and ping checks; a failure to set it is ignored.
      socket.setSoTimeout(PeerConstants.PING_RESOLUTION);
    } catch (SocketException e) {
    }
    this.monitor = new PingMonitor();
    outbox = new ForeignKeyCrypto();
    // Looks the node up by the UID argument and casts it to PeerNodeClient; tempConnect is only
    // computed for a proxied initiator.
    PeerNodeClient node = (PeerNodeClient)getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
    if (node != null && initiator && proxy) {
      tempConnect = owner.getServerContext().isDirectReachable(node);
    }
  }

  private String privateConnectionLabel() {
    return getEngine().skin.findStringTableEntry("status.private.connection");
  }

  /**
   * True once a proxy partner is set or the name differs from the private label, i.e. after
   * designateMainPipe or setProxyThread renamed it.
   */
  protected boolean isRenamed() {
    if (getProxyThread() != null) return true;
    return !getName().equals(privateConnectionLabel());
  }

  /**
   * Before registration the label is just the host address; for example uid 42 as a main pipe
   * proxied for expected UID 7 gives "host:42:Main:Proxy:7".
   */
  public String toString() {
    if (socket == null) return "No Socket";
    String label;
    if (uid == 0) return socket.getHostAddress();
    label = socket.getHostAddress() + ":" + uid;
    if (mainPipe) label += ":Main";
    if (proxy) label += ":Proxy:" + expectedUid;
    if (zone) label += ":Zone";
    if (cService) {
      label += ":C-Service";
      if (privateInfo != null) label += ":Private";
    }
    if (sService) label += ":S-Service";
    return label;
  }

  public QnextServerCore getEngine() {
    return owner.getServerContext();
  }

  public DefaultMutableTreeNode getTreeNode() {
    return treeNode;
  }

  public PeerSocket getConnection() {
    return socket;
  }
  
  public PingMonitor getMonitor() {
    return monitor;
  }

  /**
   * Later wrappers are built with the new object; closePipe sets outbox to null at the end.
   */
  public void resetOutbox() {
    outbox = new ForeignKeyCrypto();
  }

  public qnext.client.user.IpAddress getAddress() {
    return address;
  }

  public boolean isAborted() {
    return aborted;
  }

  public boolean isClosed() {
    return closed;
  }

  protected long getConnectTime() {
    return connectTime;
  }

  protected long getStartTime() {
    return startTime;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }
    
  public void setVersion(PeerWrapper wrapper) {
    version = wrapper.version;
  }

  public int getVersion() {
    return version;
  }

  /**
   * Only positive UIDs are looked up; the node's tree entry is reported changed to the peer tree
   * model.
   */
  public void refreshNode() {
    if (uid > 0) {
      NodeTreeManager p = getEngine().getAccountManager().getCurrentEntry().getPeers();
      PeerNode node = p.findNodeByUid(uid);
      if (node != null) p.getTreeModel().nodeChanged(node.getNode());
    }
  }

  /**
   * Returns false for null or once the thread is aborted or closed. Because closePipe holds this
   * object's lock throughout, a callback is either added before teardown and called, or rejected;
   * a duplicate is not added again but still returns true.
   */
  public boolean addShutDownCallback(ShutDown object) {
    if (object != null) {
      synchronized (this) {
        if (isAborted() || isClosed()) return false;
        if (!shutDownCallbacks.contains(object)) shutDownCallbacks.add(object);
      }
      return true;
    }
    return false;
  } 

  public void removeShutDownCallback(ShutDown object) {
    if (object != null) shutDownCallbacks.remove(object);
  }
  
  public boolean isInitialInitiator() {
    return initialInitiator;
  }
  
  public boolean isInitiator() {
    return initiator;
  } 
  
  public void setInitiator(boolean initiator) {
    this.initiator = initiator;
  }

  public Object getPrivateInfo() {
    return privateInfo;
  }
  
  private void notifyTreeChanged() {
    // Holds the tree model's lock while firing the change.
    synchronized (getEngine().getTreeModel()) {
      getEngine().getTreeModel().nodeChanged(treeNode);
    }
  }

  public void setPrivateInfo(Object object) {
    privateInfo = object;
    notifyTreeChanged();
  }

  private void sendPeerState() {
    Account a = getEngine().getAccountManager().getCurrentEntry();
    sendUserMessage(a.getStatus(),a.getStatusMessage());
  }
  
  public void sendUserMessage(int status, String message) {
    // Nothing is sent while the engine is initializing.
    if (getEngine().isInitializing()) return;
    // An empty message is sent as a single space; the status is clamped by Account.clampStatus
    // before the two values are joined.
    if (message.length() == 0) message = " ";
    String content = PeerData.joinParams(new Object[]{ Account.clampStatus(status),message });
    send(new PeerWrapper(PeerConstants.BCI_USER_STATE,content,outbox));
  }
  
  public void sendCharacterMessage() {
    if (getEngine().isInitializing()) return;
    String content = PeerData.joinParams(new Object[]{getEngine().getProxyConnection().buildProxyAddress()});
    send(new PeerWrapper(PeerConstants.BCI_PROXY_REFRESH_IP,content,outbox));
  }

  /**
   * Sends a copy of the current account's description, so the shared entry is not altered; returns
   * without sending when the peer node or the description is missing.
   */
  public void setSendPeerDescription(boolean update) {
    
    PeerNodeClient node = (PeerNodeClient)getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(getUid());
    if (node == null) return;
    // Avatars are only kept when update was requested and the peer is known.
    if (!node.isKnownPeer()) update = false;
    PeerDescription description = PeerDescriptionLookup.get(Integer.toString(getEngine().getAccountManager().getCurrentId()));
    if (description != null) {
      PeerDescription copy = description.copy();
      if (!update) {
        copy.ignoreAvatar = true;
        copy.avatar = null;
        copy.avatar_large = null;
        copy.avatar_small = null;
        copy.avatar_animation = null;
      }
      send(new PeerWrapper(PeerConstants.BCI_USER_SYNOPSIS_DATA, copy.getPackage(), outbox));
    }
  }  
  
  public boolean isCService() {
    return cService;
  }
  
  public void setCService(boolean cService) {
    this.cService = cService;
    notifyTreeChanged();
  }

  public boolean isZone() {
    return zone;
  }
  
  public void setZone(boolean zone) {
    this.zone = zone;
    notifyTreeChanged();
  }
  
  public void setReconnectSuppressed(boolean suppress) {
    reconnectSuppressed = suppress;
  }
  
  public boolean isReconnectSuppressed() {
    return reconnectSuppressed;
  }
  
  public boolean isTemporary() {
    return temporary;
  }
  
  public void setTemporary(boolean temporary) {
    this.temporary = temporary;
  }

  public boolean isSService() {
    return sService;
  }
  
  public void setSService(boolean sService) {
    this.sService = sService;
    notifyTreeChanged();
  }
    
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void setClassLoader(ClassLoader cl) {
    classLoader = cl;
  }
    
  public int getExpectedUid() {
    return expectedUid;
  }
    
  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }
  
  public void markShuttingDown() {
    shuttingDown = true;
  }
  
  public boolean isShuttingDown() {
    return shuttingDown;
  }

  public boolean isMainPipe() {
    return mainPipe;
  }
  
  /**
   * Returns false when this thread is already the main pipe, is a temporary connect, or a
   * duplicate check below rejects it; only success renames the thread and sends the current
   * status.
   */
  public boolean designateMainPipe() {
    if (mainPipe) {
      DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Attempt to set a main pipe that has been previously marked: " + DebugStrings.describeUid(getUid()));
      return false;      
    }
    if (isTempConnect()) {
      DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Main pipe designation failed on temporary connect: " + DebugStrings.describeUid(getUid()) + " for expected " + DebugStrings.describeUid(expectedUid));
      return false;      
    }

    PeerNode node = getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);

    if (node != null) {
      
      // With an active thread already present, a peer UID above the local active UID refuses; for
      // example local 100 and peer 200 refuses, while peer 50 only logs and continues.
      if (node.threads.getActiveThread() != null) {
        if (node.getUID() > getEngine().getActiveUid()) {
          DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Removing duplicate main pipe: " + DebugStrings.describeNode(node));
          return false;
        } else {
          DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Ignoring duplicate main pipe: " + DebugStrings.describeNode(node));
        }
      }

      // Verify that we don't have more than one home node outbound main pipe
      if (this.uid == getEngine().getActiveUid()) {
        // Refuses when any active thread on the home node has the same initiator direction as this
        // one.
        ArrayList<PeerThread> list = node.threads.getActiveThreads();
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).isInitiator() == isInitiator()) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Attempt to duplicate home node initiator main pipe");
            return false;
          }
        }
      }
    }
    
    // Marking, renaming, refreshing the node and sending the account's status happen only after
    // every check has passed.
    this.mainPipe = true;
    setName(Toolbox.replaceAll(getEngine().skin.findStringTableEntry("status.main.connection"), "%1", Integer.toString(getUid())));
    notifyTreeChanged();
    refreshNode();
    sendPeerState();
    return true;
  }
  
  public boolean isProxy() {
    return proxy;
  }
    
  /**
   * Records the UID reached through the proxy; notifyTreeChanged updates the label, which shows
   * it.
   */
  public synchronized void enableProxy(int uid) {
    expectedUid = uid;
    proxy = true;
    notifyTreeChanged();
  }
    
  public synchronized void disableProxy() {
    proxy = false;
    notifyTreeChanged();
  }
  
  public synchronized PeerRequest getRegisteredConnection() {
    return getEngine().getRequestQueue().findById(connectionId);
  }

  /**
   * The stored ID changes only when the queue holds a request with the new ID; the return value
   * reports whether it did.
   */
  public synchronized boolean rebindConnection(int connectionId) {
    PeerRequest request = getEngine().getRequestQueue().findById(connectionId);
    if (request != null) {
      this.connectionId = connectionId;
      request.setThread(this);
    }
    return (request != null);
  }
  
  public synchronized void clearConnectionId() {
    connectionId = 0;
  }

  public int getUid() {
    return uid;
  }
    
  public int getConnectFlags() {
    return sessionId;
  }
  
  /**
   * Negative UIDs return early. Otherwise the thread is moved to the limbo zone in the owner's
   * parent, detached from its node, and its UID cleared.
   */
  public synchronized void unregisterPeer() {
    if (uid < 0) return;
    owner.getServer().getParent().transfer(owner.getServer(),this,PeerConstants.ZONEID_LIMBO);
    getEngine().getAccountManager().getCurrentEntry().getPeers().removeThreadFromNode(uid,this);
    uid = 0;
    notifyTreeChanged();
    refreshNode();
  }

  public int getRouteType() {
    return routeType;
  }
  
  public boolean isTempConnect() {
    return tempConnect;
  }
  
  public void requestContactList(boolean force) {
    // Temporary connects never ask; others ask only when the proxy manager shows the UID in the
    // tree, unless force is set.
    if (isTempConnect()) return;
    if (!getEngine().getProxyManager().isVisibleInTree(uid) && !force) return;
    DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, "Sending contact list display request: " + DebugStrings.describeUid(uid));
    send(new PeerWrapper(PeerConstants.BCI_ECHO_IN_VISITORS));
  }
  
  /**
   * Sets the unique identifier for the account associated with this peer thread.
   * 
   * @param uid Unique identifier for the peer account
   * @param name Peer name
   * @param ip Registered IP address
   * @param attrib Connect attributes for the peer
   * @param state Initial peer status
   * @param msg Initial peer message
   * @return <code>true</code> if peer registration is completed, <code>false</code> otherwise
   */

  public synchronized boolean registerConnection(int uid,
                                                 String name,
                                                 String ip,
                                                 int attrib,
                                                 int state,
                                                 String msg,
                                                 int sessionId) {
    // A banned UID gets a banned notice and a false return, and uid, sessionId and the node tree
    // are left unchanged.
    if (getEngine().getAccountManager().getCurrentEntry().getBanned().findBan(uid) != null) {
      DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Closing thread: UID ban detected " + DebugStrings.describeUid(uid) + " " + this);
      send(new PeerWrapper(PeerConstants.BCI_UID_BANNED));
      return false;
    }
    // isLocalSubnet returning 1 marks the remote host as local.
    boolean local = (getEngine().isLocalSubnet(socket.getHostAddress()) == 1);
    if (local) {
      // The registered IP must split into at least two colon-separated parts, since the second
      // part is parsed as the address. For a peer on the local subnet, it becomes a local network proxy
      // when "direct connections disallowed" and "unprefixed address on port 443" do not agree.
      String components[] = ColonTokens.splitColon(ip, false);
      IpAddress address = new IpAddress(components[1]);
      // For example, with direct connections allowed (left side false) and an unprefixed IP on
      // WEB_PORT_SSL (right side true), the sides differ and the UID is added as a proxy.
      if ((!getEngine().isDirectAllowed()) != (!ColonTokens.isColonPrefixed(ip) && address.getPort() == PeerConstants.WEB_PORT_SSL)) {
        getEngine().getProxyManager().addProxy(uid, null, false);
      }
    }
    
    this.uid = uid;
    this.sessionId = sessionId;
    // The thread is attached to its node before the lookup below, so the node's thread list
    // already includes it.
    getEngine().getAccountManager().getCurrentEntry().getPeers().addThreadToNode(this.uid,this);

    // Node updates run only for a positive UID with an existing node; otherwise only the tree
    // label and connect time change.
    PeerNodeClient node = (PeerNodeClient)getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
    if (this.uid > 0 && node != null) {
      if (!node.hasDirectConnection()) {
        System.err.println("Node connected by socket registered as web connect. Forcing to network: " + this);
      }
      node.setLocation(PeerNode.LOCATION_STANDARD); 
      // Unknown peers take the name, IP, attributes and state from this registration; known peers
      // keep their stored values.
      if (!node.isKnownPeer()) {
        updateNodeNames(name);
        node.setIP(ip);
        node.setConnectAttributes(attrib);
        node.setState(state,msg);
      }
      // Known peers go to the known-peers zone, all others to the unknown-peers zone;
      // setConnectState also sets the zone flag.
      int contactState = PeerConstants.ZONEID_UNKNOWNPEERS;
      if (node.isKnownPeer()) contactState = PeerConstants.ZONEID_KNOWNPEERS;
      setConnectState(contactState);
      refreshNode();
      this.routeType = getEngine().computeRouteType(this,node);
    }

    notifyTreeChanged();
    // Set only on successful registration, so a banned UID leaves it at 0.
    connectTime = System.currentTimeMillis();
    return true;
  }

  public PeerThread getProxyThread() {
    return proxyThread;
  }
    
  /**
   * A non-null partner renames the thread with both UIDs and adds it to the proxy registry; null
   * only clears the field, as closePipe does.
   */
  public synchronized void setProxyThread(PeerThread thread) {
    if (thread != null) setName(Toolbox.replaceAll(Toolbox.replaceAll(getEngine().skin.findStringTableEntry("status.proxy"), "%1", Integer.toString(getUid())),"%2", Integer.toString(thread.getUid())));
    proxyThread = thread;
    if (thread != null) getEngine().getProxyConnection().getProxyRegistry().addThread(this);
  }
    
  public synchronized void setOwner(ThreadManager owner) {
    this.owner = owner;
  }
    
  public synchronized ThreadManager getOwner() {
    return owner;
  }

  public synchronized boolean attachToBridge(int user) {
    // The S-Service flag is set before the lookup, so it stays set even when no zone matches the
    // owner server's ID.
    setSService(true);
    int zoneId = owner.getServer().getId();
    Zone zone = getEngine().getAccountManager().getCurrentEntry().getZones().findById(zoneId);
    if (zone != null) {
      return zone.handleRequest(this,user);
    } else {
      return false;
    }
  }
  
  public synchronized void setConnectState(int state) {
    // The thread moves from the owner's server to the zone given by state, and the zone flag is
    // true for any state from ZONEID_USER up.
    owner.getServer().getParent().transfer(owner.getServer(),this,state);
    setZone(state >= PeerConstants.ZONEID_USER);
  }

  /**
   * Every node for the UID gets the account name; only unknown peers also get the display name.
   */
  public synchronized void updateNodeNames(String nodeName) {
    if (uid > 0) {
      ArrayList<PeerNode> list = getEngine().getAccountManager().getCurrentEntry().getPeers().getNodesByUid(uid);
      for (int i = 0; i < list.size(); i++) {
        PeerNode n = list.get(i);
        if (!n.isKnownPeer()) n.setName(nodeName);
        n.setAccountName(nodeName);
      }
    }
  }

  /**
   * Only sets the flag; run checks it at the top of each loop pass.
   */
  public void abort() {
    aborted = true;
  }

  /**
   * Closing the socket ends a blocked read in run, and notifyAll wakes any thread waiting on this
   * object's monitor.
   */
  protected synchronized void requestClose() {
    abort();
    if (socket != null) socket.closeSocket();
    notifyAll();
  }

  /**
   * Before a parser exists, prefixed data is allowed.
   */
  private boolean canSendPrefixedData() {
    PeerDataParser parser = getDataParser();
    return (parser == null) || parser.allowPrefixedData();
  }

  /**
   * Fails once closed, before run creates the channel, or when the parser refuses prefixed data.
   */
  public boolean send(Object obj) {
    if (closed) return false;
    if (protocolStream == null) return false;
    if (!canSendPrefixedData()) return false;
    return protocolStream.writeObject(obj);
  }

  /**
   * Unsecured streams skip the parser check; the same guard order applies to sendBytes and
   * sendString.
   */
  public boolean sendStream(ByteArrayOutputStream stream, boolean secure) {
    if (closed) return false;
    if (protocolStream == null) return false;
    if (secure && !canSendPrefixedData()) return false;
    return protocolStream.writeStream(stream, secure);
  }
    
  public boolean sendStream(ByteArrayOutputStream stream) {
    return sendStream(stream,true);
  }

  public boolean sendBytes(byte bytes[], int offset, int length, boolean secure) {
    if (closed) return false;
    if (protocolStream == null) return false;
    if (secure && !canSendPrefixedData()) return false;
    return protocolStream.writeBytes(bytes,offset,length,secure);
  }
  
  public boolean sendBytes(byte bytes[], int offset, int length) {
    return sendBytes(bytes,offset,length,true);
  }
  
  public boolean sendString(String line, boolean secure, boolean buffer) {
    if (closed) return false;
    if (protocolStream == null) return false;
    if (secure && !canSendPrefixedData()) return false;
    return protocolStream.writeLine(line, secure, buffer);
  }
  
  public boolean sendString(String line) {
    return sendString(line,true,false);
  }

  /**
   * The command is placed before the data, and the line goes out secured and unbuffered.
   */
  public boolean sendPrefixedString(String data, String command) {
    return sendString(command + data,true,false);
  }

  /**
   * Any read exception yields null, the same as a closed thread or a missing channel.
   */
  public byte[] readBytes(int size) {
    if (closed) return null;
    if (protocolStream == null) return null;
    try {
      return protocolStream.readBytes(size);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Timeout record for one sent search; expireSearches compares its start time against
   * timeoutMillis.
   */
  private class SearchMonitor {
    
    private long timestamp = 0;
    private long timeoutMillis = 0;
    private SearchRequest request = null;
    
    public SearchMonitor(SearchRequest request) {
      this.request = request;
      timestamp = System.currentTimeMillis();
      // Each entry in the search path takes SEARCH_TIMEOUT_DEC off SEARCH_TIMEOUT_MAX, floored at
      // SEARCH_TIMEOUT_MIN; a path of three gives MAX minus three DEC unless that is below MIN.
      timeoutMillis = Math.max(PeerConstants.SEARCH_TIMEOUT_MAX - (PeerConstants.SEARCH_TIMEOUT_DEC * request.getSearchPath().length),PeerConstants.SEARCH_TIMEOUT_MIN);
    }
    
  }
  
  /**
   * Walks backward so a removal does not shift entries not yet visited; each expired search is
   * passed to the search handler as a closed response counted for one peer.
   */
  private synchronized void expireSearches() {
    for (int i = searchMonitors.size() - 1; i >= 0; i--) {
      SearchMonitor monitor = searchMonitors.get(i);
      long elapsed = System.currentTimeMillis() - monitor.timestamp;
      long timeout = monitor.timeoutMillis - elapsed;
      if (timeout <= 0) {
        searchMonitors.remove(monitor);
        SearchResponse response = new SearchResponse(monitor.request,true);
        response.incrementPeer();
        getEngine().searchHandler.handleResponse(response,this);
      }
    }
  }
  
  /**
   * A request whose key is already pending returns false without sending; it is tracked only when
   * send succeeds.
   */
  public synchronized boolean addSearch(SearchRequest request) {
    Long key = SearchManager.requestKey(request);
    if (pendingRequests.containsKey(key)) return false;
    boolean success = send(request);
    if (success) {
      pendingRequests.put(key,request);
      searchMonitors.add(new SearchMonitor(request));
    }
    return success;
  }
  
  /**
   * Only closed responses remove anything; the first monitor holding the same request object is
   * dropped, which stops its timeout.
   */
  public synchronized boolean removeSearch(SearchResponse response) {
    boolean removed = false;
    if (response.isClosed()) {
      Long key = SearchManager.responseKey(response);
      SearchRequest request = pendingRequests.get(key);
      if (request != null) {
        removed = true;
        pendingRequests.remove(key);
        // Remove a monitor object matching the request to clear expiration timer
        for (int i = 0; i < searchMonitors.size(); i++) {
          SearchMonitor monitor = searchMonitors.get(i);
          if (monitor.request == request) {
            searchMonitors.remove(monitor);
            break;
          }
        }
      }
    }
    return removed;
  }
  
  public PeerDataParser getDataParser() {
    return dataParser;
  }
  
  /**
   * Installs a new data parser for this thread, closing the previously installed one.
   * A null value may also be passed to this method to disable the current parser.
   * 
   * @param newParser New parser to be activated, or null to disable current parser
   * @return The previously installed parser, if one was replaced, otherwise null
   */
  public PeerDataParser setDataParser(PeerDataParser newParser) {
    // The old parser is read before taking the lock and is returned even after being closed.
    PeerDataParser oldParser = this.dataParser;
    synchronized(this) {
      // The old parser is closed before the new one is installed and initialized with this thread
      // as parent.
      if (oldParser != null) oldParser.close();
      dataParser = newParser;
      if (dataParser != null) {
        dataParser.setParent(this);
        dataParser.initialize();
        // Clears any pending ping, so a ping started before the new parser does not count against
        // it.
        monitor.setPingPending(false);
      }
    }
    return oldParser;
  }

  /**
   * Sets a 5000 ms socket timeout, flushes the output stream when force is set, and then
   * hard-closes the pipe; errors in the first two steps are printed and do not stop the close.
   */
  public void closeWithFlush(boolean force) {
    try {
      socket.getSocket().setSoTimeout(5000);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (force) {
      try {
        protocolStream.getOutputStream().flush();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    closePipe(true);
  }
  
  public boolean scrubIp(int uid, boolean fullScrub) {
    boolean ipChanged = false;
    try {
      // Because && binds tighter than ||, this runs for a non-proxy initiator or whenever
      // fullScrub is set.
      if (isInitiator() && !isProxy() || fullScrub) {
        ArrayList<PeerNode> list = getEngine().getAccountManager().getCurrentEntry().getPeers().getNodesByUid(uid);
        for (int i = 0; i < list.size(); i++) {
          PeerNodeClient node = (PeerNodeClient)list.get(i);
          if (node != null) {
            // Each node for the UID gets the fixed address literal and session ID 0.
            node.setIP("0.0.0.0-0:0.0.0.0-0");
            node.setSessionID(0);
            ipChanged = true;
          }
        }
        if (list.size() > 0) {
          DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Scrub IP: " + this + " " + DebugStrings.describeUid(uid) + " " + list.size() + " nodes");
        }
      }
    } catch (Exception e) {
    }
    return ipChanged;
  }
  
  public void updatePeerData(PeerNodeClient node) {
    // Only a PeerData parser sends the node's info.
    if (getDataParser() instanceof PeerData) ((PeerData)getDataParser()).sendPeerInfo(node);
  }
  
  private void removeProxyEntries(final int uid) {
    // Runs through Toolbox.invokeAndWait, removing the proxy and then announcing the zone change
    // for the UID.
    Toolbox.invokeAndWait(new Runnable() {
      public void run() {
        getEngine().getProxyManager().removeProxy(uid);
        getEngine().getServerEventDispatcher().sendZoneChange(uid);
      }
    });
  }
  
  private void handleReconnect(int uid) {
    // UID 0 means no peer was bound, so there is nothing to clean up.
    if (uid == 0) return;
    if (getEngine().getProxyManager().hasDescription(uid)) {
      // A hidden proxy with a description only suppresses reconnection; its entries are kept.
      if (getEngine().getProxyManager().isHidden(uid)) {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Suppressing reconnection attempt to external proxy: " + DebugStrings.describeUid(uid));
        setReconnectSuppressed(true);
      }
    }
    PeerNode node = getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
    if (node != null) {
      if (!isTempConnect()) {
        // A local proxy with no active thread left has its entries removed and reconnection
        // suppressed.
        if (getEngine().getProxyManager().isLocalProxy(uid) && node.threads.getActiveThread() == null) {
          removeProxyEntries(uid);
          setReconnectSuppressed(true);
        }
      }
      // An unknown peer with no active thread also loses its proxy entries, but reconnection stays
      // allowed.
      if (!isTempConnect() && !node.isKnownPeer() && node.threads.getActiveThread() == null) removeProxyEntries(uid);
    } else {
      // Without a node for the UID, its proxy entries are always removed.
      removeProxyEntries(uid);
    }
  }
  
  /**
   * Runs at most once. It answers pending searches, records failed attempts, notifies the request
   * and callbacks, detaches the thread, closes the channel and may reconnect. hardClose clears the
   * socket first and skips closing the parser.
   */
  private synchronized void closePipe(boolean hardClose) {
    if (closed) return;
    closed = true;
    DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Pipe closing: " + this + "(self abort=" + aborted + ")");
    // Each pending search is answered as closed, so the search handler does not wait for it.
    Enumeration<SearchRequest> searchList = pendingRequests.elements();
    while (searchList.hasMoreElements()) {
      SearchRequest request = searchList.nextElement();
      SearchResponse response = new SearchResponse(request,true);
      response.incrementPeer();
      getEngine().searchHandler.handleResponse(response,this);
    }
    // The partner is read before setProxyThread(null) clears it, so it can still be aborted below
    // and still blocks reconnection.
    PeerThread thread = getProxyThread();
    getEngine().getProxyConnection().getProxyRegistry().removeThread(this);
    setProxyThread(null);
    // A soft close that this thread did not abort, with no partner, is recorded as an attempt.
    // One that never registered a UID, with a PeerData parser or none, also counts against the
    // address; when that bans the address, the expected peer's stored IP is scrubbed.
    if (!hardClose && !aborted && thread == null) {
      getEngine().connectionOverseer.recordAttempt(this);
      if (getUid() == 0 &&
          (getDataParser() instanceof PeerData || getDataParser() == null)) {
        boolean banned = getEngine().connectionOverseer.ban(this,initiator);
        if (banned) scrubIp(getExpectedUid(),false);
      }
    }
    PeerRequest registered = getRegisteredConnection();
    // The queued request is taken off the queue and its callback fired with false.
    if (registered != null) {
      getEngine().getRequestQueue().removeConnector(registered);
      registered.fireCallback(false);
    }
    synchronized(shutDownCallbacks) {
      // Callbacks are called in the order they were added.
      for (int i = 0; i < shutDownCallbacks.size(); i++) {
        shutDownCallbacks.get(i).threadShutDownCallback(this);
      }
    }
    if (thread != null && !thread.isAborted()) thread.abort();
    // Only a registered UID updates external zones, detaches from the node and runs the reconnect
    // cleanup.
    if (uid != 0) {
      getEngine().getAccountManager().getCurrentEntry().getPeers().updateExternalZones(uid,this);
      getEngine().getAccountManager().getCurrentEntry().getPeers().removeThreadFromNode(uid,this);
      handleReconnect(uid);
    }
    owner.removeThread(this);
    try {
      // A hard close clears the socket before the channel is closed; without a channel the socket
      // is closed directly.
      if (hardClose) {
        socket.clearSocket();
      }
      if (protocolStream != null) {
        protocolStream.close(hardClose);
      } else {
        socket.closeSocket();
      }
      protocolStream = null;
      socket = null;
     } catch (IOException e) {
       // Ignored disconnection
    }
    if (dataParser != null) {
      // A hard close drops the parser without calling close.
      if (!hardClose) dataParser.close();
      dataParser = null;
    }
    // The expected UID is checked as well, because a proxied or unregistered pipe may have been
    // opened for a different peer.
    handleReconnect(expectedUid);
    // Reconnection needs no partner, at least one nonzero UID, no suppression and the engine
    // online on its TCP port; the expected UID is also tried when it differs.
    if (thread == null && 
        !(uid == 0 && expectedUid == 0) &&
        !isReconnectSuppressed() &&
        getEngine().isPeerOnline(getEngine().getNetworkPolicy().getTcpPort())) {
      DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Testing proxy initiators: " + this + " \t" + DebugStrings.describeUid(uid) + "," + DebugStrings.describeUid(expectedUid) + " \t" + "Reason: Socket close");
      getEngine().connectNode(uid,false);
      if (expectedUid != uid) getEngine().connectNode(expectedUid,false);
    }
    // Later send calls already fail through the closed flag.
    outbox = null;
  }

  @Override
  public void run() {
    try {
      // A banned thread stops before the channel is created; an initiator scrubs the expected UID
      // fully, and the finally block still closes the pipe.
      if (getEngine().connectionOverseer.isThreadBanned(this)) {
        if (isInitiator()) scrubIp(getExpectedUid(),true);
        DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Connection monitor returned status banned: " + this);
        return;
      }
      protocolStream = new PeerChannel(socket,this);
      startTime = System.currentTimeMillis();
      // Only the initiating side sends the opening line; if it fails, run ends and the pipe is
      // closed.
      if (initiator && !sendString("QN-I:UTF-16")) {
        DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Initiator broadcast failed: " + this);
        return;
      }
      while (!aborted) {
        monitor.setEnabled(monitor.isActive());
        Object command;
        try {
          // Once a proxy partner is set, the channel relays between the two sockets and the read
          // loop ends.
          if (getProxyThread() != null) {
            protocolStream.manageProxy(getProxyThread().socket.getSocket());
            break;
          } else {
            command = protocolStream.readMessage(); // This is blocking but we set a timeout
          }
        } catch (InterruptedIOException e) {
          // A read timeout is the periodic tick: searches expire, and the loop goes on only while
          // proxied or while the ping check passes.
          expireSearches();
          if (getProxyThread() != null || monitor.checkPing(this)) {
            continue;
          } else {
            break;
          }
        }
        if (command == null) {
          DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Data stream terminated: " + this);
          break;
        }
        if (dataParser == null) { // Initial connect
          // The first message, read as a String, chooses the parser; null from the engine ends the
          // connection.
          PeerDataParser parser = getEngine().createDataParser(this,(String)command);
          if (parser == null) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "No parser available for protocol: " + this);
            break;
          } else {
            // A PeerData parser is refused on a socket that is not an SSLSocket.
            if (parser instanceof PeerData && !(socket.getSocket() instanceof SSLSocket)) {
              DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.SEVERE, "Attempt to transmit peer data on unsecured line: " + this + " \t" + "Parser: " + dataParser);
              break;
            }
            setDataParser(parser);
          } 
        }
        // The first message is also passed to the new parser; a false return ends the loop.
        if (!dataParser.parseData(command)) {
          if (!closed) DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Parser ordered shutdown: " + this + " \t" + dataParser);
          break;
        }
      }
    } catch (Exception e) {
      if (!closed) DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Connection lost: " + this, e);
    } finally {
      // Searches are expired once more, and the pipe is closed unless closePipe has already run.
      expireSearches();
      if (!closed) closePipe(false);
    }
  }
  
}
