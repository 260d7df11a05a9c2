/*
 * Wraps another sample table model and replaces only the column names that have an entry in a map
 * keyed by column key; everything else is delegated to the wrapped model.
 */
package com.zalvevio.api.main.base.data.experiment;

import java.util.HashMap;
import java.util.Map;

public class RenamedColumnsExperimentalSampleTabular extends DelegatingExperimentalSampleClcTableModel implements ExperimentalSampleClcTableModel {

	private final Map<? extends ColumnKey<?>, String> newNames;
	
	public RenamedColumnsExperimentalSampleTabular(ExperimentalSampleClcTableModel inner, Map<? extends ColumnKey<?>, String> newNames) {
		super(inner);
		// A copy is taken, so later changes to the caller's map do not rename columns.
		this.newNames = new HashMap<ColumnKey<?>, String>(newNames);		
	}

	
	public String getColumnName(int column){
		String newName = newNames.get(getColumnEnum(column));
		// A column with no entry, or one mapped to null, keeps the wrapped model's name.
		if (newName == null){ return super.getColumnName(column); }
		return newName;
	}
	
	
}
