/*
 * Tracks one request and its response through the states created, sending, sent, response created
 * and response received, with canceling set directly by cancel. markRequestSending,
 * markRequestSent, createResponse and onResponseReceived each expect the state left by the one
 * before, and a mismatch only logs a warning. On a mismatch the two mark methods keep the old
 * state, while createResponse and onResponseReceived still move on. The class also holds the
 * listener, the response and a lazily built output stream for the incoming content.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContent;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class is used to manage state of HTTP request and its response
 */
class HttpRequestState {

	private enum RequestState {
		REQUEST_CREATED, REQUEST_SENDING, REQUEST_SENT, RESPONSE_CREATED, RESPONSE_RECEIVED, CANCELING;

		public static RequestState[] valuesCopy() {
			return values().clone();
		}
	}

	private HttpRequest request;
	private final IHttpResponseListener listener;
	private HttpResponse response;
	private RequestState state;
	private OutputStream outputStream;

	/**
	 * Create new request state
	 * 
	 * @param request the request to be sent
	 * @param listener the listener of the response on the request
	 */
	HttpRequestState(HttpRequest request, IHttpResponseListener listener) {
		this.request = request;
		this.listener = listener;
		response = null;
		state = RequestState.REQUEST_CREATED;
	}

	/**
	 * @return the listener of the response
	 */
	final IHttpResponseListener getListener() {
		return listener;
	}

	/**
	 * @return the request
	 */
	final HttpRequest getRequest() {
		return request;
	}

	/**
	 * Mark the response, so the state is correct
	 * 
	 * @return newly created response on the request
	 */
	final HttpResponse createResponse() {
		if (RequestState.REQUEST_SENT != state) {
			CommLogger.getLogger().traceWarn("HTTPCln",
					"Trying to create the response while request was not sent "
							+ state, true);
		}
		// A second call keeps and returns the first response object, yet still sets the state to
		// RESPONSE_CREATED.
		if (null == response) {
			response = new HttpResponse(request);
		} else {
			CommLogger
					.getLogger()
					.traceWarn("HTTPCln",
							"Trying to create the response while but it is already created");
		}
		state = RequestState.RESPONSE_CREATED;
		return response;
	}

	final void cancel() {
		state = RequestState.CANCELING;
	}

	HttpResponse getResponse() {
		return response;
	}

	/**
	 * REQUEST_CREATED, RESPONSE_RECEIVED and CANCELING are not pending, so a cancelled request
	 * stops counting as pending at once.
	 */
	boolean isRequestPending() {
		return (state == RequestState.REQUEST_SENT)
				|| (state == RequestState.RESPONSE_CREATED)
				|| (state == RequestState.REQUEST_SENDING);
	}

	boolean isResponseReceived() {
		return state == RequestState.RESPONSE_RECEIVED;
	}

	boolean isCanceling() {
		return state == RequestState.CANCELING;
	}

	final void markRequestSent() {
		if (state == RequestState.REQUEST_SENDING) {
			state = RequestState.REQUEST_SENT;
		} else {
			CommLogger.getLogger().traceWarn("HTTPCln",
					"Sent request is ileegal due to state is illegal " + state);
		}
	}

	/**
	 * Mark that sending of the request is in progress
	 */
	void markRequestSending() {
		if (state == RequestState.REQUEST_CREATED) {
			state = RequestState.REQUEST_SENDING;
		} else {
			CommLogger
					.getLogger()
					.traceWarn("HTTPCln",
							"Sending request is ileegal due to state is illegal "
									+ state);
		}
	}

	boolean isRequestCreated() {
		return state == RequestState.REQUEST_CREATED;
	}

	final void validateResponse(HttpResponse received) {
		if (RequestState.RESPONSE_CREATED != state) {
			CommLogger.getLogger().traceWarn("HTTPCln",
					"Response is received in illegal state " + state);
		} else if (received.getRequest() != request) {
			CommLogger.getLogger().traceWarn("HTTPCln",
					"Received response " + received
							+ " is different than created " + response);
		}
	}

	void onResponseReceived(final HttpResponse received) {
		validateResponse(received);
		state = RequestState.RESPONSE_RECEIVED;
	}

	/**
	 * The stream is built on the first call from the request's incoming content, which
	 * getContentIn creates if it was unset. A preferred chunk size of 0 is replaced by
	 * IHttpContent.PREFERRED_CHUNK_SIZE, and later calls return the cached stream.
	 */
	OutputStream getOutputStream() throws IOException {
		if (null == outputStream) {
			IHttpContentIn contentIn = request.getContentIn();
			int chunkSize = contentIn.getPreferredChunkSize();
			if (0 == chunkSize) {
				chunkSize = IHttpContent.PREFERRED_CHUNK_SIZE;
			}
			outputStream = contentIn.createOutStream(chunkSize);
		}
		return outputStream;
	}

	/**
	 * Replaces the request unless it is already sent
	 */
	final void setRequest(HttpRequest request) {
		// Only REQUEST_SENT blocks the swap. From any other state, including RESPONSE_CREATED, the
		// state returns to REQUEST_CREATED and the old response is dropped, so createResponse
		// builds one for the new request.
		if (RequestState.REQUEST_SENT == state) {
			CommLogger.getLogger().traceWarn("HTTPCln",
					"Trying to change the requst while it is sent");
		} else {
			this.request = request;
			state = RequestState.REQUEST_CREATED;
			response = null;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append("state=").append(state).toString();
	}
}
