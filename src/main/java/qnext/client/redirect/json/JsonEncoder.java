/*
 * Turns a Java value into JSON text through one recursive write method that appends to a single
 * StringBuilder. encode() starts that builder and returns its text. write() picks the form of each
 * value from its runtime type, and maps and beans call back into it for their values.
 */
package qnext.client.redirect.json;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes maps, collections, arrays, strings, numbers, booleans and beans as JSON text that
 * JsonParser reads back. A bean is written as an object of its readable properties, so BeanMapper
 * can map it back onto the same class.
 */
public class JsonEncoder {

	/**
	 * When true, every bean object also carries its class name under "class".
	 */
	private boolean classHint = false;

	/**
	 * Only classes whose name starts with this prefix are written as beans; other objects are
	 * written as their toString(). The empty prefix admits every class.
	 */
	private String beanPrefix = "";

	/**
	 * With no arguments, no class hint is written and the prefix is empty, so any object that no
	 * earlier branch matches is written as a bean.
	 */
	public JsonEncoder() {
	}

	public JsonEncoder(String beanPrefix) {
		this(false, beanPrefix);
	}

	public JsonEncoder(boolean classHint, String beanPrefix) {
		this.classHint = classHint;
		// A null prefix becomes empty, so the later startsWith check cannot fail on null and
		// admits every class.
		this.beanPrefix = beanPrefix == null ? "" : beanPrefix;
	}

	public String encode(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	/**
	 * The checks run in a fixed order, and the first match wins. A Map or Collection is written as
	 * such even if its class matches the bean prefix. When the prefix is empty, the final toString
	 * branch is never reached.
	 */
	private void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String || value instanceof Character) {
			writeString(sb, value.toString());
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof Date) {
			// A Date is written as its epoch milliseconds, as a plain number, so new Date(0)
			// becomes 0.
			sb.append(((Date) value).getTime());
		} else if (value instanceof Enum) {
			writeString(sb, ((Enum) value).name());
		} else if (value instanceof Map) {
			writeMap(sb, (Map) value);
		} else if (value instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
				if (!first)
					sb.append(',');
				write(sb, it.next());
				first = false;
			}
			sb.append(']');
		} else if (value.getClass().isArray()) {
			sb.append('[');
			// Array.get boxes primitive elements, so an int[] holding 1 and 2 is written as [1,2].
			int len = Array.getLength(value);
			for (int i = 0; i < len; i++) {
				if (i > 0)
					sb.append(',');
				write(sb, Array.get(value, i));
			}
			sb.append(']');
		} else if (value.getClass().getName().startsWith(beanPrefix)) {
			writeBean(sb, value);
		} else {
			writeString(sb, value.toString());
		}
	}

	private void writeMap(StringBuilder sb, Map map) {
		sb.append('{');
		boolean first = true;
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (!first)
				sb.append(',');
			// Keys pass through String.valueOf, so the Integer key 7 becomes "7" and a null key
			// becomes "null".
			writeString(sb, String.valueOf(e.getKey()));
			sb.append(':');
			write(sb, e.getValue());
			first = false;
		}
		sb.append('}');
	}

	private void writeBean(StringBuilder sb, Object bean) {
		sb.append('{');
		boolean first = true;
		if (classHint) {
			writeString(sb, "class");
			sb.append(':');
			writeString(sb, bean.getClass().getName());
			first = false;
		}
		try {
			// Using Object as the stop class leaves out getClass(), so no "class" property appears
			// unless classHint adds it.
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method getter = pd.getReadMethod();
				// Write-only properties and indexed getters that take an argument are skipped.
				if (getter == null || getter.getParameterTypes().length != 0)
					continue;
				// This lets the getters of non-public bean classes be called through reflection.
				getter.setAccessible(true);
				Object v = getter.invoke(bean);
				if (!first)
					sb.append(',');
				writeString(sb, pd.getName());
				sb.append(':');
				write(sb, v);
				first = false;
			}
		} catch (Exception e) {
			// Any failure to introspect or call a getter becomes an IllegalArgumentException, so
			// encode() returns no partial text.
			throw new IllegalArgumentException("cannot encode " + bean.getClass().getName(), e);
		}
		sb.append('}');
	}

	private void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
