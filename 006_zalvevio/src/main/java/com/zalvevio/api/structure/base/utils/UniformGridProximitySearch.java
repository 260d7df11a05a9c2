/*
 * Answers approximate neighbour queries by filing each reference into a UniformGrid at its
 * position and returning the contents of cells overlapping a box around the query point.
 * setPositions must run first; until it is given a non-empty list, queries return an empty list.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.Collections;
import java.util.List;

/**
 * Class providing a proximity search method based on a regular grid (UniformGrid).
 */
public final class UniformGridProximitySearch<T> implements ProximitySearch<T> {
	private List<Vector3> positions;
	private List<T> references;
	private BoundingBox boundingBox;
	private UniformGrid<T> grid;
	private double cellSpacing;

	public UniformGridProximitySearch(double cellSpacing) {
		this.cellSpacing = cellSpacing;
	}

	public void setPositions(List<Vector3> positions, List<T> references) {
		// The lists are paired by index: references.get(i) sits at positions.get(i).
		assert positions.size() == references.size();
		this.positions = positions;
		this.references = references;
		if (positions.size()>0) {
			buildGrid();
		}
	}

	private void buildGrid() {
		// The grid spans exactly the box enclosing the given positions.
		boundingBox = BoundingBox.createFromList(positions);
		
		grid = new UniformGrid<T>(boundingBox, cellSpacing);
		for (int i=0; i<positions.size(); i++) {
			grid.add(references.get(i), positions.get(i));
		}
	}

	public List<T> findApproximate(Vector3 point, double maxDistance) {
		if (grid == null) {
			return Collections.emptyList();
        } else {
            List<T> list = grid.get(BoundingBox.create(point, maxDistance));
            return list;
        }
	}
}
