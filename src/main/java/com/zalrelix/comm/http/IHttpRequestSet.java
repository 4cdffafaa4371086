package com.zalrelix.comm.http;

public interface IHttpRequestSet extends IHttpRequest, IHttpMessageSet {

	/**
	 * The default limit of redirects.
	 */
	final static int DEFAULT_REDIRECTION_COUNT = 5;

	/**
	 * Pairs with isFollowRedirects; the limit is set by setRedirectionCount, and its default
	 * constant is 5.
	 */
	void setFollowRedirects(boolean followRedirects);

	/**
	 * @param redirectCount Maximun number of redirects allowed.
	 */
	void setRediectionCount(int redirectCount);

	/**
	 * Same as {@link #setRediectionCount(int)}.
	 *
	 * @param redirectCount
	 */
	void setRedirectionCount(int redirectCount);

	/**
	 * @param timeOut The timeout in milliseconds.
	 * @see #getTimeOut()
	 */
	void setTimeOut(int timeOut);
}
