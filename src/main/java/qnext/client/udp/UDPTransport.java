package qnext.client.udp;

import java.io.Serializable;

/**
 * The form in which a ControlPacket travels over a peer's TCP link: a serialized object that the
 * peer parser hands back to the UdpManager.
 */
public final class UDPTransport implements Serializable
{
  private static final long serialVersionUID = 1L;

  final String sessionName;
  final int sessionId;
  final int type;
  final int status;
  final boolean tcpOnly;
  final int port;

  UDPTransport(String sessionName, int sessionId, int type, int status, boolean tcpOnly, int port)
  {
    this.sessionName = sessionName;
    this.sessionId = sessionId;
    this.type = type;
    this.status = status;
    this.tcpOnly = tcpOnly;
    this.port = port;
  }
}
