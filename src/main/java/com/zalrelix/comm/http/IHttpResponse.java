package com.zalrelix.comm.http;

/**
 * The interface of a HTTP response. The response is received from the
 * server as a reply to {@link IHttpRequest}.
 *
 */
public interface IHttpResponse extends IHttpMessage, IHttpStatusCodes {


	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 *
	 * @return the server response code or an error code.
	 */
	int getStatusCode();

	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 *
	 * @return the server response string.
	 */
	String getStatusMessage();

	/**
	 * The interface is defined for client usage, the implementation can
	 * ssume this method not to be invoked.
	 * @return the associated request for this response.
	 */
	IHttpRequest getRequest();

}
