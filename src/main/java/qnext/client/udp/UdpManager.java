/*
 * Central API for UDP sessions. It keeps application interfaces by string key, live sessions by
 * integer ID, and one listener on the local port. A local openSession checks the interface, the
 * peer, its online state and its active peer thread, then createSession registers and starts a
 * session with a fresh random ID. Control packets from peer threads arrive at dispatch: a request
 * creates a session and replies with a status and the local port, a response completes or cancels
 * the pending local session, and the other types act on the session found under the negated ID.
 */
package qnext.client.udp;

import java.security.SecureRandom;
import java.util.Hashtable;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.services.api.UDPAPI;
import qnext.services.api.UDPInterface;

// this class works hand in hand with the other UDP classes, but acts as API to other client code
public final class UdpManager {
	//-------------------------------------------------------------------------
	private QnextServerCore app = null;
	/**
	 * The same string is sent as the session name in control packets, and handleRequest uses it to
	 * find the interface.
	 */
	private Hashtable<String,UDPInterface> interfaces = new Hashtable<String,UDPInterface>();
	/**
	 * Keys are the session IDs; createSession only creates IDs in 1..Integer.MAX_VALUE-1.
	 */
	private Hashtable<Integer,UDPSession> sessions = new Hashtable<Integer,UDPSession>();
	/**
	 * Stays null until setPort succeeds; createSession starts it on demand.
	 */
	private UdpListener listener = null;
	private final SecureRandom random = new SecureRandom();
	public UDPAPI api = new UDPAPI(this);
	//-------------------------------------------------------------------------
	protected ThreadGroup threadGroup = new ThreadGroup("Acme UDP Sessions");
	//-------------------------------------------------------------------------
	private int port = 5237;
	//-------------------------------------------------------------------------
	public UdpManager(QnextServerCore app) {
		super();
		this.app = app;
	}
	protected QnextServerCore getApp() {
		return app;
	}
	//-------------------------------------------------------------------------
	public void registerInterface(String key, UDPInterface inter) {
		// Putting a key that is already registered replaces the previous interface.
		interfaces.put(key,inter);
		if (app.hasDebugToken("udp"))
			System.out.println("Registered '"+key+"' with UDPManager");
	}
	public void unregisterInterface(String key) {
		interfaces.remove(key);
		if (app.hasDebugToken("udp"))
			System.out.println("Unregistered '"+key+"' with UDPManager");
	}
	protected UDPInterface getInterface(String key) {
		return interfaces.get(key);
	}
	//-------------------------------------------------------------------------
	private Integer toKey(int sessionId) {
		return Integer.valueOf(sessionId);
	}
	private Integer sessionKey(UDPSession session) {
		return toKey(session.getSessionId());
	}
	protected void removeSession(UDPSession session) {
		sessions.remove(sessionKey(session));
	}
	protected void addSession(UDPSession session) {
		if (app.hasDebugToken("udp"))
			System.out.println("Session added: "+session.getSessionId());
		sessions.put(sessionKey(session),session);
	}
	public UDPSession getSession(int sessionId) {
		return sessions.get(toKey(sessionId));
	}
	public boolean isValidId(int sessionId) {
		// Zero and negative values are invalid; 0 is what openSession returns on failure.
		return (sessionId > 0);
	}
	//-------------------------------------------------------------------------
	public int getPort() {
		return port;
	}
	public void setPort(int port) { //start up the listener at this port
		// The old socket is closed before a new one is bound, so the same port number can be
		// reused.
		if (listener != null) {
			listener.shutdown();
			listener = null;
		}
		if (app.hasDebugToken("udp"))
			System.out.println("Local udp port set to: "+port);
		this.port = port;
		try {
			synchronized (this) {
				listener = new UdpListener(this);
				listener.start();
			}
		} catch (Exception e) {
			if (app.hasDebugToken("udp"))
				System.out.println("UDP Listener failed");
		}
	}
	//-------------------------------------------------------------------------
	private int createSession(UDPInterface thisapp, PeerThread remote, String appId, boolean resync) { //actually create with some random seed value
		if (listener == null)
			setPort(this.port);
		int seed = 0;
		do {
			// nextInt gives 0..MAX_VALUE-2, and adding 1 makes it 1..MAX_VALUE-1, so 0 is never
			// issued; the loop retries when an ID is already in the map.
			seed = random.nextInt(Integer.MAX_VALUE - 1) + 1;
		} while (sessions.containsKey(seed));
		try {
			UDPSession newSession = new UDPSession(this,remote,appId,seed,resync);
			// The session is registered before its thread starts, so packets for its ID already
			// resolve.
			addSession(newSession);
			newSession.start(); //with validated session seed, we can now start its thread
			return newSession.getSessionId();
		} catch (Exception e) {
			// -7: session could not be created.
			thisapp.sessionCallback(0,-7); //failed
			return 0;
		}
	}
	/**
	 * Returns the new session ID or 0. Failures are also reported through sessionCallback: -2
	 * unknown peer, -3 peer offline, -4 no usable peer thread.
	 */
	public synchronized int openSession(int peerId, String appId, boolean resync) { //client-side
		UDPInterface thisapp = getInterface(appId);
		if (thisapp == null)
			return 0;
		PeerNode peer = app.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(peerId);
		if (peer == null) {
			thisapp.sessionCallback(0,-2);
			return 0;
		}
		if (!peer.isOnline()) {
			thisapp.sessionCallback(0,-3);
			return 0;
		}
		PeerThread remote = peer.threads.getActiveThread();
		if (remote == null) {
			thisapp.sessionCallback(0,-4);
			return 0;
		}
		if (remote.isAborted()) {
			thisapp.sessionCallback(0,-4);
			return 0;
		}
		return createSession(thisapp,remote,appId,resync);
	}
	/**
	 * Returns false for an unknown or already-closed session. With notify set, a type-2 control
	 * packet tells the remote side, whose dispatch closes its own copy without notifying back.
	 */
	private boolean closeSession(int sessionId, boolean notify) { //accepts negative or positive ID
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		if (!session.isOpen())
			return false;
		if (notify)
			session.getPeerThread().send((new ControlPacket(session.getSessionName(),sessionId,2)).encode());
		session.close();
		return true;
	}
	public boolean setSessionParam(int sessionId, int param) {
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		session.setSendBufferSize(param);
		return true;
	}
	public boolean setSessionCallback(int sessionId, UDPInterface inter) {
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		session.setUdpInterface(inter);
		return true;
	}
	public boolean closeSessionNotify(int sessionId) {
		return closeSession(sessionId,true);
	}
	//-------------------------------------------------------------------------
	private void encodeInt(int src, byte[] buf) { //accepts negative or positive ID
		buf[0] = (byte)((src & 0xFF000000) >> 24);
		buf[1] = (byte)((src & 0x00FF0000) >> 16);
		buf[2] = (byte)((src & 0x0000FF00) >> 8);
		buf[3] = (byte)((src & 0x000000FF) >> 0);
	}
	public boolean sendData(int sessionId, byte[] src, int offset, int len, boolean persistent) {
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		// 4-byte session header followed by the payload; len 10 gives a 14-byte datagram.
		byte[] data = new byte[4+len];
		System.arraycopy(src,offset,data,4,len);
		encodeInt(-sessionId,data); //make the ID negative, it's a switch for the receive end
		session.queueSend(data,persistent);
		return true;
	}
	public boolean sendSlice(int sessionId, byte[] src, int offset, int len) { //dump this on the UDP queue, and don't worry about getting a response
		return sendData(sessionId,src,offset,len,false);
	}
	public boolean sendAll(int sessionId, byte[] src, boolean persistent) {
		return sendData(sessionId,src,0,src.length,persistent);
	}
	public boolean sendDatagram(int sessionId, byte[] src) { //dump this on the UDP queue, and don't worry about getting a response
		return sendData(sessionId,src,0,src.length,false);
	}
	//-------------------------------------------------------------------------
	private boolean sendResponse(ControlPacket packet, PeerThread remote, int responseStatus) { //send response code back
		// The reply carries the status and this side's UDP port, which the requester stores
		// through setRemotePort.
		remote.send((new ControlPacket(packet,responseStatus,getPort())).encode());
		return true;
	}
	private boolean handleRequest(ControlPacket packet, PeerThread remote) {
		if (app.hasDebugToken("udp"))
			System.out.println("Request from UDP session: "+packet.getSessionId());
		UDPInterface thisapp = getInterface(packet.getSessionName());
		if (thisapp == null)
			return sendResponse(packet,remote,-1); //interface not found
		PeerNode peer = app.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(remote.getUid());
		if (peer == null)
			return sendResponse(packet,remote,-2); //peer not found
		// The interface decides based on whether the remote user is a known peer.
		if (!thisapp.acceptUser(peer.isKnownPeer()))
			return sendResponse(packet,remote,-2); //reject remote user
		//try to create new session:
		try {
			UDPSession newSession = new UDPSession(this,packet,remote);
			addSession(newSession);
			newSession.start(); //all good so far, start thread and return acceptance to remote session
			return sendResponse(packet,remote,0);
		} catch (Exception e) {
			// -3: session could not be created locally.
			return sendResponse(packet,remote,-3);
		}
	}
	private boolean handleNegotiateResponse(ControlPacket packet) {
		// The response carries the ID from the remote side, so negating it gives the local key.
		UDPSession session = getSession(-packet.getSessionId());
		if (session != null) {
			if (app.hasDebugToken("udp"))
				System.out.println("Response from UDP Session: "+packet.getSessionId()+" = "+packet.getStatus());
			switch (packet.getStatus()) {
				case 0:
					session.setRemotePort(packet.getRemotePort());
					if (app.hasDebugToken("udp"))
						System.out.println("UDP-Stage 2: Comfirming transmission-receive abilities: "+session.getSessionId());
					session.getUdpInterface().sessionCallback(session.getSessionId(),0); //notify callback
					session.startReceiveTest();
					break;
				default: //any error codes: just shut it down:
					// Any non-zero status drops the pending session and reports -6 to its
					// interface.
					removeSession(session);
					session.getUdpInterface().sessionCallback(session.getSessionId(),-6);
					break;
			}
		} else
			if (app.hasDebugToken("udp"))
				System.out.println("ERROR: Unknown session in processNegotiateResponse");
		return (session != null);
	}
	private boolean startSession(int sessionId) {
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		// Type 3: begin the receive test.
		session.startReceiveTest();
		return true;
	}
	private boolean cancelSession(int sessionId) {
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		// Type 4: mark the receive test as passed.
		session.onReceivePassed();
		return true;
	}
	private boolean finishSession(int sessionId) {
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		// Type 5: switch the session to active receiving.
		session.activateReceive();
		return true;
	}
	private boolean notifyReady(int sessionId) {
		UDPSession session = getSession(sessionId);
		if (session == null)
			return false;
		// Type 6: code 1 tells the interface the session is usable.
		session.getUdpInterface().sessionCallback(sessionId,1); //notify the session that it's ready to use
		return true;
	}
	/**
	 * Returns true for types 0 to 6 whatever the handler's outcome, and false for any other type.
	 */
	public final boolean dispatch(ControlPacket packet, PeerThread remote) {
		switch (packet.getType()) {
		case 0:
			handleRequest(packet,remote); //parse packet and (if valid) create a session, then send a response
			return true;
		case 1:
			handleNegotiateResponse(packet); //parse response from remote
			return true;
		case 2:
			closeSession(-packet.getSessionId(),false);
			return true;
		case 3:
			startSession(-packet.getSessionId());
			return true;
		case 4:
			cancelSession(-packet.getSessionId());
			return true;
		case 5:
			finishSession(-packet.getSessionId());
			return true;
		case 6:
			notifyReady(-packet.getSessionId());
			return true;
		}
		return false;
	}
}
