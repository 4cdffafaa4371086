/*
 * Parses JSON text from a CharacterIterator into HashMap for objects, ArrayList for arrays,
 * String, Boolean, null, and Long, Integer or Double for numbers. parseValue reads one token and
 * returns punctuation as private sentinel objects. parseObject and parseArray loop by checking the
 * value field that parseValue last set. The iterator, current character, value, lastIndex and
 * buffer are instance fields shared by every method, so a parser carries one parse at a time. The
 * entry points differ only in where reading starts.
 */
package qnext.client.redirect.json;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonParser {

	/**
	 * These sentinels are compared by identity. The object and array loops consume them, so they
	 * are not placed into maps or lists.
	 */
	private static final Object objectEnd = new Object();
	private static final Object arrayEnd = new Object();
	private static final Object colon = new Object();
	private static final Object comma = new Object();
	/**
	 * Start modes for parseAt: first character, the iterator's current one, or the one after it.
	 */
	public static final int seekFirst = 0;
	public static final int seekCurrent = 1;
	public static final int seekNext = 2;
	/**
	 * Maps the letter after a backslash to the character it stands for; it is filled in the static
	 * block at the end.
	 */
	private static Map<Character, Character> escapes = new HashMap<Character, Character>();

	private CharacterIterator iterator;
	/**
	 * Index of the last unrecognized character. Seeing the same index twice means no progress was
	 * made, and parseValue throws instead of looping.
	 */
	private int lastIndex = -1;
	private char current;
	private Object value;
	private StringBuffer buffer = new StringBuffer();
	/**
	 * True by default, so integers come back as Long unless the one-argument constructor turns
	 * this off.
	 */
	private boolean useLong = true;

	public JsonParser() {
	}

	public JsonParser(boolean useLong) {
		this.useLong = useLong;
	}

	private char advance() {
		current = iterator.next();
		return current;
	}

	/**
	 * Also stops at the end, since the iterator's DONE character is not whitespace.
	 */
	private void skipWhitespace() {
		while (Character.isWhitespace(current)) {
			advance();
		}
	}

	public Object parseAt(CharacterIterator iterator, int seek)
			throws IOException {
		this.iterator = iterator;
		// Reset so that a reused parser does not mistake a fresh position for a stalled one.
		this.lastIndex = -1;
		switch (seek) {
		case seekFirst:
			this.current = this.iterator.first();
			break;
		case seekCurrent:
			this.current = this.iterator.current();
			break;
		case seekNext:
			this.current = this.iterator.next();
			break;
		}
		return parseValue();
	}

	public Object parseFrom(CharacterIterator iterator) throws IOException {
		return parseAt(iterator, seekNext);
	}

	/**
	 * Both malformed text and the literal null give null here.
	 */
	public Object parse(String string) {
		try {
			return parseAt(new StringCharacterIterator(string), seekFirst);
		} catch (IOException e) {
			return null;
		}
	}

	private Object parseValue() throws IOException {
		skipWhitespace();
		final char ch = current;
		// current moves past the token's first character before dispatch, so each branch starts on
		// the character after it.
		advance();
		switch (ch) {
		case '"':
			value = parseString();
			break;
		case ',':
			value = comma;
			break;
		case ':':
			value = colon;
			break;
		case '[':
			// Assigning the nested result to value overwrites the inner arrayEnd sentinel, so the
			// enclosing loop does not stop early.
			value = parseArray();
			break;
		case ']':
			value = arrayEnd;
			break;
		// Only the first letter is checked; the remaining letters of false, null or true are
		// skipped by count.
		case 'f':
			advance();
			advance();
			advance();
			advance();
			value = Boolean.FALSE;
			break;
		case 'n':
			advance();
			advance();
			advance();
			value = null;
			break;
		case 't':
			advance();
			advance();
			advance();
			value = Boolean.TRUE;
			break;
		case '{':
			value = parseObject();
			break;
		case '}':
			value = objectEnd;
			break;
		default:
			if (ch == CharacterIterator.DONE) {
				throw new IOException("bad fornat");
			}
			// Steps back so the number parser sees the first digit or minus sign. For an unknown
			// character such as x, the first visit records its index in lastIndex; the caller's
			// loop calls again at the same index, and that second visit throws.
			current = iterator.previous();
			if (iterator.getIndex() == lastIndex) {
				throw new IOException("bad fornat");
			}
			if (Character.isDigit(current) || current == '-') {
				value = parseNumber();
			}
			lastIndex = iterator.getIndex();
			break;
		}
		return value;
	}

	/**
	 * Trace for {"a":1}: key "a", the colon is swallowed, 1 is stored, and the next token
	 * objectEnd ends the loop. For {} the first token is already objectEnd, so the loop never
	 * runs.
	 */
	private Object parseObject() throws IOException {
		final Map<Object, Object> map = new HashMap<Object, Object>();
		Object key = parseValue();
		while (value != objectEnd) {
			parseValue(); // swallow a colon
			if (value != objectEnd) {
				map.put(key, parseValue());
				if (parseValue() == comma) {
					key = parseValue();
				}
			}
		}
		return map;
	}

	/**
	 * Trace for [1,2]: reads 1, a comma, 2, then arrayEnd. An empty array stops on its first
	 * token.
	 */
	private Object parseArray() throws IOException {
		final List<Object> array = new ArrayList<Object>();
		Object val = parseValue();
		while (value != arrayEnd) {
			array.add(val);
			if (parseValue() == comma) {
				val = parseValue();
			}
		}
		return array;
	}

	private Object parseNumber() {
		int length = 0;
		boolean isFloat = false;
		buffer.setLength(0);
		if (current == '-') {
			appendCurrent();
		}
		length += countDigits();
		if (current == '.') {
			appendCurrent();
			length += countDigits();
			isFloat = true;
		}
		if (current == 'e' || current == 'E') {
			appendCurrent();
			if (current == '+' || current == '-') {
				appendCurrent();
			}
			length += countDigits();
			isFloat = true;
		}
		final String str = buffer.toString();
		// A fraction or exponent gives a Double: "-1.5e2" is -150.0. "42" gives Long 42, or
		// Integer when useLong is false; an integer beyond that type's range gives a Double.
		if (isFloat) {
			return Double.valueOf(str);
		}
		try {
			if (!useLong) {
				return Integer.valueOf(str);
			}
			return Long.valueOf(str);
		} catch (NumberFormatException e) {
			return Double.valueOf(str);
		}
	}

	private int countDigits() {
		int count = 0;
		while (Character.isDigit(current)) {
			appendCurrent();
			count++;
		}
		return count;
	}

	/**
	 * Reads from the character after the opening quote up to the closing quote or the end of
	 * input, then advances past the quote. An escape whose letter is not in escapes drops the
	 * backslash and keeps the letter, so backslash-q gives q.
	 */
	private Object parseString() {
		buffer.setLength(0);
		while (current != '"' && iterator.getIndex() < iterator.getEndIndex()) {
			if (current == '\\') {
				advance();
				if (current == 'u') {
					appendAndAdvance(parseHexChar());
				} else {
					final Object obj = escapes.get(new Character(current));
					if (obj != null) {
						appendAndAdvance(((Character) obj).charValue());
					}
				}
			} else {
				appendCurrent();
			}
		}
		advance();
		return buffer.toString();
	}

	private void appendAndAdvance(char c) {
		buffer.append(c);
		advance();
	}

	private void appendCurrent() {
		appendAndAdvance(current);
	}

	/**
	 * Reads the four characters after the u, leaving current on the last of them for
	 * appendAndAdvance to step past. Digits 0041 build 4*16+1 = 65, which is A.
	 */
	private char parseHexChar() {
		int hex = 0;
		for (int i = 0; i < 4; i++) {
			switch (advance()) {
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
				hex = (hex << 4) + current - '0';
				break;
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
				hex = (hex << 4) + current - 'a' + 10;
				break;
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				hex = (hex << 4) + current - 'A' + 10;
				break;
			}
		}
		return (char) hex;
	}

	static {
		escapes.put(new Character('"'), new Character('"'));
		escapes.put(new Character('\\'), new Character('\\'));
		escapes.put(new Character('/'), new Character('/'));
		escapes.put(new Character('b'), new Character('\b'));
		escapes.put(new Character('f'), new Character('\f'));
		escapes.put(new Character('n'), new Character('\n'));
		escapes.put(new Character('r'), new Character('\r'));
		escapes.put(new Character('t'), new Character('\t'));
	}

}
