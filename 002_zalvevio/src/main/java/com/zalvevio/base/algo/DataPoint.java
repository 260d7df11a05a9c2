/*
 * Immutable, serializable pair of an integer position and a double value, kept as one measured
 * point.
 */
package com.zalvevio.base.algo;

import java.io.Serializable;

public class DataPoint implements Serializable {

	private static final long serialVersionUID = 1L;
	public final int position;
	public final double value;

	public DataPoint(int position, double value) {
		this.position = position;
		this.value = value;
	}

}
