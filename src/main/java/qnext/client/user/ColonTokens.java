/*
 * Splits a colon-separated string into its tokens, dropping one leading colon first;
 * StringTokenizer also skips empty tokens, so a run of colons counts as one separator. With
 * compact set, later repeats of a token are nulled in place and the rest are copied out in
 * first-seen order.
 */
package qnext.client.user;

import java.util.StringTokenizer;

public class ColonTokens {

	public static boolean isColonPrefixed(String value) {
		return (value.indexOf(':') == 0);
	}
	
	public static String[] splitColon(String value, boolean compact) {
		StringTokenizer st = null;
		
		if (isColonPrefixed(value)) {
			st = new StringTokenizer(value.substring(1), ":");
		} else {
			st = new StringTokenizer(value, ":");
		}
		
		int size = st.countTokens();
		String[] tokens = new String[size];
		
		for (int i = 0; i < size; i++) {
			tokens[i] = st.nextToken();
		}
		
		// Without compaction, duplicates are kept; e.g. "a::b:a" gives {a, b, a}, and with
		// compaction it gives {a, b}; an empty string gives a zero-length array.
		if (!compact) return tokens;
		
		//
		// compress duplicates
		//
		for (int i = 1; i < size; i++) {
			for (int j = 0; j < i; j++) {
				if (tokens[j] != null && tokens[j].equals(tokens[i])) {
					tokens[i] = null;
				}
			}
		}
		
		//
		// count remaining tokens
		//
		int uniqueCount = 0;
		
		for (int i = 0; i < size; i++) {
			if (tokens[i] != null) {
				uniqueCount++;
			}
		}
		
		String[] unique = new String[uniqueCount];
		int index = 0;
		
		for (int i = 0; i < size; i++) {
			if (tokens[i] != null) {
				unique[index++] = tokens[i];
			}
		}
		
		return unique;
	}


}
