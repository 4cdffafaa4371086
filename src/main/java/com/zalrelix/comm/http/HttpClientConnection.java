package com.zalrelix.comm.http;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Blocking HTTP client over HttpURLConnection. Only the blocking path works; startAsyncRequest
 * always throws.
 */
final class HttpClientConnection extends AbstractHttpClient {

	/** Current connection */
	private HttpURLConnection connection = null;
	/** Guards connection */
	private final Object connectionLock = new Object();

	/** Creates client over given connection properties */
	HttpClientConnection(IPropertiesConnection properties) {
		super(properties);
	}

	/** {@inheritDoc} */
	@Override
	protected void doClose() {
		// Holds connectionLock so closing cannot interleave with executeBlocking publishing a new
		// connection. Disconnect errors are only logged. The reference is still cleared and the
		// state set to Disconnected. With no connection the state is left unchanged.
		synchronized (this.connectionLock) {
			if (null != this.connection) {
				try {
					this.connection.disconnect();
				} catch (Throwable error) {
					CommLogger.getLogger().traceWarn("HTTPCln", "Cannot properly close socket", error );
				}
				this.connection = null;
				this.setState(HttpClientBase.ClientState.Disconnected);
			} /* else connection not started */
		} /* of synchronized */
	}

	/** Executes blocking request and delivers response to listener */
	private void executeBlocking(HttpRequest request, IHttpResponseListener listener) throws IOException, ProtocolDecoderException {

		final URL url = request.getUrl();
		final String method = request.getMethod();

		final HttpURLConnection lc;
		{ // create connection
			// Connecting state and the new connection are published under the same lock as
			// doClose. A later close therefore finds this connection to disconnect, and an
			// inactive state aborts here before any request is configured.
			synchronized (this.connectionLock) {
				this.setState(HttpClientBase.ClientState.Connecting);
				lc = (HttpURLConnection) url.openConnection();
				this.connection = lc;
				if (false == this.getState().isActive()) {
					throw new IOException("Client close connection");
				} /* else close not requested */
			}

			lc.setConnectTimeout(this.properties.getTimeOutMs());
			lc.setReadTimeout(request.getTimeOut());
			lc.setRequestMethod(method);
			lc.setInstanceFollowRedirects(request.isFollowRedirects());
			lc.setDoInput(true);

			// The URL scheme must match the properties type. HTTPS needs
			// IPropertiesConnectionSecure and plain HTTP must not have it. A mismatch throws
			// before connecting.
			if (lc instanceof HttpsURLConnection) { // https
				if (false == this.properties instanceof IPropertiesConnectionSecure) {
					throw new IllegalStateException("Cannot perform HTTPS request " + url + " over not secure connection" + this.properties);
				} /* else may perform secure */

				final HttpsURLConnection httpsConnection = (HttpsURLConnection) lc;
				httpsConnection.setSSLSocketFactory(((IPropertiesConnectionSecure) this.properties).getSslContext().getSocketFactory());
				// default hostname verifier stays in place
			} else {
				if (true == this.properties instanceof IPropertiesConnectionSecure) {
					throw new IllegalStateException("Cannot perform HTTP request " + url + " over secure connection" + this.properties);
				} /* else expected http connection */
			}
		} /* of create connection */

		{ /* calculate content negotiations */

			final IHttpContentOut oc = request.getContentOut();

			final long contentLength;
			{ /* send data */
				if (null != oc) { // have data

					contentLength = oc.getContentLength();
					// Order matters here. Any outgoing content on GET or HEAD is rejected, even
					// with length 0. Lengths above Integer.MAX_VALUE are rejected because
					// setFixedLengthStreamingMode takes an int.
					if (0 > contentLength) {
						throw new IllegalArgumentException("Negative outgoing content length" + oc);
					} else if ((method.equals("GET"))
							|| (method.equals("HEAD"))) {
						throw new IllegalArgumentException("Try to send content on method " + method);
					} else if (contentLength > Integer.MAX_VALUE) {
						throw new IllegalArgumentException("Cannot transfer so large data: " + contentLength);
					} else {
						// Zero length sets no streaming mode and leaves doOutput off, so no body
						// is written.
						if (0 < contentLength) {
							lc.setFixedLengthStreamingMode((int) contentLength);
						}
					}
					// will send
				} else {
					// no data to send
					contentLength = -1;
				}
			}

			if (0 < contentLength) {
				lc.setDoOutput(true);
			} /* else no data expected on output stream */

			IHttpContentIn iContent = request.getContentIn();
			for (final NameValuePair header : request.getHeaders()) {
				lc.setRequestProperty(header.getName(), header.getValue());
			}

			// set all request cookies into one line
			final String cookiesLine = RequestWriter.buildCookieHeader(request.getCookies());
			if (null != cookiesLine) {
				lc.setRequestProperty("Cookie", cookiesLine);
			} /* else no cookies */

			lc.setReadTimeout(request.getTimeOut());

			// State is checked just before and just after connect, so a close during connect
			// aborts. Connected is set only after both checks pass.
			if (false == this.getState().isActive()) {
				throw new IOException("Client close connection");
			} /* else close not requested yet */

			try {
				lc.connect();

				if (false == this.getState().isActive()) {
					throw new IOException("Client close connection");
				} /* else close not requested yet */
				else {
					this.setState(HttpClientBase.ClientState.Connected);
				}

				if (null != oc) {
					final InputStream stream = oc.createInStream();
					if (null != stream) {
						if (0 < contentLength) {
							int preferredChunkSize = oc.getPreferredChunkSize();

							// Clamp the chunk to the body size, e.g. length 100 with preferred
							// 4096 gives one 100-byte chunk. The cast cannot overflow because the
							// length was checked against Integer.MAX_VALUE.
							if (preferredChunkSize > contentLength) {
								preferredChunkSize = (int) contentLength;
							}

							final OutputStream outputStream = lc.getOutputStream();
							transferData(true, stream, contentLength, preferredChunkSize, true, outputStream, true
									, oc.getListenerTransfer());
						} /* else output stream empty */
					} else {
						throw new NullPointerException("Request stream on " + method + ": " + url);
					}
				} /* else output stream not exists */
				final HttpResponse response = this.readResponse(request);

				listener.receivedHead(response);

				if (httpLogEnabled) {
					CommLogger.getLogger().traceInfo("HTTPCln", DbgEx.toString(this, 1)
							+ " On request " + request + ", Server returns " + response);
				}
				// With no content-in on the request, a HttpContentInSimple is created and stored
				// on the request so the caller can reach the body.
				if (hasResponseBody(response)) {
					if (null == iContent) {
						iContent = new HttpContentInSimple(null);
						request.setContentIn(iContent);
					}
					final OutputStream outputStream = iContent.createOutStream(8196L);
					if (null != outputStream) {
						final InputStream inputStream = (400 <= lc.getResponseCode()) ? lc.getErrorStream() : lc.getInputStream();
						final int preferredChunkSize = iContent.getPreferredChunkSize();

						// -1 length means copy until the input stream ends.
						transferData(false, inputStream, -1, preferredChunkSize, true, outputStream, true
								, iContent.getListenerTransfer());
					} else {
						throw new NullPointerException("Response stream on " + method + ": " + url);
					}
				} /* else no response body expected */

				// Called whether or not a body was read.
				listener.receivedContent(response);

			} finally {
				// Always runs, on success or failure. Both contents are disposed, the connection
				// is closed and the listener is told of the disconnect. Errors in these steps are
				// logged, not thrown, so they do not replace the original exception.
				if (null != oc) {
					try {
						oc.dispose();
					} catch (IOException ex) {
						CommLogger.getLogger().traceWarn("HTTPCln", ex);
					}
				} /* else no output stream */
				if (null != iContent) {
					try {
						iContent.dispose();
					} catch (IOException ex) {
						CommLogger.getLogger().traceWarn("HTTPCln", ex);
					}
				} /* else no data chunk */

				this.closeConnection();

				try {
					listener.disconnected();
				} catch (Throwable t) {
					CommLogger.getLogger().traceErr("HTTPCln", t);
				}
			}
		} /* of content negotiations */
	}

	/** read response status line and headers */
	private HttpResponse readResponse(final HttpRequest request) throws IOException {
		final HttpResponse response = new HttpResponse(request);

		final HttpURLConnection lc;

		synchronized (this.connectionLock) {
			lc = this.connection;
		} /* join last */
		if (null == lc) {
			throw new IOException("Client close connection");
		} /* else connection still open */

		// a missing status on HEAD is treated as success
		int statusCode = lc.getResponseCode();
		// getResponseCode returns -1 when no valid status line was read. For HEAD this counts as
		// 200.
		if ((-1 == statusCode)
				&& request.getMethod().equals("HEAD")) {
			statusCode = 200;
		} /* else has status code */

		response.setStatusCode(statusCode);
		response.setStatusMessage(lc.getResponseMessage());

		// The status line shows up under a null key and is skipped. Set-Cookie values (key matched
		// ignoring case) become cookies, not headers. Unparsable cookies are logged and dropped.
		for (final Map.Entry<String, List<String>> entry : lc.getHeaderFields().entrySet()) {
			final String key = entry.getKey();
			if (null != key) {
				for (final String value : entry.getValue()) {
					if (null != value) {
						if (key.equalsIgnoreCase("Set-Cookie")) {
							try {
								final Cookie cookie = Cookie.decode(value, request.getUrl());
								if (null != cookie) {
									response.addCookie(cookie);
								} /* else cookie cannot parsed */
							} catch (Exception ex) {
								CommLogger.getLogger().traceWarn("HTTPCln", "Cannot parse cookie: " + value + ": " + ex);
							}
						} else {
							response.addHeader(key, value);
						}

					} /* else skip null value */
				}
			} /* else skip empty key */
		} /* of headers iteration */

		return response;
	}

	/** {@inheritDoc}. Is blocking call */
	@Override
	protected void doExecute(HttpRequest request, HttpClientBase.ResponseTracker tracker) throws IOException, ProtocolCodecException {
		this.executeBlocking(request, tracker);
	}

	/** {@inheritDoc}. unimplemented*/
	@Override
	protected void startAsyncRequest(HttpRequest request, HttpClientBase.ResponseTracker tracker) {
		throw new IllegalStateException("Not implemented non-blocking execute");
	}

}
