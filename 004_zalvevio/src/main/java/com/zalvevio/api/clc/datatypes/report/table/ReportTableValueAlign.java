/*
 * Horizontal cell alignments; getAll returns every constant as a fixed-size list view.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import java.util.Arrays;
import java.util.Collection;

public enum ReportTableValueAlign
{
    LEFT, 
    RIGHT, 
    CENTER;
    
    public static Collection<ReportTableValueAlign> getAll() {
        return Arrays.asList(values());
    }
}
