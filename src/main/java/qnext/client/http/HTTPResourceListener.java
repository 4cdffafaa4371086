/*
 * Hook for serving a request path directly; returning true claims the request, so later listeners
 * aren't asked.
 */
package qnext.client.http;

import qnext.client.server.QnextServerCore;

public interface HTTPResourceListener {

	boolean onResourceRequest(QnextServerCore server, HTTPConnect connection, String path);
	
}
