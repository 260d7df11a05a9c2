/*
 * Filters lists of column names by removing every name that any given criterion accepts, keeping
 * the remaining names in their original order and count.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.base.workflow.metadata.PredefinedWorkflowResultMetadataColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class MetadataLookupFiltering {

	/**
	 * Each criterion is a Predicate on a column name; true means the name is removed.
	 */
	public enum DeselectColumnCriteria implements Predicate<String> {
		WORKFLOW_RESULT_COLUMN {
			@Override
			public boolean test(String t) {
				// Membership in the predefined workflow result columns marks a column for removal.
				return PredefinedWorkflowResultMetadataColumns.getAll().contains(t);
			}
		}
	}
	
    
	/**
	 * Deselect the default set of columns (the predefined workflow result columns).
	 */
	public static List<String> defaultDeselectColumns(List<String> columnNames) {
		return deselectColumns(columnNames, DeselectColumnCriteria.WORKFLOW_RESULT_COLUMN);
	}
	
	public static List<String> deselectColumns(List<String> columnNames, DeselectColumnCriteria...criteria) {
		List<String> newCols = new ArrayList<>(columnNames.size());
		for (String n:columnNames) {
			if (include(n, criteria)) {
				newCols.add(n);
			}
		}
		return newCols;
	}
	
	/**
	 * With no criteria the loop never runs, so every name is kept and deselectColumns returns a
	 * plain copy.
	 */
	private static boolean include(String columnName, DeselectColumnCriteria... criteria) {
		for (DeselectColumnCriteria c:criteria) {
			if (c.test(columnName)) {
				return false;
			}
		}
		return true;
	}
}
