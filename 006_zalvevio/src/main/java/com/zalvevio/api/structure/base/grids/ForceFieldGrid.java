/*
 * Holds several scalar fields over one uniform grid in a single array, layer after layer, each
 * layer getLayerSize() long. The constructor allocates and zero-fills every layer.
 * getInterpolatedValueAt reads any layer at an arbitrary position by trilinear interpolation of
 * the eight surrounding cells.
 */
package com.zalvevio.api.structure.base.grids;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.List;

public abstract class ForceFieldGrid extends  UniformGridBase {
	protected int layers;
	protected double[] values;
		
	public ForceFieldGrid(BoundingBox bb, double cellSize, List<Atom> atoms, int layers) {
		super(bb, cellSize);
		this.layers = layers;
		initialize(atoms);
	}	
	
	private void initialize(List<Atom> atoms) {
		// Counts 8 bytes per double and divides by 1 MiB with integer division.
		Logger.clcInfo("ForceFieldGrid: Allocating memory: " + layers * getLayerSize()*8 / (1024 * 1024) + " (MB)");
		values = new double[layers * getLayerSize()];
		final int layerOffset = getLayerSize();
		
		for(int l=0; l < layers; l++) {
			for(int i=0;i<dimensions.getX();i++) {
				for(int j=0;j<dimensions.getY();j++) {
					for(int k=0;k<dimensions.getZ();k++) {
						values[cellToIndex(i, j, k) + l * layerOffset] = 0.0;
					}
				}
			}		
		}
	}

	protected double getInterpolatedValueAt(Vector3 position, int layer) {
		final int layerOffset = getLayerSize();
		Vector3 p = positionToCellFloating(position);
		// Clamping to dimension minus 2 keeps the +1 corners in range, so positions outside the
		// grid take boundary values; each axis needs at least 2 cells.
		Vector3 upper = new Vector3(dimensions.getX() - 2, dimensions.getY() - 2, dimensions.getZ() - 2);
		p = p.clamp(Vector3.ZERO, upper);
		
		int ix = (int) p.getX();
		int iy = (int) p.getY();
		int iz = (int) p.getZ();

		// Example: p.x = 2.25 gives ix = 2 and fx = 0.25, weighting cell 2 by 0.75 and cell 3 by
		// 0.25.
		double fx = p.getX() - ix;
		double fy = p.getY() - iy;
		double fz = p.getZ() - iz;

		// The layer offset selects the field, and the x, y and z spacings step to the neighbouring
		// corners.
		final int index = cellToIndex(ix, iy, iz) + layer * layerOffset;
		final double v000 = values[index];
		final double v100 = values[index + getXSpacing()];
		final double v010 = values[index + getYSpacing()];
		final double v001 = values[index + getZSpacing()];
		final double v110 = values[index + getXSpacing() + getYSpacing()];
		final double v011 = values[index + getYSpacing() + getZSpacing()];
		final double v101 = values[index + getXSpacing() + getZSpacing()];
		final double v111 = values[index + getXSpacing() + getYSpacing() + getZSpacing()];
				
		double value = 
				v000 * (1-fx) * (1-fy) * (1-fz) + 
				v100 * (fx)  * (1-fy)  * (1-fz) +
				v010 * (1-fx) * (fy)  * (1-fz) +
				v001 * (1-fx) * (1-fy)  * fz +
				v101 * (fx)  * (1-fy)  * fz  +
				v011 * (1-fx) * (fy)  * fz +
				v110 * (fx)  * (fy)  * (1-fz) +
				v111 * (fx)  * (fy)  * (fz);
		return value;
	}
}
