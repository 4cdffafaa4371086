package com.zalrelix.comm.util.json;

import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.DbgEx;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON object keeping attributes in insertion order, with strict and optional access by path.
 * */
public class JSON
{
	/**
	 * Read once at class load; JSONReader checks the same flag before tracing a parse.
	 */
	static final boolean toTRACE = CommLogger.getLogger().canLogInfo("Json");
	/**
	 * Matches a single trailing index, e.g. "items[2]" gives name "items" and index 2. A name with
	 * two indexes such as "a[1][2]" does not match and is looked up as a plain key.
	 */
	private static final Pattern indexPattern = Pattern.compile("([^\\[]+)\\[(\\d+)\\]$");

	/**
	 * Insertion order is what toString and JSONWriter emit.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<>();

	/**
	 * Copy of attribute map preserving order of put.
	 * */
	final synchronized Map<String, Object> getAttributes()
	{
		// A copy lets callers such as JSONWriter iterate without holding this object's lock.
		return new LinkedHashMap<>(attributes);
	}

	/**
	 * Put value in object, only if not already exists.
	 * */
	final synchronized void putValue(String name, Object value)
	{
		Object old = attributes.get(name);

		// Only a non-null old value blocks the put, so a key stored with null can be put again.
		if (null != old)
			throw new IllegalArgumentException("Value already exists: " + name + "=" + old);

		storeValue(name, value);
	}

	private final void validateValue(Object value)
	{
		if (null != value)
		{
			Class c = value.getClass();

			// Accepted values are any Number, String, Boolean, and JSON or a subclass. LinkedList
			// is accepted exactly, since it is the list class JSONReader builds; other List types
			// are rejected. Null passes.
			if (false == Number.class.isAssignableFrom(c) && false == c.equals(String.class) && false ==
					c.equals(Boolean.class) && false == JSON.class.isAssignableFrom(value.getClass()) &&
					false == c.equals(LinkedList.class))
				throw new IllegalArgumentException("Invalid value class" + c + " = " + value);
		}
	}

	private final synchronized void storeValue(String name, Object value)
	{
		validateValue(value);
		// Plain put: setValue replaces an existing value, unlike putValue.
		attributes.put(name, value);
	}

	public final void setValue(String name, Number value)
	{
		storeValue(name, value);
	}

	public final void setValue(String name, String value)
	{
		storeValue(name, value);
	}

	public final void setValue(String name, Boolean value)
	{
		storeValue(name, value);
	}

	public final void setValue(String name, JSON value)
	{
		storeValue(name, value);
	}

	protected final void putValues(Object... args)
	{
		// Arguments are name/value pairs; an odd count is rejected before anything is stored.
		if (0 != (args.length & 1))
			throw new IllegalArgumentException("Parameters should be even: " + args.length);

		for (int i = 0; i < args.length; i += 2)
		{
			if (false == args[i] instanceof String)
				throw new IllegalArgumentException("Invalid class of argument " + i + " name: " + args[i]);

			// Pairs stored before a later bad name or duplicate stay in the object.
			putValue((String) args[i], args[i + 1]);
		}
	}

	/**
	 * @return Copy of field name list.
	 * */
	public final synchronized Set<String> getListName()
	{
		return new LinkedHashSet<>(attributes.keySet());
	}

	/**
	 * Find field, or if syntax "field[index]" - element of array at index.
	 *
	 * @exception JSONException If no such field and throwIfNull=true, or index or type does not match
	 * */
	private synchronized Object findValue(String name, boolean throwIfNull, Class c)
			throws JSONException, NullPointerException
	{
		// Check on pattern field[index] in top level field
		Matcher matcher = indexPattern.matcher(name);

		// -1 means no index was given.
		int index = -1;

		if (matcher.matches())
		{
			name = matcher.group(1);
			// An index beyond int range throws NumberFormatException here, not JSONException.
			index = Integer.parseInt(matcher.group(2));
		}

		Object o = attributes.get(name);

		// A missing key and a key stored as null are treated alike.
		if (null == o)
		{
			if (throwIfNull)
				throw new JSONException("Value not exists or null: " + name);
		}
		else
		{
			// Apply index if needed
			if (index >= 0)
			{

				if (false == o instanceof List)
					throw new JSONException("Try indexation in non-list value: " + o.getClass() + " of " + name);

				List list = (List) o;

				if (index >= list.size())
					throw new JSONException(
							"Index of of bounds " + index + " [" + list.size() + "] of " + name);

				// A null element reaches the type check below and throws NullPointerException.
				o = list.get(index);
			}

			// Now check type
			if (false == c.isAssignableFrom(o.getClass()))
				throw new JSONException(
						"Unexpected value type of name " + name + " Expected=" + c + " Real=" + o.getClass());
		}

		return o;
	}

	/**
	 * Resolve value by object's path.
	 *
	 * @param name
	 *            Path to required value field, nested object names separated by '.', e.g. outer.inner
	 * @param throwIfNull
	 *            If throw exception if value not found or null
	 * @param c
	 *            Required class of value
	 * @return Value by path or null
	 * @throws JSONException
	 *             If value not found while required, or found but it has different class
	 * @throws IllegalArgumentException
	 *             If path ends with a separator
	 * */
	private synchronized Object resolveValue(String name, boolean throwIfNull, Class c)
			throws JSONException, NullPointerException, IllegalArgumentException
	{
		// Splits at the first dot only, so a key containing a dot cannot be reached by path. Each
		// segment may carry an index, e.g. "a[0].b" requires element 0 of a to be a JSON.
		int i = name.indexOf('.');

		// If have nested object
		if (i >= 0)
		{
			// A trailing dot such as "outer." is rejected.
			if (i >= name.length() - 1)
				throw new IllegalArgumentException("Invalid path separator " + name + " on " + i);

			// Nested value for sure should be object[JSON]
			JSON j = (JSON) findValue(name.substring(0, i), throwIfNull, JSON.class);

			// Reached only with throwIfNull false and a missing or null intermediate object.
			if (null == j)
				return null;

			// The nested object's monitor is taken while this one is still held.
			return j.resolveValue(name.substring(i + 1), throwIfNull, c);
		}

		return findValue(name, throwIfNull, c);
	}

	/**
	 * Optional access to value.
	 *
	 * @param path
	 *            Path of name
	 * @param c
	 *            Required class of field
	 * @param defaultValue
	 *            Value if name not found
	 * @return Value if found on path with required class, else the defaultValue
	 * */
	private final Object getValueOrDefault(String path, Class c, Object defaultValue)
	{
		Object value = null;

		try
		{
			// Absence returns null without exception. Only index or type mismatches throw, and
			// those also end in the default. IllegalArgumentException and NullPointerException
			// still propagate.
			value = resolveValue(path, false, c);
		}
		catch (JSONException e)
		{
			if (toTRACE)
				CommLogger.getLogger().traceWarn("Json", "Cannot find optional value: " + path, e);
		}

		// A found null also yields the default.
		if (null != value)
			return value;

		return defaultValue;
	}

	/**
	 * Get value, or defaultValue if value not found, null or of other type.
	 *
	 * @param path
	 *            Path and Name
	 * @param defaultValue
	 *            Returned if value is not found
	 * @return Value if found on path, else default value.
	 * */
	public final Object getValue(String path, Object defaultValue)
	{
		return getValueOrDefault(path, Object.class, defaultValue);
	}

	/**
	 * Get value, or defaultValue if value not found, null or of other type.
	 *
	 * @param path
	 *            Path and Name
	 * @param defaultValue
	 *            Returned if value is not found
	 * @return Value if found on path, else default value.
	 * */
	public final String getValueStr(String path, String defaultValue)
	{
		return (String) getValueOrDefault(path, String.class, defaultValue);
	}

	/**
	 * Get value, or defaultValue if value not found, null or of other type.
	 *
	 * @param path
	 *            Path and Name
	 * @param defaultValue
	 *            Returned if value is not found
	 * @return Value if found on path, else default value.
	 * */
	public final Boolean getValueBool(String path, Boolean defaultValue)
	{
		return (Boolean) getValueOrDefault(path, Boolean.class, defaultValue);
	}

	/**
	 * Get value, or defaultValue if value not found, null or of other type.
	 *
	 * @param path
	 *            Path and Name
	 * @param defaultValue
	 *            Returned if value is not found
	 * @return Value if found on path, else default value.
	 * */
	public final Number getValueNum(String path, Number defaultValue)
	{
		return (Number) getValueOrDefault(path, Number.class, defaultValue);
	}

	/**
	 * Get array, or just null (without exception) if name not exist or not defined.
	 *
	 * @param path
	 *            Path and name
	 * @return List (LinkedList) or null if not exist or undefined name
	 * */
	public final List getValueArrayOpt(String path) throws JSONException
	{
		// Also null when the value is present but not a List.
		return (List) getValueOrDefault(path, List.class, null);
	}

	/**
	 * General method providing strict access to value, not finding anything will die on exception.
	 *
	 * @param path
	 *            Path of required value
	 * @param c
	 *            Class of required value
	 * @return Value on path hierarchy, if path contains names of array elements they will be handled
	 *         according to index.
	 * @throws JSONException
	 *             If failed to find any object by field name, or found object has different class
	 * */
	private final Object getRequiredValue(String path, Class c) throws JSONException
	{
		// Logs the failure once here, then rethrows the same exception.
		if (toTRACE)
		{
			try
			{
				return resolveValue(path, true, c);
			}
			catch (JSONException e)
			{
				CommLogger.getLogger().traceWarn("Json", "Cannot find obligatory value: " + path, e);

				throw e;

			}
		}
		else
			return resolveValue(path, true, c);
	}

	/**
	 * Get object.
	 *
	 * @param path
	 *            Path to value
	 * @return Object of any type
	 * */
	public final Object getValue(String path) throws JSONException
	{
		return getRequiredValue(path, Object.class);
	}

	/**
	 * Strict access to string value of required tag. Absence, nill or improper type causes exception to
	 * throw.
	 *
	 * @param path
	 *            Path of name
	 * @return String value if any
	 * */
	public final String getValueStr(String path) throws JSONException
	{
		return (String) getRequiredValue(path, String.class);
	}

	/**
	 * Strict access to boolean value of required tag. Absence, nill or improper type causes exception to
	 * throw.
	 *
	 * @param path
	 *            Path of name
	 * @return Boolean value if any
	 * */
	public final Boolean getValueBool(String path) throws JSONException
	{
		return (Boolean) getRequiredValue(path, Boolean.class);
	}

	/**
	 * Strict access to numeric value of required tag. Absence, nill or improper type causes exception to
	 * throw.
	 *
	 * @param path
	 *            Path of name
	 * @return Number value if any
	 */
	public final Number getValueNum(String path) throws JSONException
	{
		return (Number) getRequiredValue(path, Number.class);
	}

	/**
	 * Strict access to nested object of required tag. Absence, nill or improper type causes exception to
	 * throw.
	 *
	 * @param name
	 *            Path of name
	 * @return JSON object if any
	 */
	public final JSON getValueJSON(String name) throws JSONException
	{
		return (JSON) getRequiredValue(name, JSON.class);
	}

	/**
	 * Strict access to array of required tag. Absence, nill or improper type causes exception to throw.
	 *
	 * @param name
	 *            Path of name
	 * @return List of values
	 * */
	public final List getValueArray(String name) throws JSONException
	{
		return (List) getRequiredValue(name, List.class);
	}

	private static void appendValue(StringBuilder sb, String header, Object value, int level)
	{
		// A null header writes no indentation, so the value continues the current line.
		if (null != header)
		{
			sb.append(DbgEx.toStringIndent(level));
			sb.append(header);
		}

		// Nested containers start on a new line one level deeper; scalars stay on the header line.
		if (value instanceof JSON)
		{
			sb.append('\n');

			appendMap(sb, ((JSON) value).getAttributes(), level + 1);
		}
		else if (value instanceof List)
		{
			sb.append('\n');

			appendCollection(sb, (List) value, level + 1);
		}
		else if (value instanceof Map)
		{
			sb.append('\n');

			appendMap(sb, (Map) value, level + 1);
		}
		else if (null != value)
		{
			// Scalars are followed by their class in brackets, so the string "5" and the number 5
			// can be told apart.
			sb.append(String.valueOf(value)).append(" [");
			sb.append(DbgEx.toStringShortest(value.getClass())).append(']');
		}
		else
		{
			sb.append("<null>");
		}
	}

	private static void appendMap(StringBuilder sb, Map<?, ?> map, int level)
	{
		if (map.size() > 0)
		{
			Iterator<?> it = map.entrySet().iterator();

			while (it.hasNext())
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();

				appendValue(sb, entry.getKey() + ": ", entry.getValue(), level);

				// Separator only between entries; no trailing newline.
				if (it.hasNext())
					sb.append('\n');
			}
		}
		else
		{
			// Empty maps print <empty> instead of nothing.
			sb.append("<empty>");
		}
	}

	private static void appendCollection(StringBuilder sb, Collection<?> collection, int level)
	{
		if (collection.size() > 0)
		{
			int i = 0;

			Iterator<?> it = collection.iterator();

			while (it.hasNext())
			{
				appendValue(sb, "[" + i + "]: ", it.next(), level);

				if (it.hasNext())
					sb.append('\n');

				++i;
			}
		}
		else
		{
			sb.append("<empty>");
		}
	}

	@Override
	public String toString()
	{
		return toString(0);
	}

	/**
	 * level is the starting indentation depth for the entries.
	 */
	public String toString(int level)
	{
		StringBuilder sb = new StringBuilder(256);

		appendMap(sb, getAttributes(), level);

		return sb.toString();
	}
}
