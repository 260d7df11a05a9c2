/*
 * Pairs a name with an array of values, cloning the array when it is stored and again when it is
 * read, so the held values cannot be changed from outside.
 */
package com.zalvevio.api.clc.math.stats.glm;

/**
 * Class for grouping tags with values.
 *
 *
 */
public final class Responses {

	private final String name;
	private final double[] values;

	public Responses(String name, double[] values) {
		this.name = name;
		this.values = values.clone();
	}

	public double[] getValues() {
		return values.clone();
	}

	public String getName() {
		return name;
	}
}
