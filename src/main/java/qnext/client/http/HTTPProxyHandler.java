/*
 * Splices a browser connection onto a new connection to another peer. The constructor captures the
 * browser socket, queues a client-connection request to the peer with itself as callback, records
 * the request's port and URL protocol, then deactivates the local peer thread's monitor and calls
 * closeWithFlush on it. connectCallback sends the original request line with port and protocol as
 * an HTTP transfer message over the new peer thread, closes that thread the same way and relays
 * bytes both ways between the two sockets; failure or any exception closes the browser socket.
 */
package qnext.client.http;

import java.net.Socket;

import qnext.client.PeerConstants;
import qnext.client.relay.SocketRelay;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.server.parser.HTTPData;
import qnext.client.server.parser.PeerData;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

public class HTTPProxyHandler implements PeerRequest.RequestCallback {

	private Socket socket = null;
	private String requestLine = null;
	private int port;
	private String urlProtocol;
	
	public HTTPProxyHandler(HTTPProcess process, PeerNode peer, String requestLine) {
		
		socket = process.getPeerThread().getConnection().getSocket();
		QnextServerCore server = process.getPeerThread().getEngine();
		this.requestLine = requestLine;
		
		PeerRequest request = server.getRequestQueue().createConnector(PeerRequest.TYPE_CLIENT_CONNECTION);

		request.setCallback(this);
		server.requestConnection((PeerNodeClient) peer, 3, request.getId(), true);
		
		port = process.getConnection().request.getPort();
		urlProtocol = process.getConnection().request.getURLProtocol();
		
		process.getPeerThread().getMonitor().setActive(false);
		process.getPeerThread().closeWithFlush(false);
	}

	@Override
	public void connectCallback(PeerRequest peerRequest, boolean success) {
		try {
			
			if (!success || peerRequest.getThread() == null) {
				socket.close();
				return;
			}

			if (peerRequest.getThread().getEngine().hasDebugToken("http")) {
				System.out.println("HTTP duplicate connection spawned for UID: " + peerRequest.getThread().getUid());
			}
			
			peerRequest.getThread().getMonitor().setActive(false);
			
			String arg = PeerData.joinParams(new Object[] {this.port, urlProtocol, requestLine});
			
			peerRequest.getThread().send(new PeerWrapper(PeerConstants.BCI_HTTP_TRANSFER, arg, peerRequest.getThread().outbox));
			
			Socket channelSocket = peerRequest.getThread().getConnection().getSocket();
			peerRequest.getThread().closeWithFlush(true);
			
			// Only the relay from the peer's socket to the browser is given HTTPData.keyBytes.
			boolean debug = peerRequest.getThread().getEngine().hasDebugToken("http");
			(new SocketRelay(channelSocket, socket, debug, HTTPData.keyBytes)).start();
			(new SocketRelay(socket, channelSocket, debug, null)).start();
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (Exception closeError) {
				closeError.printStackTrace();
			}
		}
	}

}
