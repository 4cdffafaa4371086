package com.zalrelix.comm.http;

/**
 * Callbacks for executeAsync. After closeConnection, a pending request gets error instead of
 * receivedHead or receivedContent.
 */
public interface IHttpResponseListener {

	/**
	 * Notifies when the head has been successfully received.
	 *
	 * @param response The response with received header fields.
	 */
	void receivedHead(IHttpResponseClient response);

	/**
	 * Notifies the {@code throwable} describes the failure invoked in scope
	 * of HTTP client.
	 *
	 * @param throwable The description of the failure.
	 */
	void error(Throwable throwable);

	/**
	 * Notifies the content has been received and fully read.
	 *
	 * @param response The complete response.
	 */
	void receivedContent(IHttpResponseClient response);

	/**
	 * Notifies the client instance has disconnected from the server.
	 */
	void disconnected();
}
