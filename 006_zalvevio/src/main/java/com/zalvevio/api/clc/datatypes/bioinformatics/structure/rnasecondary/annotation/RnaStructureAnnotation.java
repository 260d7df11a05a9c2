package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructureAnnotationValue;

import java.io.ObjectStreamException;

/**
 * Represents an RNA feature annotation of a sequence.
 */
public final class RnaStructureAnnotation implements Replaceable {
	/**
	 * Every field, including the array, is passed on as-is by writeReplace and restoreState.
	 */
	private String name;
	private double values[];
	private String valueFormat;
	private Double fixedMin;
	private Double fixedMax;

	/**
	 * Creates an annotation.
	 *
	 * @param name  the name of the annotation, for instance {@code "ReactiveProbability"}.
	 * @param values  an array of values, one value for each residue of the annotated sequence.
	 * @param valueFormat  a {@link java.text.DecimalFormat} format string, for instance {@code "0.000"} or {@code "0.##%"},
	 *                     or {@code null} for no pre-defined format (for instance for binary data).
	 * @param fixedMin  a fixed minimum for the data range, or {@code null} for the minimum not to be fixed.
	 * @param fixedMax  a fixed maximum for the data range, or {@code null} for the maximum not to be fixed.
	 */
	public RnaStructureAnnotation(String name, double values[], String valueFormat, Double fixedMin, Double fixedMax) {
		this.name = name;
		// The array is stored without copying; the caller should not modify it afterwards.
		this.values = values;
		this.valueFormat = valueFormat;
		this.fixedMin = fixedMin;
		this.fixedMax = fixedMax;
	}

	/**
	 * Gets the name of the annotation.
	 *
	 * @return  the name, for instance {@code "ReactiveProbability"}.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the annotated value for the specified residue index.
	 *
	 * @return  the value.
	 */
	public double getValue(int pos) {
		// Reads the shared array directly; pos must lie within 0 and the array length minus 1.
		return values[pos];
	}

	/**
	 * Gets a copy of the annotated values. The array contains one value for each residue of the annotated sequence.
	 *
	 * @return  the array of values.
	 */
	public double[] getValues() {
		// Returns a copy so callers cannot change the stored values.
		return values.clone();
	}

	/**
	 * Gets the desired format for formatting the annotation values.
	 *
	 * @return  a {@link java.text.DecimalFormat} format string, for instance {@code "0.000"} or {@code "0.##%"},
	 *          or {@code null} for no pre-defined format.
	 */
	public String getValueFormat() {
		return valueFormat;
	}

	/**
	 * Gets the fixed minimum for the data range, if there is one.
	 *
	 * @return  the minimum, or {@code null} for the minimum not to be fixed.
	 */
	public Double getFixedMin() {
		return fixedMin;
	}

	/**
	 * Gets the fixed maximum for the data range, if there is one.
	 *
	 * @return  the maximum, or {@code null} for the maximum not to be fixed.
	 */
	public Double getFixedMax() {
		return fixedMax;
	}

	public String toString() {
		return name;
	}

	/**
	 * Instantiates an empty annotation for deserialization.
	 */
	public RnaStructureAnnotation() {
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		RnaStructureAnnotationValue value = (RnaStructureAnnotationValue) state;
		this.fixedMax = value.fixedMax;
		this.fixedMin = value.fixedMin;
		this.name = value.name;
		this.valueFormat = value.valueFormat;
		this.values = value.values;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		RnaStructureAnnotationValue value = new RnaStructureAnnotationValue();
		value.fixedMax = this.fixedMax;
		value.fixedMin = this.fixedMin;
		value.name = this.name;
		value.valueFormat = this.valueFormat;
		value.values = this.values;
		return value;
	}
}
