/*
 * Entries expose lists of double, string and region values, and the nested table-model interface
 * reports, per column index, which of those three kinds it supports.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.List;

public interface FilterableTableEntry {

	public List<Double> filterDoubles();

	public List<String> filterStrings();

	public List<RegionTableEntry<?>> filterRegions();
	
	interface TableModelWithFilterableTableEntryMixin extends ClcTableModel {

		public boolean canFilterDouble(int columnIndex);

		public boolean canFilterString(int columnIndex);

		/**
		 * Implementers must match this lowercase-f spelling exactly, unlike the other two methods.
		 */
		public boolean canfilterRegion(int columnIndex);
	}
	
}
