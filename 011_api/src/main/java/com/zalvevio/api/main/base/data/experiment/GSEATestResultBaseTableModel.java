/*
 * Presents a GSEATestResult as a six-column table with one row per category, reading from the
 * result on each call rather than copying its values.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * Defines a <code>ClcTableModel</code> for plotting the internal contents of a GSEA Test Result.
 */
public class GSEATestResultBaseTableModel implements ClcTableModel {

    private GSEATestResult result;
    private static final String[] COLUMN_NAMES = new String[] { 
            "Category",
            "Description",
            "Size",
            "Test statistic",
            "Lower tail",
            "Upper tail" };
    
    public GSEATestResultBaseTableModel(final GSEATestResult gseaTestResult) {
        result = gseaTestResult;
    }
    
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    /**
     * An index outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public String getColumnName(final int column) {
        return COLUMN_NAMES[column];
    }
    
    public String getHeaderText() {
        return "Gene set enrichment analysis (GSEA)";
    }

    public int getRowCount() {
            return result.categoryCount();
    }

    /**
     * The column index picks the getter in the same order as COLUMN_NAMES, and numbers are boxed
     * because the method returns Object. A column outside 0..5 yields null, while a row outside
     * 0..categoryCount()-1 throws from the result's list.
     */
    public Object getValueAt(final int row, final int col) {
        switch (col) {
            case 0: return result.getAnnotationCategory(row);
            case 1: return result.getDescription(row);
            case 2: return Integer.valueOf(result.getCategorySize(row));
            case 3: return Double.valueOf(result.getTestStatistics(row));
            case 4: return Double.valueOf(result.getPermBasedLowerTailProb(row));
            case 5: return Double.valueOf(result.getPermBasedUpperTailProb(row));
            default: return null;
    }
}
}
