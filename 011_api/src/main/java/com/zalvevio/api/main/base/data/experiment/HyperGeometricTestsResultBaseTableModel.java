/*
 * Adapts a HyperGeometricTestsResult to ClcTableModel with one row per category and seven fixed
 * columns. getValueAt maps each column index to one getter of the result, and the int and double
 * values come back as boxed Integer and Double. The model keeps only a reference to the result, so
 * it always shows the result's current state.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * Table model showing a HyperGeometricTestsResult, one row per category.
 */
public class HyperGeometricTestsResultBaseTableModel implements ClcTableModel {

    private HyperGeometricTestsResult result;
    
    /**
     * Order must match the case numbers in getValueAt: index 2 is the category size and index 6 is
     * the p-value.
     */
    private static final String[] COLUMN_NAMES = new String[]{"Category", "Description", "Full set",
        "In subset", "Expected in subset", "Observed - expected", "p-value"}; 
    
    /**
     * Constructor.
     */
    public HyperGeometricTestsResultBaseTableModel(final HyperGeometricTestsResult hyperGeometricTestsResult) {
        super();
        result = hyperGeometricTestsResult;
    }
    
    /**
     * Get column count.
     */
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }
    
    /**
     * Get column name.
     */
    public String getColumnName(final int col) {
        // An index outside 0 to 6 throws ArrayIndexOutOfBoundsException here, while getValueAt
        // returns null for it.
        return COLUMN_NAMES[col];
    }
    
    /**
     * Get header text.
     */
    public String getHeaderText() {
        return "Hyper-Geometric tests for annotation category associations";
    }
    
    /**
     * Get row count.
     */
    public int getRowCount() {
        return result.categoryCount();
    }
    
    /**
     * Get value at (row,col).
     */
    public Object getValueAt(final int row, final int col) {
        switch(col) {
            case 0: return result.getAnnotationCategory(row);
            case 1: return result.getDescription(row);
            case 2: return result.getCategorySize(row);
            case 3: return result.getSubListCount(row);
            case 4: return result.getExpectedSubListCount(row);
            case 5: return result.getObservedMinusExpected(row);
            case 6: return result.getPvalue(row);
            default: return null;
        }
    }
}
