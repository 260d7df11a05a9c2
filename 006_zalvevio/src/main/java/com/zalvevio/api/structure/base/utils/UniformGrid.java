/*
 * Buckets objects into cells spanning a bounding box so range queries read only nearby cells.
 * Cells live in a flat array indexed through the base class's cell mapping, each list created on
 * first add; get returns every object in cells touching the query box, so results can include
 * objects outside it.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.grids.UniformGridBase;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.math.Vector3i;

import java.util.ArrayList;
import java.util.List;

/**
 * Class implementing a dynamic grid of regular cells.
 * Each cell contains a list of objects of type T.
 */
public final class UniformGrid<T> extends UniformGridBase {
	private List<T>[] grid;	

	public UniformGrid(BoundingBox bb, double spacing) {
		super(bb, spacing);
		int n = dimensions.getX() * dimensions.getY() * dimensions.getZ();
		// Generic arrays cannot be created directly, so a raw ArrayList array is used; entries
		// stay null until add fills them.
		grid = new ArrayList[n];
	}

	@Override
	public String toString() {
		return "Uniform Grid: " + boundingBox + " Dimensions: " + dimensions;
	}

	public void add(T t, Vector3 position) {
		int idx = positionToCellIndex(position);
		assert idx < grid.length: "Unable to add " + position + " +> " + positionToCell(position) + " in grid: " + this;
		if (grid[idx] == null) {
			grid[idx] = new ArrayList<T>();
		}
		grid[idx].add(t);
	}

	public List<T> get(BoundingBox b) {
		Vector3i from = Vector3i.maximum(Vector3i.ZERO, positionToCell(b.getFrom()));
		// Clamping to zero and to dimensions minus one keeps query boxes that reach past the grid
		// within the array.
		Vector3i to = Vector3i.minimum(dimensions.subtractBy(Vector3i.ONE), positionToCell(b.getTo()));
		List<T> l = new ArrayList<T>();
		for (int i = from.getX(); i <= to.getX(); i++) {
			for (int j = from.getY(); j <= to.getY(); j++) {
				for (int k = from.getZ(); k <= to.getZ(); k++) {
					List<T> al = grid[cellToIndex(new Vector3i(i, j, k))];
					if (al != null) {
						l.addAll(al);
					}
				}
			}
		}
		return l;
	}

	public List<T> get(Vector3 position, double distance) {
		return get(BoundingBox.create(position, distance));
	}
}
