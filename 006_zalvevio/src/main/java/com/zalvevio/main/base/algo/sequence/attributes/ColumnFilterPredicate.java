package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * A predicate to determine whether or not to include a column name.
 */
class ColumnFilterPredicate implements Predicate<String> {
	/**
	 * Copied into a set, so each test is an exact, case-sensitive lookup that does not follow
	 * ColumnNames.matches.
	 */
	private final Set<String> restrictToColumns;
	
	public ColumnFilterPredicate(StringKey includeColumnsKey) {
		restrictToColumns = new HashSet<>(includeColumnsKey.getAll());
	}

	@Override
	public boolean test(String columnName) {
		// With no columns listed, every non-blank name passes. Once any are listed, only those
		// exact names pass, even a blank one.
		if (restrictToColumns.isEmpty()) {
			// nothing specified => include anything not empty
			return StringUtils.isNotBlank(columnName);
		}
		// something specified => include only if specified
		return restrictToColumns.contains(columnName);
	}
}
