/*
 * Sets up a connection through an HTTP proxy. Secure or non-HTTP connections are tunneled: a
 * CONNECT request is sent and its response is parsed by a temporary codec filter. Plain HTTP
 * connections send requests straight through the proxy. State moves between start, onReply,
 * handleAuthChallenge and processResponse. The session attribute CURRENT_REQUEST carries the
 * request across reconnects. A 407 challenge computes proxyAuthorization for Basic, Digest or
 * NTLM, which is attached to the resent request.
 */
package com.zalrelix.comm.handler.proxy.negotiate;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import com.zalrelix.comm.filter.http.HttpProtocolCodecFilter;
import com.zalrelix.comm.handler.ProxyHttpResponseException;
import com.zalrelix.comm.handler.UnsupportedAuthException;
import com.zalrelix.comm.handler.proxy.ProxyNegotiationException;
import com.zalrelix.comm.handler.proxy.auth.AuthScheme;
import com.zalrelix.comm.handler.proxy.auth.BasicScheme;
import com.zalrelix.comm.handler.proxy.auth.DigestScheme;
import com.zalrelix.comm.handler.proxy.auth.NtlmScheme;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpConnection;
import com.zalrelix.comm.http.HttpExchange;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.http.HttpsConnection;
import com.zalrelix.comm.http.content.HttpMessagePacket;
import com.zalrelix.comm.http.content.HttpResponsePacket;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * A Proxy implementation using HTTP(S) Proxy protocol. It follows the HTTP
 * Protocol specs to set up a forwarding tunnel between the client and server
 * using the given Proxy host.
 * 
 */
public class HttpProxyHandler implements ResponseNegotiator {
	/**
	 * Evaluated once when the class loads. It decides whether CURRENT_REQUEST holds an
	 * HttpExchange wrapper or a bare HttpRequest.
	 */
	private static final boolean nio2Client = FactoryHttp.TYPE_NIO_2 == CommLogger.getLogger().getTag("TypeHttpClientDef", FactoryHttp.TYPE_NIO_2);
	/**
	 * Taken from CURRENT_REQUEST on the first nio2 retry. copyResponse uses it to build the
	 * response handed back to the client.
	 */
	HttpExchange requestFactory;
	private static final String proxyFilterName = "com.zalrelix.comm.handler.proxy.support.ProxyNegotiateHttp.protocolFilterHttpProxy";
	final IPropertiesConnection connection;
	private final boolean httpConnection;
	private boolean tunneled = true;
	private NegotiateState state;
	/**
	 * A non-null value means credentials were already sent, so a second Basic or Digest challenge
	 * ends in "Unable to authenticate".
	 */
	private String proxyAuthorization;
	private static final boolean logEnabled = CommLogger.getLogger().canLogInfo(
			"HttpProxyHandler");
	/**
	 * For NTLM, a non-null value marks that the first leg is done. It is cleared after the second
	 * leg.
	 */
	private AuthScheme authScheme = null;

	public HttpProxyHandler(IPropertiesConnection connection) {
		this.connection = connection;
		this.state = NegotiateState.eUnknown;
		httpConnection = connection instanceof HttpsConnection
				|| connection instanceof HttpConnection;
		// A plain HttpConnection is not tunneled. An HttpsConnection or any non-HTTP connection
		// is.
		if (connection instanceof IPropertiesConnectionSecure || !httpConnection)
			tunneled = true;
		else
			tunneled = false;
	}

	public boolean isTunneled() {
		return tunneled;
	}

	public static void logTrace(String text) {
		if (logEnabled)
			CommLogger.getLogger().traceInfo("HttpProxyHandler", text);
	}

	/**
	 * Tunneled sessions always begin with CONNECT. Non-tunneled sessions resend the stored request
	 * only after an auth challenge asked for a reconnect. Otherwise start returns null with
	 * eNegotiateLataer and leaves the client to send its own request.
	 */
	public Object start(IoSession session) throws IOException {
		Object response;
		if (tunneled) {
			// Add a filter to handle the proxy connection response.
			if (!session.getFilterChain().contains(HttpProtocolCodecFilter.thisClass))
				session.getFilterChain().addLast(
						proxyFilterName,
						new HttpProtocolCodecFilter());

			response = createConnectRequest(session, proxyAuthorization);
			state = NegotiateState.eStillNegotiate;

			// The authorization value holds credentials and is not traced.
			logTrace("onBeginNegotiate:\n" + (proxyAuthorization == null ? "null" : "[hidden]"));
		} else {
			if (state == NegotiateState.eNeedReconnect) {
				response = retryWithAuth(session, proxyAuthorization);
				state = ProxyNegotiator.NegotiateState.eStillNegotiate;
			} else {
				state = ProxyNegotiator.NegotiateState.eNegotiateLataer;
				response = null;
			}
		}
		return response;
	}

	/**
	 * Mirrors the 200 branch of handleResponse: a tunnel drops its proxy filter and progress flag,
	 * while a direct proxy connection is simply done.
	 */
	private void endNegotiation(IoSession session) {
		if (tunneled) {
			session.getFilterChain().remove(proxyFilterName);
			session.removeAttribute("PROXY_CONNECT_IN_PROGRESS");
			state = ProxyNegotiator.NegotiateState.eNegotiateFinish;
		} else
			state = ProxyNegotiator.NegotiateState.eDone;
	}

	private Object handleResponse(IoSession session, HttpResponsePacket response)
			throws IOException {
		Object reply = null;
		HttpResponse resp = (HttpResponse) response.getMessage();
		switch (resp.getStatusCode()) {
		case 200:
			// The tunnel is open, so the proxy codec filter is removed and later bytes pass
			// through unparsed. The CONNECT response body is discarded.
			if (tunneled) {
				session.getFilterChain().remove(proxyFilterName);
				session.removeAttribute("PROXY_CONNECT_IN_PROGRESS");
				state = ProxyNegotiator.NegotiateState.eNegotiateFinish;
				skipBody(response);
			} else {
				reply = copyResponse(session, resp);
			}
			break;
		case 407:
			// The challenge is answered only when no body bytes remain in the packet. The body is
			// skipped either way.
			if (response.isBodyEmpty()) {
				reply = handleAuthChallenge(session, resp);
			}
			skipBody(response);
			break;
		default:
			if (tunneled) {
				skipBody(response);
				if (response.isBodyEmpty()) {
					// Waits up to one second for the close before raising the proxy's status code
					// and message.
					session.close().join(1000L);
					throw new ProxyHttpResponseException(
							"Proxy connection failed: " + resp.getStatusCode()
									+ " ( " + resp.getStatusMessage() + " )",
							resp.getStatusCode(), resp.getStatusMessage());
				}
			} else {
				reply = copyResponse(session, resp);
			}
			break;
		}
		return reply;
	}

	/**
	 * Builds a fresh response from requestFactory, copies the proxy response's status, headers,
	 * cookies, encoding and timeout into it, and restores the exchange as CURRENT_REQUEST.
	 */
	private HttpResponse copyResponse(IoSession session, HttpResponse resp) {
		state = ProxyNegotiator.NegotiateState.eDone;
		HttpResponse copy = requestFactory.getResponse();
		copy.setStatusCode(resp.getStatusCode());
		copy.setStatusMessage(resp.getStatusMessage());
		copy.setChunked(resp.isChunked());
		copy.setEncoding(resp.getEncoding());
		copy.setHeaders(resp.getHeaders());
		copy.setCookies(resp.getCookies());
		copy.setTimeout(resp.getTimeout());
		session.setAttribute("CURRENT_REQUEST", requestFactory);
		return copy;
	}

	public Object onReply(IoSession session, Object reply) throws IOException {
		// A decoded non-407 response on a direct proxy connection is given to the client. A 407
		// here returns null because the challenge is handled when the packet arrives. Any other
		// message type marks the negotiation done.
		if (reply instanceof HttpResponse) {
			if (!tunneled && ((HttpResponse) reply).getStatusCode() != 407) {// auth
																				// challenge
																				// needs
																				// to
																				// be
																				// handled
																				// at
																				// the
																				// packet
																				// level.
				return copyResponse(session, (HttpResponse) reply);
			}
		} else if (reply instanceof HttpResponsePacket) {
			return handleResponse(session, (HttpResponsePacket) reply);
		} else {
			state = ProxyNegotiator.NegotiateState.eDone;
		}
		return null;
	}

	/**
	 * Skip over any body bytes of the packet.
	 */
	private final void skipBody(HttpMessagePacket packet) {
		// Logging decodes a duplicate buffer so the real buffer's position stays put, and decoding
		// errors are ignored. The real buffer then advances past bodySize bytes.
		if (logEnabled) {
			CommLogger.getLogger().traceInfo("HttpProxyHandler", "Skip bytes");
			if (packet.getBodySize() > 0) {
				ByteBuffer buf = packet.getBuffer().duplicate();
				try {
					CommLogger.getLogger().traceInfo(
							"HttpProxyHandler",
							buf.getString(Charset.defaultCharset()
									.newDecoder()));
				} catch (CharacterCodingException e) {
				}
			}
		}
		if (packet.getBuffer() != null)
			packet.getBuffer().skip(packet.getBodySize());
	}

	private Object handleAuthChallenge(IoSession session, HttpResponse response)
			throws IOException {
		String challenge = response.getHeader("Proxy-Authenticate");
		String scheme = ChallengeParser.parseScheme(challenge);
		// Basic answers with the credentials once and asks for a reconnect. start later resends
		// with proxyAuthorization.
		if (scheme.equalsIgnoreCase("basic")) {
			authScheme = new BasicScheme(challenge, connection.getProxy()
					.getAuth());
			if (null != proxyAuthorization)
				throw new ProxyNegotiationException("Unable to authenticate");
			proxyAuthorization = authScheme.authorize(
					"CONNECT", "/");

			if (logEnabled)
				logTrace("Reconnect");

			state = ProxyNegotiator.NegotiateState.eNeedReconnect;
			return null;
		} else if (scheme.equalsIgnoreCase("digest")) {
			if (null != proxyAuthorization)
				throw new ProxyNegotiationException("Unable to authenticate");
			authScheme = new DigestScheme(challenge, connection.getProxy()
					.getAuth());

			URL url = response.getRequest().getUrl();
			String uri;
			if (!tunneled) {
				String path;
				if ((path = url.getPath()).length() == 0) {
					path = "/";
				}
				StringBuffer buf = new StringBuffer(path);
				String query;
				if ((query = url.getQuery()) != null) {
					if (query.indexOf("?") != 0) {
						buf.append("?");
					}
					buf.append(query);
				}
				uri = buf.toString();

				if (logEnabled)
					logTrace("Reconnect");

				proxyAuthorization = authScheme.authorize(response.getRequest()
						.getMethod(), uri);
				state = ProxyNegotiator.NegotiateState.eNeedReconnect;
				return null;
			} else {
				uri = url.getHost() + ":" + url.getPort();
				proxyAuthorization = authScheme.authorize(response.getRequest()
						.getMethod(), uri);

				if (logEnabled)
					logTrace("Reconnect");

				state = ProxyNegotiator.NegotiateState.eNeedReconnect;
				return null;
			}
		} else if (scheme.equalsIgnoreCase("ntlm")) {
			// NTLM takes two legs. The first creates the scheme and requests a reconnect. The
			// second reads the server challenge and answers at once on the same connection, with
			// CONNECT or the resent request.
			if (connection.getProxy().getHostNtlm() == null)
				throw new ProxyNegotiationException("Ntlm Host is null");
			if (connection.getProxy().getDomainNtlm() == null)
				throw new ProxyNegotiationException("Ntlm Domain is null");
			if (null == authScheme) {
				if (null != proxyAuthorization)
					throw new ProxyNegotiationException(
							"Unable to authenticate");
				authScheme = new NtlmScheme(challenge, connection.getProxy()
						.getAuth());
				proxyAuthorization = authScheme.authorize(connection.getProxy()
						.getHostNtlm(), connection.getProxy().getDomainNtlm());
				state = ProxyNegotiator.NegotiateState.eNeedReconnect;
				return null;
			} else {
				((NtlmScheme) authScheme).readChallenge(challenge);
				proxyAuthorization = authScheme.authorize(connection.getProxy()
						.getHostNtlm(), connection.getProxy().getDomainNtlm());
				state = ProxyNegotiator.NegotiateState.eStillNegotiate;
				authScheme = null;
				if (tunneled)
					return createConnectRequest(session, proxyAuthorization);
				else
					return retryWithAuth(session, proxyAuthorization);
			}
		}
		// Reached only when the scheme is not basic, digest or ntlm.
		throw new UnsupportedAuthException(
				"Unsuported http authentication method");
	}

	/**
	 * A tunnel passes client responses through unchanged. A direct connection resends the client's
	 * request with the stored authorization when that request comes back.
	 */
	public Object processResponse(IoSession session, Object res)
			throws Exception {
		if (tunneled) {
			return res;
		} else {
			if (res instanceof HttpRequest) {
				state = ProxyNegotiator.NegotiateState.eStillNegotiate;
				return retryWithAuth(session, proxyAuthorization);
			}
		}
		return null;
	}

	public NegotiateState getState() {
		return state;
	}

	/**
	 * Minimal exchange that wraps one request. Each getResponse call creates a new HttpResponse
	 * bound to that request.
	 */
	private static class RequestHolder implements HttpExchange {
		private final HttpRequest request;

		public RequestHolder(HttpRequest request) {
			this.request = request;
		}

		public HttpRequest getRequest() {
			return request;
		}

		public HttpResponse getResponse() {
			return new HttpResponse(request);
		}
	}

	/**
	 * The form of CURRENT_REQUEST must match nio2Client: an HttpExchange when it is set, a
	 * bare HttpRequest when it is not. Keep-alive is forced so the retry travels on the connection
	 * that carried the challenge.
	 */
	private HttpRequest retryWithAuth(IoSession session, String proxyAuth)
			throws IOException {
		HttpRequest request;
		if (nio2Client) {
			// Only the first exchange is kept, so later retries still copy responses through it
			// while CURRENT_REQUEST is replaced by a holder for the same request.
			if (requestFactory == null) {
				requestFactory = (HttpExchange) session
						.getAttribute("CURRENT_REQUEST");
			}
			request = requestFactory.getRequest();
			session.setAttribute("CURRENT_REQUEST", new RequestHolder(request));
		} else {
			request = (HttpRequest) session.getAttribute("CURRENT_REQUEST");
		}
		if (null != proxyAuth)
			request.setHeader("Proxy-Authorization", proxyAuth);

		// Keep-alive keeps the connection open for NTLM's second leg and for further requests.
		request.setHeader("Proxy-Connection", "keep-alive");
		request.setKeepAlive(true);
		return request;
	}

	/**
	 * Stores the CONNECT in the form retryWithAuth expects, flags PROXY_CONNECT_IN_PROGRESS and
	 * starts its timeout clock; the caller writes it. handleResponse clears the flag on a 200.
	 */
	private Object createConnectRequest(IoSession session, String proxyAuth)
			throws IOException {
		// The CONNECT target is the destination host and port, not the proxy.
		URL url = new URL("http", connection.getHostName(),
				connection.getPort(), "");
		HttpRequest connect = new HttpRequest(url);
		connect.setMethod("CONNECT");
		connect.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5)");
		connect.setHeader("Host", connection.getHostName());
		connect.setHeader("Content-Length", "0");
		connect.setHeader("Proxy-Connection", "keep-alive");
		if (null != proxyAuth)
			connect.setHeader("Proxy-Authorization", proxyAuth);
		if (nio2Client)
			session.setAttribute("CURRENT_REQUEST", new RequestHolder(connect));
		else
			session.setAttribute("CURRENT_REQUEST", connect);

		session.setAttribute("PROXY_CONNECT_IN_PROGRESS");
		// Restarts the request's timing at the moment CONNECT is prepared.
		connect.resetStartTime();
		return connect;
	}
}
