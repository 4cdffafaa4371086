package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Http request. Use it to modify any property of request that shall be send by
 * client
 * 
 * 
 */
public final class HttpRequest extends HttpMessage implements
		IHttpRequestClient, IHttpRequestExt {

	/** Holds the next request id */
	private static volatile AtomicLong idCounter = new AtomicLong(0);

	/**
	 * SocketHttpClient uses this charset to read the response status line and chunk-size lines.
	 */
	public static final String DEFAULT_CHARSET = "US-ASCII";

	/** Holds the request method */
	private String method = "GET";

	/** Holds the URL which the request is sent to */
	private URL url;

	/** Holds the character set */
	protected String charset = HttpRequest.DEFAULT_CHARSET;

	/** Keep alive settings of this request */
	private boolean keepAlive = false;

	/** Holds the redirection counts */
	private int redirectionCount = DEFAULT_REDIRECTION_COUNT;

	/** Holds the id of this request */
	private final long requestId;

	/**
	 * Holds the content on the incoming side
	 */
	private IHttpContentIn contentIn;

	/** Holds the content going out side to the remote */
	private IHttpContentOut contentOut;

	/**
	 * Creates new http request without content
	 * 
	 * @param url
	 *            of the request
	 */
	public HttpRequest(URL url) {
		this(url, null, null);
	}

	/**
	 * Creates new HTTP request with given contents
	 * 
	 * @param url of the request
	 * @param contentIn is the incoming content of the request; if null, a new
	 *            HttpContentInSimple is created when it is first requested
	 * @param contentOut is the outgoing content of the request. No outgoing content is
	 *            transferred if this parameter is null
	 */
	public HttpRequest(URL url, IHttpContentIn contentIn, IHttpContentOut contentOut) {
		this.contentIn = contentIn;
		this.contentOut = contentOut;
		this.url = url;
		// Ids come from one static counter starting at 0. Each new request gets a distinct,
		// increasing id, even across threads.
		requestId = idCounter.getAndIncrement();
	}

	/**
	 * Copies the given request
	 */
	HttpRequest(IHttpRequestClient request) {
		// For an HttpRequest source, getContentIn creates an HttpContentInSimple if none was set.
		// The copy then shares that object, because contents are assigned by reference.
		url = request.getUrl();
		this.contentIn = request.getContentIn();
		this.contentOut = request.getContentOut();
		// Copying an HttpRequest keeps its id, so both objects log as the same request. Any other
		// IHttpRequestClient gets a new id.
		if (request instanceof HttpRequest) {
			requestId = ((HttpRequest) request).requestId;
		} else {
			requestId = idCounter.getAndIncrement();
		}
		// setMethod throws for a method outside the accepted list, so copying such a source fails.
		// keepAlive and charset are not taken from the source.
		setMethod(request.getMethod());
		setTimeOut(request.getTimeOut());
		setRedirectionCount(request.getRedirectionCount());
		addHeaders(request.getHeaders());
		addCookies(request.getCookies());
	}

	/**
	 * Return the current socket timeout in milliseconds.
	 * 
	 * @see IHttpRequestClient#getTimeOut()
	 */
	public int getTimeOut() {
		// Stored in HttpMessage. SocketHttpClient uses it as the socket read timeout in
		// milliseconds.
		return super.getTimeout();
	}

	/**
	 * Sets the connection time-out in milliseconds.
	 * 
	 * @param connectionTimeout
	 *            the new connection time-out value
	 */
	public void setTimeOut(int connectionTimeout) {
		super.setTimeout(connectionTimeout);
	}

	/**
	 * @return the contentIn, created if it was not set
	 */
	@Override
	public IHttpContentIn getContentIn() {
		// Created on first use, so this never returns null. Later calls return the same object.
		if (null == contentIn) {
			contentIn = new HttpContentInSimple();
		}
		return contentIn;
	}

	/**
	 * @return null if there is no content out object
	 */
	@Override
	public IHttpContentOut getContentOut() {
		return contentOut;
	}

	/**
	 * Returns the request method type.
	 * 
	 * @see IHttpRequestClient#getMethod()
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Sets the contentOut. If nothing is set no content is sent.
	 * <p>
	 * Sending content is not valid for method <code>GET</code> and
	 * <code>HEAD</code>
	 */
	public void setContentOut(IHttpContentOut contentOut) {
		this.contentOut = contentOut;
	}

	/**
	 * Sets the contentIn. If content in is null it is created on
	 * send or get
	 */
	public void setContentIn(IHttpContentIn contentIn) {
		this.contentIn = contentIn;
	}

	/**
	 * Sets the request method type.
	 * 
	 * @param method
	 *            one of the following type: GET, POST, HEAD, OPTIONS, PUT,
	 *            DELETE, TRACE, CONNECT
	 * 
	 * @throws IllegalArgumentException
	 *             if the type is invalid
	 */
	public void setMethod(String method) throws IllegalArgumentException {
		// Case-sensitive, so "get" is rejected. A null method throws NullPointerException.
		if (method.equals("GET") || method.equals("POST")
				|| method.equals("HEAD") || method.equals("OPTIONS")
				|| method.equals("PUT") || method.equals("DELETE")
				|| method.equals("TRACE") || method.equals("CONNECT")) {
			this.method = method;
		} else {
			throw new IllegalArgumentException("Invalid request method type.");
		}
	}

	/**
	 * Returns the request URL
	 * 
	 * @see IHttpRequestClient#getUrl()
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Sets the URL that request shall be sent to
	 * @param url to be set
	 */
	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * @return path as string 
	 */
	public String getPath() {
		return url.getPath();
	}

	/**
	 * @return host as string
	 */
	public String getHost() {
		return url.getHost();
	}

	/**
	 * @return port as integer
	 */
	public int getPort() {
		String protocol = url.getProtocol();
		int port = url.getPort();
		if (protocol.toLowerCase().equals("https")) {
			if (-1 == port) {
				port = 443;
			}
		}
		if (protocol.toLowerCase().equals("http")) {
			if (-1 == port) {
				port = 80;
			}
		}
		return port;
	}

	/**
	 * @return protocol as string
	 */
	public String getProtocol() {
		return url.getProtocol();
	}

	/**
	 * @return query part of the URL
	 */
	public String getQuery() {
		return url.getQuery();
	}

	/**
	 * Returns whether the request follows redirects
	 * 
	 * @return the response follows redirects or not
	 */
	public boolean isFollowRedirects() {
		// Any positive count means redirects are followed. The default count is 5.
		return getRedirectionCount() > 0;
	}

	/**
	 * Sets whether client follows redirects
	 * 
	 * @param isFollowRedirects
	 *            true if the request follows redirects
	 */
	public void setFollowRedirects(boolean isFollowRedirects) {
		// Enabling sets the count back to 5, which discards any custom count.
		setRedirectionCount(isFollowRedirects ? DEFAULT_REDIRECTION_COUNT : 0);
	}

	public void setRediectionCount(int count) {
		setRedirectionCount(count);
	}

	/**
	 * @param count of redirections, negative values are treated as 0
	 */
	public void setRedirectionCount(int count) {
		// Negative input is clamped, for example -3 becomes 0, which turns following off.
		if (count < 0) {
			count = 0;
		}
		this.redirectionCount = count;
	}

	public int getRedirectionCount() {
		return redirectionCount;
	}

	/**
	 * Describes the values of the request.
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		// Format is "[id] METHOD url", then a line with timeout and redirects, then the
		// HttpMessage description.
		buff.append('[').append(requestId).append("] ");
		buff.append(method).append(' ').append(url).append('\n');
		buff.append("\ttimeout=").append(getTimeout());
		buff.append(", redirects=").append(getRedirectionCount());
		buff.append('\n').append(super.toString());
		return buff.toString();
	}

	/**
	 * @return the keepAlive
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * @param keepAlive the keepAlive to set
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * @return the requestId
	 */
	public long getRequestId() {
		return requestId;
	}

}
