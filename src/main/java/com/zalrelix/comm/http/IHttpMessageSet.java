package com.zalrelix.comm.http;

import com.zalrelix.comm.util.NameValuePair;

import java.util.Collection;
import java.util.List;

/**
 * The interface of the HTTP message header. The only means to access or
 * manipulate the header is attributes represented with {@link NameValuePair}.
 *
 */
interface IHttpMessageSet extends IHttpMessage {

	/**
	 * Overrides cookie to include all in {@code cookies}.
	 * @param cookies
	 * @throws NullPointerException If {@code cookies} is {@code null}
	 */
	void setCookies(Collection<Cookie> cookies) throws NullPointerException;

	/**
	 * Appends all {@code cookies} to existing ones.
	 * Calls {@link #addCookie(Cookie)} for each of the cookies in the
	 * {@code cookies}.
	 *
	 * @param cookies
	 * @throws NullPointerException If {@code cookies} is {@code null}
	 * @see #addCookie(Cookie)
	 */
	void addCookies(Collection<Cookie> cookies) throws NullPointerException;

	/**
	 * Appends the {@code cookie} to the existing ones.
	 *
	 * @param cookie
	 * @throws NullPointerException If {@code cookie} is {@code null}
	 */
	void addCookie(Cookie cookie) throws NullPointerException;

	/**
	 * Adds an attribute in the attributes represented
	 * with {@link NameValuePair}.
	 *
	 * @param header Both name and value are required.
	 * @throws NullPointerException if the {@code header} is {@code null}.
	 * @throws NullPointerException if either 'name' and 'value' is {@code null}.
	 */
	void addHeader(NameValuePair header) throws NullPointerException;

	/**
	 * Adds an attribute in the attributes represented
	 * with {@link NameValuePair}.
	 *
	 * @param key The name of the attribute.
	 * @param value The value of the attribute.
	 *
	 * @throws NullPointerException if 'key' is {@code null}.
	 * @throws NullPointerException if 'value' is {@code null}.
	 */
	void addHeader(String key, String value) throws NullPointerException;

	/**
	 * Adds headers to the set
	 * @param headers
	 */
	void addHeaders(List<NameValuePair> headers);

	/**
	 * Removes attribute with the specified name.
	 *
	 * @param key
	 * @throws NullPointerException if the {@code name} is {@code null}.
	 */
	void removeHeader(String key) throws NullPointerException;

	/**
	 * Removes attribute with the specified name and adds the one with
	 * name and value. Same as:
	 * <pre>
	 * removeHeader(key);
	 * addHeader(key, value);
	 * </pre>
	 *
	 * @param key The name of the attribute.
	 * @param value The value of the attribute.
	 *
	 * @throws NullPointerException if 'key' is {@code null}.
	 * @throws NullPointerException if 'value' is {@code null}.
	 */
	void setHeader(String key, String value);

	/**
	 * Instantly replaces current header attributes in this message with the
	 * specified {@code headers}. Allocates new internal list and allows the
	 * {@code headers} list to be manipulated independednly from the message.
	 *
	 * @param headers The list of attribute of this message.
	 * @throws NullPointerException If {@code header} is {@code null}.
	 * @see #getHeaders()
	 */
	void setHeaders(List<NameValuePair> headers);
}
