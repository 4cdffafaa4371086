/*
 * Receives datagrams on the manager's port in its own thread and routes each one to a UDP session.
 * Each packet lands in one reused buffer; its first 4 bytes are read as a big-endian session ID,
 * the session is looked up through the manager, and the rest is handed to that session. The socket
 * is bound in the constructor, so a port that is already taken fails there. The 200 ms receive
 * timeout lets the loop recheck the stopped flag, and shutdown closes the socket to unblock a
 * pending receive.
 */
package qnext.client.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.io.IOException;

// reads incoming UDP packets
public final class UdpListener extends Thread {
	private static final int MAX_PACKET_SIZE = 65508;
	private static final int SOCKET_TIMEOUT_MS = 200;
	
	private UdpManager manager = null;
	private volatile DatagramSocket socket = null;
	private volatile boolean stopped = false;
	private byte[] buffer = new byte[MAX_PACKET_SIZE];
	/**
	 * The packet wraps the shared buffer, and each receive overwrites it, so handlePacket copies
	 * the payload out before the next receive.
	 */
	private DatagramPacket packet = new DatagramPacket(buffer,buffer.length);
	
	protected UdpListener(UdpManager manager) throws Exception {
		super(manager.getApp().utilityThreads,"UDP Port Listener - "+manager.getPort());
		this.manager = manager;
		socket = new DatagramSocket(manager.getPort());
	}
	protected void shutdown() {
		if (!stopped) {
			stopped = true;
			closeSocket();
		}
	}
	private void closeSocket() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
	private int toUnsigned(byte b) {
		// Maps a signed byte to 0..255; for example, -1 becomes 255.
		return (b >= 0) ? b : 256+b;
	}
	private UDPSession decodeSession(byte[] buf, int offset) {
		// Bytes 00 00 01 02 give 258, and FF FF FF FE wrap to -2, so negative IDs written by
		// UdpManager.encodeInt decode back to the same value.
		int session = 	((toUnsigned(buf[offset+0]) << 24)
						+(toUnsigned(buf[offset+1]) << 16)
						+(toUnsigned(buf[offset+2]) << 8)
						+(toUnsigned(buf[offset+3]) << 0));
		return manager.getSession(session);
	}
	private void handlePacket() {
		if (packet.getLength() < 4) { //validate stupid packets
			if (manager.getApp().hasDebugToken("udp"))
				System.out.println("Invalid incoming packet size:"+packet.getAddress());
			return;
		}
		UDPSession session = decodeSession(packet.getData(),packet.getOffset()); //slice the session ID from the incoming packet
		if (session != null) {
			byte[] data = new byte[packet.getLength() - 4]; //pass the payload without the session ID on to the session
			System.arraycopy(packet.getData(),4,data,0,data.length);
			session.receiveData(data);
		}
	}
	public void run() {
		try {
			if (socket != null)
				socket.setSoTimeout(SOCKET_TIMEOUT_MS);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		while ((socket != null) && (!stopped)) {
			try {
				socket.receive(packet);
				handlePacket();
			} catch (SocketTimeoutException e) {
				continue;
			} catch (Throwable e) {
				// Once shutdown has run, the exception comes from the socket being closed, so the
				// loop just exits.
				if (stopped)
					break;
				e.printStackTrace();
				// An I/O failure ends the loop; other errors are printed and receiving continues.
				if (e instanceof IOException)
					break;
			}
		}
		closeSocket();
	}
}
