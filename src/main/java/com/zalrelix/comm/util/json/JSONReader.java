/*
 * Parses JSON text into JSON objects, LinkedList arrays, Strings, Booleans, numbers and nulls by
 * recursive descent. The reader keeps the iterator, the cursor character c and the last token in
 * fields. parseToken skips whitespace, consumes one character and dispatches, while parseObject
 * and parseArray call it repeatedly and compare the token field against the punctuation sentinels.
 * The static parse methods build a fresh reader for each call, and any RuntimeException from
 * parsing is wrapped in a JSONException by parseJSON.
 */
package com.zalrelix.comm.util.json;

import com.zalrelix.comm.util.CommLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class JSONReader
{
	/**
	 * Punctuation tokens are compared by identity and never end up in parsed results.
	 */
	private static final Object OBJECT_END = new Object();
	private static final Object ARRAY_END = new Object();
	private static final Object COLON = new Object();
	private static final Object COMMA = new Object();

	/** Start position: iterator cursor on first character to read */
	public static final int FIRST = 0;

	/** Start position: iterator cursor on current character to read */
	public static final int CURRENT = 1;

	/** Start position: iterator cursor on next character to read */
	public static final int NEXT = 2;

	/**
	 * An escape letter missing here appends nothing and leaves the cursor on that letter, which
	 * the string loop then appends as a plain character, so a backslash followed by q yields q.
	 */
	private static Map<Character, Character> escapes = new HashMap<>();

	static
	{
		escapes.put('"', '"');
		escapes.put('\\', '\\');
		escapes.put('/', '/');
		escapes.put('b', '\b');
		escapes.put('f', '\f');
		escapes.put('n', '\n');
		escapes.put('r', '\r');
		escapes.put('t', '\t');
	}

	private CharacterIterator it; // character iterator
	private char c; // current character
	private Object token; // current token
	/**
	 * Shared by parseNumber and parseStringLiteral; each clears it first, and neither runs inside
	 * the other.
	 */
	private StringBuffer buf = new StringBuffer();

	private char next()
	{
		c = it.next();
		return c;
	}

	private void skipWhitespace()
	{
		while (Character.isWhitespace(c))
		{
			next();
		}
	}

	/**
	 * A pos other than FIRST, CURRENT or NEXT leaves c as it was before the call.
	 */
	private Object parseAt(CharacterIterator ci, int pos)
	{
		it = ci;
		switch (pos)
		{
			case FIRST:
				c = it.first();
				break;
			case CURRENT:
				c = it.current();
				break;
			case NEXT:
				c = it.next();
				break;
		}
		return parseToken();
	}

	private JSON parseJSON(String string) throws JSONException
	{
		if (null == string)
			throw new NullPointerException("string");

		Object object;

		try
		{
			object = parseAt(new StringCharacterIterator(string), FIRST);
		}
		catch (RuntimeException e)
		{
			throw new JSONException("Cannot parse JSON object from: " + string, e);
		}

		// top level value must be an object
		if (false == object instanceof JSON)
			throw new JSONException("Not valid JSON object found in: " + string);

		return (JSON) object;
	}

	/**
	 * After the switch character is read, next() moves c past it, so each sub-parser starts on the
	 * following character. The letters after t, f and n are skipped without being checked.
	 */
	private Object parseToken()
	{
		skipWhitespace();
		char ch = c;
		next();
		switch (ch)
		{
			case '"':
				token = parseStringLiteral();
				break;
			case '[':
				token = parseArray();
				break;
			case ']':
				token = ARRAY_END;
				break;
			case ',':
				token = COMMA;
				break;
			case '{':
				token = parseObject();
				break;
			case '}':
				token = OBJECT_END;
				break;
			case ':':
				token = COLON;
				break;
			case 't':
				next();
				next();
				next(); // assumed r-u-e
				token = Boolean.TRUE;
				break;
			case 'f':
				next();
				next();
				next();
				next(); // assumed a-l-s-e
				token = Boolean.FALSE;
				break;
			case 'n':
				next();
				next();
				next(); // assumed u-l-l
				token = null;
				break;
			default:
				if (ch == CharacterIterator.DONE)
					throw new IllegalStateException("Unexpected end of input");

				// Steps back so that parseNumber sees the leading digit or minus sign.
				c = it.previous();

				if (Character.isDigit(c) || c == '-')
				{
					token = parseNumber();
				}
				else
				{
					throw new IllegalStateException("Unexpected character '" + c + "' at " + it.getIndex());
				}
		}

		return token;
	}

	/**
	 * For {"a":1} the key is "a", the colon is read, the value 1 is stored, and the next token,
	 * OBJECT_END, ends the loop. {} ends at once because the first token is OBJECT_END.
	 */
	private JSON parseObject()
	{
		JSON ret = new JSON();
		Object key = parseToken();
		while (token != OBJECT_END)
		{
			parseToken(); // should be a colon
			// A key followed directly by a closing brace, as in {"a"}, stores nothing and ends the
			// loop.
			if (token != OBJECT_END)
			{
				Object value = parseToken();

				if (false == key instanceof String)
					throw new IllegalStateException("Invalid key type " + key.getClass() + " " + key);

				// A repeated key whose earlier value is non-null makes putValue throw, and
				// parseJSON reports that as a JSONException.
				ret.putValue((String) key, value);
				if (parseToken() == COMMA)
					key = parseToken();
			}
		}
		return ret;
	}

	/**
	 * For [1,2] the value 1 is added, a comma reads 2, 2 is added, and ARRAY_END stops the loop;
	 * [] returns an empty list. A nested array or object still leaves the finished value in token,
	 * because parseToken assigns token after the nested call returns.
	 */
	private List<Object> parseArray()
	{
		List array = new LinkedList();
		Object value = parseToken();
		while (token != ARRAY_END)
		{
			array.add(value);
			if (parseToken() == COMMA)
				value = parseToken();
		}
		return array;
	}

	private Number parseNumber()
	{
		// Counts integer and fraction digits but not the minus sign or exponent digits.
		int digits = 0;
		boolean isFloatingPoint = false;
		buf.setLength(0);
		if (c == '-')
		{
			appendCurrent();
		}
		digits += readDigits();
		if (c == '.')
		{
			appendCurrent();
			digits += readDigits();
			isFloatingPoint = true;
		}
		if (c == 'e' || c == 'E')
		{
			appendCurrent();
			if (c == '+' || c == '-')
			{
				appendCurrent();
			}
			readDigits();
			isFloatingPoint = true;
		}
		String s = buf.toString();
		// -12.5e3 has 3 counted digits and becomes a Double; 1234567890123456789 has 19 digits and
		// no point, so it becomes a BigInteger.
		return isFloatingPoint ? (digits < 17) ? Double.valueOf(s) : new BigDecimal(s) :
				(digits < 19) ? Long.valueOf(s) : new BigInteger(s);
	}

	private int readDigits()
	{
		int digits = 0;
		while (Character.isDigit(c))
		{
			appendCurrent();
			digits++;
		}
		return digits;
	}

	/**
	 * Entered with c just past the opening quote; the final next() skips the closing quote.
	 */
	private String parseStringLiteral()
	{
		buf.setLength(0);
		while (c != '"')
		{
			// The index check separates the end of input from a literal DONE character in the
			// text.
			if (c == CharacterIterator.DONE && it.getIndex() >= it.getEndIndex())
				throw new IllegalStateException("Unterminated string literal");
			if (c == '\\')
			{
				next();
				if (c == 'u')
				{
					appendChar(readUnicodeEscape());
				}
				else if (c == 'x')
				{
					appendChar(readHexByte());
				}
				else
				{
					Character cx = escapes.get(c);
					if (cx != null)
						appendChar(cx.charValue());
				}
			}
			else
			{
				appendCurrent();
			}
		}
		next();
		return buf.toString();
	}

	private void appendChar(char c)
	{
		buf.append(c);
		next();
	}

	private void appendCurrent()
	{
		appendChar(c);
	}

	private char readHex(int n)
	{
		int result = 0;
		for (int i = 0; i < n; i++)
		{
			switch (next())
			{
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					result = (result << 4) + c - '0';
					break;
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					result = (result << 4) + (c - 'A') + 10;
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					result = (result << 4) + (c - 'a') + 10;
					break;
			}
		}
		return (char) result;
	}

	private char readUnicodeEscape()
	{
		return readHex(4);
	}

	private char readHexByte()
	{
		return readHex(2);
	}

	public static JSON parse(String string) throws JSONException, NullPointerException
	{
		JSON parse = new JSONReader().parseJSON(string);

		if (JSON.toTRACE)
			CommLogger.getLogger().traceInfo("Json", "From string:\n\t" + string + "\nParse object:\n\t" + parse);

		return parse;
	}

	public static JSON parse(File file) throws IOException, JSONException
	{
		FileInputStream is = new FileInputStream(file);

		try
		{
			// No charset is given, so the platform default charset decodes the file.
			InputStreamReader in = new InputStreamReader(is);

			char [] t = new char[256];
			// Presized from the file length in bytes.
			StringBuilder ts = new StringBuilder((int) file.length());

			while (true)
			{
				int n = in.read(t);

				if (n < 0)
					break;

				ts.append(t, 0, n);
			}

			return parse(ts.toString());
		}
		finally
		{
			// A failure to close is printed and does not replace the result or an earlier
			// exception.
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

}
