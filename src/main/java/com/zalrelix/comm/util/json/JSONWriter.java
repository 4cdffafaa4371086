/*
 * Serializes JSON objects, maps, arrays, iterators, collections, strings, characters, classes,
 * booleans and numbers into compact JSON text. writeValue dispatches by type and recurses through
 * writeMap, writeIterator and writeArray, all appending to one buffer. A stack holds the objects
 * on the current path, so a reference back to an ancestor is written as null instead of recursing.
 * write clears the buffer and stack, so an instance can be reused but not shared during a call.
 */
package com.zalrelix.comm.util.json;

import java.lang.reflect.Array;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public final class JSONWriter
{
	private StringBuffer buf = new StringBuffer();
	private Stack<Object> stack = new Stack<>();

	static char []hex = "0123456789ABCDEF".toCharArray();

	public String write(Object obj)
	{
		buf.setLength(0);
		stack.clear();
		writeValue(obj);
		return buf.toString();
	}

	private void writeValue(Object obj)
	{
		// Only ancestors count: a map that contains itself under key k writes {"k":null}, while
		// the same object repeated as siblings is written in full each time.
		if (obj == null || isCircular(obj))
		{
			writeRaw("null");
		}
		else
		{
			stack.push(obj);
			// A Class is written as the quoted text of its toString, and a Number as its toString
			// without quotes.
			if (obj instanceof JSON)
				writeMap(((JSON) obj).getAttributes());
			else if (obj instanceof Class)
				writeString(obj);
			else if (obj instanceof Boolean)
				writeBoolean((Boolean) obj);
			else if (obj instanceof Number)
				writeRaw(obj);
			else if (obj instanceof String)
				writeString(obj);
			else if (obj instanceof Character)
				writeString(obj);
			else if (obj instanceof Map)
				writeMap((Map) obj);
			else if (obj.getClass().isArray())
				writeArray(obj);
			else if (obj instanceof Iterator)
				writeIterator((Iterator) obj);
			else if (obj instanceof Collection)
				writeIterator(((Collection) obj).iterator());
			else
				throw new IllegalStateException("Unexpected object: " + obj.getClass());

			// Popping after each value keeps the stack equal to the current path.
			stack.pop();
		}
	}

	private boolean isCircular(Object obj)
	{
		Iterator si = stack.iterator();
		while (si.hasNext())
		{
			if (obj == si.next())
				return true;
		}
		return false;
	}

	private void writeMap(Map map)
	{
		writeRaw("{");
		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry es = (Map.Entry) it.next();
			// Number and Boolean keys are written as strings; other keys go through writeValue, so String keys are quoted and escaped.
			Object key = es.getKey();
			if (key instanceof Number || key instanceof Boolean)
				writeString(key);
			else
				writeValue(key);
			writeRaw(":");
			writeValue(es.getValue());
			if (it.hasNext())
				writeChar(',');
		}
		writeRaw("}");
	}

	/**
	 * The iterator is consumed.
	 */
	private void writeIterator(Iterator it)
	{
		writeRaw("[");
		while (it.hasNext())
		{
			writeValue(it.next());
			if (it.hasNext())
				writeRaw(",");
		}
		writeRaw("]");
	}

	private void writeArray(Object obj)
	{
		writeRaw("[");
		int length = Array.getLength(obj);
		for (int i = 0; i < length; i++)
		{
			writeValue(Array.get(obj, i));
			if (i < length - 1)
				writeChar(',');
		}
		writeRaw("]");
	}

	private void writeBoolean(boolean b)
	{
		writeRaw(b ? "true" : "false");
	}

	private void writeString(Object obj)
	{
		writeChar('"');
		CharacterIterator it = new StringCharacterIterator(obj.toString());
		for (char c = it.first(); c != CharacterIterator.DONE; c = it.next())
		{
			if (c == '"')
			{
				writeRaw("\\\"");
			}
			else if (c == '\\')
			{
				writeRaw("\\\\");
			}
			else if (c == '/')
			{
				writeRaw("\\/");
			}
			else if (c == '\b')
			{
				writeRaw("\\b");
			}
			else if (c == '\f')
			{
				writeRaw("\\f");
			}
			else if (c == '\n')
			{
				writeRaw("\\n");
			}
			else if (c == '\r')
			{
				writeRaw("\\r");
			}
			else if (c == '\t')
			{
				writeRaw("\\t");
			}
			else if (Character.isISOControl(c))
			{
				writeUnicodeEscape(c);
			}
			else
			{
				writeChar(c);
			}
		}
		writeChar('"');
	}

	private void writeRaw(Object obj)
	{
		buf.append(obj);
	}

	private void writeChar(char ch)
	{
		buf.append(ch);
	}

	private void writeUnicodeEscape(char ch)
	{
		writeRaw("\\u");
		// Each round takes the top four bits and then shifts left by four, so 0x1F is written as
		// 001F.
		for (int i = 0, code = ch; i < 4; i++, code <<= 4)
			writeChar(hex[(code & 0xF000) >> 12]);
	}

}
