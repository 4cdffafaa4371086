/*
 * Parses, holds and prints a media type such as text/html with optional name=value parameters.
 * parse runs HeaderTokenizer over the input and builds one flat String array: type, subtype, then
 * alternating parameter names and values, with type, subtype and names lowercased and the pairs
 * sorted by name. That array is the whole state; the Parameter inner classes give a read-only Map
 * view over it, and format builds the canonical text that toString, equals and hashCode share.
 */
package com.zalrelix.comm.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

public final class MimeType {
	public static final String PARAMETER_CHARSET = "charset";
	public static final String DEFAULT_PARAMETER_CHARSET = "us-ascii";

	private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";

	public static final String TYPE_MAIN_AUDIO = "audio";
	public static final String TYPE_MAIN_IMAGE = "image";
	public static final String TYPE_MAIN_MESSAGE = "message";
	public static final String TYPE_MAIN_MULTIPART = "multipart";
	public static final String TYPE_MAIN_TEXT = "text";
	public static final String TYPE_MAIN_VIDEO = "video";
	public static final String TYPE_MAIN_APP = "application";

	/**
	 * Always of even length, at least 2: [type, subtype, name1, value1, ...], so parameter pairs
	 * start at index 2.
	 */
	private final String parts[];
	private transient String cachedString = null;
	private transient ParameterMap parameters = null;

	/**
	 * Throws NullPointerException for a null string and IllegalArgumentException for any text that
	 * tokenize rejects, including an unterminated quote or comment.
	 */
	public static MimeType parse(final String s) throws IllegalArgumentException, NullPointerException {
		return new MimeType(tokenize(s));
	}

	/**
	 * Lenient form that returns aDefaultValue when s is null or malformed. A malformed string is
	 * logged as a warning under the TEST location before the fallback; a null one is not logged.
	 */
	public static MimeType parse(final String s, final MimeType aDefaultValue) {

		MimeType aMimeType = null;

		if (null != s) {
			try {
				aMimeType = parse(s);
			} catch (IllegalArgumentException e) {
				CommLogger.getLogger().traceWarn(CommLogger.Loc.TEST, e);
			}
		}

		return null != aMimeType ? aMimeType : aDefaultValue;
	}

	/**
	 * Builds a type with no parameters; validateToken checks and lowercases both parts, so new
	 * MimeType("Text", "HTML") equals parse("text/html").
	 */
	public MimeType(final String type, final String subtype) {
		this(new String[] { validateToken(type), validateToken(subtype) });
	}

	private MimeType(final String[] parts) {
		if (parts.length < 2) {
			throw new IllegalArgumentException("Should specify at least type and subtype");
		}
		this.parts = parts;
	}

	public String getType() {
		return parts[0];
	}

	public boolean isType(final String type) throws NullPointerException {
		if (null == type) {
			throw new NullPointerException("type");
		}
		return getType().equalsIgnoreCase(type);
	}

	public boolean isText() {
		return isType(TYPE_MAIN_TEXT);
	}

	public boolean isSubtype(final String aSubType) throws NullPointerException {
		if (null == aSubType) {
			throw new NullPointerException("subtype");
		}
		return getSubtype().equalsIgnoreCase(aSubType);
	}

	public String getSubtype() {
		return parts[1];
	}

	public String getParameterCharset() {
		return getParameterCharset(DEFAULT_PARAMETER_CHARSET);
	}

	public String getParameterCharset(final String aDefaultCharset) {
		String aCharset = getParameter(PARAMETER_CHARSET);
		return (aCharset != null) ? aCharset : aDefaultCharset;
	}

	/**
	 * Names are stored lowercase and AbstractMap's get compares with equals while walking the
	 * entries, so a key like "Charset" finds nothing and lookup is linear.
	 */
	public String getParameter(final String key) throws NullPointerException {
		if (null == key) {
			throw new NullPointerException("key");
		}
		return getParameters().get(key);
	}

	public Map<String, String> getParameters() {
		if (parameters == null) {
			parameters = new ParameterMap();
		}
		return parameters;
	}

	@Override
	public String toString() {
		return format();
	}

	@Override
	public int hashCode() {
		return format().hashCode();
	}

	/**
	 * Equal when the canonical texts match: type, subtype and names are already lowercase and
	 * pairs sorted, so case and parameter order are ignored, while values compare case-sensitively
	 * except a charset under text.
	 */
	@Override
	public boolean equals(final Object o) {
		return (o != null) && (o instanceof MimeType) && format().equals(((MimeType) o).format());
	}

	/**
	 * Example: "Text/HTML;charset=UTF-8" gives parts [text, html, charset, utf-8], formatted as
	 * text/html; charset="utf-8". Every value is quoted, even one that was a plain token.
	 */
	private String format() {
		if (cachedString == null) {
			StringBuffer result = new StringBuffer();

			result.append(parts[0]).append('/').append(parts[1]);
			final int n = parts.length;
			for (int i = 2; i < n; i += 2) {
				result.append(';').append(' ').append(parts[i]).append('=').append(quote(parts[i + 1]));
			}

			cachedString = result.toString();
		}

		return cachedString;
	}

	private static String toLowerCaseAll(final String s) {
		final int n = s.length();
		char[] aDup = new char[n];

		for (int j = 0; j < n; ++j) {
			aDup[j] = Character.toLowerCase(s.charAt(j));
		}

		return new String(aDup);
	}

	/**
	 * Drops each backslash and keeps the character after it, so a\"b becomes a"b; tokenize calls
	 * it only on quoted strings, whose escapes the tokenizer leaves in place.
	 */
	private static String unescape(final String s) {
		final int n = s.length();
		char[] newValue = new char[n];

		int newLength = 0;
		for (int i = 0; i < n; ++i) {
			char ch = s.charAt(i);
			if (ch == '\\') {
				ch = s.charAt(++i);
			}
			newValue[newLength++] = ch;
		}

		return new String(newValue, 0, newLength);
	}

	/**
	 * Wraps the value in double quotes and puts a backslash before each '"' and '\'. Example: a"b becomes
	 * "a\"b".
	 */
	private static String quote(final String value) {
		final int n = value.length();
		StringBuffer buffer = new StringBuffer(n + 2);

		buffer.append('"');

		for (int i = 0; i < n; ++i) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				buffer.append('\\');
			}
			buffer.append(c);
		}

		buffer.append('"');

		return buffer.toString();
	}

	/**
	 * Accepts type "/" subtype, then any number of ";" name "=" value, where a value is a plain
	 * token or a quoted string, and then requires END. Any other token, ERROR included, throws
	 * IllegalArgumentException. A repeated parameter name is kept, not merged.
	 */
	private static String[] tokenize(final String s) {
		if (s == null) {
			throw new NullPointerException();
		}

		HeaderTokenizer tk = new HeaderTokenizer(s);
		Vector result = new Vector();
		boolean isText = false;
		String name;

		if (tk.getTokenType() != TOKEN) {
			throw new IllegalArgumentException();
		}

		name = toLowerCaseAll(tk.getToken());
		result.add(name);
		tk.advance();

		isText = name.equals(TYPE_MAIN_TEXT);

		if ((tk.getTokenType() != SPECIAL) || tk.peekChar() != '/') {
			throw new IllegalArgumentException();
		}

		tk.advance();
		if (tk.getTokenType() != TOKEN) {
			throw new IllegalArgumentException();
		}

		name = toLowerCaseAll(tk.getToken());
		result.add(name);
		tk.advance();

		while ((tk.getTokenType() == SPECIAL) && tk.peekChar() == ';') {
			String aParameterValue = null;
			tk.advance();

			if (tk.getTokenType() != TOKEN) {
				throw new IllegalArgumentException();
			}

			name = toLowerCaseAll(tk.getToken());
			result.add(name);
			tk.advance();

			boolean isCharset = name.equals(PARAMETER_CHARSET);

			if ((tk.getTokenType() != SPECIAL) || tk.peekChar() != '=') {
				throw new IllegalArgumentException();
			}

			tk.advance();

			if (tk.getTokenType() == TOKEN) {
				aParameterValue = tk.getToken();
				aParameterValue = (isText && isCharset) ? toLowerCaseAll(aParameterValue) : aParameterValue;
				result.add(aParameterValue);
				tk.advance();
			} else if (tk.getTokenType() == QUOTED) {
				aParameterValue = unescape(tk.getToken());
				aParameterValue = (isText && isCharset) ? toLowerCaseAll(aParameterValue) : aParameterValue;
				result.add(aParameterValue);
				tk.advance();
			} else {
				throw new IllegalArgumentException();
			}
		}

		// Rejects trailing text: "text/html extra" leaves a TOKEN here.
		if (tk.getTokenType() != END) {
			throw new IllegalArgumentException();
		}

		final int n = result.size();
		String flat[] = new String[n];
		result.copyInto(flat);

		// Insertion sort of the pairs by name with compareTo. For the pair at i, the first loop
		// finds the first earlier name that sorts after it, and the swaps put the new pair at j
		// and move the rest up one pair. Example: [text, plain, q, 1, charset, x] becomes [text,
		// plain, charset, x, q, 1]. Equal names keep input order because the test is strictly
		// greater.
		for (int i = 4; i < n; i += 2) {
			int j;

			for (j = 2; j < i; j += 2) {
				if (flat[j].compareTo(flat[i]) > 0) {
					break;
				}
			}

			for (; j < i; j += 2) {
				String aParameterName = flat[j];
				flat[j] = flat[i];
				flat[i] = aParameterName;

				String aParameterValue = flat[j + 1];
				flat[j + 1] = flat[i + 1];
				flat[i + 1] = aParameterValue;
			}
		}
		return flat;
	}

	/**
	 * Used by the public constructor: rejects null, an empty string, and any character isTokenChar
	 * refuses, then returns the string lowercased.
	 */
	private static String validateToken(final String v) {
		if (null == v) {
			throw new NullPointerException("Token is null");
		}

		final int len = v.length();
		if (len > 0) {
			for (int i = 0; i < len; ++i) {
				char c = v.charAt(i);
				if (!isTokenChar(c)) {
					throw new IllegalArgumentException("Token contains invalid chars : " + v);
				}
			}
			return toLowerCaseAll(v);
		} else {
			throw new IllegalArgumentException("Token is empty");
		}
	}

	private static boolean isTokenChar(final char ch) {
		return (ch > ' ') && (ch < (char) 0x7f) && (TSPECIALS.indexOf(ch) < 0);
	}

	private static final int TOKEN = 0;
	private static final int QUOTED = 1;
	private static final int SPECIAL = 2;
	private static final int END = 3;
	private static final int ERROR = 4;

	/**
	 * Reads one token at a time: the constructor reads the first, and each advance replaces the
	 * current token with the next. Whitespace and parenthesized comments between tokens are
	 * skipped, and tokenStart and tokenEnd bound the token's text in input.
	 */
	private static class HeaderTokenizer {
		protected String input;
		protected int length;
		protected int position;
		protected int tokenType;
		protected int tokenStart;
		protected int tokenEnd;

		public HeaderTokenizer(final String input) {
			this.input = input;
			this.length = input.length();
			this.position = 0;
			advance();
		}

		public int getTokenType() {
			return tokenType;
		}

		/**
		 * Returns null for END and ERROR, which set tokenStart to length. A quoted string's text
		 * excludes the quotes but keeps its backslash escapes.
		 */
		public String getToken() {
			return (tokenStart >= length) ? null : input.substring(tokenStart, tokenEnd);
		}

		/**
		 * Returns '\0' at END or ERROR; otherwise the token's first character, which tells callers
		 * which special they have.
		 */
		public char peekChar() {
			return (tokenStart >= length) ? '\0' : input.charAt(tokenStart);
		}

		/**
		 * States: 0 between tokens, 1 inside quotes, 2 after a backslash in quotes, 3 inside a
		 * comment, 4 after a backslash in a comment, 5 inside a plain token; -1 ends the loop.
		 */
		public void advance() {
			int state = 0;
			int nesting_depth = 0;

			while (state >= 0) {
				switch (state) {
				case 0: { // YYINITIAL
					if (position >= length) {
						tokenType = END;
						tokenStart = length;
						tokenEnd = length;
						state = -1;
						continue;
					}
					final char c = input.charAt(position++);
					if (Character.isWhitespace(c)) {
						state = 0;
						continue;
					} else if (c == '"') {
						tokenType = QUOTED;
						tokenStart = position;
						state = 1;
						continue;
					} else if (c == '(') {
						nesting_depth++;
						state = 3;
						continue;
					} else if ((c == '/') || (c == ';') || (c == '=') || (c == ')') || (c == '<') || (c == '>')
							|| (c == '@') || (c == ',') || (c == ':') || (c == '\\') || (c == '[') || (c == ']')
							|| (c == '?')) {
						tokenType = SPECIAL;
						tokenStart = position - 1;
						tokenEnd = position;
						state = -1;
						continue;
					} else {
						tokenType = TOKEN;
						tokenStart = position - 1;
						state = 5;
						continue;
					}
				}

				case 1: { // gQuotedString
					if (position >= length) {
						// special case, premature end of token
						tokenType = ERROR;
						tokenStart = length;
						tokenEnd = length;
						state = -1;
						continue;
					}
					final char c = input.charAt(position++);
					if (c == '"') {
						tokenEnd = position - 1;
						state = -1;
						continue;
					} else if (c == '\\') {
						state = 2;
						continue;
					} else {
						state = 1;
						continue;
					}
				}

				// Skips the escaped character so an escaped quote does not end the string; a
				// backslash as the last input character yields ERROR.
				case 2: // gEscapedChar
					if (position >= length) {
						tokenType = ERROR;
						tokenStart = length;
						tokenEnd = length;
						state = -1;
						continue;
					} else {
						position++;
						state = 1;
						continue;
					}

				case 3: { // gParenString
					if (position >= length) {
						// special case, premature end of token
						tokenType = ERROR;
						tokenStart = length;
						tokenEnd = length;
						state = -1;
						continue;
					}
					final char c = input.charAt(position++);
					if (c == '(') {
						nesting_depth++;
						state = 3;
						continue;
					} else if (c == ')') {
						nesting_depth--;
						state = (nesting_depth == 0) ? 0 : 3;
						continue;
					} else if (c == '\\') {
						state = 4;
						continue;
					} else {
						state = 3;
						continue;
					}
				}

				case 4: // gEscapedParen
					if (position >= length) {
						tokenType = ERROR;
						tokenStart = length;
						tokenEnd = length;
						state = -1;
						continue;
					} else {
						position++;
						state = 3;
						continue;
					}

				case 5: { // gToken
					if (position >= length) {
						tokenEnd = position;
						state = -1;
						continue;
					}
					final char c = input.charAt(position++);
					if (Character.isWhitespace(c)) {
						tokenEnd = position - 1;
						state = -1;
						continue;
					} else if ((c == '/') || (c == ';') || (c == '=') || (c == ')') || (c == '<') || (c == '>')
							|| (c == '@') || (c == ',') || (c == ':') || (c == '\\') || (c == '[') || (c == ']')
							|| (c == '?') || (c == '"') || (c == '(')) {
						// Steps back so the delimiter, such as the ';' after a name, is read as
						// the next token by the following advance.
						position--; // backup one
						tokenEnd = position;
						state = -1;
						continue;
					} else {
						state = 5;
						continue;
					}
				}

				default:
					continue;
				}
			}
		}
	}

	private class ParameterMap extends AbstractMap<String, String> {

		private transient ParameterSet entrySetCache = null;

		@Override
		public Set<Map.Entry<String, String>> entrySet() {
			if (entrySetCache == null) {
				entrySetCache = new ParameterSet();
			}

			return entrySetCache;
		}
	}

	private class ParameterSet extends AbstractSet<Map.Entry<String, String>> {
		@Override
		public Iterator<Map.Entry<String, String>> iterator() {
			return new ParameterIterator();
		}

		@Override
		public int size() {
			return (parts.length - 2) / 2;
		}
	}

	private class ParameterIterator implements Iterator<Map.Entry<String, String>> {
		private int index = 2;

		public boolean hasNext() {
			return index < parts.length;
		}

		public Map.Entry<String, String> next() {
			if (hasNext()) {
				final ParameterEntry next = new ParameterEntry(index);
				index += 2;
				return next;
			} else {
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private class ParameterEntry implements Map.Entry<String, String> {
		private int index;

		public ParameterEntry(final int index) {
			this.index = index;
		}

		public String getKey() {
			return parts[index];
		}

		public String getValue() {
			return parts[index + 1];
		}

		public String setValue(@SuppressWarnings("unused") final String o) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean equals(final Object o) {
			return (o != null) && (o instanceof Map.Entry) && getKey().equals(((Map.Entry<?,?>) o).getKey())
					&& getValue().equals(((Map.Entry<?,?>) o).getValue());
		}

		@Override
		public int hashCode() {
			return getKey().hashCode() ^ getValue().hashCode();
		}
	}
}
