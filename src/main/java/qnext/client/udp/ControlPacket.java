package qnext.client.udp;

/**
 * A control message of a UDP session, negotiated over the peer's TCP link. Types: 0 request,
 * 1 response, 2 close, 3 start the receive test, 4 cancel the test, 5 finish, 6 ready. The session
 * ID is the sender's own; the receiver looks its session up under the negated ID.
 */
public final class ControlPacket
{
  private final String sessionName;
  private final int sessionId;
  private final int type;
  private int status = 0;
  private boolean tcpOnly = false;
  private int remotePort = 0;

  public ControlPacket(String sessionName, int sessionId, int type)
  {
    this.sessionName = sessionName;
    this.sessionId = sessionId;
    this.type = type;
  }

  /**
   * A request that tells the partner whether only TCP may be used and the UDP port to send to.
   */
  public ControlPacket(String sessionName, int sessionId, int type, boolean tcpOnly, int port)
  {
    this(sessionName, sessionId, type);
    this.tcpOnly = tcpOnly;
    this.remotePort = port;
  }

  /**
   * The response to a request, sent by the responding session (whose ID is the negated one), with
   * its status and UDP port.
   */
  public ControlPacket(ControlPacket request, int status, int port)
  {
    this(request.sessionName, -request.sessionId, 1);
    this.status = status;
    this.tcpOnly = request.tcpOnly;
    this.remotePort = port;
  }

  public ControlPacket(UDPTransport transport)
  {
    this(transport.sessionName, transport.sessionId, transport.type);
    this.status = transport.status;
    this.tcpOnly = transport.tcpOnly;
    this.remotePort = transport.port;
  }

  public UDPTransport encode()
  {
    return new UDPTransport(sessionName, sessionId, type, status, tcpOnly, remotePort);
  }

  public String getSessionName()
  {
    return sessionName;
  }

  public int getSessionId()
  {
    return sessionId;
  }

  public int getType()
  {
    return type;
  }

  public int getStatus()
  {
    return status;
  }

  public boolean isTcpOnly()
  {
    return tcpOnly;
  }

  public int getRemotePort()
  {
    return remotePort;
  }
}
