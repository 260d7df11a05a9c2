/*
 * Holds one value, its optional highlight pattern and a problem flag, all fixed at construction.
 * The with methods return new entries that change one field, so the shared constants can be handed
 * out without being altered.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.NullType;

/**
 * Report data for an element (typically a row or single table column) and a sample. fetches: the actual value, the
 * pattern for highlighting, and whether the value is a problem.
 */
public class ElementDataEntry
{

    /**
     * The NULL_ constants carry NullType markers, which ElementData treats as no value, while the
     * ZERO_ constants carry real zeros, which do count as values.
     */
    public static final ElementDataEntry NULL_LONG
        = new ElementDataEntry(
            NullType.LONG, null, false );

    public static final ElementDataEntry ZERO_LONG
        = new ElementDataEntry(
            0L, null, false );

    public static final ElementDataEntry NULL_DECIMAL
        = new ElementDataEntry(
            NullType.DOUBLE, null, false );

    public static final ElementDataEntry ZERO_DECIMAL
        = new ElementDataEntry(
            0.0d, null, false );

    private final Object value;

    private final String pattern;

    private final boolean problem;

    public ElementDataEntry(
        final Object value,
        final String pattern,
        final boolean isProblem )
    {
        this.value = value;
        this.pattern = pattern;
        this.problem = isProblem;
    }

    public Object getValue()
    {
        return value;
    }

    public String getPattern()
    {
        return pattern;
    }

    public boolean isProblem()
    {
        return problem;
    }

    /**
     * Keeps the pattern and problem flag. There is no withProblem, so changing the flag needs of
     * or the constructor.
     */
    public ElementDataEntry withValue(
        final Object newValue )
    {
        return new ElementDataEntry( newValue, pattern, problem );
    }

    public ElementDataEntry withPattern(
        final String newPattern )
    {
        return new ElementDataEntry( value, newPattern, problem );
    }

    /**
     * Behaves exactly like the constructor; ElementData.add uses it to store merged entries.
     */
    public static ElementDataEntry of(
        final Object value,
        final String pattern,
        final boolean problem )
    {
        return new ElementDataEntry( value, pattern, problem );
    }
}
