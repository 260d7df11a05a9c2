/*
 * Removes from a list of column names every name matched by any criterion, keeping the rest in
 * their original order. The default removes the names listed among the predefined workflow result
 * columns.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.base.workflow.PredefinedWorkflowResultMetadataColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class MetadataLookupFiltering {

	public static List<String> defaultDeselectColumns(List<String> columnNames) {
		return deselectColumns(columnNames, DeselectColumnCriteria.WORKFLOW_RESULT_COLUMN);
	}

	/**
	 * Builds a new list and leaves the input unchanged; with no criteria given, every name is
	 * kept.
	 */
	public static List<String> deselectColumns(List<String> columnNames, DeselectColumnCriteria... criterias) {
		List<String> result = new ArrayList<>(columnNames.size());
		for (String columnName : columnNames) {
			if (include(columnName, criterias)) {
				result.add(columnName);
			}
		}
		return result;
	}

	/**
	 * A name is dropped as soon as one criterion matches it, so later criteria are not tested.
	 */
	private static boolean include(String columnName, DeselectColumnCriteria... criterias) {
		for (DeselectColumnCriteria criteria : criterias) {
			if (criteria.test(columnName)) {
				return false;
			}
		}
		return true;
	}

	public enum DeselectColumnCriteria implements Predicate<String> {
		WORKFLOW_RESULT_COLUMN {
			@Override
			public boolean test(String columnName) {
				return PredefinedWorkflowResultMetadataColumns.getAll().contains(columnName);
			}
		};
	}

}
