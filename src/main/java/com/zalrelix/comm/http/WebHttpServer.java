/*
 * Serves HTTP over a TcpServer. start adds a MINA codec filter that turns incoming bytes into
 * request-header objects and body packets, and RequestHandler passes these to the
 * HttpResponseHandler. Headers go straight to onHeaders. Body packets are streamed chunk by chunk
 * into the request's content sink, and a complete packet triggers onContent and the writing of the
 * response. Per-session state lives in two session attributes, the body output stream and a
 * running byte counter; both are created lazily and removed once the body completes. The other
 * ServerControl calls are passed directly to the TcpServer.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.ServerConfig;
import com.zalrelix.comm.ServerControl;
import com.zalrelix.comm.ServerSnapshot;
import com.zalrelix.comm.TcpPeerInfo;
import com.zalrelix.comm.TcpServer;
import com.zalrelix.comm.Peer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import com.zalrelix.comm.filter.http.HttpRequestDecoder;
import com.zalrelix.comm.filter.http.ProtocolEncoder;
import com.zalrelix.comm.http.content.HttpRequestPacket;
import com.zalrelix.comm.http.content.IHttpContent;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

public class WebHttpServer implements ServerControl {

	/**
	 * Binder
	 */
	private final TcpServer acceptor;
	/**
	 * Receives all connection, header, body and failure callbacks; start refuses to run while it
	 * is null.
	 */
	private final HttpResponseHandler listener;
	/**
	 * Session attribute that caches the body output stream of the current request; it is removed
	 * on completion and closed on session close.
	 */
	private static final String inputStreamKey = "Input.Content.Server.Output.Stream";
	/**
	 * Session attribute holding an AtomicInteger of the body bytes written so far for the current
	 * request.
	 */
	private static final String totalTransferKey = "Total.Transfer.Server.Output.Stream";

	public WebHttpServer(final ServerConfig config, final HttpResponseHandler listener) {
		acceptor = new TcpServer(config, new RequestHandler());
		this.listener = listener;
	}

	protected HttpResponseHandler getListener() {
		return this.listener;
	}

	@Override
	public void start() throws IOException {
		// With no handler, only a warning is logged: no filter is added and nothing is started.
		if (listener == null) {
			CommLogger.getLogger().traceWarn("WebHttpServer", "No HttpRequestListener can not start server");

		} else {
			// The codec has to be in the chain before the acceptor starts, so every session
			// delivers decoded requests and packets rather than raw buffers.
			acceptor.getFilterChain().addLast("HttpCodec",
					new ProtocolCodecFilter(new ProtocolEncoder(), new HttpRequestDecoder()));

			acceptor.start();
		}
	}

	@Override
	public void stop() {
		acceptor.stop();
	}

	@Override
	public void reset() {
		acceptor.reset();
	}

	@Override
	public ServerSnapshot getSnapshot() {
		return acceptor.getSnapshot();
	}

	@Override
	public void setLimits(long[] limits) {
		acceptor.setLimits(limits);
	}

	@Override
	public void resolveHost(final String name) throws UnknownHostException {
		acceptor.resolveHost(name);
	}

	@Override
	public void addAllowedAddress(final InetAddress address) {
		acceptor.addAllowedAddress(address);
	}

	@Override
	public void removeAllowedAddress(final InetAddress address) {
		acceptor.removeAllowedAddress(address);
	}

	@Override
	public void addHost(final String host) throws UnknownHostException {
		acceptor.addHost(host);
	}

	private class RequestHandler extends IoHandlerAdapter {
		public RequestHandler() {
		}

		@Override
		public void exceptionCaught(final IoSession session, final Throwable cause) throws Exception {
			final TcpPeerInfo peer = (TcpPeerInfo) session.getAttribute("TcpPeerInfo.attr.key");
			// The session is closed only when onFailure returns true; otherwise it stays open.
			if (listener.onFailure(peer, cause)) {
				session.close();
			}
		}

		private void handleContent(final IoSession session, final HttpRequestPacket packet, Peer peer)
				throws IOException {

			HttpRequest request = (HttpRequest) packet.getMessage();
			IListenerTransfer listenerTransfer = request.getContentIn().getListenerTransfer();
			// On the opening packet, the counter is created if absent; adding 0 leaves an existing
			// total as it is. If the listener answers the opening event with true, a flagged event
			// follows and the request is marked expired, but the packet is still handled below.
			if ((listenerTransfer != null) && (packet.isStart())) {

				addTransferredBytes(session, 0);
				int transferredSoFar;

				transferredSoFar = 0;
				if (request.getContentIn().getListenerTransfer().transferProgress(
						new EventTransferProgress(request.getContentLength()))) {

					listenerTransfer.transferProgress(
							new EventTransferProgress(true, transferredSoFar, request.getContentLength()));
					request.markExpired();
				}
			}

			// A complete packet ends the body. The cached stream is dropped from the session and
			// the content disposed. The final total is read before its counter is removed, so the
			// next request on this session starts from fresh attributes.
			if (packet.isComplete()) {
				HttpResponse response = new HttpResponse((HttpRequest) packet.getMessage());

				//cleaning
				session.removeAttribute(WebHttpServer.inputStreamKey);
				request.getContentIn().dispose();
				final int totalTransferred = addTransferredBytes(session, 0);
				session.removeAttribute(WebHttpServer.totalTransferKey);
				if (listenerTransfer != null) {
					listenerTransfer.transferProgress(
							new EventTransferProgress(false, totalTransferred,
									((HttpRequest) packet.getMessage()).getContentLength()));
				}

				listener.onContent(peer, (IHttpRequestExt) packet.getMessage(), response);

				response.resetStartTime();
				session.write(response);

				// Only an exact, case-sensitive "close" value, as left by onContent, closes the
				// session after the response is written.
				final String connection = response.getHeader("Connection");

				final boolean isConnectionClose = (null != connection)
						&& "close".equals(connection);

				if (isConnectionClose) {
					session.close();
				} /* else not requested close */

			} else {

				OutputStream outputStream = this.getOutputStream(session, request.getContentIn());

				// Drains the packet buffer in slices of min(preferred chunk size, remaining). For
				// example, 10000 bytes with a preference of 4096 are written as 4096, 4096, then
				// 1808. A slice of zero or less could never reduce remaining, hence the exception.
				int remaining = packet.getRemainingBytes();
				int preferredChunkSize;
				while (0 != remaining) {
					preferredChunkSize = Math.min(request.getContentIn().getPreferredChunkSize(), remaining);
					if (0 < preferredChunkSize) {

						final byte[] chunk = new byte[preferredChunkSize];
						packet.getBuffer().get(chunk);
						outputStream.write(chunk);
						remaining -= preferredChunkSize;

						// Returns the total before this slice. With 4096-byte slices, the second
						// event reports 4096 already transferred plus 4096 in this chunk.
						int transferredSoFar = addTransferredBytes(session, preferredChunkSize);
						outputStream.flush();

						if ((null != listenerTransfer)
								&& listenerTransfer.transferProgress(
								new EventTransferProgress(EventTransferProgress.State.InProgress,
										preferredChunkSize, transferredSoFar, request.getContentLength()))) {

							// A true answer sends a flagged event and marks the request expired,
							// yet the loop keeps writing the remaining bytes.
							listenerTransfer.transferProgress(
									new EventTransferProgress(true, 0L, request.getContentLength()));

							request.markExpired();
						}
					} else {
						throw new IllegalStateException("read bytes count out of range");
					}
				}

			}
		}

		@Override
		public void messageReceived(final IoSession session, final Object message) throws Exception {
			final TcpPeerInfo peer = (TcpPeerInfo) session.getAttribute("TcpPeerInfo.attr.key");
			// Messages of any other type are ignored.
			if (message instanceof IHttpRequestExt) {
				listener.onHeaders(peer, (IHttpRequestExt) message);

			} else if (message instanceof HttpRequestPacket) {
				handleContent(session, (HttpRequestPacket) message, peer);
			}
		}

		@Override
		public void messageSent(final IoSession session, Object message) throws Exception {
		}

		@Override
		public void sessionClosed(final IoSession session) throws Exception {
			try {
				// The finally block closes a still-attached body stream even when onClosed throws,
				// for example when the peer disconnects in the middle of a body.
				listener.onClosed((Peer) session.getAttribute("TcpPeerInfo.attr.key"));
			} finally {
				final OutputStream stream = (OutputStream) session.removeAttribute(WebHttpServer.inputStreamKey);
				if (stream != null) {
					stream.close();
				}
			}
		}

		@Override
		public void sessionCreated(final IoSession session) throws Exception {
		}

		@Override
		public void sessionIdle(final IoSession session, final IdleStatus status) throws Exception {
			super.sessionIdle(session, status);
		}

		@Override
		public void sessionOpened(final IoSession session) throws Exception {
			listener.onConnected((Peer) session.getAttribute("TcpPeerInfo.attr.key"));
		}

		/**
		 * Creates the body sink once per request and caches it in the session, so later packets
		 * append to the same stream. A preferred chunk size of 0 falls back to
		 * IHttpContent.PREFERRED_CHUNK_SIZE for the size passed to createOutStream.
		 */
		private final OutputStream getOutputStream(final IoSession session, final IHttpContentIn iContent) throws IOException {
			OutputStream stream = (OutputStream) session.getAttribute(WebHttpServer.inputStreamKey);
			if (stream == null) {

				int preferredChunkSize = iContent.getPreferredChunkSize();
				if (0 == preferredChunkSize) {
					preferredChunkSize = IHttpContent.PREFERRED_CHUNK_SIZE;
				} /* else inited */

				stream = iContent.createOutStream(preferredChunkSize);
				session.setAttribute(WebHttpServer.inputStreamKey, stream);
			}
			return stream;
		}

		/**
		 * Adds buffRead to the session counter, creating the counter at zero if absent, and
		 * returns the value before the addition; calling it with 0 just reads the current total.
		 */
		private final int addTransferredBytes(final IoSession session, final int buffRead) {
			AtomicInteger transfer = (AtomicInteger) session.getAttribute(WebHttpServer.totalTransferKey);
			if (null == transfer) {
				transfer = new AtomicInteger(0);
				session.setAttribute(WebHttpServer.totalTransferKey, transfer);

			} /* else inited */

			return transfer.getAndAdd(buffRead);
		}
	}
}
