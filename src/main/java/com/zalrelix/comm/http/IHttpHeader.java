package com.zalrelix.comm.http;

/**
 * Defines many of the constant values used in this implementation.
 * <br>
 * The header fields are described in
 * {@link <a href="http://www.ietf.org/rfc/rfc2616.txt?number=2616">HTTP/1.1</a>}.
 */
public interface IHttpHeader {

	/**
	 * Represents GET method.
	 */
	public final static String METHOD_GET = "GET";

	/**
	 * Represents POST method.
	 */
	public final static String METHOD_POST = "POST";

	/**
	 * Represents HEAD method.
	 */
	public final static String METHOD_HEAD = "HEAD";

	/**
	 * Represents OPTIONS method.
	 */
	public final static String METHOD_OPTIONS = "OPTIONS";

	/**
	 * Represents PUT method.
	 */
	public final static String METHOD_PUT = "PUT";

	/**
	 * Represents DELETE method.
	 */
	public final static String METHOD_DELETE = "DELETE";

	/**
	 * Represents TRACE method.
	 */
	public final static String METHOD_TRACE = "TRACE";

	/**
	 * Represents CONNECT method.
	 */
	public final static String METHOD_CONNECT = "CONNECT";

	/**
	 * The property used to set the current request.
	 */
	public final static String CURRENT_REQUEST = "CURRENT_REQUEST";

	/**
	 * The property set while the HTTP CONNECT to a proxy is in progress.
	 */
	public final static String PROXY_CONNECT_IN_PROGRESS =
			"PROXY_CONNECT_IN_PROGRESS";

	/**
	 * The property used to pass the current response.
	 */
	public final static String CURRENT_RESPONSE =
			"PrefNotPersCURRENT_RESPONSE";

	/**
	 * The key with name {@value} defines a unique header.
	 * <br>
	 * The value of the key shall be a string to represent user agent.
	 */
	public final static String KEY_USER_AGENT = "User-Agent";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_HOST = "Host";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_ACCEPT = "Accept";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_ACCEPT_CHARSET = "Accept-Charset";

	/**
	 * The key with name {@value}. The value defines the encoding algorithms to
	 * use for the response.
	 */
	public final static String KEY_ACCEPT_ENCODING = "Accept-Encoding";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_ACCEPT_LANGUAGE = "Accept-Language";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_ACCEPT_RANGES = "Accept-Ranges";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_AGE = "Age";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_ALLOW = "Allow";

	/**
	 * The key with name {@value}. The value can be "close" or "keep-alive".
	 */
	public final static String KEY_CONNECTION = "Connection";

	/**
	 * The key with name {@value}.
	 *
	 * The value determines the language(s) of the content.
	 */
	public final static String KEY_CONTENT_LANGUAGE = "Content-Language";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_CONTENT_LOCATION = "Content-Location";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_CONTENT_MD5 = "Content-MD5";

	/**
	 * The key with name {@value}.
	 *
	 * Specifies the portion of the full content carried in the message.
	 */
	public final static String KEY_CONTENT_RANGE = "Content-Range";

	/**
	 * The key with name {@value}. The value can be "gzip".
	 */
	public final static String KEY_CONTENT_ENCODING = "Content-Encoding";

	/**
	 * The key with name {@value}.
	 *
	 * Indicates the media type of the payload.
	 */
	public final static String KEY_CONTENT_TYPE = "Content-Type";

	/**
	 * The key with name {@value}. The value is optional and can be present
	 * only when "Connection" value is {@link #VAL_CONNECTION_KEEP_ALIVE}.
	 *
	 * @see #KEY_CONNECTION
	 * @see #VAL_CONNECTION_KEEP_ALIVE
	 */
	public final static String KEY_KEEP_ALIVE = "Keep-Alive";

	/**
	 * The key with name {@value}.
	 *
	 * The value is the date/time of the request or response message.
	 */
	public final static String KEY_DATE = "Date";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_EXPECT = "Expect";

	/**
	 * The key with name {@value}.
	 *
	 * Describes the date/time after which the response is considered stale.
	 */
	public final static String KEY_EXPIRES = "Expires";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_FROM = "From";

	/**
	 * The key with name {@value}.
	 *
	 * Helps validate cached documents.
	 */
	public final static String KEY_LAST_MODIFIED = "Last-Modified";

	/**
	 * The key with name {@value}.
	 *
	 * Used for redirect location.
	 */
	public final static String KEY_LOCATION = "Location";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_PRAGMA = "Pragma";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_PROXY_AUTHENTICATE = "Proxy-Authenticate";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_CONTENT_LENGTH = "Content-Length";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_CONTENT_REFERER= "Referer";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_RETRY_AFTER = "Retry-After";

	/**
	 * The key with name {@value}.
	 */
	public final static String KEY_SERVER = "Server";

	/**
	 * The key with name {@value}.
	 *
	 * A header is sent to the HTTP client.
	 */
	public final static String KEY_SET_COOKIE = "Set-Cookie";

	/**
	 * The key with name {@value}.
	 *
	 * Carries the caching directives, e.g. {@link #VAL_CACHE_NO_CACHE}.
	 *
	 * @see #VAL_CACHE_NO_CACHE
	 */
	public final static String KEY_CACHE_CONTROL = "Cache-Control";

	/**
	 * The key with name {@value}.
	 *
	 * It is sended to the HTTP server.
	 */
	public final static String KEY_COOKIE = "Cookie";

	/**
	 * These authorization headers are used to send username and the password
	 * when the HTTP proxy requires a username/password for authorization and
	 * access.
	 */
	public final static String KEY_PROXY_AUTHORIZATION = "Proxy-Authorization";

	/**
	 * The key with name {@value}.
	 *
	 * @see #KEY_PROXY_AUTHORIZATION
	 */
	public final static String KEY_PROXY_CONNECTION = "Proxy-Connection";

	/**
	 * For authentication to HTTP server.
	 *
	 * @see #KEY_PROXY_AUTHORIZATION
	 */
	public final static String KEY_AUTHORIZATION = "Authorization";

	/**
	 * Can have value of {@link #VAL_CHUNKED}.
	 */
	public final static String KEY_TRANSFER_ENCODING = "Transfer-Encoding";

	/**
	 * Response header carrying the server's authentication challenge. It is the counterpart of
	 * KEY_AUTHORIZATION, as KEY_PROXY_AUTHENTICATE is for KEY_PROXY_AUTHORIZATION.
	 */
	public final static String KEY_WWW_AUTHENTICATE = "WWW-Authenticate";

	/**
	 * The value of the connection to request the connection to persist.
	 * <br>
	 * The {@link #KEY_CONNECTION} key can have this value.
	 */
	public final static String VAL_CONNECTION_KEEP_ALIVE = "keep-alive";

	/**
	 * The value of the connection to request disconnection afterwads.
	 * <br>
	 * The {@link #KEY_CONNECTION} key can have this value.
	 */
	public final static String VAL_CONNECTION_CLOSE = "close";


	/**
	 * No caching.
	 *
	 * The {@link #KEY_CACHE_CONTROL} key can have this value.
	 *
	 * @see #KEY_CACHE_CONTROL
	 */
	public final static String VAL_CACHE_NO_CACHE = "no-cache";

	/**
	 *
	 * @see #KEY_TRANSFER_ENCODING
	 */
	public final static String VAL_CHUNKED = "chunked";

	/**
	 * Media type for form bodies. IHttpClient encodes such request bodies with the same algorithm
	 * as a query string.
	 */
	public final static String VAL_CONTENT_TYPE_URLENCODED =
			"application/x-www-form-urlencoded";

	/**
	 * Default value for the KEY_USER_AGENT header.
	 */
	public final static String USER_AGENT_DEF = "Mozilla/4.0 (compatible; MSIE 5.5)";
}
