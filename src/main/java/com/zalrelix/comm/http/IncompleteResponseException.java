package com.zalrelix.comm.http;

import java.io.IOException;

/**
 * The exception which indicates that the response has not been received
 * completely.
 */
@SuppressWarnings("serial")
public class IncompleteResponseException extends IOException {

	private final IHttpResponseClient response;

	public IncompleteResponseException(IHttpResponseClient response) {
		super(describeFailure(response));
		this.response = response;
	}

	private final static String describeFailure(IHttpResponseClient response) {
		// A null response is allowed and only changes the message; getResponse then returns null.
		if (null == response) {
			return "No responce data";
		} else if (response.getStatusCode() == 0) {
			return "Invalid header line";
		} else {
			return "No end marker for response data";
		}
	}

	/**
	 * @return the partial response received.
	 */
	public IHttpResponseClient getResponse() {
		return response;
	}
}
