/*
 * Holds a named series of per-position numbers for an RNA structure, together with a format string
 * and an optional fixed minimum and maximum. For serialization, writeReplace copies all five
 * fields into an RnaStructureAnnotationValue, and restoreState copies them back from such a value.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructureAnnotationValue;

import java.io.ObjectStreamException;

public final class RnaStructureAnnotation implements Replaceable
{
    private String name;
    private double[] values;
    private String valueFormat;
    /**
     * Null when no fixed bound is given, which the boxed Double allows.
     */
    private Double fixedMin;
    private Double fixedMax;

    public RnaStructureAnnotation(String name, double[] values, String valueFormat,
                                  Double fixedMin, Double fixedMax)
    {
        this.name = name;
        // The array is kept as passed, so later changes by the caller show through getValue.
        this.values = values;
        this.valueFormat = valueFormat;
        this.fixedMin = fixedMin;
        this.fixedMax = fixedMax;
    }

    public String getName()
    {
        return name;
    }


    public double getValue(int position)
    {
        return values[position];
    }

    public double[] getValues()
    {
        // Returns a copy so that callers cannot alter the stored values; getValue reads the array
        // directly.
        return values.clone();
    }

    public String getValueFormat()
    {
        return valueFormat;
    }

    public Double getFixedMin()
    {
        return fixedMin;
    }

    public Double getFixedMax()
    {
        return fixedMax;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public RnaStructureAnnotation()
    {
    }

    @Override
    public void restoreState(Object replacement) throws ObjectStreamException
    {
        RnaStructureAnnotationValue v = (RnaStructureAnnotationValue) replacement;
        fixedMax = v.fixedMax;
        fixedMin = v.fixedMin;
        name = v.name;
        valueFormat = v.valueFormat;
        values = v.values;
    }

    public Object writeReplace() throws ObjectStreamException
    {
        RnaStructureAnnotationValue v = new RnaStructureAnnotationValue();
        v.fixedMax = fixedMax;
        v.fixedMin = fixedMin;
        v.name = name;
        v.valueFormat = valueFormat;
        // The value object shares the same array rather than a copy.
        v.values = values;
        return v;
    }
}
