/*
 * Finds enclosed cavities among a set of atoms on a single-layer grid, and answers point queries
 * against a saved set of pockets. initialize stores, per cell, the signed distance to the nearest
 * atom surface inflated by the probe radius plus 0.2, negative inside. findBindingPockets marks
 * free cells that rays hit walls from on both sides, then flood-fills the marked cells into
 * pockets, overwriting values with visited markers. The static findBindingPockets wraps both steps
 * into a BindingPocketContainer, and the container constructor rebuilds the occluded mask and
 * positions used by the two query methods.
 */
package com.zalvevio.api.structure.base.grids;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingPocket;
import com.zalvevio.api.structure.base.datatypes.BindingPocketContainer;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.math.Vector3i;
import com.zalvevio.api.structure.base.utils.RandomUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BindingPocketGrid extends AbstractLayeredGrid {
	private static final boolean DEBUG_GRID = false;

	/**
	 * When true, checkPoint rejects cells whose position fails the bounding box's insideEllipsoid
	 * test.
	 */
	private boolean sphericalGrid;
	/**
	 * Pocket grown by the current flood fill; checkPoint adds cell indices and sums cell positions
	 * into its center.
	 */
	private BindingPocket bindingPocket;
	/**
	 * One flag per cell: set by the ray pass for enclosed free cells, or by the container
	 * constructor for enabled pocket cells.
	 */
	private boolean[] occluded;
	/**
	 * Minimum-corner positions of enabled pocket cells; filled only by the container constructor.
	 */
	private List<Vector3> positions;


	/**
	 * Creates a new binding pocket grid for detecting binding pockets.
	 * @param bb			The volume to generate
	 * @param cellSize		The cellsize to find binding pockets within
	 * @param atoms 		The receptor atoms
	 * @param probeRadius 	The radius of the probe to use
	 * @param sphericalGrid Only detect binding pockets contained within the grid volume (sphere)
	 */
	public BindingPocketGrid(BoundingBox bb, double cellSize, List<Atom> atoms, double probeRadius, boolean sphericalGrid, Activity activity) {
		// activity and sphericalGrid are assigned before initialize because initialize reads
		// activity.
		super(bb.quantize(cellSize), cellSize, 1, probeRadius);
		this.activity = activity;
		this.sphericalGrid = sphericalGrid;
		initialize(atoms);
	}

	/**
	 * A null activity makes initialize skip progress reporting and stop checks.
	 */
	private Activity activity;


	public BindingPocketGrid(BoundingBox bb, List<Atom> atoms, boolean sphericalGrid, Activity activity) {
		this(bb, 0.8, atoms, 1.2, sphericalGrid, activity);
	}

	/**
	 * Only occluded and positions are filled here, from the flat cell indices of enabled pockets.
	 */
	public BindingPocketGrid(BindingPocketContainer cc) {
		super(cc.getGrid().getBoundingBox(), cc.getGrid().getCellSize(), 1);
		occluded = new boolean[getLayerSize()];
		positions = new ArrayList<Vector3>();

		for(BindingPocket pocket : cc.getBindingPockets()) {
			if(!pocket.isEnabled())	continue;
			
			for(Integer index : pocket.getIndices()) {
				Vector3 position = positionOfIndex(index);
				positions.add(position);
				occluded[index] = true;				
			}
		}
	}

	public String toString() {
		return "BindingPocketGrid: " + super.toString();
	}

	public Vector3 getRandomBindingPocketPosition(RandomUtils random) {
		return positions.get(random.getRandomGenerator().nextInt(positions.size()));
	}

	/**
	 * Use this method to determine whether a ligand atom overlaps a binding pocket
	 * @param atom Simple test for whether a certain atom overlaps a binding pocket
	 */
	public boolean isAtomInBindingPocket(Atom atom) {
		// Checked first because positions below the box's lower corner map to negative cells and
		// so to invalid indices.
		if(!boundingBox.contains(atom.getPosition())) return false;
		int cellIndex = positionToCellIndex(atom.getPosition());
		return occluded[cellIndex];
	}


	public static BindingPocketContainer findBindingPockets(List<Atom> atoms, Vector3 center, double radius, Activity activity, boolean setProgressToOne) throws AlgoException, InterruptedException {
		try {
			activity.setProgress(0.01);
			BindingPocketGrid grid = new BindingPocketGrid(BoundingBox.create(center, radius), atoms, true, activity);
			// initialize only returns early on a stop request, so this check is where such a
			// request can end the call before the pocket search.
			activity.checkStop();
			return new BindingPocketContainer(grid.getBoundingBox(), grid.getCellSize(), grid.findBindingPockets(activity));
		} catch (OutOfMemoryError e) {
			throw new AlgoException("Not enough memory to probe for binding pockets.", e);
		} catch (NegativeArraySizeException nase) {
			throw new AlgoException("Not enough memory to probe for binding pockets.", nase);
		} finally {
			if(setProgressToOne)
				activity.setProgress(1);
			
		}
	}
	
	public void initialize(List<Atom> atoms) {
		values = new double[getLayerSize()];
		occluded = new boolean[getLayerSize()];

		for(int x=0;x<dimensions.getX();x++) {
			for(int y=0;y<dimensions.getY();y++) {
				for(int z=0;z<dimensions.getZ();z++) {
					int index = cellToIndex(x,y,z);
					// Cells left at 10000 lie outside every atom's scan window; the |value| > 100
					// test in checkPoint keeps them out of every pocket.
					values[index] = 10000;
				}
			}
		}

		// Each atom counts as one of 2n steps, so progress here runs from 0 to 0.5; the ray pass
		// reports 0.5 to 1.
		double size = 2 * atoms.size();
		double count = 0;
		for(Atom atom : atoms) {
			if (activity != null) {
				activity.setProgress(count++/size);
				if(activity.shouldStop()) return;

			}
			
			Vector3 position = atom.getPosition();
			// Example: an atom radius of 1.7 with the default probe 1.2 gives 3.1, so cells within
			// 3.1 of the atom get negative values.
			double radius = getAtomicRadius(atom.getElement()) + probeRadius + 0.2;
			Vector3i from = positionToCellClamped(position.subtractBy(new Vector3(radius, radius, radius)), false);
			Vector3i to = positionToCellClamped(position.addBy(new Vector3(radius, radius, radius)), true);

			for(int x=from.getX();x<=to.getX();x++) {
				for(int y=from.getY();y<=to.getY();y++) {
					for(int z=from.getZ();z<=to.getZ();z++) {
						Vector3 gridPosition = getPositionOfIndex(x, y, z);
						int index = cellToIndex(x, y, z);
						double prevValue = values[index];
						double d = position.subtractBy(gridPosition).length() - radius;

						// Keeping the minimum makes each cell hold the signed distance to the
						// nearest inflated atom surface.
						if(d < prevValue)
							values[index] = d;
					}
				}
			}
		}
	}

	private double getAtomicRadius(Element element) {
		// Atomic numbers 20 and above, except 34, 35 and 53, use the covalent radius; all others
		// use the van der Waals radius.
		if ((element.getAtomNumber() >= 20 && element.getAtomNumber() != 34 && element.getAtomNumber() != 35 && element.getAtomNumber() != 53))
			return element.getCovalentRadius();
		else
			return element.getVdwRadius();
	}

	public List<BindingPocket> findBindingPockets(Activity activity) throws InterruptedException {
		int minVolume = 10;
		int maxVolume = Integer.MAX_VALUE;
		int minRayHits = 12;
		return findBindingPockets(minVolume, maxVolume, minRayHits, activity);
	}

	public List<BindingPocket> findBindingPockets(int minVolume, int maxVolume, int minRayHits, Activity activity) throws InterruptedException {

		List<BindingPocket> foundBindingPockets = new ArrayList<BindingPocket>();
		int layerOffset = dimensions.getX() * dimensions.getY() * dimensions.getZ();
		int updateInterval = Math.max(1, (int) (dimensions.getX() * dimensions.getY() * dimensions.getZ() / 100.0));

		int maxRayChecks = 16;
		// get(co) reaches index 15, so this list must hold at least maxRayChecks directions.
		List<Vector3> rayDirections = GeometryUtils.getUniformDirections(4);

		int total = 0;
		
		for(int x=0;x<dimensions.getX();x++) {
			for(int y=0;y<dimensions.getY();y++) {
				for(int z=0;z<dimensions.getZ();z++) {
					total++;
					int index = cellToIndex(x, y, z);
					if(activity != null && total % updateInterval == 0 && z > 0) {
						activity.checkStop();
						double progress = total / (2.0 * layerOffset);
						// total / (2 * cell count) runs up to 0.5, so progress ends near 1.0 on
						// the last cell.
						activity.setProgress(0.5 + progress);
					}


					// Only cells outside every inflated atom are tested; all others are forced
					// unoccluded.
					if(values[index] > 0) {
						int wallHits = 0;
						for(int co=0; co < maxRayChecks; co++) {

							// Stops once, even if every remaining ray hit, the count could not
							// reach minRayHits; e.g. with 12 needed and no hits, co = 5 gives 16 -
							// 5 + 0 = 11 < 12.
							if(maxRayChecks - co + wallHits < minRayHits)
								break;

							boolean success = checkGridPoint(x, y, z, rayDirections.get(co));
							if(success) wallHits++;
						}
						// Strictly greater, so with the default of 12 a cell needs 13 rays hitting
						// on both sides.
						if(wallHits > minRayHits)
							occluded[index] = true;
					} else {
						occluded[index] = false;
					}
				}
			}
		}
		

		for(int x=0;x<dimensions.getX();x++) {
			for(int y=0;y<dimensions.getY();y++) {
				for(int z=0;z<dimensions.getZ();z++) {
					// Visited cells carry ±1000 markers and are skipped, so each occluded cell
					// lands in at most one pocket.
					bindingPocket = new BindingPocket();
					traceBoundingPocket(x, y, z);
					if (bindingPocket.getIndicesCount() > 1) {
						// At cell size 0.8 each cell is 0.512, so the default minimum of 10 needs
						// at least 20 cells (10.24).
						double volume = cellSize*cellSize*cellSize*bindingPocket.getIndicesCount();

						if(volume > minVolume && volume < maxVolume) {
							bindingPocket.setVolume(volume);
							bindingPocket.setSurface(0.0);
							// checkPoint summed the cell positions, so dividing by the count gives
							// their mean.
							bindingPocket.setCenter(bindingPocket.getCenter().divideBy(bindingPocket.getIndicesCount()));
							bindingPocket.setName("Binding pocket (" + String.format("%.2f", volume) + " \u212b\u00b3)");
							foundBindingPockets.add(bindingPocket);
						}
					}
				}
			}
		}

		Collections.sort(foundBindingPockets);
		return foundBindingPockets;
	}

	/**
	 * Breadth-first fill by generations; neighbours are queued without deduplication because
	 * checkPoint marks each cell it handles and returns false on any later visit.
	 */
	private void traceBoundingPocket(int x, int y, int z) {
		Vector3i iv = new Vector3i(x,y,z);
		List<Vector3i> pending = new ArrayList<Vector3i>();
		pending.add(iv);
		List<Vector3i> nextGeneration;
		while(pending.size() > 0) {
			nextGeneration = new ArrayList<Vector3i>();
			for(int i=0;i<pending.size();i++) {
				Vector3i current = pending.get(i);
				if(checkPoint(current)) {
					nextGeneration.add(new Vector3i(current.getX()-1, current.getY(), current.getZ()));
					nextGeneration.add(new Vector3i(current.getX()+1, current.getY(), current.getZ()));
					nextGeneration.add(new Vector3i(current.getX(), current.getY()-1, current.getZ()));
					nextGeneration.add(new Vector3i(current.getX(), current.getY()+1, current.getZ()));
					nextGeneration.add(new Vector3i(current.getX(), current.getY(), current.getZ()+1));
					nextGeneration.add(new Vector3i(current.getX(), current.getY(), current.getZ()-1));
				}
			}
			pending = nextGeneration;
		}
	}

	private boolean checkPoint(Vector3i iv) {
		// Testing != for the upper bounds is enough because neighbours step one cell from an
		// in-range cell.
		if(iv.getX() >=0 && iv.getY() >= 0 && iv.getZ() >= 0 && iv.getX() != dimensions.getX() && iv.getY() != dimensions.getY() && iv.getZ() != dimensions.getZ()) {

			int index = cellToIndex(iv);
			if(Math.abs(values[index]) > 100) return false;

			if(sphericalGrid && !boundingBox.insideEllipsoid(getPositionOfIndex(iv.getX(), iv.getY(), iv.getZ()))) {
				values[index] = 1000;
				return false;
			}

			if(occluded[index]) {
				values[index] = -1000;
				Vector3 point = getPositionOfIndex(iv.getX(), iv.getY(), iv.getZ());
				bindingPocket.addIndex(index);
				bindingPocket.setCenter(bindingPocket.getCenter().addBy(point));
				return true;
			} else {
				values[index] = 1000;
				return false;
			}
		}		
		return false;
	}

	/**
	 * Returns true only when marching from the cell along rayDirection and along its negation both
	 * reach a negative-valued cell before leaving the grid; positions are in cell units, rounded
	 * by adding 0.5 and truncating.
	 */
	private boolean checkGridPoint(int x, int y, int z, Vector3 rayDirection) {
		int  currentX=x, currentY=y, currentZ=z;
		MutableVector3 gridPos = new MutableVector3(x, y, z);
		boolean hitWall1 = false;
		while (currentX<dimensions.getX() && currentX >=0 && currentY<dimensions.getY() && currentY >=0 && currentZ<dimensions.getZ() && currentZ>=0 && !hitWall1) {
			gridPos.add(rayDirection);
			// Each cell is tested before stepping, so the first test is the start cell, which the
			// ray pass only passes in when its value is positive.
			int index = cellToIndex(currentX, currentY, currentZ);
			if(values[index] < 0) hitWall1 = true;

			currentX = (int)( gridPos.getX() + 0.5);
			currentY = (int)( gridPos.getY() + 0.5);
			currentZ = (int)( gridPos.getZ() + 0.5); 
		}
		if (!hitWall1) {
			return false;
		}

		gridPos = new MutableVector3(x, y, z);
		currentX = x; currentY = y; currentZ = z;
		boolean hitWall2 = false;
		while (currentX<dimensions.getX() && currentX >=0 && currentY<dimensions.getY() && currentY >=0 && currentZ<dimensions.getZ() && currentZ>=0 && !hitWall2) {
			gridPos.subtract(rayDirection);
			int index = cellToIndex(currentX, currentY, currentZ);
			if(values[index]<0) hitWall2 = true;

			currentX = (int)( gridPos.getX() + 0.5);
			currentY = (int)( gridPos.getY() + 0.5);
			currentZ = (int)( gridPos.getZ() + 0.5); 
		}
		if(!hitWall1 || !hitWall2) return false;

		return true;
	}
}
