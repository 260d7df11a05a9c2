package com.zalvevio.api.structure.base.grids;

import com.zalvevio.api.structure.base.math.BoundingBox;

/**
 * Base for grids holding one or more scalar fields; the values array is not allocated here, so
 * each subclass must allocate it.
 */
public abstract class AbstractLayeredGrid extends UniformGridBase {
	protected double probeRadius;
	protected double[] values;
	protected int layers;

	/**
	 * Creates a new grid containing a number of scalar fields
	 * @param bb The volume to cover
	 * @param cellSize The cellsize to use
	 * @param layers The number of layers to keep in memory
	 */
	public AbstractLayeredGrid(BoundingBox bb, double cellSize, int layers) {
		super(bb, cellSize);
		this.layers = layers;
	}

	/**
	 * Creates a new grid containing a number of scalar fields
	 * @param bb The volume to cover
	 * @param cellSize The cellsize to use
	 * @param layers The number of layers to keep in memory
	 * @param probeRadius The radius of the probe to use
	 */
	public AbstractLayeredGrid(BoundingBox bb, double cellSize, int layers,
			double probeRadius) {
		// The three-argument constructor leaves probeRadius at 0.
		this(bb, cellSize, layers);
		this.probeRadius = probeRadius;
	}

	public double[] getValues() {
		return values;
	}
}
