/*
 * Typed null markers for cells; each carries the Java class used to look up its format pattern.
 */
package com.zalvevio.api.clc.datatypes.report.table;

public enum NullType
{
    DOUBLE(Double.class), 
    LONG(Long.class), 
    STRING(String.class);
    
    public final Class<?> type;
    
    private NullType(final Class<?> type) {
        this.type = type;
    }
}
