package com.zalvevio.api.clc.math.stats.glm;

/**
 * 
 * Represent data to be used as a (vector of) response(s) or expected values &mu;i as 
 * independent and identically distributed measurements yi, i = 1, 2,..., n of an underlying distribution, 
 * for example yi ~ N(&mu;i, &psi;),
 * where &psi; is a scale parameter. 
 */
@SuppressWarnings("unused")
public final class Responses {
	
	private final double[] values;
	private final String name;
	
	public Responses(final String name, final double[] values) {
		this.name = name;
		// Values are copied here and in getValues, so neither the caller nor the solver can alter
		// the stored ones.
		this.values = values.clone();
	}
	
	public double[] getValues() {
		return values.clone();
	}
	
	public String getName() {
		return name;
	}

}
