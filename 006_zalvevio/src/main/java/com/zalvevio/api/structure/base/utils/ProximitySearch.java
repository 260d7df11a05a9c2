package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.math.Vector3;

import java.util.List;

/**
 * Entry i of positions belongs to entry i of references, so both lists must have equal size.
 */
public interface ProximitySearch<T> {
	/**
	 * Sets the positions to search and the references belonging to them.
	 */
	public void setPositions(List<Vector3> positions, List<T> references);

	/**
	 * Finds the references whose positions lie near {@code center}, within about {@code distance}.
	 */
	public List<T> findApproximate(Vector3 center, double distance);
}
