/*
 * Turns the generic tree from JsonParser (Maps, Lists, Strings, Booleans and boxed numbers) into
 * typed Java values for a requested target class. convert is the single dispatcher: it picks a
 * branch by target type, and the bean, array and list branches call convert again for each
 * property or element, so nesting is handled by recursion. A mismatch yields null instead of an
 * exception, because convert catches any Throwable at each level. The demo methods feed sample
 * JSON text through a fresh parser and mapper.
 */
package qnext.client.redirect.json;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qnext.client.server.storage.Header;
import qnext.client.server.storage.QnextContainer;

public class BeanMapper {

	/**
	 * Branch order matters: isAssignableFrom(ArrayList.class) is true for Object, List, Collection
	 * and ArrayList targets, so all of them go to toList, and a non-List value for them becomes
	 * null. The scalar checks match only primitive targets. A wrapper target such as Integer fails
	 * them all and reaches toBean, which returns null unless the value is a Map.
	 */
	public Object convert(final Class<?> clazz, final Object value) {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		try {

			if (clazz.isAssignableFrom(ArrayList.class)) {
				return toList(clazz, value);
			}
			if (clazz.isArray()) {
				return toArray(clazz, value);
			}
			if (clazz.isAssignableFrom(String.class)) {
				return asString(clazz, value);
			}
			if (clazz.isAssignableFrom(boolean.class)) {
				return asBoolean(clazz, value);
			}
			if (clazz.isAssignableFrom(long.class)) {
				return asLong(clazz, value);
			}
			if (clazz.isAssignableFrom(int.class)) {
				return asInteger(clazz, value);
			}
			if (clazz.isAssignableFrom(short.class)) {
				return asShort(clazz, value);
			}
			if (clazz.isAssignableFrom(byte.class)) {
				return asByte(clazz, value);
			}
			if (clazz.isAssignableFrom(double.class)) {
				return asDouble(clazz, value);
			}
			if (clazz.isAssignableFrom(float.class)) {
				return asFloat(clazz, value);
			}
			return toBean(clazz, value);
		} catch (final Throwable e) {
			return null;
		}
	}

	/**
	 * Only an actual String passes through; a number or boolean for a String property is not
	 * stringified and gives null.
	 */
	private String asString(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!(value instanceof String)) {
			return null;
		}
		return (String) value;
	}

	/**
	 * Returns true only for the four boxed integer types. Double and Float are excluded, so a JSON
	 * 3.0 is not accepted where an int is wanted.
	 */
	private boolean isIntegral(final Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Byte) {
			return true;
		}
		if (value instanceof Short) {
			return true;
		}
		if (value instanceof Integer) {
			return true;
		}
		if (value instanceof Long) {
			return true;
		}
		return false;
	}

	/**
	 * Narrows a Long with intValue, which keeps the low 32 bits: 4294967297L becomes 1, and
	 * 2147483648L becomes -2147483648. Byte and Short widen without loss.
	 */
	private Integer asInteger(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!isIntegral(value)) {
			return null;
		}
		Integer result = null;
		if (value instanceof Long) {
			result = ((Long) value).intValue();
		} else if (value instanceof Integer) {
			result = (Integer) value;
		} else if (value instanceof Short) {
			result = ((Short) value).intValue();
		} else if (value instanceof Byte) {
			result = ((Byte) value).intValue();
		}
		return result;
	}

	/**
	 * Widens any boxed integer type to Long without loss; the parser's default Long numbers take
	 * this path unchanged.
	 */
	private Long asLong(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!isIntegral(value)) {
			return null;
		}
		Long result = null;
		if (value instanceof Long) {
			result = (Long) value;
		} else if (value instanceof Integer) {
			result = ((Integer) value).longValue();
		} else if (value instanceof Short) {
			result = ((Short) value).longValue();
		} else if (value instanceof Byte) {
			result = ((Byte) value).longValue();
		}
		return result;
	}

	/**
	 * Narrowing keeps the low 16 bits, so Long 70000 becomes 4464 (70000 - 65536).
	 */
	private Short asShort(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!isIntegral(value)) {
			return null;
		}
		Short result = null;
		if (value instanceof Long) {
			result = ((Long) value).shortValue();
		} else if (value instanceof Integer) {
			result = ((Integer) value).shortValue();
		} else if (value instanceof Short) {
			result = (Short) value;
		} else if (value instanceof Byte) {
			result = ((Byte) value).shortValue();
		}
		return result;
	}

	/**
	 * Narrowing keeps the low 8 bits: Integer 300 becomes 44 and Integer 200 becomes -56.
	 */
	private Byte asByte(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!isIntegral(value)) {
			return null;
		}
		Byte result = null;
		if (value instanceof Long) {
			result = ((Long) value).byteValue();
		} else if (value instanceof Integer) {
			result = ((Integer) value).byteValue();
		} else if (value instanceof Short) {
			result = ((Short) value).byteValue();
		} else if (value instanceof Byte) {
			result = (Byte) value;
		}
		return result;
	}

	/**
	 * Accepts only a Boolean; the numbers 0 and 1 are not read as false and true.
	 */
	private Boolean asBoolean(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!Boolean.class.isAssignableFrom(value.getClass())) {
			return null;
		}
		return (Boolean) value;
	}

	/**
	 * Accepts Double or Float only, so an integral value such as Long 5 yields null for a float
	 * target. A Double is rounded to the nearest float.
	 */
	private Float asFloat(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!(value instanceof Double) && !(value instanceof Float)) {
			return null;
		}
		Float result = null;
		if (value instanceof Double) {
			result = ((Double) value).floatValue();
		} else if (value instanceof Float) {
			result = (Float) value;
		}
		return result;
	}

	/**
	 * Same rule as asFloat: integer-typed values are rejected, so JSON 10 gives null for a double
	 * property while 10.0 gives 10.0.
	 */
	private Double asDouble(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!(value instanceof Double) && !(value instanceof Float)) {
			return null;
		}
		Double result = null;
		if (value instanceof Double) {
			result = (Double) value;
		} else if (value instanceof Float) {
			result = ((Float) value).doubleValue();
		}
		return result;
	}

	/**
	 * Creates the target through its no-arg constructor. Then, for each JavaBeans property with a
	 * setter, it looks up the map entry under the exact property name and converts it to the
	 * property type through convert.
	 */
	private Object toBean(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!(value instanceof Map)) {
			return null;
		}
		final Map<?, ?> map = (Map<?, ?>) value;
		final Object result = clazz.newInstance();
		final BeanInfo info = Introspector.getBeanInfo(clazz);
		final PropertyDescriptor descriptors[] = info.getPropertyDescriptors();
		// Read-only properties, including the class property derived from getClass, have no write
		// method and are skipped. Absent keys and JSON nulls leave the field at whatever the
		// constructor set.
		for (int i = 0; i < descriptors.length; i++) {
			final PropertyDescriptor descriptor = descriptors[i];
			final String name = descriptor.getName();
			final Method method = descriptor.getWriteMethod();
			if (method != null) {
				final Object o = map.get(name);
				if (o != null) {
					final Object v = convert(descriptor.getPropertyType(), o);
					// If the nested conversion fails it returns null. Invoking a primitive setter
					// with null throws, which makes the whole bean null through convert's catch.
					method.invoke(result, new Object[] { v });
				}
			}
		}
		return result;
	}

	/**
	 * Sizes the array from the list and converts each element to the component type. For a
	 * primitive component type, a null element makes Array.set throw, so the whole array becomes
	 * null.
	 */
	private Object toArray(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!(value instanceof List)) {
			return null;
		}
		final List<?> list = (List<?>) value;
		final Class<?> componentType = clazz.getComponentType();
		final Object result = Array.newInstance(componentType, list.size());
		for (int i = 0; i < list.size(); ++i) {
			Array.set(result, i, convert(componentType, list.get(i)));
		}
		return result;
	}

	/**
	 * Copies the list into a new ArrayList. Elements that are not Lists are added unchanged, so
	 * parsed maps stay maps because no element type is known.
	 */
	private Object toList(final Class<?> clazz, final Object value)
			throws Exception {
		if (clazz == null) {
			return null;
		}
		if (value == null) {
			return null;
		}
		if (!(value instanceof List)) {
			return null;
		}
		final List<?> list = (List<?>) value;
		final Class<?> valueType = value.getClass();
		final ArrayList<Object> result = new ArrayList<Object>();
		for (int i = 0; i < list.size(); ++i) {
			final Object element = list.get(i);
			// Nested lists are converted with the outer list's own runtime class. That sends them
			// back through convert to toList, which copies them recursively.
			result.add(element instanceof List ? convert(valueType, element) : element);
		}
		return result;
	}

	/**
	 * Parses one JSON object, maps it onto Header through its setters and prints the result.
	 */
	public void demoSingleObject() {
		final String raw = "{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100}";
		final JsonParser p = new JsonParser();
		final Object parsed = p.parse(raw);
		final Header h = (Header) new BeanMapper().convert(Header.class, parsed);
		System.out.println(h.toString());
	}

	/**
	 * Passes the class of a Header array so convert takes the toArray branch. The three-slot array
	 * only supplies its class; the result is sized from the parsed list.
	 */
	public void demoObjectList() {
		final String raw = "[{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100}]";
		final JsonParser p = new JsonParser();
		final Object parsed = p.parse(raw);
		final Header[] x = new Header[3];
		final Object h = new BeanMapper().convert(x.getClass(), parsed);
	}

	/**
	 * Passes ArrayList's class, which is the same for any type argument. toList therefore keeps
	 * the three parsed maps as they are instead of building Header beans.
	 */
	public void demoObjectArray() {
		final String raw = "[{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100}]";
		final JsonParser p = new JsonParser();
		final Object parsed = p.parse(raw);
		final Object h = new BeanMapper().convert(new ArrayList<Header>().getClass(), parsed);
	}

	/**
	 * Maps a nested object holding bans and contacts trees, each with children lists, onto
	 * QnextContainer. This exercises the recursive bean and list paths as far as that class's
	 * setters reach.
	 */
	public void demoNestedContacts() {
		final String raw = "{\"bans\":{\"UID\":0,\"childCount\":3,\"children\":[{\"UID\":12551,\"childCount\":0,\"children\":[],\"name\":\"user01\",\"parent\":null,\"reason\":\"\",\"time\":0},{\"UID\":35383,\"childCount\":0,\"children\":[],\"name\":\"user02 ( ?? )\",\"parent\":null,\"reason\":\"\",\"time\":0},{\"UID\":48341,\"childCount\":0,\"children\":[],\"name\":\"user03\",\"parent\":null,\"reason\":\"\",\"time\":0}],\"name\":\"root\",\"parent\":null},\"contacts\":{\"UID\":0,\"childCount\":7,\"children\":[{\"UID\":-103,\"childCount\":13,\"children\":[{\"UID\":2,\"childCount\":0,\"children\":[],\"name\":\"user04\",\"parent\":null},{\"UID\":10106,\"childCount\":0,\"children\":[],\"name\":\"user05\",\"parent\":null},{\"UID\":149142,\"childCount\":0,\"children\":[],\"name\":\"????? ???\",\"parent\":null},{\"UID\":5483,\"childCount\":0,\"children\":[],\"name\":\"user06\",\"parent\":null},{\"UID\":5479,\"childCount\":0,\"children\":[],\"name\":\"user07\",\"parent\":null},{\"UID\":298234,\"childCount\":0,\"children\":[],\"name\":\"user08\",\"parent\":null},{\"UID\":-100000,\"childCount\":0,\"children\":[],\"name\":\"user09\",\"parent\":null},{\"UID\":-100001,\"childCount\":0,\"children\":[],\"name\":\"user10\",\"parent\":null},{\"UID\":5591,\"childCount\":0,\"children\":[],\"name\":\"user11\",\"parent\":null},{\"UID\":12,\"childCount\":0,\"children\":[],\"name\":\"user05\",\"parent\":null},{\"UID\":3,\"childCount\":0,\"children\":[],\"name\":\"user12\",\"parent\":null},{\"UID\":5515,\"childCount\":0,\"children\":[],\"name\":\"user13\",\"parent\":null},{\"UID\":5885,\"childCount\":0,\"children\":[],\"name\":\"user14\",\"parent\":null}],\"name\":\"General\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"Jabber - user@mail.example\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"Google - user@mail.example\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"Family\",\"parent\":null},{\"UID\":-103,\"childCount\":2,\"children\":[{\"UID\":5529,\"childCount\":0,\"children\":[],\"name\":\"user15\",\"parent\":null},{\"UID\":5505,\"childCount\":0,\"children\":[],\"name\":\"user16\",\"parent\":null}],\"name\":\"Friends\",\"parent\":null},{\"UID\":-103,\"childCount\":11,\"children\":[{\"UID\":5479,\"childCount\":0,\"children\":[],\"name\":\"user07\",\"parent\":null},{\"UID\":1599,\"childCount\":0,\"children\":[],\"name\":\"user17\",\"parent\":null},{\"UID\":2,\"childCount\":0,\"children\":[],\"name\":\"user04\",\"parent\":null},{\"UID\":-100000,\"childCount\":0,\"children\":[],\"name\":\"user09\",\"parent\":null},{\"UID\":5627,\"childCount\":0,\"children\":[],\"name\":\"user18\",\"parent\":null},{\"UID\":10,\"childCount\":0,\"children\":[],\"name\":\"user19\",\"parent\":null},{\"UID\":5496,\"childCount\":0,\"children\":[],\"name\":\"user20\",\"parent\":null},{\"UID\":5829,\"childCount\":0,\"children\":[],\"name\":\"user21\",\"parent\":null},{\"UID\":5482,\"childCount\":0,\"children\":[],\"name\":\"user22\",\"parent\":null},{\"UID\":8,\"childCount\":0,\"children\":[],\"name\":\"user23\",\"parent\":null},{\"UID\":5491,\"childCount\":0,\"children\":[],\"name\":\"user24\",\"parent\":null}],\"name\":\"Work\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"New Group\",\"parent\":null}],\"name\":\"root\",\"parent\":null}}";

		final JsonParser p = new JsonParser();
		final Object parsed = p.parse(raw);
		final Object h = new BeanMapper().convert(QnextContainer.class, parsed);
	}

	/**
	 * Runs only the nested-contacts demo.
	 */
	public static void main(String[] args) {
		final BeanMapper mapper = new BeanMapper();
		mapper.demoNestedContacts();
	}
}
