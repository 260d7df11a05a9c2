/*
 * Gives indexed access to a table's sortable header items and tells their count.
 */
package com.zalvevio.api.main.base.data.experiment;

public interface SortableTableHeaderStructure {
    
    SortableTableHeaderItem getHeaderItem(int headerGroupId);
    
    int numberOfHeaderItems();
}
