package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructureAnnotationValue;

import java.io.ObjectStreamException;

/**
 * An annotation specific for secondary structure drawings. Annotations are values
 * added to positions in the sequence.
 *  
 */
public final class RnaStructureAnnotation implements Replaceable
{
    /**
     * Name of the annotation.
     */
    private String name;
    
    /**
     * Values of the annotation, one for each position in the sequence.
     */
    private double[] values;
    
    /**
     * String format to use for the values.
     */
    private String valueFormat;
    
    /**
     * Fix the scale to this min value.
     */
    private Double fixedMin;
    
    /**
     * Fix the scale to this max value.
     */
    private Double fixedMax;
    
    /**
     * @param name Name of annotation
     * @param values Values of the annotation
     * @param valueFormat Format for displaying values
     * @param fixedMin Fixed scale minimum value
     * @param fixedMax Fixed scale maximum value
     */
    public RnaStructureAnnotation(String name, double[] values, String valueFormat, Double fixedMin, Double fixedMax)
    {
        // FIXME this is not immutable
        this.name = name;
        this.values = values;
        this.valueFormat = valueFormat;
        this.fixedMin = fixedMin;
        this.fixedMax = fixedMax;
    }
    
    /**
     * @return Annotation name
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * @param i position
     * @return Value for the specified position
     */
    public double getValue(int i)
    {
    	return values[i];
    }

    /**
     * @return annotation values
     */
    public double[] getValues()
    {
        return (double[]) values.clone();
    }

    /**
     * @return string descriptor of value format
     */
	public String getValueFormat()
	{
		return valueFormat;
	}

	/**
	 * @return fixed min value
	 */
	public Double getFixedMin()
	{
		return fixedMin;
	}

	/**
	 * @return fixed max value
	 */
	public Double getFixedMax()
	{
		return fixedMax;
	}
	
	/**
	 * Overrides {@link java.lang.Object#toString()}.
	 *  
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString()
    {
        return name;
    }

	public RnaStructureAnnotation()
	{
	}

	public static int stateTransferCount;
    
    public void restoreState(Object in) throws ObjectStreamException
    {
        RnaStructureAnnotationValue value = (RnaStructureAnnotationValue)in;
        fixedMax = value.fixedMax;
        fixedMin = value.fixedMin;
        name = value.name;
        valueFormat = value.valueFormat;
        values = value.values;
        if (Resolver.controlCounter != 0) {
        	stateTransferCount++;
        }
    }

    public Object writeReplace() throws ObjectStreamException
    {
        RnaStructureAnnotationValue value = new RnaStructureAnnotationValue();
        value.fixedMax = fixedMax;
        value.fixedMin = fixedMin;
        value.name = name;
        value.valueFormat = valueFormat;
        value.values = values;
		if (stateTransferCount != 0)
		{
			Resolver.controlCounter++;
		}
        return value;
    }
}
