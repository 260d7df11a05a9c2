/*
 * One row of the seed table, a mutable bean with name, feature ID, expression value, resource,
 * microRNA names and accession numbers. For serialization it writes the newer value type.
 * restoreState accepts both that type and the older one, which carries no accession numbers.
 */
package com.zalvevio.api.clc.datatypes.smallrnaanalysis;

import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableEntryValue;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableEntryValue2;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class SmallRnaSeedTableEntry implements Replaceable {

	private String name;
	private String featureId;
	/**
	 * A primitive, so it is 0.0 until set.
	 */
	private double expressionValue;
	private String resource;
	/**
	 * Starts as an empty mutable list, so a fresh entry joins to an empty microRNA string.
	 */
	private List<String> microRnas = new ArrayList<String>();
	/**
	 * Starts as null until set or restored, unlike microRnas.
	 */
	private List<String> accessionNumbers;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFeatureId() {
		return featureId;
	}

	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}

	public double getExpressionValue() {
		return expressionValue;
	}

	public void setExpressionValue(double expressionValue) {
		this.expressionValue = expressionValue;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * Returns the stored list itself, so callers can change it.
	 */
	public List<String> getMicroRnas() {
		return microRnas;
	}

	public void setMicroRnas(List<String> microRnas) {
		this.microRnas = microRnas;
	}

	public List<String> getAccessionNumbers() {
		return accessionNumbers;
	}

	public void setAccessionNumbers(List<String> accessionNumbers) {
		this.accessionNumbers = accessionNumbers;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Always writes the newer value type, which holds accession numbers in its accession
		// field.
		SmallRnaSeedTableEntryValue2 value = new SmallRnaSeedTableEntryValue2();
		value.name = name;
		value.featureId = featureId;
		value.expressionValue = expressionValue;
		value.resource = resource;
		value.microRnas = microRnas;
		value.accession = accessionNumbers;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// The newer type is checked first and copies every field, including accession numbers.
		if (value instanceof SmallRnaSeedTableEntryValue2) {
			SmallRnaSeedTableEntryValue2 cast = (SmallRnaSeedTableEntryValue2) value;
			name = cast.name;
			featureId = cast.featureId;
			expressionValue = cast.expressionValue;
			resource = cast.resource;
			microRnas = cast.microRnas;
			accessionNumbers = cast.accession;
		} else if (value instanceof SmallRnaSeedTableEntryValue) {
			// The older type lacks accession numbers, so they are set to an immutable empty list.
			// Any other value type leaves all fields as they were.
			SmallRnaSeedTableEntryValue legacyValue = (SmallRnaSeedTableEntryValue) value;
			name = legacyValue.name;
			featureId = legacyValue.featureId;
			expressionValue = legacyValue.expressionValue;
			resource = legacyValue.resource;
			microRnas = legacyValue.microRnas;
			accessionNumbers = List.of();
		}
	}
}
