package com.zalrelix.comm.http;

import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.content.IHttpContentIn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The HTTP(S) client.
 * <br>
 * Requests to <i>Content-Type</i> of {@code application/x-www-form-urlencoded}
 * client encodes with the same algorithm as used for query.
 */
public interface IHttpClient {

	/**
	 * @return the URL of the host specified.
	 * @see #createUrl(String)
	 */
	public URL createUrl();

	/**
	 * Constructs the URL from the url of the host of the client and the
	 * specified local path.
	 *
	 * @param path The path of the resource on the host with leading "/".
	 * It should not be null of contain the host/port.
	 * @return The URL to address the resource on the host for the client.
	 * @throws MalformedURLException
	 * @see #createUrl()
	 */
	public URL createUrl(String path) throws MalformedURLException;

	/**
	 * Executes the request.
	 *
	 * @param request to execute. Shall not be null.
	 * @return The response.
	 * @throws NullPointerException If {@code request} is <code>null</code>.
	 * @throws ProtocolCodecException The protocol encoding or decoding
	 * exception.
	 * @throws IOException
	 * @see #executeAsync(IHttpRequestClient, IHttpResponseListener)
	 */
	public IHttpResponseClient execute(IHttpRequestClient request)
		throws NullPointerException, ProtocolCodecException, IOException;

	/**
	 * Executes a request which used to obtain a content of the resource on the
	 * server specified with {@code path}. The result the response with the
	 * specified handler.
	 *
	 * @param path The path of the resource on the host with leading "/".
	 * It shall not be null or contain the host/port.
	 * @param contentIn The handler for the response.
	 * @return The response.
	 * @throws NullPointerException If {@code contentIn} is {@code null}.
	 * @throws IOException
	 * @throws ProtocolCodecException
	 * @see #execute(IHttpRequestClient)
	 * @see IHttpResponseClient#getContentIn()
	 */
	public IHttpResponseClient executeGet(String path, IHttpContentIn contentIn)
		throws NullPointerException, IOException, ProtocolCodecException;

	/**
	 * Executes the request asynchronously and the specified listener will be
	 * notified once the response is received or error is occurred.
	 * The request shall be configured before this method is called.
	 *
	 * @param request to be sent. Shall not be {@code null}.
	 * @param listener The listener to notify.
	 * @throws NullPointerException If {@code request} is {@code null}
	 * @see #execute(IHttpRequestClient)
	 */
	public void executeAsync(IHttpRequestClient request,
			IHttpResponseListener listener) throws NullPointerException;

	/**
	 * A request for execution.
	 *
	 * @param request The request to send. Shall not be {@code null}.
	 * The request shall be configured before this method is called.
	 * @param listener The listener to notify. Shall not be {@code null}.
	 * @throws NullPointerException If either {@code request} or
	 * {@code listener} are {@code null}.
	 * @see #executeAsync(IHttpRequestClient, IHttpResponseListener)
	 */
	void execute(IHttpRequestClient request,
			IHttpResponseListener listener) throws NullPointerException;
	
	/**
	 * Disconnects this HTTP client.
	 * If pending task for the client not yet completed the client will notify
	 * the response listener with
	 * {@link IHttpResponseListener#error(Throwable)} instead of
	 * {@link IHttpResponseListener#receivedHead(IHttpResponseClient)} or
	 * {@link IHttpResponseListener#receivedContent(IHttpResponseClient)}
	 */
	void closeConnection();

	/**
	 * @return {@code true} if the client is still connected to the host
	 * specified with its properties.
	 */
	boolean isConnected();
}
