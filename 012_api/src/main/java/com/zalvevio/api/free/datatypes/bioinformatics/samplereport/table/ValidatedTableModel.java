/*
 * Table model that also reports a validation state for each cell.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

public interface ValidatedTableModel extends TypedClcTableModel {
	public CellValidation getValidationOnCell(int row, int column);
}
