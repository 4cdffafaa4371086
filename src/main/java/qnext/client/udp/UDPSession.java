package qnext.client.udp;

import com.zalrelix.utility.Toolbox;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.PeerConstants;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.services.api.UDPInterface;

/**
 * A UDP session handles a single QUDP endpoint with a single thread. The main purpose of
 * this class is to handle things such as pairing to a QUDP byteswapper, tracking the server
 * to send data to, outgoing/incoming data queues, and sending/receiving packets.
 *
 */
public final class UDPSession extends Thread implements PeerThread.ShutDown
{
  /**
   * The user on the other end which this session is communicating with.
   */
  private PeerThread peerThread = null;

  /**
   * True of this session has been closed
   */
  private boolean closed = false;

  /**
   * The interface object that this session sends incomming data to
   */
  private UDPInterface udpInterface = null;

  /**
   * The manager which manags this session.
   */
  private UdpManager sessionManager = null;

  /**
   * The client server object.
   */
  private QnextServerCore server = null;

  /**
   * The name of the UDP interface that this session communicates with.
   */
  private String sessionName = "";

  /**
   * The session ID.
   */
  private int sessionId = 0;

  /**
   * False if we received this session, true if we originated it.
   */
  private boolean initiator = true;

  /**
   * Our bound socket for this session.
   */
  private DatagramSocket socket = null;

  /**
   * List of pending datagram packets to be sent on this session.
   */
  private List<DatagramPacket> outgoing = Collections.synchronizedList(new ArrayList<>());

  /**
   * List of pending datagram packets received & to be delivered to the corresponding
   * interface controller.
   */
  private List<byte[]> incoming = Collections.synchronizedList(new ArrayList<>());

  /**
   * Thread which pumps packets received onto the correct interface controller.
   */
  private ReceivePump receivePump = null;

  /**
   * Endpoint to send packets to on this session.
   */
  private InetAddress address = null;

  /**
   * True when we are confirmed to begin receiving data.
   */
  private boolean receiving = false;

  /**
   * An object to test the clients ability to receive.
   */
  private ReceiveTester receiveTester = null;

  /**
   * If we are doing a TCP emulation, this thread contains the link to it.
   */
  private PeerThread bridgeThread = null;

  /**
   * True when the user can only use TCP emulation.
   */
  private boolean tcpOnly = false;

  /**
   * Port of the server session partner
   */
  private int remotePort = 0;

  /**
   * Construct a UDP client session.
   * <p/>
   * Session names are originated by interface objects on the system. What this means
   * is that in order to communicate on a given session, the interface defined with the
   * UDPInterface that supports that session must be included.
   *
   * @param sessionManager the session manager that owns this session.
   * @param peerThread the user on the other end to communicate with.
   * @param sessionName The name of the session
   * @param sessionId The ID of this session
   * @param tcpOnly true if we are forcing TCP
   */
  public UDPSession(UdpManager sessionManager, PeerThread peerThread, String sessionName, int sessionId,
                    boolean tcpOnly) throws SocketException //Initiator
  {
    // The session thread joins the manager's thread group; the receive pump and receive tester
    // join the same group.
    super(sessionManager.threadGroup, "UDP Sesssion - " + sessionName);

    if (sessionManager.getApp().hasDebugToken("udp"))
      System.out.println("Attaching UDP (initiator) session:" + sessionId + " on " + peerThread);

    this.sessionManager = sessionManager;
    server = sessionManager.getApp();

    this.peerThread = peerThread;
    this.sessionName = sessionName;
    // The interface is looked up by session name. close(), run() and the pump call it without a
    // null check, so one must be registered under this name.
    udpInterface = sessionManager.getInterface(sessionName);

    this.sessionId = sessionId;
    this.tcpOnly = tcpOnly;

    // The pump is built here but only started in run(). This lets setThreadPriority reach both
    // threads as soon as the constructor returns.
    receivePump = new ReceivePump();

    // If the socket cannot be created the constructor throws before the shutdown callback is
    // registered. No callback is left pointing at an unfinished session.
    createSocket();
    peerThread.addShutDownCallback(this);
  }

  /**
   * Construct a UDP client session.
   * <p/>
   * When a remote server node on the server originates a session, it sends a negotiation
   * packet over a TCP connection. its then up to the local client to respond via the
   * UdpManager and construct this responding session based on a control packet.
   *
   * @param sessionManager the session manager that owns this session.
   * @param con the user on the other end to communicate with.
   * @param cp the control packet used to negotiate this session.
   */
  public UDPSession(UdpManager sessionManager, ControlPacket cp, PeerThread con)
          throws SocketException
  {
    super(sessionManager.threadGroup, "UDP Responder Sesssion - " + cp.getSessionName());

    if (sessionManager.getApp().hasDebugToken("udp"))
      System.out.println("Attaching UDP (responder) session:" + (-cp.getSessionId()) + " on " + con);

    this.sessionManager = sessionManager;
    server = sessionManager.getApp();

    peerThread = con;
    sessionName = cp.getSessionName();
    udpInterface = sessionManager.getInterface(sessionName);

    // The responder negates the initiator's ID, so the two ends of one session carry opposite
    // signs: initiator 7, responder -7.
    sessionId = -cp.getSessionId();
    initiator = false;//We responded to a client request for UDP session

    tcpOnly = cp.isTcpOnly();
    // The responder learns the partner port from the control packet. The initiator gets it later
    // through setRemotePort, and queueSend drops data until then.
    remotePort = cp.getRemotePort();

    receivePump = new ReceivePump();
    createSocket();
    peerThread.addShutDownCallback(this);
  }

  /**
   * Create a new datagram socket to communicate on this session
   *
   * @throws SocketException
   */
  private void createSocket() throws SocketException
  {
    socket = new DatagramSocket();

    try
    {
      // A socket that refuses the traffic class still works with its default, so the failure is
      // ignored.
      socket.setTrafficClass(16);
    }
    catch (Exception e)
    {
      ;
    }
  }

  /**
   * The remote port which we will be sending packets to.
   *
   * @param remotePort the port of the remote session partner
   */
  protected void setRemotePort(int remotePort)
  {
    this.remotePort = remotePort;
  }

  /**
   * Call to set the thread priority of all threads associated with this session.
   *
   * @param priority the new thread priority
   */
  public void setThreadPriority(int priority)
  {
    setPriority(priority);
    receivePump.setPriority(priority);
  }

  /**
   * get the session ID of the session
   *
   * @return the session ID of the session
   */
  public int getSessionId()
  {
    return sessionId;
  }

  /**
   * get the interface controller which accepts input from this session
   *
   * @return the interface controller which accepts input from this session
   */
  protected UDPInterface getUdpInterface()
  {
    return udpInterface;
  }

  /**
   * set the interface controller which accepts input from this session
   *
   * @param obj the interface controller which accepts input from this session
   */
  protected void setUdpInterface(UDPInterface obj)
  {
    udpInterface = obj;
  }

  /**
   * get the peer thread which this session is sending/receiving data to/from.
   *
   * @return the peer thread which this session is sending/receiving data to/from.
   */
  protected PeerThread getPeerThread()
  {
    return peerThread;
  }

  /**
   * True if we originated this session and will be sending the initial Q#N session negotiation packet.
   *
   * @return True if we originated this session and will be sending the initial Q#N session negotiation packet.
   */
  protected boolean isInitiator()
  {
    return initiator;
  }

  /**
   * The controller name that we're maintaining this session for.
   *
   * @return The controller name that we're maintaining this session for.
   */
  protected String getSessionName()
  {
    return sessionName;
  }

  /**
   * Get a call back from the peer thread to determine if it shut down.
   *
   * @param thread The peer thread which shut down
   */
  public void threadShutDownCallback(PeerThread thread)
  {
    if (!closed)
      close();
  }

  /**
   * True if this session is open.
   *
   * @return True if this session is open.
   */
  public boolean isOpen()
  {
    return !closed;
  }

  /**
   * close this session and its threads.
   */
  public void close() //callable
  {
    //First ensure that we wont re-enter during cleanup...
    synchronized (this)
    {
      // Only the flag is set under the lock. A second caller returns here, and the rest of the
      // cleanup runs outside this monitor.
      if (closed)
        return;//Close was already called...

      closed = true;
    }

    // The bridge is aborted first, so nothing more is sent over TCP once the session counts as
    // closed.
    if (bridgeThread != null)
      bridgeThread.abort();

    if (server.hasDebugToken("udp"))
      System.out.println("Closing UDP Session ID:" + sessionId + " on " + peerThread);

    sessionManager.removeSession(this);
    peerThread.removeShutDownCallback(this);

    // With both queues empty and closed set, takeOutgoing and dequeue return null and both loops
    // end.
    outgoing.clear();
    incoming.clear();
    socket.close();

    // Because of the guard above, the interface hears of the close exactly once per session.
    udpInterface.sessionClosed(getSessionId());

    // The pump waits on its own monitor. The sender thread and any timed queueSend caller wait on
    // this session's monitor, so both need waking.
    receivePump.wakeWaiters();
    synchronized (this)
    {
      notifyAll();
    }
  }

  /**
   * set the send buffer size!
   *
   * @param size The send buf size to set the socket to.
   */
  public synchronized void setSendBufferSize(int size)
  {
    try
    {
      // With a bridge attached, the size applies to the bridge connection instead of the datagram
      // socket. Failures are ignored.
      if (bridgeThread != null)
        bridgeThread.getConnection().setSendBufferSize(size);
      else
        socket.setSendBufferSize(size);
    }
    catch (Exception e)
    {
      ;
    }
  }

  /**
   * Activate the receivers for the session. In example some
   * background task has just connected us to the client to allow a tunnel, so then
   * the interface at the other end must respond to the new connection.
   */
  protected synchronized void activateReceive()//callable by another thread
  {
    // From here on, receiveData passes data to the pump instead of answering it with a control
    // packet.
    receiving = true;

    if (server.hasDebugToken("udp"))
      System.out.println("UDP session receive has been activatated " + getSessionId());

    getPeerThread().send(new ControlPacket(getSessionName(), getSessionId(), 6).encode());
  }

  /**
   * <P>Called when we've received a broadcast from the other QUDP endpoint about their ability to
   * receive. The protocol is broken into such a way if receive test fails, we send the data via a
   * bridge socket over TCP. If it succeeds, we can use it for as long as the userdata with the
   * controller is maintained. (Its stored in memory)
   */
  protected void onReceivePassed()//may get called several times
  {
    // Nothing happens before startReceiveTest has run. Later calls are harmless to the tester,
    // because complete keeps only the first result, but each call still sends the control packet.
    if (receiveTester == null)
      return;

    receiveTester.complete(true);
    synchronized (this)
    {
      if (server.hasDebugToken("udp"))
        System.out.println("UDP packets originating from " + getSessionId() + ": passed");

      getPeerThread().send(new ControlPacket(getSessionName(), getSessionId(), 5).encode());
    }
  }

  /**
   * Called to lock the object and then actually test confirm reception. During this period
   * we're not notified to messages which are received, which should not cause any problems.
   */
  protected synchronized void startReceiveTest()
  {
    // The test runs at most once per session, since receiveTester is never reset. A closed session
    // never starts it.
    if (receiveTester == null && !closed)
    {
      if (server.hasDebugToken("udp"))
        System.out.println("Session: " + getSessionId() + " testing receiver ability of endpoint at port: " + remotePort);

      // Only the initiator sends this control packet. The responder starts its tester without it.
      if (isInitiator())
        getPeerThread().send(new ControlPacket(getSessionName(), getSessionId(), 3).encode());

      // Skipped in TCP-only mode because the tester does not wait for a result then.
      receiveTester = new ReceiveTester();
      receiveTester.start();

      //Send no data to the other party, this is just to open the firewalls on both
      //sides for like 3.5 seconds (or until test completes)
      if (!tcpOnly)
        sessionManager.sendDatagram(getSessionId(), new byte[0]);
    }
  }

  /**
   * Turn the IP address of the peer thread into a endpoint to which we can send messages.
   */
  private void resolveAddress()
  {
    try
    {
      // A peer with our own UID is reached on the local host. Otherwise the address of the peer's
      // TCP connection is used.
      if (server.getAccountManager().getCurrentId() == peerThread.getUid())
        address = QnextServerCore.networkHosts.localHost();
      else
        address = InetAddress.getByName(peerThread.getConnection().getHostAddress());

      if (server.hasDebugToken("udp"))
        System.out.println("Resolving session: " + getSessionId() + " to IP -> " + address.getHostAddress());
    }
    catch (Exception e)
    {
      // On failure address stays null and the packet is dropped. Resolution is tried again on the
      // next send.
      ;
    }
  }

  /**
   * Send data to the other endpoint of the session given a body of data.
   *
   * @param data the data to send on the session.
   * @param timed if true, we will wait until the message has been processed, which is useful during
   * bridge negotiation code.
   */
  protected synchronized void queueSend(byte data[], boolean timed)
  {
    if (closed)
      return;

    // Data queued before the partner port is known is silently discarded.
    if (remotePort == 0)
      return;

    if (address == null) //if not already resolved, then resolve it!
      resolveAddress();

    if (address == null)
      return;

    DatagramPacket dp = new DatagramPacket(data, data.length, address, remotePort);
    outgoing.add(dp);

    // Wakes the sender thread blocked in takeOutgoing.
    notifyAll();
    if (timed)
    {
      try
      {
        // Returns on any notifyAll on this session. takeOutgoing issues one each time it finds the
        // queue empty, which means every earlier packet has been handed to the socket or bridge.
        // close issues one too. Interrupts are ignored.
        wait();
      }
      catch (InterruptedException e)
      {
        ;
      }
    }
  }

  /**
   * Given a body of byte[] data, we will queue a packet and see that it will be delivered to the
   * interface controller.
   *
   * @param data the data recieved from a our remote endpoint for this session.
   */
  protected void receiveData(byte[] data)
  {
    // Data arriving after close is dropped.
    if (closed)
      return;

    if (receiving)
    {
      receivePump.enqueue(data);
    }
    else
    {
      if (server.hasDebugToken("udp"))
        System.out.println(getSessionId() + " is broadcasting received");

      // Until activateReceive, every datagram is only acknowledged to the partner over the TCP
      // peer thread. The data itself is not delivered.
      getPeerThread().send(new ControlPacket(getSessionName(), getSessionId(), 4).encode());
    }
  }

  /**
   * get the next packet that requires sending on the network.
   *
   * @return the next packet that requires sending on the network.
   */
  private synchronized DatagramPacket takeOutgoing()
  {
    while (outgoing.size() == 0)
    {
      // This is the signal timed queueSend callers wait for: the queue has drained.
      notifyAll();
      // closed is only checked when the queue is empty. close clears the queue first, so null is
      // returned promptly.
      if (closed)
        return (null);

      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        ;
      }
    }

    // Packets leave in the order queued.
    DatagramPacket rc = outgoing.get(0);
    outgoing.remove(0);
    return (rc);
  }

  /**
   * Attach a bridge thread to the controller which this session is associated with.
   *
   * @param pt the bridge which is going to handle sending/receiving data for us as we are
   * simulating a UDP connection of a TCP connection.
   * @param owner true if we are the owner of the bridge.
   */
  public synchronized void attachBridge(PeerThread pt, boolean owner)
  {
    if (server.hasDebugToken("udp"))
      System.out.println("UDP Simulation: " + getSessionId() + " owner=" + owner + " " + pt);

    // The bridge is renamed and hidden. The parser routes its incoming data back to this session,
    // and the callback makes a bridge shutdown close the session.
    pt.setName(Toolbox.replaceAll(server.skin.findStringTableEntry("status.udp.tcp.bridge"), "%1", sessionName));
    pt.setVisible(false);
    UdpSimulationParser parser = new UdpSimulationParser();
    pt.setDataParser(parser);
    parser.setSession(this);
    pt.addShutDownCallback(this);
    // Only the owner routes its outgoing packets through the bridge. The other side gets just the
    // parser and the shutdown callback.
    if (owner)
    {
      bridgeThread = pt;
      getPeerThread().send(new ControlPacket(getSessionName(), getSessionId(), 5).encode());
    }
  }

  /**
   * Obtain a thread and send out the control packet requesting a UDP session
   * with the remote peer thread when we originate this session. The receivePump will
   * also be enabled and will be allowed to start delivering packets to the
   * interface controller.
   */
  public void run()
  {
    // Packets enqueued earlier wait in the incoming list until the pump starts here.
    receivePump.start();

    if (initiator)
    {
      if (server.hasDebugToken("udp"))
        System.out.println("Broadcasting UDP Port Negotiation: " + sessionId);

      // The negotiation packet carries the TCP-only flag and the manager's local port for the
      // partner to send to.
      peerThread.send(new ControlPacket(sessionName, sessionId, 0,
              tcpOnly, sessionManager.getPort()).encode());
    }

    while (!closed)
    {
      DatagramPacket packet = takeOutgoing();
      if (packet != null)
      {
        try
        {
          if (bridgeThread != null)
            bridgeThread.sendBytes(packet.getData(), 4, packet.getLength() - 4);
          else
            socket.send(packet);
        }
        catch (Exception e)
        {
          e.printStackTrace();

          if (server.hasDebugToken("udp"))
            System.out.println("UDP Host connection reset");

          // Any send failure ends the session, and the interface is then told -1 for this session
          // ID.
          close();
          udpInterface.sessionCallback(getSessionId(), -1);
        }
      }
    }
  }

  /**
   * This thread waits for up to 3500ms. If it doesn't receive a response from the activated UDP
   * packets its sent, then after this waiting period, it will turn the current session to a bridge
   * socket over TCP, otherwise we are ready to use it?
   */
  private class ReceiveTester extends Thread implements PeerRequest.RequestCallback
  {
    private boolean result = false;
    /**
     * pending lets only the first complete() count. The timeout's complete(false) is ignored if
     * the partner answered first.
     */
    private boolean pending = true;

    /**
     * Construct a class which waits for a UDP test to complete. If it does, we use UDP
     * packets to communicate. If it does not we simulate UDP/IP over a TCP.
     */
    public ReceiveTester()
    {
      super(UDPSession.this.sessionManager.threadGroup, "UDP Receive Test - " + UDPSession.this.sessionName);
    }

    /**
     * This call back is called from the server to confirm that our reverse connection succeeded or failed.
     *
     * @param req the pending request
     * @param connected true if the connection succeeded
     */
    public void connectCallback(PeerRequest req, boolean connected)
    {
      if (connected)
      {
        String title = Toolbox.replaceAll(server.skin.findStringTableEntry("status.udp.tcp.bridge"), "%1", sessionName);
        req.getThread().setName(title);
        // The ID is negated back, so the partner receives its own session ID.
        req.getThread().send(new PeerWrapper(PeerConstants.BCI_UDP_TRANSFER, Integer.toString(-getSessionId()),
                req.getThread().outbox));
        // Only the side that requested the bridge connection owns it.
        attachBridge(req.getThread(), true);//Sends a packet generating a callback which will call into complete
      }
      else
      {
        if (server.hasDebugToken("udp"))
          System.out.println("UDP spawn for simulated connect " + getSessionId() + ": failed");

        // A failed bridge connection closes the session through the manager.
        sessionManager.closeSessionNotify(getSessionId());
      }
    }

    /**
     * This function is called when we get a handshake back from the session partner
     * to confirm that they did in fact receive the UDP packet.
     *
     * @param test true if the receive test passed
     */
    public synchronized void complete(boolean test)
    {
      if (pending)
      {
        pending = false;
        result = test;
        notifyAll();
      }
    }

    /**
     * If the component boolean result is true on this class, then we are allowed to
     * try tunneling over UDP, otherwise we are going to simulate a UDP/IP connection
     * over a TCP connection.
     */
    public synchronized void run()
    {
      if (!tcpOnly)
      {
        try
        {
          // wait releases this tester's monitor, so complete() can enter and end the wait early.
          // In TCP-only mode there is no wait and the result is false.
          wait(3500);//Wait no more then 3.5 seconds...
        }
        catch (InterruptedException e)
        {
          ;
        }
      }

      // Has no effect if a result was already recorded.
      complete(false);//Call in case it timed out..
      if (!result)
      {
        if (server.hasDebugToken("udp"))
        {
          if (tcpOnly)
            System.out.println("UDP packets originating from " + getSessionId() + ": TCP enforced due to request");
          else
            System.out.println("UDP packets originating from " + getSessionId() + ": failed");
        }

        //Simulate a UDP connection over TCP
        //Get the peer...
        PeerNode pn = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(peerThread.getUid());
        // A bridge is only requested to a peer client. An unknown UID or any other node type
        // closes the session.
        if (pn != null)
        {
          if (pn.isPeerClient() == false)
            pn = null;
          else
          {
            PeerRequest pr = server.getRequestQueue().createConnector(PeerRequest.TYPE_CLIENT_CONNECTION);
            // connectCallback receives the outcome of this request.
            pr.setCallback(this);
            server.requestConnection((PeerNodeClient) pn, 3, pr.getId(), true);
          }
        }

        if (pn == null)
        {
          if (server.hasDebugToken("udp"))
            System.out.println("UDP spawn for simulated connect " + getSessionId() + ": failed");

          sessionManager.closeSessionNotify(getSessionId());
        }
      }
    }
  }

  /**
   * A parallel thread which is used to pump messages received by the interface controller.
   * We do this to eliminate bugs in the network code because if the controller hangs for some
   * reason, its possible that the network code will get blocked while delivering packets,
   * which is a design flaw. By pushing the data into a parallel thread, we safeguard it.
   */
  private class ReceivePump extends Thread
  {

    /**
     * A parallel thread which is used to pump messages received by the interface controller.
     * We do this to eliminate bugs in the network code because if the controller hangs for some
     * reason, its possible that the network code will get blocked while delivering packets,
     * which is a design flaw. By pushing the data into a parallel thread, we safeguard it.
     */
    public ReceivePump()
    {
      super(UDPSession.this.sessionManager.threadGroup, "UDP Receive Pump - " + UDPSession.this.sessionName);
    }

    /**
     * put an item onto the packet queue.
     *
     * @param data the the data to enqueue on the sessions internal data queue.
     */
    private void enqueue(byte[] data)
    {
      // The pump's own monitor guards the incoming queue's waits, matching dequeue and
      // wakeWaiters.
      if (closed)
        return;

      synchronized (this)
      {
        incoming.add(data);
        notifyAll();
      }
    }

    /**
     * wake all the threads which perform this portion of the work.
     */
    private synchronized void wakeWaiters()
    {
      notifyAll();
    }

    /**
     * get the next packet waiting on the incomming incomingQueue and return its data.
     *
     * @return the next packet waiting on the incomming queue and return its protected byte[] data.
     */
    private synchronized byte[] dequeue() //return a body of data (byte[])
    {
      while (incoming.size() == 0)
      {
        // closed is only checked when nothing is queued. close clears the queue, so this returns
        // null soon after.
        if (closed)
          return (null);

        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          ;
        }
      }

      byte[] rc = incoming.get(0);
      incoming.remove(0);
      return (rc);
    }

    /**
     * Execute this runnable, calling the next incoming packet into the UDP interface
     * controller, thus deallocating it from memory.
     */
    public void run()
    {
      if (server.hasDebugToken("udp"))
        System.out.println("UDP Session receive queue pump started: " + UDPSession.this.getSessionId());

      while (!closed)
      {
        byte[] data = dequeue();
        // data is null only once the session has closed.
        if (data != null)
          udpInterface.parseUDPData(UDPSession.this.getSessionId(), data);
      }
    }
  }
}
