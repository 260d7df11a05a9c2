/*
 * Holds the name, description, size, symmetry flag and magnitude bounds shared by square pairwise
 * comparison tables, and turns a subclass's raw cell magnitude into a relative value. Subclasses
 * supply getMagnitude, and getRelativeMagnitude checks the indices, maps infinities to the ends
 * and scales every other value linearly between the minimum and maximum. The no-argument
 * constructor with restoreState and writeReplace copies the six fields to and from an
 * AbstractPairwiseComparisonTableValue, so subclass persistence hooks call these to carry the
 * shared state.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison;

import com.zalvevio.data.bioinformatics.pairwisecomparison.AbstractPairwiseComparisonTableValue;

public abstract class AbstractPairwiseComparisonTable implements PairwiseComparisonTable {

	private String name;

	private String description;

	private int size;

	private boolean isSymmetric;

	private double maximumMagnitude;

	private double minimumMagnitude;

	/**
	 * Minimum comes before maximum here, and nothing is validated; size bounds both rows and
	 * columns.
	 */
	protected AbstractPairwiseComparisonTable(String name, String description, int size, boolean isSymmetric, double minimumMagnitude, double maximumMagnitude) {
		this.name = name;
		this.size = size;
		this.description = description;
		this.isSymmetric = isSymmetric;
		this.minimumMagnitude = minimumMagnitude;
		this.maximumMagnitude = maximumMagnitude;
	}

	@Override
	final public double getMinimumMagnitude() {
		return minimumMagnitude;
	}

	@Override
	final public double getMaximumMagnitude() {
		return maximumMagnitude;
	}

	@Override
	final public double getRelativeMagnitude(int row, int column) {
		// Both indices are checked against size before the subclass is asked, so getMagnitude only
		// sees 0..size-1.
		if (row < 0 || size <= row) {
			throw new IndexOutOfBoundsException("row out of range " + row);
		}
		if (column < 0 || size <= column) {
			throw new IndexOutOfBoundsException("col out of range " + column);
		}
		double magnitude = getMagnitude(row, column);
		// Infinities are handled before the bounds are looked at, so negative infinity gives 0.0
		// and positive infinity gives 1.0 whatever the bounds are.
		if (magnitude == Double.NEGATIVE_INFINITY) {
			return 0.0;
		} else if (magnitude == Double.POSITIVE_INFINITY) {
			return 1.0;
		}

		// Equal bounds would make the division below zero by zero, so any finite magnitude gets
		// the midpoint 0.5.
		if (minimumMagnitude == maximumMagnitude) {
			return 0.5;
		} else {
			// Example: with bounds 10 and 30, a magnitude of 25 gives 15 / 20 = 0.75; results are
			// not clamped, so 40 gives 1.5.
			return (magnitude - minimumMagnitude) / (maximumMagnitude - minimumMagnitude);
		}
	}

	/**
	 * Called by getRelativeMagnitude only with indices already checked against size.
	 */
	protected abstract double getMagnitude(int row, int column);

	@Override
	final public String getName() {
		return name;
	}

	@Override
	final public String getDescription() {
		return description;
	}

	@Override
	final public int getSize() {
		return size;
	}

	/**
	 * Not part of the interface; subclasses use it to decide which stored cell to read.
	 */
	final protected boolean isSymmetric() {
		return isSymmetric;
	}

	/*
	 * Persistence hooks
	 */

	protected AbstractPairwiseComparisonTable() {

	}
	
	/**
	 * Reads back the six shared fields that writeReplace stored.
	 */
	protected void restoreState(AbstractPairwiseComparisonTableValue replace) {
		this.name = replace.name;
		this.size = replace.size;
		this.description = replace.description;
		this.isSymmetric = replace.isSymmetric;
		this.minimumMagnitude = replace.minimumMagnitude;
		this.maximumMagnitude = replace.maximumMagnitude;

	}

	/**
	 * Fills a value object that the subclass created, so the subclass can add its own cell data to
	 * it.
	 */
	protected void writeReplace(AbstractPairwiseComparisonTableValue scts) {
		scts.name = name;
		scts.description = description;
		scts.size = size;
		scts.isSymmetric = isSymmetric;
		scts.minimumMagnitude = minimumMagnitude;
		scts.maximumMagnitude = maximumMagnitude;

	}
	

}
