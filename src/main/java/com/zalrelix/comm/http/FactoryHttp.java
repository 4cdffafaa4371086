package com.zalrelix.comm.http;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.util.CommLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The factory to create HTTP client.
 */
public final class FactoryHttp {

	/**
	 * Use New I/O based client {@link HttpClient}.
	 */
	public static final int TYPE_NIO = 1;

	/**
	 * Use Client based on HttpUrlConnection {@link HttpClientConnection}.
	 */
	public static final int TYPE_URL_CONN = 2;

	/** To use blocking sockets - open new connection for each request. */
	public static final int TYPE_BLOCK_SOCKET = 3;

	/**
	 * To use blocking sockets - keep connection after request to be reused for
	 * the next request to the same host (if possible).
	 */
	public static final int TYPE_BLOCK_SOCKET_REUSE = 4;

	/** To use new version of New I/O based client {@link HttpClientNio}. */
	public static final int TYPE_NIO_2 = 5;

	private FactoryHttp() { }

	/**
	 * Constructs the URL for the specified path and implementation of
	 * {@link IPropertiesConnection}.
	 *
	 * @param iPropertiesConn The implementation. <code>null</code> is invalid.
	 * @param path The string to identify the location of resource on the host
	 * specified with the {@code properties}. If this param is {@code null} or
	 * an empty string this causes to constructing a URL to point to the host.
	 * @return The URL. It may be replaced with URI which is more general class.
	 * @throws MalformedURLException If the URL has not sufficient information
	 * to perform the where a {@code String}.
	 * @throws NullPointerException If {@code properties} is {@code null}.
	 */
	public static final URL createUrl(IPropertiesConnection iPropertiesConn,
			String path) throws MalformedURLException, NullPointerException {

		if (null == iPropertiesConn) {
			throw new NullPointerException("pc");
		} else if ((null == path) || path.length() == 0) {
			// A null or empty path becomes "/", so the URL points at the host root.
			path = "/";
		}

		String protocol;
		// The protocol follows the properties' type: only IPropertiesConnectionSecure gives https.
		if (iPropertiesConn instanceof IPropertiesConnectionSecure) {
			protocol = "https";
		} else {
			protocol = "http";
		}

		int port = iPropertiesConn.getPort();
		// Any negative port becomes -1, which java.net.URL treats as the protocol's default port.
		if (port < 0) {
			port = -1;
		}

		return new URL(protocol, iPropertiesConn.getHostName(),
				port, path);
	}
	/**
	 * Constructs the host URL (i.e. with no specific path) for the specified
	 * implementation of {@link IPropertiesConnection}.
	 *
	 * @param iPropertiesConn The implementation. <code>null</code> is invalid.
	 * @return The URL. It may be replaced with URI which is more general class.
	 * @throws IllegalArgumentException If the URL has not sufficient
	 * information to perform the where a {@code String}.
	 * @throws NullPointerException If {@code properties} is {@code null}.
	 * @see #createUrl(IPropertiesConnection, String)
	 */
	public static final URL createUrl(IPropertiesConnection iPropertiesConn
			) throws NullPointerException {
		try {
			return createUrl(iPropertiesConn, null/*path*/);
		} catch (MalformedURLException e) {
			// The path is fixed at "/", so this overload reports a malformed host or protocol as
			// an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates HTTP client for the specified client properties.
	 * The created client is of the default type, which may be overridden
	 * with the "TypeHttpClientDef" tag.
	 *
	 * @param containerProperties The properties to specify the client.
	 * Since these properties will be used to create connection this parameter
	 * should remain valid as long as the client.
	 * @return The client.
	 * @throws NullPointerException If {@code containerProperties} is
	 * {@code null}.
	 */
	public static final IHttpClient createClient(
			IPropertiesConnection containerProperties)
			throws NullPointerException {

		// clientType is fixed once at class initialization, so changing the tag later does not
		// affect this overload.
		return createClient(containerProperties, clientType);
	}

	/**
	 * Creates HTTP client of the desired type for the specified client
	 * properties.
	 *
	 * @param containerProperties The properties to specify the client.
	 * Since these properties will be used to create connection this parameter
	 * should remain valid as long as the client. {@code null} is invalid.
	 * @param type The type of HTTP client to create. The specific constants
	 * defines the types of HTTP client.
	 * @return The HTTP client.
	 * @throws NullPointerException If {@code containerProperties} is
	 * {@code null}.
	 */
	final static IHttpClient createClient(
			IPropertiesConnection containerProperties, int type)
			throws NullPointerException {

		switch (type) {
		case TYPE_NIO:
			return new HttpClient(containerProperties);
		case TYPE_URL_CONN:
			return new HttpClientConnection(containerProperties);
		case TYPE_BLOCK_SOCKET_REUSE:
		// Both blocking types share one class; the boolean selects whether the connection is kept
		// for reuse.
		case TYPE_BLOCK_SOCKET: {
			return new SocketHttpClient(containerProperties,
					type == TYPE_BLOCK_SOCKET_REUSE);
		}
		case TYPE_NIO_2:
			return new HttpClientNio(containerProperties);
		default:
			// An unknown type is rejected here instead of falling back, unlike the static default
			// below.
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Invalid type: ").append(type).toString());
		}
	}

	/**
	 * Creates HTTP request for the specified HTTP method and request URL.
	 *
	 * @param method The request method name. <code>null</code> is invalid.
	 * @param urlRequest HTTP request URL. <code>null</code> is invalid.
	 * @return The request for the method and URL.
	 * @throws NullPointerException If either {@code method} or {@code urlRequest} are
	 * {@code null}.
	 */
	public static final IHttpRequestClient createRequest(String method,
			URL urlRequest) throws NullPointerException {

		final HttpRequest res = new HttpRequest(urlRequest);

		res.setMethod(method);

		return res;
	}

	/** The client type used unless overridden with the "TypeHttpClientDef" tag. */
	private final static int defaultType = TYPE_NIO_2;
	private final static int clientType;

	static {
		// The tag is read once when the class loads and is then checked against the known types.
		int defaultClientType = CommLogger.getLogger().getTag(
			"TypeHttpClientDef", defaultType);
		switch (defaultClientType) {
		// An unknown value is logged and replaced by the default, then falls through into the
		// valid cases.
		default: {
			CommLogger.getLogger().traceWarn("HTTPCln",
					"Invalid HTTP client type: " + defaultClientType);
			defaultClientType = defaultType;
			// No break intentionally.
		}
		case TYPE_NIO:
		case TYPE_URL_CONN:
		case TYPE_BLOCK_SOCKET:
		case TYPE_BLOCK_SOCKET_REUSE:
		case TYPE_NIO_2: {
			// After the fall-through the value equals defaultType, so only a valid override is
			// reported.
			if (defaultClientType != defaultType) {
				CommLogger.getLogger().traceWarn("HTTPCln",
						"Default HTTP client type is overridden: " +
						defaultClientType);
			}
		}
		}
		clientType = defaultClientType;
	}
}
