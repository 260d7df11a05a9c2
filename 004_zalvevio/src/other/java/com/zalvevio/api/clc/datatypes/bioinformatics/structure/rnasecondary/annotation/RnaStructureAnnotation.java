/*
 * Holds one named annotation as an array of doubles with a format string and two optional bounds,
 * and lets it pass through serialization as a RnaStructureAnnotationValue. writeReplace copies
 * each field into a fresh value object, and restoreState copies them back into an instance made by
 * the no-argument constructor, so both methods must list the same five fields.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructureAnnotationValue;

import java.io.ObjectStreamException;

/**
 * A single named annotation: a list of values with a value format and optional fixed minimum and maximum.
 *
 */
public final class RnaStructureAnnotation implements Replaceable {

	private String name;
	private double[] values;
	private String valueFormat;
	/**
	 * Boxed, so either bound may be null.
	 */
	private Double fixedMin;
	private Double fixedMax;

	public RnaStructureAnnotation(String name, double[] values, String valueFormat, Double fixedMin, Double fixedMax)
	{
		this.name = name;
		// The array is kept as passed, not copied, so later edits by the caller show through
		// getValue.
		this.values = values;
		this.valueFormat = valueFormat;
		this.fixedMin = fixedMin;
		this.fixedMax = fixedMax;
	}

	public String getName()
	{
		return name;
	}
	public double getValue(int index)
	{
		return values[index];
	}
	public double[] getValues()
	{
		// Returns a copy, so callers cannot change the stored values through it.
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

	/**
	 * for serialization
	 */
	public RnaStructureAnnotation() {}
	@Override
	public void restoreState(Object savedState) throws ObjectStreamException
	{
		RnaStructureAnnotationValue value = (RnaStructureAnnotationValue) savedState;
		fixedMax = value.fixedMax;
		fixedMin = value.fixedMin;
		name = value.name;
		valueFormat = value.valueFormat;
		values = value.values;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		RnaStructureAnnotationValue value = new RnaStructureAnnotationValue();
		value.fixedMax = fixedMax;
		value.fixedMin = fixedMin;
		value.name = name;
		value.valueFormat = valueFormat;
		value.values = values;
		return value;
	}
}
