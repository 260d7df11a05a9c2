/*
 * Builds a delimited string item by item; the delimiter defaults to comma and space.
 */
package com.zalvevio.api.structure.base.utils;

import java.util.Collection;

public class StringJoiner {
	private static final String DEFAULT_DELIMITER = ", ";

	private StringBuilder sb = new StringBuilder();
	private String delimiter;

	public StringJoiner(String delimiter) {
		super();
		this.delimiter = delimiter;
	}

	public StringJoiner() {
		this(DEFAULT_DELIMITER);
	}

	public StringJoiner append(String text) {
		// The check is on the buffer, not an item count, so an empty first item adds no delimiter:
		// append("") then append("a") gives "a".
		if (sb.length() > 0) {
			sb.append(delimiter);
		}
		sb.append(text);
		return this;
	}
	
	public StringJoiner append(Collection<String> strings) {
		for (String item : strings) {
			append(item);
		}
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
