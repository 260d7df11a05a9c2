/*
 * Maps between world positions, integer cell coordinates and flat array indices for an
 * axis-aligned grid of cubic cells over a copied bounding box. Flat indices run x fastest, then y,
 * then z, matching the spacing getters. Cell (0,0,0) has its minimum corner at the box's lower
 * corner.
 */
package com.zalvevio.api.structure.base.grids;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.math.Vector3i;
import com.zalvevio.api.structure.base.utils.MiscUtils;

public class UniformGridBase {
	protected final BoundingBox boundingBox;
	protected final double cellSize;
	protected final Vector3i dimensions;
	
	public UniformGridBase(BoundingBox bb, double cellSize) {
		this.cellSize = cellSize;
		this.boundingBox = bb.deepCopy();
		Vector3 extent = boundingBox.getExtent();
		// Example: a padded extent of 8.008 with cell size 0.8 gives ceil(10.01) = 11 cells.
		extent = extent.addBy(new Vector3(cellSize * 0.01));// Account for rounding issues
		dimensions = new Vector3i(
				(int)Math.ceil(extent.getX() / cellSize),
				(int)Math.ceil(extent.getY() / cellSize),
				(int)Math.ceil(extent.getZ() / cellSize));
	}
	
	
	public String toString() {
		return String.format("UniformGridBase dimensions: %sx%sx%s %s", dimensions.getX(), dimensions.getY(), dimensions.getZ(), boundingBox);
	}
	
	public final Vector3i getDimensions() {
		return dimensions;
	}

	public double getCellSize() {
		return cellSize;
	}

	public final int getLayerSize() {
		return dimensions.getX() * dimensions.getY() * dimensions.getZ();
	}
	public final int getXSpacing() {
		return 1;
	}

	public final int getYSpacing() {
		return dimensions.getX();
	}

	public final int getZSpacing() {
		return dimensions.getX() * dimensions.getY();
	}
	/**
	 * Clamps each axis to [from, to - subtractFromTo]; with 1 and to = dimensions this is the
	 * valid cell range.
	 */
	protected Vector3i clampMinus(Vector3i v, final Vector3i from, final Vector3i to, int subtractFromTo) {
		return new Vector3i(
				MiscUtils.clamp(v.getX(), from.getX(), to.getX() - subtractFromTo),
				MiscUtils.clamp(v.getY(), from.getY(), to.getY() - subtractFromTo), 
				MiscUtils.clamp(v.getZ(), from.getZ(), to.getZ() - subtractFromTo)
				);
	}
	
	public final int cellToIndex(Vector3i cell) {
		return cell.getX() + cell.getY() * dimensions.getX() + cell.getZ() * dimensions.getX() * dimensions.getY();
	}
	
	public final int cellToIndex(int x, int y, int z) {
		return x + y * dimensions.getX() + z * dimensions.getX() * dimensions.getY();
	}

	public final Vector3i indexToCell(int index) {
		// Example: dimensions 4x3x2 and index 17 give z = 1, remainder 5, y = 1, x = 1, and 1 +
		// 1·4 + 1·12 = 17.
		int z = (int) ((double) index / (dimensions.getX() * dimensions.getY()));
		index -= z * dimensions.getX() * dimensions.getY();
		int y = (int) ((double) index / dimensions.getX());
		index -= y * dimensions.getX();
		int x = index;
		return new Vector3i(x, y, z);
	}	
	
	public final int positionToCellIndex(Vector3 pos) {
		Vector3i cell = positionToCell(pos);
		return cellToIndex(cell);
	}
	
	private int cellFloor(double d) {
		return (int) Math.floor(d / cellSize);	
	}


	public final Vector3i positionToCell(Vector3 pos) {
		// Positions below the lower corner give negative cells, which are not clamped here.
		Vector3 r = pos.subtractBy(boundingBox.getFrom());
		return new Vector3i(cellFloor(r.getX()), cellFloor(r.getY()), cellFloor(r.getZ()));
	}

	public final Vector3 positionToCellFloating(Vector3 pos) {
		final Vector3 r = pos.subtractBy(boundingBox.getFrom());
		return r.divideBy(cellSize);
	}

	public final Vector3i positionToCellClamped(Vector3 position, boolean addOne) {
		// With addOne true, one is added before clamping, so a window whose upper end uses addOne
		// true covers one extra cell past the position's own cell.
		if (addOne)
			return clampMinus(positionToCell(position).addBy(Vector3i.ONE), Vector3i.ZERO, dimensions, 1);

		return clampMinus(positionToCell(position), Vector3i.ZERO, dimensions, 1);
	}


	public final Vector3 getPositionOfIndex(int x, int y, int z) {
		return getPositionOfIndex(new Vector3i(x, y, z));
	}

	public final Vector3 getPositionOfIndex(Vector3i index) {
		// Gives the cell's minimum corner, not its center.
		return index.multiplyBy(cellSize).addBy(boundingBox.getFrom());  //TODO - Cache these positions
	}
	
	public final Vector3 positionOfIndex(int i) {
		return getPositionOfIndex(indexToCell(i));
	}

	public final BoundingBox getBoundingBox() {
		return boundingBox;
	}
	
}
