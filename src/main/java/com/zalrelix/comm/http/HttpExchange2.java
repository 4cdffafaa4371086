/*
 * Combines the message and response views with setters for status code and message, chunking and
 * encoding, plus redirect checks and the outgoing content.
 */
package com.zalrelix.comm.http;

/** The settable side of an HTTP response
 * 
 *
 */
public interface HttpExchange2 extends IHttpMessageSet, IHttpResponse {
	void setStatusMessage(String statusMessage);

	void setStatusCode(int statusCode);

	boolean isChunked();

	void setChunked(boolean chunked);

	String getRedirectLocation();

	String getEncoding();

	void setEncoding(String encoding);

	com.zalrelix.comm.http.content.IHttpContentOut getContentOut();

	boolean isRedirect();
	
}
