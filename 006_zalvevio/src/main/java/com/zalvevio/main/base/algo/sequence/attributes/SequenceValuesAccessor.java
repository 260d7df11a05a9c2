/*
 * Common contract for sources of named per-sequence values: listing columns, checking whether a
 * value is present, and reading it as a string. Its close overrides Closeable's close without a
 * checked IOException.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.io.Closeable;
import java.util.List;

public interface SequenceValuesAccessor extends Closeable {
	List<String> getColumnNames();
	ColumnType getColumnType(String columnName) throws IllegalArgumentException;
	boolean hasValue(SingleSequenceSource sss, String columnName) throws IllegalArgumentException;
	String getStringValue(SingleSequenceSource sss, String columnName) throws IllegalArgumentException;

	void close();

	enum ColumnType {
		STRING;
	}
}
