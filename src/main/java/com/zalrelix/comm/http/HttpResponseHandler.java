/*
 * Callbacks for each peer on connect, request headers, content, failure and close; onFailure
 * answers with a boolean.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.Peer;

public interface HttpResponseHandler {
	void onConnected(Peer peer);
	void onHeaders(Peer peer, IHttpRequestExt request);
	boolean onFailure(Peer peer, Throwable cause);
	void onContent(Peer peer, IHttpRequestExt request, IHttpResponseSet msg);
	void onClosed(Peer peer);
	
}
