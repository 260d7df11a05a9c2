package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategy;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategyException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessors;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessorsContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Dynamic token key strategy that provides the columns that may be used as the column to match the sequence lists
 * and the external table.
 * <p>
 * Out of the importable columns, all columns that cannot be used as match column with any of the
 * given sequences are filtered out.
 */
class TableFileMatchColumnsDynamicTokenKeyStrategy implements DynamicTokenKeyStrategy {
	private final TableFileColumnsDynamicTokenKeyStrategy tableFileColumnStrategy;
	private final SequencePropertyAccessorsContextCache sequencePropertyAccessorsContextCache
			= new SequencePropertyAccessorsContextCache();

	/**
	 * Constructor.
	 *
	 * @param tableFileColumnStrategy collections of columns from which we filter out the ones that cannot be used
	 *                                to match sequence lists and the table.
	 */
	public TableFileMatchColumnsDynamicTokenKeyStrategy(TableFileColumnsDynamicTokenKeyStrategy tableFileColumnStrategy) {
		this.tableFileColumnStrategy = tableFileColumnStrategy;
	}

	/**
	 * Values can only be computed once both the table's columns and the sequence list inputs are
	 * available, because getValues reads both.
	 */
	@Override
	public boolean areValuesKnown(DynamicTokenKeyInput input) {
		if (!tableFileColumnStrategy.areValuesKnown(input)) {
			return false;
		}

		if (!input.isInputKnown()) {
			return false;
		}

		return true;
	}

	@Override
	public List<String> getValues(DynamicTokenKeyInput input) throws DynamicTokenKeyStrategyException {
		// The context is obtained through the cache held by this strategy instead of being built
		// directly for each call.
		SequencePropertyAccessorsContext sequencePropertyAccessorsContext = getSequencePropertyAccessorsContext(input);
		List<String> availableColumns = tableFileColumnStrategy.getValues(input);
		List<String> gettables = new ArrayList<>();
		for (String columnName : availableColumns) {
			String matchableValidateMessage = SequencePropertyAccessors
					.checkMatchable(columnName, sequencePropertyAccessorsContext);
			// A null message means the column can be matched against the sequences, and any
			// message excludes it. The table's column order is kept.
			if (matchableValidateMessage == null) {
				gettables.add(columnName);
			}
		}

		return gettables;
	}

	private SequencePropertyAccessorsContext getSequencePropertyAccessorsContext(DynamicTokenKeyInput input) {
		List<ClcObject> inputs = input.getInputs();
		List<SequenceList> sequenceLists = new ArrayList<>(inputs.size());
		for (ClcObject each : inputs) {
			// Every input must be a SequenceList. Any other object fails here with a
			// ClassCastException.
			sequenceLists.add((SequenceList) each);
		}

		return sequencePropertyAccessorsContextCache.getSequencePropertyAccessorsContext(sequenceLists);
	}
}
