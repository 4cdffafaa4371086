package com.zalrelix.comm.http;

/** HTTP request and response sets
 * 
 *
 */
public interface HttpExchange2 extends IHttpMessageSet, IHttpResponse {
	void setTarget(String target);	
	/**
	 * Caps how many retries this exchange may make.
	 */
	void setRetryLimit(int maxRetries);
	
}
