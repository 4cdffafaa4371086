/*
 * Pairs an HTTP request with the response it produced.
 */
package com.zalrelix.comm.http;

public interface HttpExchange {
	public HttpResponse getResponse();
	public HttpRequest getRequest();

}
