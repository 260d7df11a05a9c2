/*
 * Value object that pairs a mapped coordinate pair with a breakpoint position, with equality,
 * hashing and a bracketed text form built from both fields. Both fields are public and mutable, so
 * changing one after the object is placed in a hash-based collection makes later lookups miss it.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.io.Serializable;

public final class AlignmentCoordinates implements Serializable {

	private static final long serialVersionUID = 1l;

	public DoubleInt mappedCoordinates;
	public Integer breakpointPosition;

	public AlignmentCoordinates(DoubleInt mappedCoordinates, Integer breakpointPosition) {
		super();
		this.mappedCoordinates = mappedCoordinates;
		this.breakpointPosition = breakpointPosition;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final AlignmentCoordinates other = (AlignmentCoordinates) obj;
		// Null-tolerant field comparison: two nulls count as equal, but a null and a non-null do
		// not.
		if (mappedCoordinates == null) {
			if (other.mappedCoordinates != null) return false;
		} else if (!mappedCoordinates.equals(other.mappedCoordinates)) return false;
		if (breakpointPosition == null) {
			if (other.breakpointPosition != null) return false;
		} else if (!breakpointPosition.equals(other.breakpointPosition)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		// Uses the usual multiplier-31 combination; a null field adds 0, so an object whose fields
		// are both null hashes to 0.
		result = prime * result + ((mappedCoordinates == null) ? 0 : mappedCoordinates.hashCode());
		result = prime * result + ((breakpointPosition == null) ? 0 : breakpointPosition.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "[" + mappedCoordinates + ", " + breakpointPosition + "]";
	}

}
