package qnext.client.relay;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Copies everything read from one socket to another until either end closes, then closes both.
 * Given a marker, the relay first drops what arrives up to and including the marker (the peer
 * channel's own data before the relayed stream starts).
 */
public class SocketRelay extends Thread {
	private final Socket from;
	private final Socket to;
	private final boolean debug;
	private final byte[] marker;

	public SocketRelay(Socket from, Socket to, boolean debug, byte[] marker) {
		super("Socket Relay");
		this.from = from;
		this.to = to;
		this.debug = debug;
		this.marker = marker;
		setDaemon(true);
	}

	public void run() {
		long total = 0;
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			if (marker != null && marker.length > 0) {
				int matched = 0;
				while (matched < marker.length) {
					int b = in.read();
					if (b < 0)
						return;
					if ((byte) b == marker[matched])
						matched++;
					else
						matched = ((byte) b == marker[0]) ? 1 : 0;
				}
			}
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				out.flush();
				total += n;
			}
		} catch (Exception e) {
			if (debug)
				System.out.println("Socket relay ended: " + e);
		} finally {
			if (debug)
				System.out.println("Socket relay relayed " + total + " bytes");
			close(from);
			close(to);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
}
