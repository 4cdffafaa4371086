package com.zalrelix.comm.handler.proxy.negotiate;

import com.zalrelix.comm.util.ListSplitter;
import com.zalrelix.comm.util.NameValuePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static utility parser for HTTP Authentication Header values.
 */
public class ChallengeParser {

	/**
	 * Parses the specified string and returns its scheme: the first part of
	 * the header value (scheme name) up to the first blank. Lowercases it to
	 * make case-insensitive equality checks easier.
	 * 
	 * @param challenge
	 *            The auth header value
	 * @return The scheme name.
	 */
	public static String parseScheme(final String challenge) {
		if (challenge == null) {
			throw new IllegalArgumentException("Challenge may not be null");
		}
		// The scheme is the text before the first space, lowercased. For example, "NTLM" gives
		// "ntlm" and "Digest realm=x" gives "digest". A leading space leaves an empty scheme,
		// which throws.
		int i = challenge.indexOf(' ');
		String scheme = "";
		if (i == -1) {
			scheme = challenge;
		} else {
			scheme = challenge.substring(0, i);
		}
		if (scheme.equals("")) {
			throw new IllegalArgumentException("Invalid challenge: "
					+ challenge);
		}
		return scheme.toLowerCase();
	}

	/**
	 * Parses the specified auth header value and returns the map of auth
	 * params, keyed by lowercased param name.
	 * 
	 * @param challenge
	 *            The auth header value
	 * @return The map of the auth params.
	 */
	public static Map<String, String> parseParams(final String challenge) {
		if (challenge == null) {
			throw new IllegalArgumentException("Challenge may not be null");
		}
		// A value without a space has no params and throws. Text after the first space is split on
		// commas, and a repeated name keeps its last value.
		int i = challenge.indexOf(' ');
		if (i == -1) {
			throw new IllegalArgumentException("Invalid challenge: "
					+ challenge);
		}
		Map<String, String> map = new HashMap<String, String>();
		String s = challenge.substring(i + 1, challenge.length());
		List<NameValuePair> pairs = new ListSplitter().split(s, ',');
		for (int j = 0; j < pairs.size(); j++) {
			NameValuePair pair = pairs.get(j);
			final String name = pair.getName();

			map.put(name.toLowerCase(), pair.getValue());
		}
		return map;
	}

}
