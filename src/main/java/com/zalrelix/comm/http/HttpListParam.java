package com.zalrelix.comm.http;

import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Container of HTTP attributes.
 */
public class HttpListParam {

	/**
	 * Creates empty container.
	 */
	public HttpListParam() { }

	/**
	 * Adds attribute to the container (makes copy).
	 *
	 * @param key
	 * @param value
	 * @throws NullPointerException If key is {@code null}
	 * @throws NullPointerException If value is {@code null}
	 */
	public void addParam(String key, String value) throws NullPointerException {
		if (null == key) {
			throw new NullPointerException("key");
		} else if (null == value) {
			throw new NullPointerException("value");
		}

		// Appends without checking for an existing key, so repeated names are kept in insertion
		// order.
		params.add(new NameValuePair(key, value));
	}

	/**
	 * Adds attribute to the container, {@link String#valueOf(int)} is first
	 * applied to the specified {@code value}.
	 *
	 * @param key
	 * @param value
	 */
	public void addParam(String key, int value) {
		addParam(key, String.valueOf(value));
	}

	/**
	 * Adds attribute to the container, {@link String#valueOf(long)} is first
	 * applied to the specified {@code value}.
	 *
	 * @param key
	 * @param value
	 */
	public void addParam(String key, long value) {
		addParam(key, String.valueOf(value));
	}

	/**
	 * Adds attribute to the container, {@link String#valueOf(boolean)} is first
	 * applied to the specified {@code value}.
	 *
	 * @param key
	 * @param value
	 */
	public void addParam(String key, boolean value) {
		addParam(key, String.valueOf(value));
	}

	/**
	 * Adds attributes to the container (makes shallow copy).
	 * For each entry from {@code params}
	 * {@link #addParam(String, String)} is first called with
	 * passing the {@link Map.Entry#getKey()} and
	 * {@link Map.Entry#getValue()} of the entry as parameters.
	 *
	 * @param params Contains name-value pairs to add to the container.
	 * Ideally ordered (not achievable from the API of base class) map is
	 * specified in order to have the resulting query generated as value of the
	 * container's properties {@link #getListParam()} same as entries of the
	 * {@code params}.
	 * @see #addParam(String, String)
	 */
	public void addListParam(Map<String, String> params) {

		// Entries are appended in the map's iteration order; a null key or value stops the loop
		// with a NullPointerException after earlier entries were added.
		Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
		while (i.hasNext()) {
			final Map.Entry<String, String> entry = i.next();
			addParam(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Removes current attributes with the specified key from the container,
	 * then adds the specified to the container (makes copy). Same as:
	 * <pre>
	 * removeParam(key);
	 * addParam(key, value);
	 * </pre>
	 *
	 * @param key
	 * @param value
	 * @throws NullPointerException If key is {@code null}
	 * @throws NullPointerException If value is {@code null}
	 * @see #addParam(String, String)
	 */
	public void setParam(String key, String value) {
		if (null == key) {
			throw new NullPointerException("key");
		} else if (null == value) {
			throw new NullPointerException("value");
		}

		// removeParam matches names ignoring case, so "Key" also replaces "key".
		removeParam(key);
		params.add(new NameValuePair(key, value));
	}

	/**
	 * Removes current attributes with the specified key from the container,
	 * then adds the specified to the container, {@link String#valueOf(int)}
	 * is first applied to the specified {@code value}. Same as:
	 * <pre>
	 * removeParam(key);
	 * addParam(key, value);
	 * </pre>
	 *
	 * @param key
	 * @param value
	 * @see #addParam(String, int)
	 */
	public void setParam(String key, int value) {
		setParam(key, String.valueOf(value));
	}

	/**
	 * Removes current attributes with the specified key from the container,
	 * then adds the specified to the container, {@link String#valueOf(long)}
	 * is first applied to the specified {@code value}. Same as:
	 * <pre>
	 * removeParam(key);
	 * addParam(key, value);
	 * </pre>
	 *
	 * @param key
	 * @param value
	 * @see #addParam(String, long)
	 */
	public void setParam(String key, long value) {
		setParam(key, String.valueOf(value));
	}

	/**
	 * Removes current attributes with the specified key from the container,
	 * then adds the specified to the container,
	 * {@link String#valueOf(boolean)} is first applied to the specified
	 * {@code value}. Same as:
	 * <pre>
	 * removeParam(key);
	 * addParam(key, value);
	 * </pre>
	 *
	 * @param key
	 * @param value
	 * @see #addParam(String, boolean)
	 */
	public void setParam(String key, boolean value) {
		setParam(key, String.valueOf(value));
	}

	/**
	 * Removes all current attributes from the container and calls
	 * {@link #setParam(String, String)} for each entry from {@code params}.
	 *
	 * @param params Contains name-value pairs to set as the container
	 * properties. Allowed the map to not describe entry set. Ideally ordered
	 * (not achievable from the API of base class) map is specified in order
	 * to have the resulting query generated as value of the
	 * container's properties {@link #getListParam()} same as entries of the
	 * {@code params}.
	 * @see #setParam(String, String)
	 */
	public void setListParam(Map<String, String> params) {

		// The old pairs are dropped first. Because setParam removes names ignoring case, map keys
		// "A" and "a" leave only the later one.
		this.params.clear();
		Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
		while (i.hasNext()) {
			final Map.Entry<String, String> entry = i.next();
			setParam(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return a collection of the set attributes. The collection is a shallow
	 * copy of the internal list.
	 */
	public List<NameValuePair> getListParam() {
		// Changes to the returned list do not reach this container; the pair objects themselves
		// are shared.
		return new ArrayList<NameValuePair>(params);
	}

	/**
	 * @param key The attribute to get the value for.
	 * @return the value of the first found attribute.
	 * @see #addParam(String, String)
	 * @see #setParam(String, String)
	 */
	public String getValue(String key) {
		NameValuePair param;
		Iterator<NameValuePair> i = params.iterator();
		while (i.hasNext()) {
			param = i.next();
			String name = param.getName();
			// This match is case-sensitive, unlike hasParam and removeParam, and the first pair
			// added wins.
			if (name.equals(key)) {
				return param.getValue();
			}
		}

		// null means no pair has exactly this name.
		return null;
	}

	/**
	 * @return the attribute count.
	 */
	public int getCount(){
		return params.size();
	}

	/**
	 * Checks if the container has a parameter with specified name. The name is
	 * compared in case insensitive way (
	 * i.e. [H != Q] <=> [h != q] always holds; when [H == Q]
	 * then [h == q] also holds and visa versa).
	 *
	 * @param key The attribute to check for existance.
	 * @return If parameter with {@code name} found - true, otherwise - false.
	 * @throws NullPointerException if the {@code name} is {@code null}.
	 * @see #addParam(String, String)
	 * @see #setParam(String, String)
	 */
	public boolean hasParam(String key) throws NullPointerException {
		if (null == key) {
			throw new NullPointerException("key");
		}

		Iterator<NameValuePair> iParams = params.iterator();
		while (iParams.hasNext()) {
			// Ignores case, so hasParam("KEY") is true after addParam("key", ...).
			if (iParams.next().getName().equalsIgnoreCase(key)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes existing attributes with keys equal to the specified one.
	 *
	 * @param key
	 * @throws NullPointerException if the {@code key} is {@code null}.
	 */
	public void removeParam(String key) throws NullPointerException {
		if (null == key) {
			throw new NullPointerException("key");
		}

		// Iterator.remove deletes every match in one pass without skipping elements.
		Iterator<NameValuePair> itParams = params.iterator();
		while (itParams.hasNext()) {
			NameValuePair param = itParams.next();
			String name = param.getName();
			if (name.equalsIgnoreCase(key)) {
				itParams.remove();
			}
		}
	}

	/**
	 * Generates string containing name-value pairs of all attributes in the
	 * following form:
	 * <pre>
	 * name=value, where name and value are first encoded with
	 * {@code URLEncoder.encode(... "UTF-8")} method
	 * </pre>
	 * Enumeration order as such {@link #getListParam()}.
	 * This string in not guaranteed to be similar to one sent by the client.
	 *
	 * @param encode {@code true} if the name and value shall be enclosed using
	 * {@code URLEncoder.encode(text, "UTF-8")} method. This allows to use
	 * symbol not appropriate for composing URL.
	 * @return The string, empty if there are no attributes.
	 * @see java.net.URLEncoder#encode(String, String)
	 */
	public String constructQuery(boolean encode) {

		// 32 chars per pair is only an initial capacity guess.
		final StringBuilder buff = new StringBuilder(32 * params.size());

		try {
			Iterator<NameValuePair> i = params.iterator();
			while (i.hasNext()) {
				NameValuePair param = i.next();
				if (encode) {
					// URLEncoder uses form encoding, so a space becomes '+': e.g. "a b" gives
					// "a+b".
					buff.append(URLEncoder.encode(param.getName(), "UTF-8"));
				} else {
					buff.append(param.getName());
				}
				buff.append('=');
				if (encode) {
					buff.append(URLEncoder.encode(param.getValue(),
							"UTF-8"));
				} else {
					buff.append(param.getValue());
				}
				// '&' goes only between pairs, so there is no trailing separator: e.g. "a=1&b=2".
				if (i.hasNext()) {
					buff.append('&');
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // Impossible.
		}

		return buff.toString();
	}
	/**
	 * Same as {@link #constructQuery(boolean)}, the argument that is the same
	 * as passed here to this method is {@code true}.
	 *
	 * @return The container values as a string in the format appropriate for
	 * the HTTP request
	 */
	public String constructQuery() {
		return constructQuery(true);
	}

	/**
	 * @return A human readable string to present the current state of the
	 * object.
	 * @see com.zalrelix.commonutil.dev.DbgEx#toString(Object, Collection, int)
	 */
	public String toString() {
		return DbgEx.toString(null, params, 0);
	}

	/**
	 * Decodes the specified string with the algorithm used for decoding
	 * the names and values of the pairs of the query string
	 *
	 * @param param the string to decode
	 * @return
	 * @throws ParseException if there is invalid character.
	 */
	private final static String decodeParam(String param) throws ParseException {
		try {
			return URLDecoder.decode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so only malformed escapes reach the ParseException below.
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// Offset 0 is reported because the position within the whole query is not known here.
			throw new ParseException("Cannot parse '" + param + "': " + e, 0);
		}
	}

	/**
	 * Parses query for names and values of parameters and constructs this
	 * instance.
	 *
	 * @param query
	 * @return created object.
	 * @throws NullPointerException if {@code query} is {@code null}
	 * @throws ParseException If cannot parse.
	 */
	public final static HttpListParam parseQuery(String query)
			throws NullPointerException, ParseException {
		if (null == query) {
			throw new NullPointerException("query");
		}
		HttpListParam res = new HttpListParam();

		// Empty segments, as in "a=1&&b=2" or after a trailing '&', are skipped by
		// StringTokenizer.
		StringTokenizer pairTokenizer = new StringTokenizer(query, "&");

		while (pairTokenizer.hasMoreTokens()) {
			String pair = pairTokenizer.nextToken();
			// A pair needs exactly one '='; the value may be empty. "a=" gives two parts, because
			// the negative limit keeps trailing empty strings, and "a=b=c" gives three and throws.
			// "=b" gives an empty name and is accepted.
			String[] parts = pair.split("=", -1);
			if (parts.length != 2) {
				throw new ParseException("Invalid pair " + pair, 0);
			}
			// Decoding happens after splitting, so an encoded "%3D" stays inside its name or
			// value.
			res.addParam(decodeParam(parts[0]), decodeParam(parts[1]));
		}

		return res;
	}

	/**
	 * A list rather than a map, so repeated names and their order carry through into
	 * constructQuery.
	 */
	private final List<NameValuePair> params = new LinkedList<NameValuePair>();
}
