/*
 * Compares two tables: first the columns, then the rows, then the cells within each row. Sizes are
 * checked before each index loop, so the loops never read past either list. Cell comparison covers
 * background colour, explicit alignment, value type and value, but not the null representation,
 * NaN text or format pattern.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import java.util.List;
import java.util.Objects;

/**
 * Helper methods to check if two {@link ReportTable}(s) have the same contents.
 */
public class ReportTableContentsChecker
{  
    public static boolean sameContents(final ReportTable table1, final ReportTable table2) {      
        /*
         * Check that headers are correct.
         * Verify that all column headers and column captions are as expected.
         * Dont read further if they do not match. 
         */     
        final List<ReportTableColumn> headers = table1.getColumns();
        final List<ReportTableColumn> expectedHeaders = table2.getColumns();

        if(headers.size() != expectedHeaders.size()) {
            return false;
        }

        boolean headersMatch = true;
        for(int i = 0; i < headers.size(); i++) {
            // The && short-circuits, so after the first mismatching pair no further headers are
            // compared, although the loop still runs to the end.
            headersMatch = headersMatch && sameContents(headers.get(i), expectedHeaders.get(i));
        }
        if(!headersMatch) {
            return false;
        }

        /*
         * Compare each cell in the tables and verify that the contents of each cell is as expected.
         */
        final List<ReportTableRow> list = table1.getRows();
        final List<ReportTableRow> expected = table2.getRows();

        if(list.size() != expected.size()) {
            return false;
        }

        boolean result = true;
        for(int i = 0; i < list.size(); i++) {
            result = result && sameContents(list.get(i), expected.get(i));
        }

        return result;   	
    }
    
    private static boolean sameContents(final ReportTableColumn col1, final ReportTableColumn col2) {
        return Objects.equals(col1.getIdentifier(), col2.getIdentifier())
                && Objects.equals(col1.getCaption(), col2.getCaption());
    }
    
    private static boolean sameContents(final ReportTableRow row1, final ReportTableRow row2) {
        // Identifiers are compared with Objects.equals, so two rows that both lack an identifier
        // match.
        if(!Objects.equals(row1.getIdentifier(), row2.getIdentifier())) {
            return false;
        }

        final List<ReportTableCell> cells1 = row1.getCells();
        final List<ReportTableCell> cells2 = row2.getCells();
        if(cells1.size() != cells2.size()) {
            return false;
        }

        boolean result = true;
        for(int i = 0; i < cells1.size(); i++) {
            final ReportTableCell cell1 = cells1.get(i);
            final ReportTableCell cell2 = cells2.get(i);
            result = result && sameContents(cell1, cell2);
        }

        return result;
    }
    
    static boolean sameContents(final ReportTableCell cell1, final ReportTableCell cell2) {
        if(!Objects.equals(cell1.getBackgroundColor(), cell2.getBackgroundColor())) {
            return false;
        }

        // Only the explicit alignment counts here. A null alignment and RIGHT on a LONG cell
        // differ, even though both display right-aligned.
        if(cell1.getAlign() != cell2.getAlign()) {
            return false;
        }

        final ReportTableCellValue value1 = cell1.getValue();
        final ReportTableCellValue value2 = cell2.getValue();

        // Comparing types first makes, for example, a LONG 1 and a DECIMAL 1.0 a mismatch before
        // their values are looked at.
        if(value1.getType() != value2.getType()) {
            return false;
        }
        
        // The boxed values are compared with equals. Double.equals treats NaN as equal to NaN and
        // 0.0 as different from -0.0, and two null values match.
        return Objects.equals(value1.getValue(), value2.getValue());       
    }   
}
