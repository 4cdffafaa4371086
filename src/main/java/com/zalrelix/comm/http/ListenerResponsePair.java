package com.zalrelix.comm.http;

/**
 * Connects HTTP response with its listener
 */
class ListenerResponsePair {
	/**
	 * Both fields are final and set once. The constructor does not check for null, so either
	 * getter may return null.
	 */
	private final IHttpResponseListener listener;
	private final HttpResponse response;

	/**
	 * Create new pair of listener and response
	 * 
	 * @param listener
	 *            message is sent to
	 * @param response
	 *            to be sent
	 */
	public ListenerResponsePair(IHttpResponseListener listener,
			HttpResponse response) {
		this.listener = listener;
		this.response = response;
	}

	final IHttpResponseListener getListener() {
		return listener;
	}

	final HttpResponse getResponse() {
		return response;
	}
}
