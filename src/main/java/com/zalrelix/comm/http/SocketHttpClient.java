package com.zalrelix.comm.http;

import com.zalrelix.comm.FactorySocket;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPropertiesConnection;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.filter.http.HeaderLineReader;
import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/**
 * Blocking Http client that sends requests and reads responses on a single socket connection.
 */
final class SocketHttpClient extends AbstractHttpClient {
	private final boolean keepAlive;
	private Socket socket = null;
	/**
	 * Guards socket and the connect or close steps. isConnected, doClose and the connection step
	 * of sendAndReceive all hold it.
	 */
	private final Object socketLock = new Object();

	SocketHttpClient(IPropertiesConnection properties, boolean keepAlive) {
		super(properties);
		this.keepAlive = keepAlive;
	}

	/**
	 * Checks if localhost is currently connected to the remote host.
	 * 
	 * @return true if it is connected, false otherwise.
	 */
	@Override
	public boolean isConnected() {
		synchronized (socketLock) {
			return super.isConnected() && null != socket
					&& (true == socket.isConnected() || false == socket
							.isClosed());
		}
	}

	@Override
	protected void doClose() {
		synchronized (socketLock) {
			if (null != socket) {
				if (httpLogEnabled) {
					CommLogger.getLogger().traceInfo(
							"HTTPCln",
							"Close socket " + DbgEx.toString(socket)
									+ " connected=" + socket.isConnected()
									+ " closed=" + socket.isClosed());
				}
				if (true == socket.isConnected() || false == socket.isClosed()) {
					try {
						socket.close();
					} catch (Throwable th) {
						CommLogger.getLogger().traceWarn("HTTPCln",
								"Cannot properly close socket", th);
					}
				}
				socket = null;
				setState(ClientState.Disconnected);

			}
		}
	}

	/**
	 * Sends the request and reads the response on the current connection,
	 * opening a new one if needed
	 */
	private void sendAndReceive(HttpRequest request,
			IHttpResponseListener listener) throws IOException,
			ProtocolDecoderException {
		Socket currentSocket;
		synchronized (socketLock) {
			// A socket that is no longer usable is closed and cleared before a new one is opened,
			// so a dead connection is never written to.
			if (null != socket && false == isConnected()) {
				closeConnection();
			}
			if (false == isConnected()) {
				setState(ClientState.Connecting);
				socket = FactorySocket.connect(properties);
				socket.setKeepAlive(true);
				// If the state stopped being active while connecting, the exception travels back
				// to startRequest, whose error path closes the new socket.
				if (!getState().isActive()) {
					// Throw an exception (otherwise, closeConnection will never
					// be called).
					throw new IOException("Client close connection");
				}
				if (httpLogEnabled) {
					CommLogger.getLogger()
							.traceInfo("HTTPCln",
									"Create connection "
											+ DbgEx.toString(socket));
				}
				setState(ClientState.Connected);
			} else {
				if (httpLogEnabled) {
					CommLogger.getLogger().traceInfo("HTTPCln",
							"Reuse connection " + DbgEx.toString(socket));
				}
			}
			// The socket is captured under the lock and then used outside it, so the blocking
			// write and read do not hold socketLock. The read timeout is set per request.
			currentSocket = socket;
		}

		// Generate output data:
		currentSocket.setSoTimeout(request.getTimeOut());
		URL uri = request.getUrl();
		String method = request.getMethod();
		IHttpContentOut contentOut = request.getContentOut();

		// Checked before anything is written, so a rejected request sends nothing. A negative
		// length, or a body on GET or HEAD, throws IllegalArgumentException.
		if (null != contentOut) {
			if (contentOut.getContentLength() < 0) {
				throw new IllegalArgumentException(
						"Negative outgoing content length" + contentOut);
			}
			if (method.equals("GET")
					|| method.equals("HEAD")) {
				throw new IllegalArgumentException("Try to send content on method " + method);
			}
		}
		IHttpContentIn contentIn = request.getContentIn();
		// The connection closes after this exchange unless the client is keep-alive and the
		// request does not ask to close. A Connection: close in the response also forces a close.
		boolean shouldCloseConnection = (false == keepAlive)
				|| request.isConnectionClose();
		try {
			OutputStream out = currentSocket.getOutputStream();
			RequestWriter.writeRequest(request, new StreamWriter(out));
			// Read the response.
			InputStream in = currentSocket.getInputStream();
			HttpResponse response = new HttpResponse(request);
			String startLine = HttpMessageReader.readLine(in,
					HttpRequest.DEFAULT_CHARSET);
			// A null start line means end of stream. This happens when a reused connection was
			// already closed by the server. The IOException makes startRequest close the
			// connection and report the failure.
			if (null == startLine) {
				// this is the case when current connection was used but remote
				// side already closed
				throw new IOException(
						"Connection is closed. Cannot read header line");
			}
			// One empty line before the status line is skipped. A second empty line is passed to
			// parseStatusLine unchanged.
			if (0 == startLine.length()) {
				if (httpLogEnabled) {
					CommLogger.getLogger().traceWarn("HTTPCln",
							"Got empty start line of request " + request, false);
				}
				startLine = HttpMessageReader.readLine(in,
						HttpRequest.DEFAULT_CHARSET);
			}
			HeaderLineReader.parseStatusLine(startLine, response);
			response.setHeaders(Arrays.asList(HttpMessageReader.readHeaders(in)));
			applyResponseHeaders(response);
			listener.receivedHead(response);
			// Close connection flags = close
			shouldCloseConnection = shouldCloseConnection
					|| response.isConnectionClose();
			if (hasResponseBody(response)) {
				if (null == contentIn) {
					contentIn = new HttpContentInSimple(null);
					request.setContentIn(contentIn);
				}
				OutputStream contentStream = contentIn
						.createOutStream(8196L);

				if (null == contentStream) {
					throw new NullPointerException("Response stream on "
							+ method + ": " + uri);
				}
				// Chunked encoding wins. Otherwise getContentLength serves as the body length, and a
				// negative value means reading until the server closes.
				if (response.isChunked()) {
					readChunked(in, contentStream,
							contentIn.getPreferredChunkSize(),
							contentIn.getListenerTransfer());
				} else {
					if (response.getContentLength() >= 0) {
						transferData(false, in, response.getContentLength(),
								contentIn.getPreferredChunkSize(), false,
								contentStream, false,
								contentIn.getListenerTransfer());
					} else {
						// Here an EOFException only marks the end of a body of unknown length.
						try {
							transferData(false, in, -1,
									contentIn.getPreferredChunkSize(), false,
									contentStream, false,
									contentIn.getListenerTransfer());
						} catch (EOFException eof) {
							// Server terminates the connection because there is
							// no more data
						}
					}
				}
			}
			listener.receivedContent(response);
			int statusCode = response.getStatusCode();
			// Redirects are not followed here. A 3xx response with following enabled is logged and
			// still delivered to the listener.
			if (request.isFollowRedirects() && statusCode >= 300
					&& statusCode < 400) {
				CommLogger
						.getLogger()
						.traceErr("HTTPCln",
								"Got redirection response with follow redirect enabled "
										+ response, false);
			}
		} finally {
			// Both contents are disposed on success and on failure. Dispose errors are only
			// logged, so they cannot replace an exception already propagating.
			if (null != contentOut) {
				try {
					contentOut.dispose();
				} catch (IOException ioex) {
					CommLogger.getLogger().traceWarn("HTTPCln", ioex);
				}
			}
			if (null != contentIn) {
				try {
					contentIn.dispose();
				} catch (IOException ioex) {
					CommLogger.getLogger().traceWarn("HTTPCln", ioex);
				}
			}

			// Runs after disposal, including when an exception is propagating.
			if (shouldCloseConnection) {
				closeConnection();
			}
		}

	}

	/**
	 * Reads chunked content until the stream ends
	 */
	private void readChunked(InputStream in, OutputStream contentStream,
			int preferredChunkSize, IListenerTransfer listenerTransfer)
			throws IOException, ProtocolDecoderException {
		// Read the response.
		byte[] crlfData = null;
		// The loop ends when readLine returns null or after the zero-size last chunk and its
		// trailer section have been read.
		while (true) {
			// Read chunked length
			String chunkSizeLine = HttpMessageReader.readLine(in,
					HttpRequest.DEFAULT_CHARSET);
			if (null == chunkSizeLine) {
				break;
			}
			int chunkSizeData;
			try {
				chunkSizeData = HeaderLineReader.parseChunkSize(chunkSizeLine);
			} catch (Exception ex) {
				throw new ProtocolDecoderException("Invalid chunk size: "
						+ chunkSizeLine, ex);
			}

			if (chunkSizeData < 0) {
				throw new ProtocolDecoderException("Negative chunk size: "
						+ chunkSizeData);
			} else if (chunkSizeData > 0) {
				transferData(false, in, chunkSizeData, preferredChunkSize,
						false, contentStream, false, listenerTransfer);
			} else {
				// Last chunk: read the trailer section up to its terminating empty line.
				HttpMessageReader.readHeaders(in);
				break;
			}
			// Read separator
			crlfData = new byte[HttpEncoder.crlf.length];
			// Every chunk, including an empty one, must be followed by exactly CRLF. Reading fewer
			// bytes throws EOFException.
			if (in.read(crlfData) != crlfData.length) {
				throw new EOFException("Unexpected end of chunked content");
			}
			if (false == Arrays.equals(crlfData, HttpEncoder.crlf)) {
				throw new ProtocolDecoderException("Unexpected chunk separator: "
						+ Arrays.toString(crlfData));
			}
		}
	}

	@Override
	protected void doExecute(HttpRequest request, ResponseTracker listener) throws IOException, ProtocolCodecException {
		sendAndReceive(request, listener);
	}

	@Override
	protected void startAsyncRequest(HttpRequest request, ResponseTracker listener) {
		// This client supports only blocking execution.
		throw new IllegalStateException("Not implemented non-blocking execute");
	}
	/**
	 * Class to simply write data from buffer to stream
	 */
	private static class StreamWriter implements HttpEncoder.BufferWriter {

		private final OutputStream out;

		public StreamWriter(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(ByteBuffer buffer, HttpMessage message)
				throws IOException {
			// Consumes the remaining bytes of the buffer. Each write is flushed so it goes out at
			// once, and the message start time is reset after every write.
			byte[] array = new byte[buffer.remaining()];
			buffer.get(array);
			if (httpLogEnabled) {
				CommLogger.getLogger().traceInfo("HTTPCln",
						DbgEx.toString("Write ", array, true));
			}
			out.write(array);
			out.flush();
			message.resetStartTime();
		}
	}

}
