/*
 * Holds one search criterion as a mutable bean: a field name, the value to match, an exact-match
 * flag and an operator, each of which may be null. Instances are filled either through the
 * four-argument constructor or through the no-argument constructor plus setters. isEqual compares
 * two criteria field by field, and toString renders one for logs.
 */
package qnext.client.redirect.messages;

public class SearchItemTo {

	private String fieldName;
	private String fieldValue;
	private Boolean exactMatch;
	private String operator;

	public SearchItemTo() {
		super();
	}

	public SearchItemTo(final String fieldName, final String fieldValue, final Boolean exactMatch, final String operator) {
		super();
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.exactMatch = exactMatch;
		this.operator = operator;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(final String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(final String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Boolean getExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(final Boolean exactMatch) {
		this.exactMatch = exactMatch;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(final String operator) {
		this.operator = operator;
	}

	/**
	 * Compares field by field and treats two nulls as equal. The runtime classes must match
	 * exactly, so a subclass instance never matches. As a plain method rather than an override of
	 * equals, it is not used by hash-based collections.
	 */
	public boolean isEqual(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final SearchItemTo that = (SearchItemTo) o;

		if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) {
			return false;
		}
		if (fieldValue != null ? !fieldValue.equals(that.fieldValue) : that.fieldValue != null) {
			return false;
		}
		if (exactMatch != null ? !exactMatch.equals(that.exactMatch) : that.exactMatch != null) {
			return false;
		}
		if (operator != null ? !operator.equals(that.operator) : that.operator != null) {
			return false;
		}

		return true;
	}

	/**
	 * Null fields print as null, e.g. SearchItemTo{fieldName=age, fieldValue='30',
	 * exactMatch='null', operator='>'}.
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SearchItemTo");
		sb.append("{fieldName=").append(fieldName);
		sb.append(", fieldValue='").append(fieldValue).append('\'');
		sb.append(", exactMatch='").append(exactMatch).append('\'');
		sb.append(", operator='").append(operator).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
