/*
 * Describes one sortable group of header columns in a table, with its keys, its factor group pairs
 * and its column names, and says which kind of column it is. Items compare with one another, so
 * they can be sorted.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcPair;

import java.util.List;

public interface SortableTableHeaderItem extends Comparable<SortableTableHeaderItem> {
    
    String getName();
    
    ColumnKey<?> getColumnKey();
    
    ColumnKey<?> getHeaderKey();
    
    int numberOfFactorGroupPairs();
    
    ClcPair getFactorGroupPair(int i);
    
    List<String> getColumnNames();
    
    int getColumnCount();
    
    boolean isGroupColumn();
    
    boolean isExperimentColumn();
    
    boolean isAnalysisColumn();
    
    boolean isAnnotationColumn();
    
    boolean isSampleColumn();
}
