package com.zalrelix.comm.http;

import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The HTTP cookie. When a cookie is received in a server response it is
 * stored in the object of the class.
 * <br>
 * De-serialization performed as {@link Cookie#decode(String, java.net.URL)}.
 *
 */
public class Cookie {

	/** Domain of the cookie. */
	public static final String COOKIE_DOMAIN = "domain";

	/**
	 * The name of the parameter {@value}.
	 * <br>
	 * It contains the date when this cookie expires.
	 */
	public static final String COOKIE_EXPIRES = "expires";
	public static final String COOKIE_MAX_AGE = "max-age";
	public static final String COOKIE_PATH = "path";

	/**
	 * The name of the parameter {@value}.
	 * <br>
	 * It determines whether the cookie is secure or not.
	 */
	public static final String COOKIE_SECURE = "secure";
	public static final String COOKIE_COMMENT = "comment";

	public static final String COOKIE_VERSION = "version";

	private static final boolean strict = false;

	private String name;
	private String value;
	private String comment;
	private String domain;
	private Date expires;
	private String path;
	private boolean secure;
	private int version;

	/**
	 * @param name The name of the cookie.
	 * @param value The value of the cookie.
	 */
	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Clone constructor.
	 *
	 * @param cookie.
	 */
	public Cookie(Cookie cookie) {
		this.name = cookie.getName();
		this.value = cookie.getValue();
		this.comment = cookie.getComment();
		this.domain = cookie.getDomain();
		this.expires = cookie.getExpires();
		this.path = cookie.getPath();
		this.version = cookie.getVersion();
		this.secure = cookie.isSecure();
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDomain() {
		return this.domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSecure() {
		return this.secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getExpires() {
		return this.expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	/**
	 * Takes a String object as passed in a HTTP header and attempts to parse
	 * the String and assempble its {@code Cookie} object. If the first pair
	 * of the passed in {@code data} has no name or a numeric attribute cannot
	 * be parsed an exception will result.
	 * <p>The {@code pageUrl} should be specified if the cookie is stored
	 * without the domain and path parameters.</p>
	 * <p>The {@code pageUrl} does not need to correspond to the page where the
	 * cookie was received. Any page from the domain may be used if actual page
	 * is unknown.</p>
	 *
	 * @param data
	 * @param pageUrl
	 * @return {@link Cookie}, or {@code null} if {@code data} has no components.
	 * @throws Exception
	 */
	public final static Cookie decode(String data, URL pageUrl) throws Exception {

		Cookie res = null;
		StringTokenizer cookieComponents = new StringTokenizer(data, ";");
		// An empty string or one made only of semicolons has no tokens and yields null.
		if (false == cookieComponents.hasMoreTokens()) {
			return null;
		}
		int i = 0;
		String cookieParam;
		while (cookieComponents.hasMoreTokens()) {
			cookieParam = cookieComponents.nextToken().trim();

			int equalSignIdx = cookieParam.indexOf('=');

			// A component without '=' keeps its whole text as the name and an empty value, as the
			// secure flag does.
			String name = cookieParam;
			String value = "";
			if (equalSignIdx >= 0) {
				// Only the first '=' splits, so values may contain '='; e.g. "a=b=c" gives name
				// "a" and value "b=c". Spaces around '=' are kept.
				name = cookieParam.substring(0, equalSignIdx);
				value = cookieParam.substring(equalSignIdx + 1);
			}

			// The first component is always the cookie's own name and value; the rest are
			// attributes matched ignoring case, and unknown names are ignored.
			if (0 == i) {
				if (0 >= name.length()) {
					throw new Exception("Invalid cookie name " +
							"in pair: " + cookieParam);
				}
				res = new Cookie(name, value);
			} else if (name.equalsIgnoreCase(COOKIE_SECURE)) {
				res.setSecure(true);
			} else if (null != value) {
				if (name.equalsIgnoreCase(COOKIE_COMMENT)) {
					res.setComment(value);
				} else if (name.equalsIgnoreCase(COOKIE_PATH)) {
					res.setPath(value);
				} else if (name.equalsIgnoreCase(COOKIE_VERSION)) {
					// A non-numeric version or max-age throws NumberFormatException out of decode.
					res.setVersion(Integer.parseInt(value));
				} else if (name.equalsIgnoreCase(COOKIE_MAX_AGE)) {
					// max-age is seconds from now: e.g. 3600 at time T gives expires T + 3,600,000
					// ms. The long cast keeps large values from overflowing int.
					int expiresIn = Integer.parseInt(value);
					res.setExpires(new Date(System.currentTimeMillis() +
						((long) expiresIn) * 1000L));
				} else if (name.equalsIgnoreCase(COOKIE_EXPIRES)) {
					// When both max-age and expires appear, the later one in the header wins.
					res.setExpires(DateUtil.parseDate(value));
				} else if (name.equalsIgnoreCase(COOKIE_DOMAIN)) {
					res.setDomain(value);
				}
			}
			++i;
		}

		// Defaults apply only when the header did not set the attribute and a page URL was given.
		if ((res.getDomain() == null) && (null != pageUrl)) {
			res.setDomain(pageUrl.getHost());
		}

		if ((res.getPath() == null) && (null != pageUrl)) {
			String pagePath = pageUrl.getPath();
			// The path defaults to the page's directory: "/a/b/page.html" gives "/a/b/", "/a/b/"
			// stays as is, and an empty path gives "/".
			int idx = pagePath.lastIndexOf('/');
			if (idx == -1) {
				pagePath = "/";
			} else if (idx < pagePath.length() - 1) {
				pagePath = pagePath.substring(0, idx + 1);
			}
			res.setPath(pagePath);
		}

		return res;
	}

	/**
	 * Converts this {@link Cookie} to a string.
	 * @return The presentation.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("name='").append(name).append('\'');
		result.append(", value='").append(value).append('\'');
		if (comment != null)
			result.append(", comment='").append(comment).append('\'');
		if (domain != null)
			result.append(", domain='").append(domain).append('\'');
		if (path != null)
			result.append(", path='").append(path).append('\'');
		result.append(", secure='").append(secure).append('\'');
		result.append(", version='").append(version).append('\'');
		if (expires != null)
			result.append(", expires='").append(expires).append('\'');
		return result.toString();
	}

	/**
	 * Every field except comment takes part in equality.
	 */
	public boolean equals(Object cookie) {
		if (this == cookie) return true;
		if ((cookie == null) || (getClass() != cookie.getClass()))
			return false;

		Cookie that = (Cookie) cookie;
		if (secure != that.secure)
			return false;
		if (version != that.version)
			return false;
		if (domain != null ? !domain.equals(that.domain) : that.domain != null)
			return false;
		if (expires != null ? !expires.equals(that.expires) :
			that.expires != null)
			return false;
		if (!name.equals(that.name)) return false;
		if (path != null ? !path.equals(that.path) : that.path != null)
			return false;
		if (!value.equals(that.value))
			return false;
		return true;
	}

	/**
	 * Uses only name and value, which equals also compares, so equal cookies hash alike.
	 */
	public int hashCode() {
		return name.hashCode() * 31 + value.hashCode();
	}
}
