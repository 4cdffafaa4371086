package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;

/**
 * Client-side response; getRequest narrows the return type to the settable request.
 */
public interface IHttpResponseClient extends IHttpResponse {

	/**
	 * @return the server response data or <code>null</code>, if data hasn't
	 * been received.
	 */
	IHttpContentIn getContentIn();

	/**
	 * @return The request associated with this response.
	 */
	IHttpRequestClient getRequest();
}
