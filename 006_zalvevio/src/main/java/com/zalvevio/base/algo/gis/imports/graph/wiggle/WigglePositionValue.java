/*
 * Immutable, serializable pair of a position, one less than in the wiggle file, and its value.
 */
package com.zalvevio.base.algo.gis.imports.graph.wiggle;

import java.io.Serializable;

public class WigglePositionValue implements Serializable {
	private static final long serialVersionUID = 1;

	public final int position;
	public final double value;
	
	public WigglePositionValue(int position, double value){
		this.position = position;
		this.value = value;
	}
}
