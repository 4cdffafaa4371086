package com.zalrelix.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Representation of a URLReader; a <code>URLReader</code> handles the steps needed to correctly
 * read in a URL stream as text, and process URLs into absolute URLs
 */
public class URLReader {

	/**
	 * Converts a relative URL into an absolute URL.  If the URL starts with http:// or https://,
	 * it is returned as it is.  Otherwise, if the baseURL is present, the URL is appended to it;
	 * if not, the URL is appended to the protocol and host of the contextURL.
	 * @param contextURL The current URL that the reference is located within.
	 * @param baseURL The base URL to resolve the referenced URL against; can be null.
	 * @param URL The URL being referenced.  If this contains an absolute path, it is returned.
	 * @return String The absolute URL.
	 */
	public static String getAbsoluteURL(String contextURL, String baseURL, String URL) {
		String lcURL = URL.toLowerCase().trim();

		if (!lcURL.startsWith("http://") && !lcURL.startsWith("https://")) {
			if (baseURL != null) {
				String absolute = baseURL;
				if (!absolute.endsWith("/")) {
					absolute += "/";
				}
				if (URL.startsWith("/")) {
					absolute += URL.substring(1);
				} else {
					absolute += URL;
				}
				return absolute;
			}
			int offset = contextURL.indexOf("://") + 3;
			int slash = contextURL.indexOf("/", offset);
			String address = slash < 0 ? contextURL : contextURL.substring(0, slash);
			return address + (URL.startsWith("/") ? "" : "/") + URL;

		} else {
			return URL;

		}
	}

	/**
	 * Reads data from a URL into a text buffer prior to returning it as a string.
	 * @param url URL The URL to read data from.
	 * @return String The URL data.
	 */
	public static String readURLStream(URL url) throws IOException {
		StringBuffer buffer = new StringBuffer(1024);
		URLConnection urlConnection = url.openConnection();
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line + "\n");
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Reads data from a URL into a text buffer prior to returning it as a string.
	 * @param URL String The URL being read from.
	 * @return String The URL data.
	 */
	public static String readURLStream(String URL) throws MalformedURLException, IOException {
		return readURLStream(new URL(URL));
	}

	//end class URLReader
}
