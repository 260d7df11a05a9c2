/*
 * Holds a searched-for value with its description and is serialized through a SearchValueValue:
 * writeReplace copies both strings into one, and restoreState copies them back from such an
 * object.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.search.SearchValueValue;

import java.io.ObjectStreamException;

class SearchValueImpl implements SearchValue {
	private String value;
	private String description;
	private static final long serialVersionUID = 1L;

	public SearchValueImpl(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return this.value;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Gives the raw value, so a null value makes toString return null.
	 */
	public String toString() {
		return this.getValue();
	}

	/**
	 * Written to the stream as a SearchValueValue holding both strings.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		com.zalvevio.data.search.SearchValueValue val = new com.zalvevio.data.search.SearchValueValue();
		val.value = this.value;
		val.description = this.description;
		return val;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		// Any object other than a SearchValueValue fails here with a ClassCastException.
		com.zalvevio.data.search.SearchValueValue val = (com.zalvevio.data.search.SearchValueValue)value;
		this.value = val.value;
		this.description = val.description;
	}
}
