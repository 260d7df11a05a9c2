/*
 * The kinds of value a cell can hold; cells pick their default alignment and serialized type code
 * from them.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import java.util.Arrays;
import java.util.Collection;

public enum ReportTableValueType
{
    DECIMAL, 
    LONG, 
    STRING;
    
    public static Collection<ReportTableValueType> getAll() {
        return Arrays.asList(values());
    }
}
