/*
 * Turns each object that arrives on one peer connection thread into protocol actions. Text tokens
 * and wrapped messages first run through a handshake of hello tokens, then key exchange, then
 * identity. After that the code handles zone lists, presence, proxy and relay messages. parseData
 * routes input by type, and dispatchMessage routes wrapped messages by ID to one handler each;
 * every handler reports success with its boolean. Handlers share the inherited peerThread, the
 * server core reached through it and the account's peer tree. Flows that span several connections
 * are carried by PeerRequest objects in the core's request queue, which call back into
 * connectCallback.
 */
package qnext.client.server.parser;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.ImageIcon;

import qnext.client.PeerConstants;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.internal.ProxyDescription;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.search.SearchRequest;
import qnext.client.search.SearchResponse;
import qnext.client.server.DataParser;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.udp.ControlPacket;
import qnext.client.udp.UDPSession;
import qnext.client.udp.UDPTransport;
import qnext.client.url.QNURL;
import qnext.client.user.IpAddress;
import qnext.client.user.NodeItem;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.Zone;
import qnext.client.user.Account;
import qnext.client.user.ServiceInstance;
import qnext.client.zone.ZoneParser;
import qnext.client.zone.ZoneXmlHandler;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;

/**
 * Parses the peer protocol messages of a client connection thread.
 */
public class PeerData extends DataParser implements PeerRequest.RequestCallback {
    /**
     * Handshake progress codes stored in state. A thread that is not the initiator moves through
     * 1, 2 and 3, while an initiator moves through 51, 52 and 53. Both sides reach 100 once
     * identity checks pass. dispatchMessage never reads these values; only getState exposes them.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIATOR_HELLO = 1;
    public static final int STATE_KEY_EXCHANGE = 2;
    public static final int STATE_IDENTITY_SENT = 3;
    public static final int STATE_RESPONDER_HELLO = 51;
    public static final int STATE_RESPONDER_KEY = 52;
    public static final int STATE_RESPONDER_IDENTITY = 53;
    public static final int STATE_IDENTIFIED = 100;
    /**
     * Content of the most recent zone list built by sendZoneList. It starts empty and is compared
     * with the next build when a send is forced.
     */
    private String last;
    /**
     * Handshake progress, holding one of the STATE_ codes above.
     */
    private int state;

    /**
     * Starts with no zone list remembered and in the idle state. The connection thread is the
     * peerThread field inherited from DataParser and is not set here.
     */
    public PeerData() {
        this.last = "";
        this.state = STATE_IDLE;
    }

    @Override
    public void sendPing() {
        this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PING));
    }

    @Override
    public String getName() {
        return "Examplenet Client Data Parser";
    }

    /**
     * Used as the thread description in the warning and info log lines written by the handlers
     * below.
     */
    public String describeThread() {
        return "peer data parser (thread " + this.peerThread + ")";
    }

    public int getState() {
        return this.state;
    }

    /**
     * Accepts the same kinds of input that parseData routes: any class registered in
     * PeerDataRegistry, anything the parent parser accepts, the two hello token strings, wrapped
     * messages, search requests and responses, and UDP transports. Any other string is refused
     * here. A null argument throws NullPointerException from getClass.
     */
    @Override
    public boolean isParseable(final Object data) {
        if (PeerDataRegistry.findPeerDataRegistryEntry(data.getClass()) != null) {
            return true;
        }
        if (super.isParseable(data)) {
            return true;
        }
        if (data instanceof String) {
            final String request = (String)data;
            return request.equals("QN-I:UTF-16") || request.equals("QN-R:UTF-16");
        }
        return data instanceof PeerWrapper || data instanceof SearchRequest || data instanceof SearchResponse || data instanceof UDPTransport;
    }

    /**
     * Tries handlers in a fixed order: a registered callback for the exact class wins over
     * everything, then the parent parser, then this class's own types. Any exception thrown by a
     * handler is printed and turned into false. This includes number parsing failures in handlers
     * that have no try block of their own.
     */
    @Override
    public boolean parseData(final Object data) {
        try {
            // The lookup uses the exact runtime class, and a matching callback gets a
            // BroadcastNode built around this thread rather than the parser itself.
            final PeerDataCallback callback = PeerDataRegistry.findPeerDataRegistryEntry(data.getClass());
            if (callback != null) {
                return callback.parseData(new BroadcastNode(this.peerThread), data);
            }
            if (super.parseData(data)) {
                return true;
            }
            if (data instanceof PeerWrapper) {
                final PeerWrapper message = (PeerWrapper)data;
                // Wrapped messages whose ID lies outside BCI_LOW to BCI_HIGH are refused here.
                // Without this check they would reach the switch, where an unknown ID falls to
                // default and is accepted.
                if (message.getMessageID() >= PeerConstants.BCI_LOW && message.getMessageID() <= PeerConstants.BCI_HIGH) {
                    return this.dispatchMessage(message);
                }
                return false;
            }
            else {
                if (!(data instanceof String)) {
                    if (data instanceof SearchRequest) {
                        // Search traffic goes to the core's search handler together with this
                        // thread, so replies can travel back on the same connection.
                        return this.getServerCore().searchHandler.acceptRequest((SearchRequest)data, this.peerThread);
                    }
                    if (data instanceof SearchResponse) {
                        return this.getServerCore().searchHandler.handleResponse((SearchResponse)data, this.peerThread);
                    }
                    if (!(data instanceof UDPTransport)) {
                        return false;
                    }
                    // UDP transports are wrapped in a ControlPacket and dispatched by the core's
                    // UDP socket manager along with this thread.
                    return this.getServerCore().udpSocketManager.dispatch(new ControlPacket((UDPTransport)data), this.peerThread);
                }
                else {
                    final String request = (String)data;
                    // The two hello tokens become synthetic wrapped messages, so the handshake
                    // runs through the same dispatchMessage switch as every other message.
                    if (request.equals("QN-I:UTF-16")) {
                        return this.dispatchMessage(new PeerWrapper(PeerConstants.BCI_INITIATOR));
                    }
                    if (request.equals("QN-R:UTF-16")) {
                        return this.dispatchMessage(new PeerWrapper(PeerConstants.BCI_RESPONDER));
                    }
                    // Any other string is logged with its class name and refused.
                    DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Parser received invalid token: \t" + this.describeThread() + " \t" + data.getClass().getName());
                    return false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Every handler reaches shared services through the engine of the current connection thread.
     */
    protected QnextServerCore getServerCore() {
        return this.peerThread.getEngine();
    }

    /**
     * Splits on '&' and decodes each piece with QNURL.paramDecode; for example "5&x" gives
     * {"5","x"}. StringTokenizer skips empty tokens, so "a&&b" gives two elements and an empty
     * string gives an empty array. This is why field counts checked by the handlers depend on no
     * field being empty once encoded.
     */
    public static String[] splitParams(final String data) {
        String[] ret;
        final StringTokenizer stk = new StringTokenizer(data, "&");
        ret = new String[stk.countTokens()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = QNURL.paramDecode(stk.nextToken());
        }
        return ret;
    }

    /**
     * Inverse of splitParams. Each element's toString is encoded with QNURL.paramEncode and the
     * results are separated by '&', so {12, "bob"} becomes the two encoded fields joined as
     * "12&bob". An empty array gives an empty string, and a null element throws
     * NullPointerException.
     */
    public static String joinParams(final Object[] data) {
        String ret = "";
        for (int i = 0; i < data.length; ++i) {
            ret += ((i > 0) ? "&" : "");
            ret += QNURL.paramEncode(data[i].toString());
        }
        return ret;
    }

    /**
     * Maps each message ID to one handler and returns that handler's result, where false reports
     * failure to the caller. IDs in range without a case fall to default and are accepted with
     * true. Handlers that need the payload receive the wrapper; the others act only on thread and
     * core state.
     */
    public boolean dispatchMessage(final PeerWrapper wrapper) throws Exception {
        switch (wrapper.getMessageID()) {
            case PeerConstants.BCI_INITIATOR: {
                return this.handleInitiatorHello();
            }
            case PeerConstants.BCI_RESPONDER: {
                return this.handleResponderHello();
            }
            case PeerConstants.BCI_PING: {
                // A ping is answered with BCI_PONG, and a pong clears this side's pending-ping
                // flag.
                return this.sendAcknowledge();
            }
            case PeerConstants.BCI_PONG: {
                return this.clearSyncFlag();
            }
            case PeerConstants.BCI_REQUEST_NAME: {
                return this.sendUserSynopsis();
            }
            case PeerConstants.BCI_PROXY_CONNECT: {
                // Proxy, redirect and relay messages from here on form multi-connection flows,
                // which are traced at the handlers they call.
                return this.handleProxyConnectionRequest(wrapper);
            }
            case PeerConstants.BCI_IDENTIFY: {
                return this.handleIdentification(wrapper);
            }
            case PeerConstants.BCI_NAME: {
                return this.handleStringData(wrapper);
            }
            case PeerConstants.BCI_ZONES: {
                return this.handleConnectZoneList(wrapper);
            }
            case PeerConstants.BCI_PROXY_REQUEST: {
                return this.handleProxyRequest();
            }
            case PeerConstants.BCI_PROXY_RESPONSE: {
                return this.handleProxyResponse();
            }
            case PeerConstants.BCI_CONNECT_REQUEST: {
                // A connection request, response and failure form the duplicate-connection
                // exchange used to build proxy relays.
                return this.handleDuplicateConnection(wrapper);
            }
            case PeerConstants.BCI_CONNECT_RESPONSE: {
                return this.handleConnectionResponse(wrapper);
            }
            case PeerConstants.BCI_PROXY_SERVER: {
                return this.handleProxyToken(wrapper);
            }
            case PeerConstants.BCI_PROXY_CLIENT: {
                return this.resetThreadState(wrapper);
            }
            case PeerConstants.BCI_ZONE_TRANSFER: {
                return this.handleTransferRequest(wrapper);
            }
            case PeerConstants.BCI_SERVICE_TRANSFER: {
                return this.handleThreadTransfer(wrapper);
            }
            case PeerConstants.BCI_RESYNC: {
                return this.handleResync();
            }
            case PeerConstants.BCI_CONNECT_FAILURE: {
                return this.handleConnectFailure(wrapper);
            }
            case PeerConstants.BCI_UDP_TRANSFER: {
                return this.handleUdpTransfer(wrapper);
            }
            case PeerConstants.BCI_HTTP_TRANSFER: {
                return this.handleHttpTransfer(wrapper);
            }
            case PeerConstants.BCI_KEY_INITIATE: {
                return this.handleKeyExchange(wrapper);
            }
            case PeerConstants.BCI_KEY_EXCHANGE: {
                return this.handleKeyReply(wrapper);
            }
            case PeerConstants.BCI_PROXY_DENIED: {
                return this.handleProxyDenied();
            }
            case PeerConstants.BCI_NEW_PEER: {
                return this.handleOnlinePeer(wrapper);
            }
            case PeerConstants.BCI_NEW_PEER_PROXY: {
                return this.handleProxyConnect(wrapper);
            }
            case PeerConstants.BCI_ZONE_SYNOPSIS: {
                return this.handleZoneJoin(wrapper);
            }
            case PeerConstants.BCI_ZONE_SYNOPSIS_DATA: {
                return this.handleZoneTransfer(wrapper);
            }
            case PeerConstants.BCI_ZONE_LIST_CHANGE: {
                return this.handleZoneListUpdate(wrapper);
            }
            case PeerConstants.BCI_USER_STATE: {
                return this.handleNodeAttribute(wrapper);
            }
            case PeerConstants.BCI_ECHO_IN_VISITORS: {
                // BCI_ECHO_IN_VISITORS adds this peer to the visitor list through addVisitorNode.
                return this.addVisitorNode();
            }
            case PeerConstants.BCI_USER_SYNOPSIS: {
                return this.handleSynopsisRequest(wrapper);
            }
            case PeerConstants.BCI_USER_SYNOPSIS_DATA: {
                return this.handleUserSynopsis(wrapper);
            }
            case PeerConstants.BCI_ZONE_POPULATION: {
                return this.handleZonePopulation(wrapper);
            }
            case PeerConstants.BCI_PROXY_MESSAGE: {
                // The BCI_PROXY_MESSAGE family implements reverse calls relayed by a third client.
                return this.handleProxyCallbackRequest(wrapper);
            }
            case PeerConstants.BCI_PROXY_MESSAGE_FAILED: {
                return this.handleCallbackFailed();
            }
            case PeerConstants.BCI_PROXY_MESSAGE_DISPATCHED: {
                return this.handleCallbackDispatched();
            }
            case PeerConstants.BCI_PROXY_MESSAGE_REQUEST: {
                return this.handleProxyMessageRequest(wrapper);
            }
            case PeerConstants.BCI_PROXY_REFRESH_IP: {
                return this.handlePeerIpRefresh(wrapper);
            }
            case PeerConstants.BCI_PROXY_MESSAGE_REVERSE: {
                return this.handleReverseCallRequest(wrapper);
            }
            case PeerConstants.BCI_PROXY_IPSET: {
                return this.handleProxyIpSet(wrapper);
            }
            case PeerConstants.BCI_UID_BANNED: {
                // Ban and proxy-on-demand failure signals end here. Their handlers return false
                // for the banned case and depend on the node for the other two.
                return this.rejectConnection();
            }
            case PeerConstants.BCI_PROXY_ON_DEMAND_FAILED: {
                return this.isNotAddedAsProxy();
            }
            case PeerConstants.BCI_KNOWN_PROXY_ON_DEMAND_FAILED: {
                return this.removeProxy();
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Adds a visitor copy of this peer's node under the anonymous node. This happens only when the
     * connection is not a temporary connect and the peer is not a registered proxy client. The
     * copy gets attributes 0, and the original node stays where it is. updateKnownPeers runs in
     * every case, even when no copy is made, and the result is always true.
     */
    private boolean addVisitorNode() {
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        if (!this.peerThread.isTempConnect() && this.getServerCore().getProxyManager().findClient(this.peerThread.getUid()) == null) {
            // Casts the node found for this uid to PeerNodeClient. Any other node type throws
            // ClassCastException, which parseData turns into false.
            PeerNodeClient node = (PeerNodeClient)peers.findNodeByUid(this.peerThread.getUid());
            if (node != null) {
                node = (PeerNodeClient)node.copy();
                node.setAttributes(0);
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Adding visitor node due to request by user: " + this.describeThread());
                peers.addChild(peers.getAnonymousNode(), node);
            }
        }
        peers.updateKnownPeers(this.peerThread.getUid());
        return true;
    }

    private boolean sendAcknowledge() {
        this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PONG));
        return true;
    }

    private boolean clearSyncFlag() {
        this.peerThread.getMonitor().setPingPending(false);
        return true;
    }

    /**
     * Runs on the responding side after the initiator token arrives; an initiator thread that
     * receives it refuses it. Otherwise state becomes 1 and the responder token goes back as a raw
     * string, which makes the other side run handleResponderHello.
     */
    private boolean handleInitiatorHello() {
        if (this.peerThread.isInitiator()) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Initiator code received from non-initiator: " + this.describeThread());
            return false;
        }
        this.state = STATE_INITIATOR_HELLO;
        this.peerThread.sendString("QN-R:UTF-16");
        return true;
    }

    /**
     * Runs on the initiator after the responder token arrives; a non-initiator refuses it. State
     * becomes 51 and the local public key goes out in BCI_KEY_INITIATE. Like the other handshake
     * sends made before setKey, it passes null instead of the outbox.
     */
    private boolean handleResponderHello() throws Exception {
        if (!this.peerThread.isInitiator()) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Responder code received from initiator: " + this.describeThread());
            return false;
        }
        this.state = STATE_RESPONDER_HELLO;
        this.peerThread.send(new PeerWrapper(PeerConstants.BCI_KEY_INITIATE, this.peerThread.outbox.getPublicKey(), null));
        return true;
    }

    /**
     * Handles BCI_KEY_INITIATE on both sides after recording the peer's version from the message.
     * Each side first stores the peer's modulus and exponent through handleKeyData, and a
     * malformed key returns false. The responder moves to state 2 and answers with its own public
     * key, which makes the initiator take the else branch: it moves to state 52 and sends
     * BCI_KEY_EXCHANGE carrying the outbox's encrypted key.
     */
    private boolean handleKeyExchange(final PeerWrapper data) throws Exception {
        this.peerThread.setVersion(data);
        if (!this.peerThread.isInitiator()) {
            // The responder reads its own public key before the peer's key is stored in the
            // outbox.
            final String publicKey = this.peerThread.outbox.getPublicKey();
            if (!this.handleKeyData(data)) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.SEVERE, "Key exchange failed: " + this.describeThread());
                return false;
            }
            this.state = STATE_KEY_EXCHANGE;
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_KEY_INITIATE, publicKey, null));
        }
        else {
            if (!this.handleKeyData(data)) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.SEVERE, "Key exchange failed: " + this.describeThread());
                return false;
            }
            this.state = STATE_RESPONDER_KEY;
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_KEY_EXCHANGE, this.peerThread.outbox.getEncryptedKey(), null));
        }
        return true;
    }

    /**
     * Handles BCI_KEY_EXCHANGE. On the responder it installs the initiator's key, moves to state 3
     * and returns its own encrypted key. That reply makes the initiator install the key, move to
     * state 53 and start identification with sendIdentity, whose BCI_IDENTIFY the responder
     * handles in handleIdentification.
     */
    private boolean handleKeyReply(final PeerWrapper data) throws Exception {
        if (!this.peerThread.isInitiator()) {
            this.state = STATE_IDENTITY_SENT;
            this.peerThread.outbox.setKey(data.getStringData(null));
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_KEY_EXCHANGE, this.peerThread.outbox.getEncryptedKey(), null));
        }
        else {
            this.state = STATE_RESPONDER_IDENTITY;
            this.peerThread.outbox.setKey(data.getStringData(null));
            this.sendIdentity();
        }
        return true;
    }

    /**
     * Checks the peer's BCI_IDENTIFY payload with handleUserIdentity. On failure the connection
     * overseer is asked to ban the thread; the expected uid's IP is scrubbed only if that call
     * returns true, and false is returned either way. On success both sides reach state 100. The
     * responder first answers with its own identity, which brings the initiator into this same
     * method, and then both request the contact list. The initiator then continues with
     * processIdentifiedConnection.
     */
    private boolean handleIdentification(final PeerWrapper data) throws Exception {
        if (!this.handleUserIdentity(data)) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.SEVERE, "Identification validation failed: " + this.describeThread());
            if (this.getServerCore().connectionOverseer.banWithDuration(this.peerThread, this.peerThread.isInitiator(), 8)) {
                this.peerThread.scrubIp(this.peerThread.getExpectedUid(), false);
            }
            return false;
        }
        this.state = STATE_IDENTIFIED;
        if (!this.peerThread.isInitiator()) {
            this.sendIdentity();
            this.peerThread.requestContactList(false);
        }
        else {
            this.peerThread.requestContactList(false);
            if (!this.processIdentifiedConnection()) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.SEVERE, "Process connection identified returned false: " + this.describeThread());
                return false;
            }
        }
        return true;
    }

    /**
     * Resends the zone list, without forcing, only for threads that are identified (uid not 0) and
     * are the main pipe. Any other thread gets false.
     */
    private boolean handleResync() {
        if (this.peerThread.getUid() == 0) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Resync request from unidentified thread: " + this.describeThread());
            return false;
        }
        if (!this.peerThread.isMainPipe()) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Resync request from secondary pipe: " + this.describeThread());
            return false;
        }
        this.sendZoneList(PeerConstants.BCI_ZONES, false);
        return true;
    }

    /**
     * Sends BCI_PROXY_REQUEST only when direct connections are allowed locally and the peer's node
     * reports canUseAsProxy. The remote side handles it in handleProxyRequest and answers with
     * BCI_PROXY_RESPONSE or one of the on-demand failure signals.
     */
    private void sendProxyOffer() {
        if (this.getServerCore().isDirectAllowed()) {
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNodeClient node = (PeerNodeClient)peers.findNodeByUid(this.peerThread.getUid());
            if (node != null && node.canUseAsProxy()) {
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_REQUEST));
            }
        }
    }

    /**
     * Handles BCI_UID_BANNED by scrubbing the IP recorded for the expected uid and returning
     * false.
     */
    private boolean rejectConnection() {
        this.peerThread.scrubIp(this.peerThread.getExpectedUid(), false);
        return false;
    }

    /**
     * Handles BCI_ZONES. The first list on a connection that is not yet the main pipe makes it the
     * main pipe; if designateMainPipe refuses, false is returned before anything is parsed. After
     * a good parse, the new main pipe runs its one-time setup: it requests the name, sends the
     * synopsis hash and sends our zone list on the responder. It then sends the proxy offer,
     * notifies other peers, sends proxy peers and completes pending callbacks. Later lists on the
     * main pipe are only parsed. Either way, a registered connection request is then dequeued and
     * fired with success.
     */
    private boolean handleConnectZoneList(final PeerWrapper data) {
        if (!this.peerThread.isMainPipe()) {
            if (!this.peerThread.designateMainPipe()) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Set main pipe ordered close: " + this.describeThread());
                return false;
            }
            if (!this.handleZoneList(data)) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Error parsing zone list: " + this.describeThread());
                return false;
            }
            // The peer replies with BCI_NAME, which handleStringData applies to the node names.
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_REQUEST_NAME));
            // The hash is taken over this peer's uid as decimal text, and the other side compares
            // it in handleSynopsisRequest.
            final String uhash = Integer.toString(this.peerThread.getUid());
            final long hash = PeerDescriptionLookup.getHashValue(uhash);
            String content = joinParams(new Object[] { hash });
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_USER_SYNOPSIS, content, this.peerThread.outbox));
            // The initiator sends its list from processIdentifiedConnection for plain and URL
            // connections, so here only the responder sends its list.
            if (!this.peerThread.isInitiator()) {
                this.sendZoneList(PeerConstants.BCI_ZONES, false);
            }
            this.sendProxyOffer();
            this.notifyPeerConnections();
            this.sendProxyPeers();
            // Completes any callback the tracker holds for this uid, such as one recorded by
            // handleCallbackDispatched before an earlier thread was aborted.
            this.getServerCore().getProxyConnection().getCallbackTracker().completeCallback(this.peerThread, this.peerThread.getUid());
        }
        else if (!this.handleZoneList(data)) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Error parsing zone list: " + this.describeThread());
            return false;
        }
        // The registered request is fired on every accepted zone list, not only the first one.
        final PeerRequest request = this.peerThread.getRegisteredConnection();
        if (request != null) {
            this.getServerCore().getRequestQueue().removeConnector(request);
            request.fireCallback(true);
        }
        return true;
    }

    /**
     * Answers BCI_REQUEST_NAME with the account name in BCI_NAME, passed through the outbox.
     */
    private boolean sendUserSynopsis() {
        this.peerThread.send(new PeerWrapper(PeerConstants.BCI_NAME, this.getServerCore().getAccountManager().getCurrentEntry().getName(), this.peerThread.outbox));
        return true;
    }

    /**
     * An empty or missing name leaves the nodes unchanged but still returns true.
     */
    private boolean handleStringData(final PeerWrapper data) {
        final String content = data.getStringData(this.peerThread.outbox);
        if (content != null && content.length() > 0) {
            this.peerThread.updateNodeNames(content);
        }
        return true;
    }

    /**
     * Handles BCI_PROXY_DENIED. It scrubs the expected uid's IP, passing true as the second
     * argument, and returns false.
     */
    private boolean handleProxyDenied() {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Proxy was denied by proxy server: " + this.peerThread + ", expected " + DebugStrings.describeUid(this.peerThread.getExpectedUid()));
        this.peerThread.scrubIp(this.peerThread.getExpectedUid(), true);
        return false;
    }

    /**
     * Proxy service is granted only when all four conditions hold: a node exists, this client
     * itself needs no proxy, it listens on WEB_PORT_SSL, and the proxy mode's
     * CONNECT_OUT_CAPABILITIES bits equal CONNECT_OUT_FULL. For example, a mode whose masked bits
     * hold any other value is refused. A refusal for an existing node is logged through a
     * PeerNodeClient cast.
     */
    private boolean canProxy(final PeerNode user) {
        if (user != null && !this.getServerCore().isProxyRequired() && this.getServerCore().getNetworkPolicy().getTcpPort() == PeerConstants.WEB_PORT_SSL && (this.getServerCore().getProxyMode() & PeerConstants.CONNECT_OUT_CAPABILITIES) == PeerConstants.CONNECT_OUT_FULL) {
            return true;
        }
        if (user != null) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy request rejected for: " + DebugStrings.describeClient((PeerNodeClient)user));
        }
        return false;
    }

    /**
     * Handles BCI_PROXY_ON_DEMAND_FAILED. It returns true only when this peer's node exists and is
     * not added as a proxy. A missing node, or a node that is added as a proxy, gives false.
     */
    private boolean isNotAddedAsProxy() {
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        final PeerNode node = peers.findNodeByUid(this.peerThread.getUid());
        if (node == null) {
            return false;
        }
        return !node.isAddedAsProxy();
    }

    /**
     * Handles BCI_KNOWN_PROXY_ON_DEMAND_FAILED by removing the proxy manager's entry for this
     * peer's uid. A missing node gives false.
     */
    private boolean removeProxy() {
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        final PeerNode node = peers.findNodeByUid(this.peerThread.getUid());
        if (node == null) {
            return false;
        }
        this.getServerCore().getProxyManager().removeProxy(node.getUID());
        return true;
    }

    /**
     * Refuses a proxy request and tells the requester which failure applies. A node without a
     * parent gets BCI_PROXY_ON_DEMAND_FAILED, which the requester handles in isNotAddedAsProxy. A
     * node placed in the tree gets BCI_KNOWN_PROXY_ON_DEMAND_FAILED, which the requester handles
     * in removeProxy. Known peers are refreshed first in every case. The result is true when a
     * signal went out and false when there was no node.
     */
    private boolean rejectProxyRequest(final PeerNode user) {
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        peers.updateKnownPeers(this.peerThread.getUid());
        if (user == null) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy request has no associated node: " + this.peerThread);
            return false;
        }
        if (user.getParent() == null) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy on demand for proxy only node failed - sending d/c signal: " + this.peerThread);
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_ON_DEMAND_FAILED));
        }
        else {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy on demand for known user failed: " + this.peerThread);
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_KNOWN_PROXY_ON_DEMAND_FAILED));
        }
        return true;
    }

    /**
     * Serves BCI_PROXY_REQUEST. When canProxy passes and the requester is not yet a proxy client,
     * a ProxyDescription is built from its node and registered; if the manager refuses it, the
     * request goes to rejectProxyRequest. A granted request, whether new or existing, marks this
     * thread temporary and replies BCI_PROXY_RESPONSE, which the requester handles in
     * handleProxyResponse. When canProxy fails, the reasons that apply are logged and the request
     * is refused too.
     */
    private boolean handleProxyRequest() {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy request: " + this.peerThread);
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        final PeerNode user = peers.findNodeByUid(this.peerThread.getUid());
        if (this.canProxy(user)) {
            if (this.getServerCore().getProxyManager().findClient(this.peerThread.getUid()) == null) {
                final ProxyDescription proxy = new ProxyDescription();
                // The casts assume canProxy has already confirmed a non-null node, which holds on
                // this branch.
                proxy.attributes = ((PeerNodeClient)user).getConnectAttributes();
                proxy.ip = ((PeerNodeClient)user).getIP();
                proxy.name = user.getName();
                proxy.UID = user.getUID();
                if (!this.getServerCore().getProxyManager().addProxy(proxy.UID, proxy, false)) {
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy capacity reached (" + this.getServerCore().getProxyManager().getMaxProxies() + ")(request rejected): \t" + proxy.name + " " + DebugStrings.describeUid(proxy.UID) + " " + DebugStrings.describeIp(proxy.ip));
                    return this.rejectProxyRequest(user);
                }
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Adding proxy on demand (proxy granted): \t" + proxy.name + " " + DebugStrings.describeUid(proxy.UID) + " " + DebugStrings.describeIp(proxy.ip));
            }
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy granted to " + this.peerThread);
            peers.updateKnownPeers(this.peerThread.getUid());
            // sendProxyPeers later advertises peers whose active thread is temporary to each new
            // main-pipe connection.
            this.peerThread.setTemporary(true);
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_RESPONSE));
            return true;
        }
        final StringBuffer message = new StringBuffer();
        message.append("Invalid proxy request: rejected \t" + this.peerThread);
        if (this.getServerCore().isDirectAllowed()) {
            message.append(" \tLocal client requires a proxy");
        }
        if (this.getServerCore().getNetworkPolicy().getTcpPort() != PeerConstants.WEB_PORT_SSL) {
            message.append(" \tLocal client not listening on port: 443");
        }
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, message.toString());
        return this.rejectProxyRequest(user);
    }

    /**
     * Handles BCI_PROXY_RESPONSE on the requesting side. When direct connections are allowed and
     * the peer is a known peer client, the peer is registered with the proxy connection, and the
     * resulting proxy address goes back in BCI_NEW_PEER_PROXY for the proxy's handleProxyConnect.
     * Unknown peers, non-client nodes and the no-direct case are only logged. The result is always
     * true.
     */
    private boolean handleProxyResponse() {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy response: " + this.peerThread + " initiator: " + this.peerThread.isInitiator());
        if (this.getServerCore().isDirectAllowed()) {
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNode node = peers.findNodeByUid(this.peerThread.getUid());
            if (node != null) {
                // The IP is refreshed before registration, so the proxy entry and the address
                // built next use the current value.
                if (node.isPeerClient()) {
                    ((PeerNodeClient)node).refreshIP(this.getServerCore());
                    this.getServerCore().getProxyConnection().addProxy(node.getUID(), ((PeerNodeClient)node).getIP());
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Notifying our proxy " + this.peerThread + " \t" + "Connection: " + DebugStrings.describeIp(this.getServerCore().getProxyConnection().buildProxyAddress()));
                    this.peerThread.send(new PeerWrapper(PeerConstants.BCI_NEW_PEER_PROXY, this.getServerCore().getProxyConnection().buildProxyAddress(), this.peerThread.outbox));
                }
            }
            else {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Unknown peer...proxy response ignored: " + this.peerThread);
            }
        }
        else {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "No proxy required...proxy response ignored: " + this.peerThread);
        }
        return true;
    }

    /**
     * Handles BCI_PROXY_CLIENT, sent by a relaying client's ProxyNotify once two threads are
     * linked. The thread drops its proxy link and peer registration, becomes the non-initiating
     * side, takes the payload as its protocol and gets a fresh outbox, so a new handshake can run
     * over the relay.
     */
    private boolean resetThreadState(final PeerWrapper wrapper) {
        final String data = wrapper.getStringData(null);
        this.peerThread.disableProxy();
        this.peerThread.unregisterPeer();
        this.peerThread.setInitiator(false);
        this.peerThread.setProtocol(data);
        this.peerThread.resetOutbox();
        return true;
    }

    /**
     * Handles BCI_PROXY_SERVER, the counterpart of BCI_PROXY_CLIENT. On a proxied connection the
     * thread is reset the same way but becomes the initiator and sends the initiator token,
     * restarting the handshake at handleInitiatorHello on the far side. On a non-proxied
     * connection the token is only logged. Both paths return true.
     */
    private boolean handleProxyToken(final PeerWrapper wrapper) {
        if (this.peerThread.isProxy()) {
            final String data = wrapper.getStringData(null);
            this.peerThread.disableProxy();
            this.peerThread.unregisterPeer();
            this.peerThread.setInitiator(true);
            this.peerThread.setProtocol(data);
            this.peerThread.resetOutbox();
            // The token must follow resetOutbox and setInitiator, because the far side's reply
            // checks the initiator flag in handleResponderHello.
            this.peerThread.sendString("QN-I:UTF-16");
        }
        else {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Proxy server token on a non proxied connect: " + this.describeThread());
        }
        return true;
    }

    /**
     * Handles BCI_ZONE_LIST_CHANGE, on the main pipe only. Before the new list is parsed,
     * updateExternalZones runs for each active thread of this peer's node; a missing node skips
     * that step and uses an empty list. handleZoneList then applies the new list.
     */
    private boolean handleZoneListUpdate(final PeerWrapper wrapper) {
        if (!this.peerThread.isMainPipe()) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Zone list update reported outside of main pipe: " + this.describeThread());
            return false;
        }
        final PeerNode node = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(this.peerThread.getUid());
        final ArrayList zones = (node != null) ? node.threads.getActiveThreads() : new ArrayList();
        for (int i = 0; i < zones.size(); ++i) {
            this.getServerCore().getAccountManager().getCurrentEntry().getPeers().updateExternalZones(this.peerThread.getUid(), (PeerThread)zones.get(i));
        }
        if (!this.handleZoneList(wrapper)) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Error parsing zone list update: " + this.describeThread());
            return false;
        }
        return true;
    }

    /**
     * Reads the single hash field sent from handleConnectZoneList. The thread's send-description
     * flag is set only when that hash differs from the hash of this account's own id as decimal
     * text. Any field count other than one is refused, and a non-numeric hash throws
     * NumberFormatException, which parseData turns into false.
     */
    private boolean handleSynopsisRequest(final PeerWrapper wrapper) {
        final String data = wrapper.getStringData(this.peerThread.outbox);
        final String[] params = splitParams(data);
        if (params.length != 1) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid user synopsis request: " + this.describeThread());
            return false;
        }
        final long hash = Long.parseLong(params[0]);
        final String uhash = Integer.toString(this.getServerCore().getAccountManager().getCurrentId());
        final long myhash = PeerDescriptionLookup.getHashValue(uhash);
        this.peerThread.setSendPeerDescription(hash != myhash);
        return true;
    }

    /**
     * Expects two fields, zone uid and count; for example "7&3". For each node with this peer's
     * uid that has an external entry for zone 7, the entry's state becomes 3 and the tree model is
     * told the node changed while the model's lock is held. Nodes without that zone are skipped.
     */
    private boolean handleZonePopulation(final PeerWrapper wrapper) {
        final String data = wrapper.getStringData(this.peerThread.outbox);
        final String[] params = splitParams(data);
        if (params.length != 2) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid zone population data: " + this.describeThread());
            return false;
        }
        final int zoneUID = Integer.parseInt(params[0]);
        final int count = Integer.parseInt(params[1]);
        final ArrayList nodes = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().getNodesByUid(this.peerThread.getUid());
        for (int i = 0; i < nodes.size(); ++i) {
            final PeerNodeEntry entry = ((PeerNodeClient)nodes.get(i)).getExternalNode(zoneUID);
            if (entry != null) {
                entry.setState(count);
                synchronized (this.getServerCore().getTreeModel()) {
                    this.getServerCore().getTreeModel().nodeChanged(entry.getTreeNode());
                }
            }
        }
        return true;
    }

    /**
     * Builds a PeerDescription from the byte payload and caches it under the peer's uid as decimal
     * text. For nodes not known as peers, or when the description says to ignore its avatar, the
     * four avatar fields are copied from an existing cached entry and ignoreAvatar is cleared.
     * After caching, the node is refreshed and a PeerDescriptionEvent is posted. Any Throwable,
     * including a failed cast, is printed and gives false.
     */
    private boolean handleUserSynopsis(final PeerWrapper wrapper) {
        try {
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNodeClient node = (PeerNodeClient)peers.findNodeByUid(this.peerThread.getUid());
            if (node == null) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "User synopsis from unknown user: " + this.describeThread());
                return false;
            }
            final byte[] data = wrapper.getByteData(this.peerThread.outbox);
            final PeerDescription description = new PeerDescription(data, !node.isKnownPeer());
            if (description.ignoreAvatar || !node.isKnownPeer()) {
                final String uhash = Integer.toString(this.peerThread.getUid());
                final PeerDescription old = PeerDescriptionLookup.get(uhash);
                if (old != null) {
                    description.avatar = old.avatar;
                    description.avatar_large = old.avatar_large;
                    description.avatar_small = old.avatar_small;
                    description.avatar_animation = old.avatar_animation;
                }
                description.ignoreAvatar = false;
            }
            final String uhash = Integer.toString(this.peerThread.getUid());
            PeerDescriptionLookup.put(uhash, description);
            this.peerThread.refreshNode();
            this.getServerCore().peerEventHandler.postEvent(new PeerDescriptionEvent(this.peerThread.getUid(), 0));
            return true;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Parses zone XML from BCI_ZONE_SYNOPSIS_DATA into a new Zone. A failed parse reports a
     * property update with zero ids and no zone and returns false. A successful parse reports the
     * zone under the peer's uid and the zone's uid.
     */
    private boolean handleZoneTransfer(final PeerWrapper wrapper) {
        final ZoneXmlHandler handler = new ZoneXmlHandler();
        final Zone zone = new Zone(this.peerThread.getEngine());
        if (!handler.parseZone(wrapper.getStringData(this.peerThread.outbox), zone)) {
            this.peerThread.getEngine().updatePropertyValue(0, 0, null);
            return false;
        }
        this.peerThread.getEngine().updatePropertyValue(this.peerThread.getUid(), zone.getUid(), zone);
        return true;
    }

    /**
     * Replies to BCI_ZONE_SYNOPSIS. The payload must be a decimal zone id, and
     * ZoneParser.sendZoneXml answers with BCI_ZONE_SYNOPSIS_DATA, which the peer handles in
     * handleZoneTransfer.
     */
    private boolean handleZoneJoin(final PeerWrapper wrapper) {
        int zoneID;
        try {
            zoneID = Integer.parseInt(wrapper.getStringData(this.peerThread.outbox));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return ZoneParser.sendZoneXml(this.getServerCore(), this.peerThread, zoneID, true, PeerConstants.BCI_ZONE_SYNOPSIS_DATA);
    }

    /**
     * Tells every other online peer client with an active thread that this peer is connected. It
     * uses the four-field BCI_NEW_PEER payload of uid, session id, IP and attributes that
     * handleOnlinePeer expects. Nothing is sent when the node is missing, is not a peer client, or
     * is the local account. Among the recipients, the peer itself and the local account are
     * skipped. Each send uses the recipient thread's own outbox.
     */
    private void notifyPeerConnections() {
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        final PeerNode user = peers.findNodeByUid(this.peerThread.getUid());
        if (user == null) {
            return;
        }
        if (!user.isPeerClient()) {
            return;
        }
        if (user.getUID() == this.getServerCore().getAccountManager().getCurrentId()) {
            return;
        }
        final PeerNodeClient client = (PeerNodeClient)user;
        final String content = joinParams(new Object[] { user.getUID(), client.getSessionID(), client.getIP(), client.getConnectAttributes() });
        final ArrayList peerClients = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().getFilteredNodes(false, true, false, false, false, false, false);
        for (int i = 0; i < peerClients.size(); ++i) {
            final PeerNodeClient peerClient = (PeerNodeClient)peerClients.get(i);
            final PeerThread thread = peerClient.threads.getActiveThread();
            if (thread != null && peerClient.isOnline() && peerClient.getUID() != user.getUID() && peerClient.getUID() != this.getServerCore().getAccountManager().getCurrentId()) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, "Sending peer connection to: \tDestination: " + DebugStrings.describeNode(peerClient) + " \t" + "Details: " + DebugStrings.describeNode(client));
                thread.send(new PeerWrapper(PeerConstants.BCI_NEW_PEER, content, thread.outbox));
            }
        }
    }

    /**
     * Works in the opposite direction from notifyPeerConnections: it sends this new connection one
     * BCI_NEW_PEER for each peer whose active thread is temporary, using the same four-field
     * payload. Nothing is sent when the connection is to the local account's own uid, and a peer
     * is never told about itself.
     */
    private void sendProxyPeers() {
        if (this.peerThread.getUid() == this.getServerCore().getAccountManager().getCurrentId()) {
            return;
        }
        final ArrayList peerClients = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().getFilteredNodes(false, true, false, false, false, false, false);
        for (int i = 0; i < peerClients.size(); ++i) {
            final PeerNodeClient proxy = (PeerNodeClient)peerClients.get(i);
            final PeerThread proxyThread = proxy.threads.getActiveThread();
            if (proxyThread != null && proxyThread.isTemporary() && this.peerThread.getUid() != proxyThread.getUid()) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Sending proxy peer: " + DebugStrings.describeNode(proxy) + " to new connection " + DebugStrings.describeUid(this.peerThread.getUid()));
                final String content = joinParams(new Object[] { proxy.getUID(), proxy.getSessionID(), proxy.getIP(), proxy.getConnectAttributes() });
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_NEW_PEER, content, this.peerThread.outbox));
            }
        }
    }

    /**
     * Handles BCI_NEW_PEER. It needs exactly four fields; a bad number or an IP that IpAddress
     * rejects gives false. Valid data starts a connect signal in the pending store with the last
     * argument true, where handleProxyMessageRequest passes false.
     */
    private boolean handleOnlinePeer(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final String[] params = splitParams(data);
            if (params.length != 4) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid new user data: " + this.describeThread());
                return false;
            }
            final int uid = Integer.parseInt(params[0]);
            final int sid = Integer.parseInt(params[1]);
            final String ip = params[2];
            final int attr = Integer.parseInt(params[3]);
            if (!IpAddress.isValidAddress(ip)) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Online peer notification, aborting invalid peer IP: \tFrom: " + DebugStrings.describeUid(this.peerThread.getUid()) + " \t" + "Details: " + DebugStrings.describeUid(uid) + " " + DebugStrings.describeIp(ip) + "SID(" + sid + ")");
                return false;
            }
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.FINER, "Online peer notification: \tFrom: " + DebugStrings.describeUid(this.peerThread.getUid()) + " \t" + "Details: " + DebugStrings.describeUid(uid) + " " + DebugStrings.describeIp(ip) + "SID(" + sid + ")");
            this.getServerCore().getPendingStore().startConnectSignal(uid, sid, ip, attr, true);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid new user data: " + this.describeThread());
            return false;
        }
    }

    /**
     * Handles BCI_NEW_PEER_PROXY, whose payload is the address the peer gave after accepting us as
     * its proxy. Once the node is confirmed as a peer client and the address is valid, the node's
     * IP is replaced. notifyPeerConnections then forwards the new address to the other peers.
     */
    private boolean handleProxyConnect(final PeerWrapper wrapper) {
        try {
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNode user = peers.findNodeByUid(this.peerThread.getUid());
            if (user == null) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "New proxy connect node not found: " + this.describeThread());
                return false;
            }
            if (!user.isPeerClient()) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "New proxy connect node not a peer client: " + this.describeThread());
                return false;
            }
            final String ip = wrapper.getStringData(this.peerThread.outbox);
            if (!IpAddress.isValidAddress(ip)) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Aborting new proxy connect, invalid IP: " + DebugStrings.describeUid(this.peerThread.getUid()) + ": " + DebugStrings.describeIp(ip));
                return false;
            }
            ((PeerNodeClient)user).setIP(ip);
            this.notifyPeerConnections();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Handles BCI_SERVICE_TRANSFER. The payload is a decimal connection id, the thread attaches to
     * that bridge, and attachToBridge's result is returned. A non-numeric id is caught and logged.
     */
    private boolean handleThreadTransfer(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final int connectionID = Integer.parseInt(data);
            return this.peerThread.attachToBridge(connectionID);
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid zone transfer data: " + this.describeThread());
            return false;
        }
    }

    /**
     * Hands this thread to the UDP session named by the decimal payload, with false as the second
     * argument. An unknown session id gives false without a log entry.
     */
    private boolean handleUdpTransfer(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final int sessionID = Integer.parseInt(data);
            final UDPSession session = this.getServerCore().udpSocketManager.getSession(sessionID);
            if (session == null) {
                return false;
            }
            session.attachBridge(this.peerThread, false);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid UDP transfer data: " + this.describeThread());
            return false;
        }
    }

    /**
     * Turns the connection into an HTTP carrier. Three fields are needed: session id, browser and
     * the raw request. The thread's parser is replaced by a new HTTPData before its keyBytes are
     * written. The request text is then fed directly to that parser, and its result is returned.
     */
    private boolean handleHttpTransfer(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final String[] params = splitParams(data);
            if (params.length != 3) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid HTTP transfer data: " + this.describeThread());
                return false;
            }
            final int sessionID = Integer.parseInt(params[0]);
            final String browser = params[1];
            final String httpReq = params[2];
            final HTTPData trans = new HTTPData();
            trans.setTarget(sessionID, browser);
            trans.setParent(this.peerThread);
            this.peerThread.setDataParser(trans);
            this.peerThread.sendBytes(HTTPData.keyBytes, 0, HTTPData.keyBytes.length, false);
            if (this.getServerCore().hasDebugToken("http")) {
                System.out.println("{" + this.toString() + "} Proxy thread established for HTTP connection");
            }
            return trans.parseData(httpReq);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles BCI_ZONE_TRANSFER. The payload is a decimal zone hash, and findZone must find that
     * zone for this peer's uid. On success the thread's connect state becomes the hash and a
     * ZoneParser takes over. The thread's name comes from a skin string, with %1 replaced by the
     * peer uid and %2 by the zone name. An unknown peer or zone gives false.
     */
    private boolean handleTransferRequest(final PeerWrapper wrapper) {
        try {
            final String zoneKey = wrapper.getStringData(this.peerThread.outbox);
            final int hashCode = Integer.parseInt(zoneKey);
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNode user = peers.findNodeByUid(this.peerThread.getUid());
            if (user == null) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Transfer request from unknown peer: " + this.describeThread());
                return false;
            }
            final Zone zone = this.getServerCore().getAccountManager().getCurrentEntry().findZone(this.peerThread.getUid(), hashCode);
            if (zone == null) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Transfer request from: " + DebugStrings.describeNode(user) + " denied");
                return false;
            }
            this.peerThread.setConnectState(hashCode);
            String description = this.getServerCore().skin.findStringTableEntry("status.zone.server.connection");
            description = Toolbox.replaceAll(description, "%1", Integer.toString(this.peerThread.getUid()));
            description = Toolbox.replaceAll(description, "%2", zone.getName());
            this.peerThread.setName(description);
            this.peerThread.setDataParser(new ZoneParser());
            return true;
        }
        catch (Exception e) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid zone transfer data: " + this.describeThread(), e);
            return false;
        }
    }

    /**
     * Runs on the initiator after identification. A proxied thread asks its proxy to reach the
     * expected uid. If the core can reach that node directly, a five-field BCI_PROXY_MESSAGE goes
     * to handleProxyCallbackRequest; otherwise BCI_PROXY_CONNECT with the uid goes to
     * handleProxyConnectionRequest. For non-proxied threads the registered request type decides
     * the next step, and with no request the zone list is sent.
     */
    private boolean processIdentifiedConnection() {
        final PeerRequest request = this.peerThread.getRegisteredConnection();
        if (this.peerThread.isProxy()) {
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNodeClient source = (PeerNodeClient)peers.findNodeByUid(this.peerThread.getExpectedUid());
            if (this.getServerCore().isDirectReachable(source)) {
                final PeerNodeClient local = (PeerNodeClient)peers.findNodeByUid(this.getServerCore().getAccountManager().getCurrentId());
                // The fields are source uid, our session id, our IP, our attributes and our name,
                // in the order handleProxyCallbackRequest reads them.
                final String content = joinParams(new Object[] { source.getUID(), this.getServerCore().getAccountManager().getCurrentEntry().getSessionId(), local.getIP(), local.getConnectAttributes(), this.getServerCore().getAccountManager().getCurrentEntry().getName() });
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_MESSAGE, content, this.peerThread.outbox));
            }
            else {
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_CONNECT, Integer.toString(this.peerThread.getExpectedUid()), null));
            }
            return true;
        }
        if (request != null) {
            switch (request.getType()) {
                // This thread was opened by handleDuplicateConnection. The peer's ticket, kept as
                // the first int parameter, goes back in BCI_CONNECT_RESPONSE, and the peer matches
                // it in handleConnectionResponse.
                case PeerRequest.TYPE_DUPLICATE_CONNECTION: {
                    this.getServerCore().getRequestQueue().removeConnector(request);
                    final int[] data = request.getIntParams();
                    if (data == null) {
                        DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Unexpected data format-type in process connection identified: " + this.describeThread());
                        return false;
                    }
                    this.peerThread.send(new PeerWrapper(PeerConstants.BCI_CONNECT_RESPONSE, Integer.toString(data[0]), null));
                    break;
                }
                // Client and proxy-callback requests fire their success callback. The method then
                // returns the request's flag, which handleProxyCallbackReturn sets to false on
                // success.
                case PeerRequest.TYPE_CLIENT_CONNECTION:
                case PeerRequest.TYPE_PROXY_CALLBACK: {
                    this.getServerCore().getRequestQueue().removeConnector(request);
                    request.fireCallback(true);
                    return request.getFlag();
                }
                // Any other type is only dequeued. A URL connection is not dequeued and sends the
                // zone list instead; the position of default in the switch does not affect
                // matching.
                default: {
                    this.getServerCore().getRequestQueue().removeConnector(request);
                    break;
                }
                case PeerRequest.TYPE_URL_CONNECTION: {
                    this.sendZoneList(PeerConstants.BCI_ZONES, false);
                    break;
                }
            }
        }
        else {
            this.sendZoneList(PeerConstants.BCI_ZONES, false);
        }
        return true;
    }

    /**
     * Matches a BCI_CONNECT_RESPONSE ticket against the request queue, and an unknown ticket gives
     * false. If the peer is unknown or not a peer client, the request is dequeued and failed. A
     * proxy redirect links the thread stored in its params with this thread. A client connection
     * is bound to this thread through rebindConnection and fired with success. Duplicate and URL
     * types return true without dequeuing.
     */
    private boolean handleConnectionResponse(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(null);
            final int tID = Integer.parseInt(data);
            final PeerRequest request = this.getServerCore().getRequestQueue().findById(tID);
            if (request == null) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid connection response: " + this.describeThread());
                return false;
            }
            final PeerNode user = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(this.peerThread.getUid());
            if (user == null) {
                this.getServerCore().getRequestQueue().removeConnector(request);
                request.fireCallback(false);
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Connection response from unknown peer: " + this.describeThread());
                return false;
            }
            if (!user.isPeerClient()) {
                this.getServerCore().getRequestQueue().removeConnector(request);
                request.fireCallback(false);
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid connection request: " + this.describeThread() + " \t" + "Source: " + DebugStrings.describeNode(user));
                return false;
            }
            switch (request.getType()) {
                case PeerRequest.TYPE_PROXY_REDIRECT: {
                    this.getServerCore().getRequestQueue().removeConnector(request);
                    final PeerThread fromThread = (PeerThread)request.getParams()[0];
                    final PeerThread toThread = this.peerThread;
                    DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy redirect from " + DebugStrings.describeUid(fromThread.getUid()) + " to " + DebugStrings.describeUid(toThread.getUid()));
                    return this.linkProxyThreads(fromThread, toThread);
                }
                case PeerRequest.TYPE_DUPLICATE_CONNECTION: {
                    break;
                }
                case PeerRequest.TYPE_CLIENT_CONNECTION: {
                    // rebindConnection gets the request id; only when it accepts is the request
                    // dequeued and fired.
                    if (this.peerThread.rebindConnection(request.getId())) {
                        this.getServerCore().getRequestQueue().removeConnector(request);
                        request.fireCallback(true);
                        return true;
                    }
                    DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid connection response for client initiated connection: " + this.describeThread());
                    return false;
                }
                case PeerRequest.TYPE_URL_CONNECTION: {
                    break;
                }
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pairs two live threads into a relay. toThread is put in proxy mode for fromThread's uid, and
     * each thread is told about the other. Each connection then gets up to 5000 ms to go idle,
     * with failures ignored, before the remote addresses are read. A ProxyNotify worker sends each
     * far end the other end's address. If either thread is dead, the result is false and nothing
     * is linked.
     */
    private boolean linkProxyThreads(final PeerThread fromThread, final PeerThread toThread) {
        if (!fromThread.isAlive() || !toThread.isAlive()) {
            return false;
        }
        toThread.enableProxy(fromThread.getUid());
        fromThread.setProxyThread(toThread);
        toThread.setProxyThread(fromThread);
        try {
            fromThread.getConnection().waitForIdle(5000);
            toThread.getConnection().waitForIdle(5000);
        }
        catch (Exception ex) {}
        final String conFrom = fromThread.getConnection().getHostAddress();
        final String conTo = toThread.getConnection().getHostAddress();
        new ProxyNotify(toThread, conTo, fromThread, conFrom).start();
        return true;
    }

    /**
     * Receives results of requests that this parser created. A failed duplicate-connection request
     * sends BCI_CONNECT_FAILURE with the peer's ticket on the original thread, and the peer
     * handles it in handleConnectFailure; success needs nothing here. Proxy-callback results go to
     * handleProxyCallbackReturn. The method is synchronized on this parser, and exceptions are
     * printed, not passed to the request.
     */
    public synchronized void connectCallback(final PeerRequest request, final boolean success) {
        try {
            switch (request.getType()) {
                case PeerRequest.TYPE_DUPLICATE_CONNECTION: {
                    if (!success) {
                        final PeerThread toThread = (PeerThread)request.getParams()[0];
                        final int connID = request.getIntParams()[0];
                        toThread.send(new PeerWrapper(PeerConstants.BCI_CONNECT_FAILURE, Integer.toString(connID), null));
                        break;
                    }
                    break;
                }
                case PeerRequest.TYPE_PROXY_CALLBACK: {
                    this.handleProxyCallbackReturn(request, success);
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles BCI_USER_STATE with two fields, a status code and a message. A thread not yet
     * identified (uid 0) ignores the message and still returns true. Otherwise setNodesState
     * applies the status and trimmed message to the nodes for this uid.
     */
    private boolean handleNodeAttribute(final PeerWrapper wrapper) {
        try {
            if (this.peerThread.getUid() == 0) {
                return true;
            }
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final String[] params = splitParams(data);
            if (params.length != 2) {
                return false;
            }
            final int status = Integer.parseInt(params[0]);
            final String message = params[1].trim();
            this.getServerCore().getAccountManager().getCurrentEntry().getPeers().setNodesState(this.peerThread.getUid(), status, message);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Handles BCI_CONNECT_FAILURE by finding the ticket's request, dequeuing it and firing it with
     * failure. An unknown ticket gives false.
     */
    private boolean handleConnectFailure(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(null);
            final int tID = Integer.parseInt(data);
            final PeerRequest request = this.getServerCore().getRequestQueue().findById(tID);
            if (request == null) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid connection response - parse connect failure: " + this.describeThread());
                return false;
            }
            this.getServerCore().getRequestQueue().removeConnector(request);
            request.fireCallback(false);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles BCI_CONNECT_REQUEST, sent by a relaying peer's handleProxyConnectionRequest together
     * with its ticket. A DUPLICATE_CONNECTION request stores this thread and the ticket and
     * registers this parser as its callback. The core is then asked for a new connection to the
     * same peer, carrying the new request's id. Once that connection is identified,
     * processIdentifiedConnection returns the ticket; if it fails, connectCallback reports the
     * failure on this thread.
     */
    private boolean handleDuplicateConnection(final PeerWrapper wrapper) {
        try {
            final String tIDs = wrapper.getStringData(null);
            final int tID = Integer.parseInt(tIDs);
            final PeerNode user = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(this.peerThread.getUid());
            if (user == null) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Connection request from unknown peer: " + this.describeThread());
                return false;
            }
            if (!user.isPeerClient()) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid connection request: " + this.describeThread() + " \t" + DebugStrings.describeNode(user));
                return false;
            }
            final PeerRequest request = this.getServerCore().getRequestQueue().createConnector(PeerRequest.TYPE_DUPLICATE_CONNECTION);
            final Object[] params = { this.peerThread };
            final int[] connIDs = { tID };
            request.setParams(params);
            request.setIntParams(connIDs);
            request.setCallback(this);
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Requesting duplicate connection for: " + DebugStrings.describeNode(user));
            this.getServerCore().requestConnectionNoThread((PeerNodeClient)user, 3, request.getId());
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Waits up to ten times 300 ms for the node to come online.
    private void waitUntilOnline(final PeerNode node) {
        int tries = 0;
        // The counter is raised before each wait, so an offline node causes 10 waits of 300 ms,
        // about 3 seconds, on the calling parser thread. An interrupt only ends the current wait
        // early.
        while (!node.isOnline() && ++tries <= 10) {
            synchronized (this) {
                try {
                    this.wait(300L);
                }
                catch (InterruptedException ex) {}
            }
        }
    }

    /**
     * Handles BCI_PROXY_MESSAGE_DISPATCHED, sent once the relay has forwarded our reverse call.
     * The registered request is read, the connection id is cleared, and the request is handed to
     * the callback tracker under the expected uid with the current time recorded. The thread is
     * then aborted with reconnect suppressed. handleConnectZoneList completes the tracked callback
     * when that peer later connects.
     */
    private boolean handleCallbackDispatched() {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy callback message response: \tFrom: " + this.peerThread + " \t" + "For: " + DebugStrings.describeUid(this.peerThread.getExpectedUid()) + " \t" + "Report: Request dispatched");
        final PeerRequest request = this.peerThread.getRegisteredConnection();
        this.peerThread.clearConnectionId();
        this.getServerCore().getProxyConnection().getPendingRegistry().recordTime(this.peerThread.getExpectedUid(), System.currentTimeMillis());
        this.getServerCore().getProxyConnection().getCallbackTracker().addCallback(this.peerThread.getExpectedUid(), request);
        this.peerThread.setReconnectSuppressed(true);
        this.peerThread.abort();
        return true;
    }

    /**
     * Handles BCI_PROXY_MESSAGE_FAILED. It scrubs the expected uid's IP and aborts the thread, but
     * still returns true.
     */
    private boolean handleCallbackFailed() {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy callback message response: \tFrom: " + this.peerThread + " \t" + "For: " + DebugStrings.describeUid(this.peerThread.getExpectedUid()) + " \t" + "Report: Failed to deliver");
        this.peerThread.scrubIp(this.peerThread.getExpectedUid(), true);
        this.peerThread.abort();
        return true;
    }

    /**
     * Passes the new IP to the pending store along with the node's current attributes and session
     * id.
     */
    private void notifyNodeUpdate(final PeerNodeClient node, final String ip) {
        this.getServerCore().getPendingStore().handleIpChange(node, ip, node.getConnectAttributes(), node.getSessionID());
    }

    /**
     * Handles BCI_PROXY_REFRESH_IP, whose one field is this peer's new IP. After validation the
     * pending store is told of the change, unless the node is the core's active uid. A missing
     * node is ignored and still returns true.
     */
    private boolean handlePeerIpRefresh(final PeerWrapper wrapper) {
        final String data = wrapper.getStringData(this.peerThread.outbox);
        final String[] params = splitParams(data);
        if (params.length != 1) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Invalid proxy IP refresh data: " + this.describeThread());
            return false;
        }
        final String ip = params[0];
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Peer IP refresh: " + DebugStrings.describeUid(this.peerThread.getUid()) + ": " + DebugStrings.describeIp(ip));
        if (!IpAddress.isValidAddress(ip)) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Aborting invalid peer IP refresh: " + DebugStrings.describeUid(this.peerThread.getUid()) + ": " + DebugStrings.describeIp(ip));
            return false;
        }
        final PeerNode user = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(this.peerThread.getUid());
        if (user != null && this.getServerCore().getActiveUid() != user.getUID()) {
            this.notifyNodeUpdate((PeerNodeClient)user, ip);
        }
        return true;
    }

    /**
     * Works like handlePeerIpRefresh, but the two fields name the uid to update, so the sender can
     * report another peer's address. Any Throwable is logged with the thread description and gives
     * false.
     */
    private boolean handleProxyIpSet(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final String[] params = splitParams(data);
            if (params.length != 2) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Invalid proxy IP set data: " + this.describeThread());
                return false;
            }
            final int uid = Integer.parseInt(params[0]);
            final String ip = params[1];
            if (!IpAddress.isValidAddress(ip)) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Aborting proxy IP set, invalid IP: " + DebugStrings.describeUid(uid) + ": " + DebugStrings.describeIp(ip));
                return false;
            }
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Peer IP refresh via proxy: " + DebugStrings.describeUid(uid) + ": " + DebugStrings.describeIp(ip));
            final PeerNode user = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
            if (user != null && this.getServerCore().getActiveUid() != user.getUID()) {
                this.notifyNodeUpdate((PeerNodeClient)user, ip);
            }
            return true;
        }
        catch (Throwable t) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Invalid proxy IP set data: " + this.describeThread(), t);
            return false;
        }
    }

    /**
     * Sends BCI_PROXY_MESSAGE_REQUEST over target with the five fields handleProxyMessageRequest
     * reads: uid, id, IP, attributes and name. The target thread's own outbox is used, because the
     * message travels on that thread.
     */
    private void sendReverseCall(final PeerThread target, final int fromUid, final int connID, final String ip, final int attr, final String name) {
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Reverse call dispatched: " + DebugStrings.describeUid(fromUid) + " \t" + "To: " + target);
        final String content = joinParams(new Object[] { fromUid, connID, ip, attr, name });
        target.send(new PeerWrapper(PeerConstants.BCI_PROXY_MESSAGE_REQUEST, content, target.outbox));
    }

    /**
     * When a PROXY_CALLBACK request succeeds, the node for this thread's uid is sent as a reverse
     * call on the request's thread, provided both the node and the thread exist. The request flag
     * is then set to false, and processIdentifiedConnection returns that flag. A failed request
     * does nothing.
     */
    private void handleProxyCallbackReturn(final PeerRequest request, final boolean success) {
        if (success) {
            final int uid = request.getIntParams()[0];
            final PeerThread replyTo = request.getThread();
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy reverse callback returned: " + DebugStrings.describeUid(uid) + " \t" + "For: " + this.peerThread);
            final PeerNodeClient local = (PeerNodeClient)this.getServerCore().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(this.peerThread.getUid());
            if (local != null && replyTo != null) {
                this.sendReverseCall(replyTo, local.getUID(), local.getSessionID(), local.getIP(), local.getConnectAttributes(), local.getName());
            }
            request.setFlag(false);
        }
    }

    /**
     * Handles BCI_PROXY_MESSAGE_REVERSE, whose four fields (target uid, IP, attributes, name)
     * match sendPeerInfo. If the target is in the tree with an active thread, the reverse call
     * goes straight to it with this peer's details. Otherwise a node is built from the fields, a
     * PROXY_CALLBACK connection is requested, and connectCallback handles the outcome. Numbers are
     * parsed outside any try, so bad input is caught by parseData.
     */
    private boolean handleReverseCallRequest(final PeerWrapper wrapper) {
        final String data = wrapper.getStringData(this.peerThread.outbox);
        final String[] params = splitParams(data);
        if (params.length != 4) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Invalid proxy message reverse data: " + this.describeThread());
            return false;
        }
        final int toUid = Integer.parseInt(params[0]);
        final String ip = params[1];
        final int attr = Integer.parseInt(params[2]);
        final String name = params[3];
        DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Reverse call request: " + this.peerThread + " \t" + "To: " + name + " " + DebugStrings.describeUid(toUid) + " " + DebugStrings.describeIp(ip));
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        final PeerNodeClient localSide = (PeerNodeClient)peers.findNodeByUid(this.peerThread.getUid());
        if (localSide == null) {
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Reverse call request for " + DebugStrings.describeUid(this.peerThread.getUid()) + " aborted. " + "Node for request no longer exists");
            return false;
        }
        final PeerNodeClient remoteSide = (PeerNodeClient)peers.findNodeByUid(toUid);
        if (remoteSide != null) {
            final PeerThread targetThread = remoteSide.threads.getActiveThread();
            if (targetThread != null) {
                this.sendReverseCall(targetThread, localSide.getUID(), localSide.getSessionID(), localSide.getIP(), localSide.getConnectAttributes(), localSide.getName());
                return true;
            }
        }
        // The node is built with the tree and marked as not known, but it is never added to the
        // tree here.
        final PeerNodeClient requestNode = new PeerNodeClient(peers, name, toUid, PeerNode.ALLOWEXTERNALPEERZONES);
        requestNode.setIP(ip);
        requestNode.setConnectAttributes(attr);
        requestNode.setKnownPeer(false);
        final PeerRequest request = this.getServerCore().getRequestQueue().createConnector(PeerRequest.TYPE_PROXY_CALLBACK);
        final int[] params2 = { requestNode.getUID() };
        request.setIntParams(params2);
        request.setCallback(this);
        this.getServerCore().requestConnectionNoThread(requestNode, 3, request.getId());
        return true;
    }

    /**
     * Sends the four-field BCI_PROXY_MESSAGE_REVERSE payload that the other side reads in
     * handleReverseCallRequest.
     */
    public void sendPeerInfo(final PeerNodeClient node) {
        final String content = joinParams(new Object[] { node.getUID(), node.getIP(), node.getConnectAttributes(), node.getName() });
        this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_MESSAGE_REVERSE, content, this.peerThread.outbox));
    }

    /**
     * Handles the reverse call produced by sendReverseCall, with five fields: uid, session id, IP,
     * attributes and name. An unknown uid gets a node in the limbo part of the tree, marked as not
     * known and set to be removed if connecting fails. The pending store then starts a connect
     * signal toward the given address with the last flag false.
     */
    private boolean handleProxyMessageRequest(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final String[] params = splitParams(data);
            if (params.length != 5) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Invalid proxy message request data: " + this.describeThread());
                return false;
            }
            final int uid = Integer.parseInt(params[0]);
            final int sid = Integer.parseInt(params[1]);
            final String ip = params[2];
            final int attr = Integer.parseInt(params[3]);
            final String name = params[4];
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            if (peers.findNodeByUid(uid) == null) {
                final PeerNode newNode = new PeerNodeClient(peers, name, uid, PeerNode.ALLOWEXTERNALPEERZONES);
                newNode.setKnownPeer(false);
                ((PeerNodeClient)newNode).setRemoveOnConnectionFailure(true);
                peers.addChild(peers.getLimboNode(), newNode);
            }
            this.getServerCore().getPendingStore().startConnectSignal(uid, sid, ip, attr, false);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Invalid proxy message request data: " + this.describeThread());
            return false;
        }
    }

    /**
     * Relays BCI_PROXY_MESSAGE sent from processIdentifiedConnection. The requested uid must be in
     * the tree, come online within waitUntilOnline's wait and have an active thread. The first two
     * failures record the attempt in the proxy notifier, and all three reply
     * BCI_PROXY_MESSAGE_FAILED and return false. On success the record is cleared and a reverse
     * call goes to the target, carrying this peer's uid with the sender's other fields.
     * BCI_PROXY_MESSAGE_DISPATCHED then goes back to the sender.
     */
    private boolean handleProxyCallbackRequest(final PeerWrapper wrapper) {
        try {
            final String data = wrapper.getStringData(this.peerThread.outbox);
            final String[] params = splitParams(data);
            if (params.length != 5) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Invalid proxy message request data: " + this.describeThread());
                return false;
            }
            final int uid = Integer.parseInt(params[0]);
            final int sid = Integer.parseInt(params[1]);
            final String ip = params[2];
            final int attr = Integer.parseInt(params[3]);
            final String name = params[4];
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy callback message requested: " + DebugStrings.describeUid(this.peerThread.getUid()) + " to " + DebugStrings.describeUid(uid));
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNode requestNode = peers.findNodeByUid(uid);
            if (requestNode == null) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Unknown proxy message client: " + DebugStrings.describeUid(uid));
                this.getServerCore().getProxyConnection().getProxyNotifier().recordAttempt(this.peerThread, uid);
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_MESSAGE_FAILED));
                return false;
            }
            // This blocks the parser of this connection while it waits for the target to come
            // online.
            this.waitUntilOnline(requestNode);
            if (!requestNode.isOnline()) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy message client " + DebugStrings.describeNode(requestNode) + " is not online");
                this.getServerCore().getProxyConnection().getProxyNotifier().recordAttempt(this.peerThread, uid);
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_MESSAGE_FAILED));
                return false;
            }
            final PeerThread targetThread = requestNode.threads.getActiveThread();
            if (targetThread == null) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy message client " + DebugStrings.describeNode(requestNode) + " main pipe not found");
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_MESSAGE_FAILED));
                return false;
            }
            this.getServerCore().getProxyConnection().getProxyNotifier().clearRecord(uid);
            this.sendReverseCall(targetThread, this.peerThread.getUid(), sid, ip, attr, name);
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_MESSAGE_DISPATCHED));
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.WARNING, "Invalid proxy message data: " + this.peerThread);
            return false;
        }
    }

    /**
     * Relays BCI_PROXY_CONNECT, whose payload is the uid the sender wants to reach. The target is
     * checked as in handleProxyCallbackRequest, with BCI_PROXY_DENIED on any failure or exception.
     * On success this thread enters proxy mode for that uid, and a PROXY_REDIRECT request holding
     * this thread is queued. The request's id goes to the target as BCI_CONNECT_REQUEST, and the
     * target's new connection returns it for linkProxyThreads.
     */
    private boolean handleProxyConnectionRequest(final PeerWrapper wrapper) {
        try {
            final String id = wrapper.getStringData(null);
            final int uid = Integer.parseInt(id);
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy connection request: " + DebugStrings.describeUid(uid) + " from: " + this.peerThread);
            final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
            final PeerNode requestNode = peers.findNodeByUid(uid);
            if (requestNode == null) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Unknown proxy client: " + DebugStrings.describeUid(uid));
                this.getServerCore().getProxyConnection().getProxyNotifier().recordAttempt(this.peerThread, uid);
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_DENIED));
                return false;
            }
            this.waitUntilOnline(requestNode);
            if (!requestNode.isOnline()) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy client " + DebugStrings.describeNode(requestNode) + " is not online");
                this.getServerCore().getProxyConnection().getProxyNotifier().recordAttempt(this.peerThread, uid);
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_DENIED));
                return false;
            }
            final PeerThread targetThread = requestNode.threads.getActiveThread();
            if (targetThread == null) {
                DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy client " + DebugStrings.describeNode(requestNode) + " main pipe not found");
                this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_DENIED));
                return false;
            }
            this.getServerCore().getProxyConnection().getProxyNotifier().clearRecord(uid);
            this.peerThread.enableProxy(uid);
            final PeerRequest request = this.getServerCore().getRequestQueue().createConnector(PeerRequest.TYPE_PROXY_REDIRECT);
            request.setParams(new Object[] { this.peerThread });
            DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy callback connection request to " + DebugStrings.describeNode(requestNode) + " for " + this.peerThread);
            targetThread.send(new PeerWrapper(PeerConstants.BCI_CONNECT_REQUEST, Integer.toString(request.getId()), null));
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.peerThread.send(new PeerWrapper(PeerConstants.BCI_PROXY_DENIED));
            return false;
        }
    }

    /**
     * Builds the zone list shared with this peer and sends it under msgID. Each zone contributes
     * five fields: name, description, agent title, uid, and the icon serialised by
     * BitStream.objectToHexString. Two zones therefore give ten fields, which handleZoneList reads
     * in groups of five. After sending, the list is stored in last, and when the peer has a node
     * the account listener sends it all services.
     */
    public void sendZoneList(final int msgID, final boolean force) {
        final StringBuffer contentBuffer = new StringBuffer();
        final ArrayList zones = this.getServerCore().getAccountManager().getCurrentEntry().collectZones(this.peerThread.getUid());
        for (int i = 0; i < zones.size(); ++i) {
            final Zone zone = (Zone)zones.get(i);
            ImageIcon image = null;
            String agentTitle = null;
            if (zone != null) {
                try {
                    // Icon and title come from the zone's main service. Any exception there leaves
                    // them null, and the defaults below are used.
                    final ServiceInstance def = zone.getMainService(this.getServerCore(), true);
                    image = (ImageIcon)def.getPeerService().getWizardIcon();
                    agentTitle = def.getPeerService().getName();
                }
                catch (Exception ex) {}
                // Falls back to a skin image and then to an empty ImageIcon, so each zone always
                // serialises an icon.
                if (image == null) {
                    image = Skin.findImage("Image.Friends.Node.External");
                    if (image == null) {
                        image = new ImageIcon();
                    }
                }
                String ZoneDescription = zone.getInfo().getDescription();
                // An empty description or title becomes a single space, which the receiver trims.
                // An empty encoded field would be dropped by splitParams and break the
                // multiple-of-five check.
                if (ZoneDescription.length() == 0) {
                    ZoneDescription = " ";
                }
                if (agentTitle == null || agentTitle.length() == 0) {
                    agentTitle = " ";
                }
                final Object[] objects = { zone.getName(), ZoneDescription, agentTitle, zone.getUid(), BitStream.objectToHexString(image) };
                // Separators are added between zones but not after the last index, so the groups
                // join into one flat '&' list.
                contentBuffer.append(joinParams(objects) + ((i < zones.size() - 1) ? "&" : ""));
            }
        }
        final String content = contentBuffer.toString();
        // Skip resending an unchanged list when asked to
        if (force && this.last.equals(content)) {
            return;
        }
        // last is updated on every send, forced or not, so a forced send compares against whatever
        // was sent most recently.
        this.last = content;
        this.peerThread.send(new PeerWrapper(msgID, content, this.peerThread.outbox));
        final PeerNode node = this.getServerCore().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(this.peerThread.getUid());
        if (node != null) {
            this.getServerCore().getAccountManager().getCurrentEntry().getListener().sendAllServices((PeerNodeClient)node);
        }
    }

    /**
     * Applies a zone list payload to the tree. An unidentified thread is refused. A missing node,
     * or one that does not allow external peer zones, makes the list be ignored with true. Fields
     * come in groups of five, and each group needs a non-empty name and a uid of at least
     * ZONEID_USER. Each group becomes a NodeItem passed to updateZone. The first bad group returns
     * false, and groups already applied stay applied.
     */
    private boolean handleZoneList(final PeerWrapper data) {
        final String zoneList = data.getStringData(this.peerThread.outbox);
        if (this.peerThread.getUid() <= 0) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Zone share list received from unidentifed thread: " + this.describeThread());
            return false;
        }
        final NodeTreeManager peers = this.getServerCore().getAccountManager().getCurrentEntry().getPeers();
        final PeerNode serverNode = peers.findNodeByUid(this.peerThread.getUid());
        if (serverNode == null) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Unable to find node for zone list: " + this.describeThread());
            return true;
        }
        if (!serverNode.isKnownPeer()) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Ignoring zone list from a non-contact: " + this.describeThread() + " \t" + DebugStrings.describeNode(serverNode));
        }
        if (!serverNode.allowsExternalPeerZones()) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Ignoring zone list: " + this.describeThread() + " \t" + DebugStrings.describeNode(serverNode));
            return true;
        }
        // For example, "a&d&t&1001&hex" gives one group; with five fields plus one extra, the
        // remainder is 1 and the list is refused.
        final String[] params = splitParams(zoneList);
        // Each zone is sent as five fields
        if (params.length % 5 != 0) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid zone data: " + this.describeThread());
            return false;
        }
        try {
            for (int i = 0; i < params.length; i += 5) {
                final String name = params[i];
                final String description = params[i + 1].trim();
                final String agentTitle = params[i + 2].trim();
                final int uid = Integer.parseInt(params[i + 3]);
                final ImageIcon wizard = (ImageIcon)BitStream.hexStringToObject(params[i + 4]);
                if (uid < PeerConstants.ZONEID_USER || name.length() == 0) {
                    DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid zone data: " + this.describeThread());
                    return false;
                }
                final NodeItem node = new NodeItem(this.peerThread, name, description, agentTitle, uid, wizard);
                this.getServerCore().getAccountManager().getCurrentEntry().getPeers().updateZone(this.peerThread.getUid(), node);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends BCI_IDENTIFY with the eight fields handleUserIdentity requires: uid, session id, proxy
     * flag, local node name, proxy address, clamped status, status message, and the engine's proxy
     * mode. An empty status message becomes a single space. The local node must exist in the tree;
     * otherwise the exception from getName leaves this method.
     */
    private void sendIdentity() throws Exception {
        final Account userInfo = this.getServerCore().getAccountManager().getCurrentEntry();
        final PeerNodeClient localNode = (PeerNodeClient)userInfo.getPeers().findNodeByUid(userInfo.getUid());
        String content = joinParams(new Object[] { userInfo.getUid(), userInfo.getSessionId(), this.peerThread.isProxy(), localNode.getName(), this.getServerCore().getProxyConnection().buildProxyAddress(), Account.clampStatus(userInfo.getStatus()), (userInfo.getStatusMessage().length() > 0) ? userInfo.getStatusMessage() : " ", this.peerThread.getEngine().getProxyMode() });
        this.peerThread.send(new PeerWrapper(PeerConstants.BCI_IDENTIFY, content, this.peerThread.outbox));
    }

    /**
     * Validates a BCI_IDENTIFY payload of exactly eight fields; the third field, the proxy flag,
     * is not read. The identity validator checks uid and session id against the connection's
     * remote address. An initiator that is not proxied must also get exactly the uid it expected.
     * Failures scrub the relevant IP. Success binds the uid and details to the thread through
     * registerConnection, whose result is returned.
     */
    private boolean handleUserIdentity(final PeerWrapper data) throws Exception {
        final String uData = data.getStringData(this.peerThread.outbox);
        final String[] params = splitParams(uData);
        if (params.length != 8) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid data in user identity: " + this.describeThread() + " \t" + "Details: " + uData);
            return false;
        }
        try {
            final int uid = Integer.parseInt(params[0]);
            final int sessionId = Integer.parseInt(params[1]);
            final String localName = params[3];
            final String proxyAddress = params[4];
            final int status = Integer.parseInt(params[5]);
            final String statusMessage = params[6].trim();
            final int connectAttributes = Integer.parseInt(params[7]);
            final String ip = this.peerThread.getConnection().getHostAddress();
            if (!this.getServerCore().identityValidator.validateIdentity(uid, ip, sessionId)) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Server reported false for identity: " + this.describeThread());
                this.peerThread.scrubIp(uid, false);
                return false;
            }
            if (this.peerThread.isInitiator() && !this.peerThread.isProxy() && this.peerThread.getExpectedUid() != uid) {
                DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "External account does not match the initiator thread assertion: " + this.describeThread() + " \t" + "Details: " + DebugStrings.describeUid(this.peerThread.getExpectedUid()) + " != " + DebugStrings.describeUid(uid));
                this.peerThread.scrubIp(this.peerThread.getExpectedUid(), false);
                return false;
            }
            if (this.peerThread.registerConnection(uid, localName, proxyAddress, connectAttributes, status, statusMessage, sessionId)) {
                return true;
            }
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Unable to set UID for identified thread in setUID: " + this.describeThread());
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Expects two fields, modulus and public exponent, and installs them as the peer's key in the
     * outbox. The payload is read without the outbox.
     */
    private boolean handleKeyData(final PeerWrapper data) throws Exception {
        final String uData = data.getStringData(null);
        final String[] params = splitParams(uData);
        if (params.length != 2) {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Invalid key data in identity: " + this.describeThread() + " \t" + "Details: " + uData);
            return false;
        }
        final String modulus = params[0];
        final String publicExponent = params[1];
        this.peerThread.outbox.setForeignKey(modulus, publicExponent);
        return true;
    }

    /**
     * Sends the two proxy tokens from its own daemon thread after a 50 ms pause. thread1 gets
     * BCI_PROXY_CLIENT with conn2, and thread2 gets BCI_PROXY_SERVER with conn1. linkProxyThreads
     * passes the new thread as thread1, so its far end takes the non-initiating role. The far end
     * of the original proxied thread becomes the initiator.
     */
    private class ProxyNotify extends Thread
    {
        private PeerThread thread1;
        private String conn1;
        private PeerThread thread2;
        private String conn2;

        public ProxyNotify(final PeerThread thread1, final String conn1, final PeerThread thread2, final String conn2) {
            this.setName("Proxy notify worker thread");
            this.setDaemon(true);
            this.thread1 = thread1;
            this.conn1 = conn1;
            this.thread2 = thread2;
            this.conn2 = conn2;
        }

        @Override
        public synchronized void run() {
            try {
                this.wait(50L);
            }
            catch (InterruptedException ex) {}
            this.thread1.send(new PeerWrapper(PeerConstants.BCI_PROXY_CLIENT, this.conn2, null));
            this.thread2.send(new PeerWrapper(PeerConstants.BCI_PROXY_SERVER, this.conn1, null));
        }
    }
}
