/*
 * Lists the five plot kinds a composite-plot series can use; string conversion goes through the
 * constant name, so fromValueObject rejects unknown strings with IllegalArgumentException.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import java.util.Arrays;
import java.util.Collection;

/**
 * Type of plot drawn for a series.
 */
public enum CompositePlotType {

    LINE,
    HISTOGRAM,
    XY_SCATTER,
    HORIZONTAL_LINE,
    VERTICAL_LINE;

    public String toValueObject() {
        return name();
    }

    public static Collection<CompositePlotType> getAll() {
        return Arrays.asList(values());
    }

    public static CompositePlotType fromValueObject(String typeString) {
        return valueOf(typeString);
    }

}
