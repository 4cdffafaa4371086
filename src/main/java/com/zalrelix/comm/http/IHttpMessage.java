package com.zalrelix.comm.http;

import com.zalrelix.comm.util.NameValuePair;

import java.util.Collection;
import java.util.List;

/**
 * The interface of the HTTP message header. The only means to access or
 * manipulate the header is attributes represented with {@link NameValuePair}.
 *
 */
public interface IHttpMessage extends IHttpHeader {

	/**
	 * The default execution time out.
	 */
	final static int DEFAULT_EXECUTE_TIME_OUT = 30000;

	/**
	 * @return all existing cookies.
	 */
	Collection<Cookie> getCookies();

	/**
	 * It returns a list to allow forcing ordering items in the list.
	 * All changes for the returned list are not guaranteed to be reflected
	 * in the set of message's properties and methods to query and modify
	 * the state of the object.
	 *
	 * @return Current attributes of the message.
	 */
	List<NameValuePair> getHeaders();

	/**
	 * @param key
	 * @return the current header value.
	 * @throws NullPointerException if the {@code key} is {@code null}.
	 */
	String getHeader(String key) throws NullPointerException;
}
