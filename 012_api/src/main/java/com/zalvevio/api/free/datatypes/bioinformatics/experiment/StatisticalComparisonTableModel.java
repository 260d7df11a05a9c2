/*
 * Table model contract for statistical comparisons that adds a default column selection and the
 * row names on top of typed, asynchronous and filterable behaviour.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;

import java.util.List;

public interface StatisticalComparisonTableModel extends TypedClcTableModel, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin
{
	public boolean[] getDefaultColumns();
	public List<String> getRowNames();
}
