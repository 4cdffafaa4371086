/*
 * Holds a name and a value, both checked non-null by the constructor and never reassigned, and
 * compares pairs by both fields.
 */
package com.zalrelix.comm.util;

import java.io.Serializable;

public class NameValuePair implements Serializable {
	private String name = null;
	private String value = null;

	public NameValuePair(final String name, final String value) {
		if (value == null) {
			throw new NullPointerException();
		}

		if (name == null) {
			throw new NullPointerException();
		}

		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Output starts with a tab, as in "\tname = value".
		StringBuilder nameValueString = new StringBuilder("\t");
		nameValueString.append(name).append(" = ").append(value);
		return nameValueString.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		if (o instanceof NameValuePair) {
			NameValuePair nvp = (NameValuePair) o;
			return name.equals(nvp.name) && value.equals(nvp.value);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Summing both hashes agrees with equals, and neither field can be null because the
		// constructor rejects it.
		return name.hashCode() + value.hashCode();
	}
}
