package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.net.URL;

/**
 * Read side of an HTTP request; the setters for redirects and time-out are in IHttpRequestSet.
 * Times are in milliseconds, so the default 30000 is 30 seconds.
 */
public interface IHttpRequest extends IHttpMessage {

	/**
	 * The default request time out.
	 */
	final static int DEFAULT_REQUEST_TIMEOUT = 30000;

	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 *
	 * @return  The time out in milliseconds.
	 */
	public int getTimeOut();

	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 *
	 * @return <code>true</code> if automatically follow the redirect.
	 */
	public boolean isFollowRedirects();

	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 *
	 * @return the limit of redirects.
	 */
	public int getRedirectionCount();

	/**
	 * @return the data to be sent to the HTTP server.
	 */
	public IHttpContentOut getContentOut();

	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 *
	 * @return the handler for the response data.
	 */
	public IHttpContentIn getContentIn();

	/**
	 * Sets the data to be sent to the HTTP server.
	 * Replaces {@code contentOut} in current properties.
	 *
	 * @param contentOut The properties of the header of the data.
	 * @see #setContentIn(IHttpContentIn)
	 */
	public void setContentOut(IHttpContentOut contentOut);

	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 *
	 * @param contentIn Invalid to be {@code null}.
	 * @see #setContentOut(IHttpContentOut)
	 */
	public void setContentIn(IHttpContentIn contentIn);


	/**
	 * The HTTP method name, e.g. one of the METHOD_ constants of IHttpHeader.
	 * FactoryHttp.createRequest sets it from its argument.
	 */
	public String getMethod();

	/**
	 * @return The URL to be addressed with the request.
	 */
	public URL getUrl();
}
