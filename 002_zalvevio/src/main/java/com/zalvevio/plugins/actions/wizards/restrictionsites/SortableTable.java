/*
 * Table sorter for the restriction filter step that sorts its last column by descending string
 * length and every other column with the inherited comparator.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.clc.plugins.editors.table.TableSorter;

import java.util.Comparator;

import javax.swing.table.TableModel;

class SortableTable extends TableSorter {
	
	private static final long serialVersionUID = -6921920944915106076L;
	final RestrictionFilterStepModel owner;
	SortableTable(RestrictionFilterStepModel owner, TableModel model) {
		super(model);
		this.owner=owner;
	}
    protected Comparator<Object> getComparator(int column) {
        // Values in the last column must be Strings, because the length comparator casts them; a
        // new comparator is created on each call.
        if (column == this.getColumnCount() -1) { //last column sorts by string length, longest first
            return new LengthDescComparator(this);
        } else {
            return super.getComparator(column);
        }
    }
}
