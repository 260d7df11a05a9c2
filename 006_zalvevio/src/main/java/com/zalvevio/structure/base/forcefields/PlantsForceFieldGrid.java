/*
 * Precomputes, on a regular 3D grid, the PLP energy that a ligand probe atom of each polar class
 * would feel from a fixed set of target atoms, so scoring a pose needs only one lookup per ligand
 * atom. The constructor fills the grid once. For each heavy target atom it visits every cell in a
 * clamped cube around the atom and adds, for each probe class, the PLP term chosen by the target
 * type and that class. getGridEnergyAt then picks the layer for the ligand atom's type and
 * interpolates at its position. The atom list and type list are parallel and must have equal
 * length.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.grids.ForceFieldGrid;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.math.Vector3i;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.forcefields.AbstractPlants.PlantsAtomType;

import java.util.List;

import static com.zalvevio.structure.base.forcefields.AbstractPlants.buriedPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.hbondPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.metalPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.nonpolarPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.repulsivePLP;

class PlantsForceFieldGrid extends ForceFieldGrid {

	/**
	 * There is one layer per probe class, and a term's ordinal is its layer number. The count of
	 * constants is passed to the base grid as the number of terms, so adding a constant adds a
	 * layer.
	 */
	enum EnergyTerms {
		NonPolar, Donor, Acceptor, Both
	}

	/**
	 * Types of the target atoms, indexed like the atom list given to the constructor.
	 */
	private List<PlantsAtomType> atomTypes;

	public PlantsForceFieldGrid(BoundingBox bb, double cellSize, List<Atom> atoms, List<PlantsAtomType> atomTypes, Activity activity) {
		super(bb, cellSize, atoms, EnergyTerms.values().length);
		this.atomTypes = atomTypes;
		assert atoms.size() == atomTypes.size();
		initializeGrid(atoms, activity);
	}

	/**
	 * Only the four polar classes have a layer, so METAL or any other type logs a warning and
	 * contributes 0.
	 */
	public double getGridEnergyAt(Atom atom, PlantsAtomType type) {
		double energy = 0;
		if (type == PlantsAtomType.ACCEPTOR) {
			energy = getInterpolatedValueAt(atom.getPosition(), EnergyTerms.Acceptor.ordinal());
		} else if (type == PlantsAtomType.DONOR) {
			energy = getInterpolatedValueAt(atom.getPosition(), EnergyTerms.Donor.ordinal());
		} else if (type == PlantsAtomType.BOTH) {
			energy = getInterpolatedValueAt(atom.getPosition(), EnergyTerms.Both.ordinal());
		} else if (type == PlantsAtomType.NON_POLAR) {
			energy = getInterpolatedValueAt(atom.getPosition(), EnergyTerms.NonPolar.ordinal());
		} else {
			Logger.warn("Unassigned atom type found. Plants atom type: " + type);
		}
		return energy;
	}

	private void initializeGrid(List<Atom> atoms, Activity activity) {
		// this is the cutoff
		double radius = 6.2;
		int numberOfAtoms = atoms.size();
		// Progress is reported about every 5%: with 1000 atoms the interval is 50, and i = 50
		// reports 0.05. With fewer than 20 atoms the interval is 0, so only the final value of 1
		// is reported.
		int updateInterval = numberOfAtoms / 20;
		for (int i = 0; i < atoms.size(); i++) {
			// Stopping returns with the grid only partly filled and without setting progress to 1.
			if (activity.shouldStop()) {
				return;
			}
			if (atoms.get(i).getElement().isHeavy()) {
				Vector3 position = atoms.get(i).getPosition();
				// The cube's corners are turned into cell indices clamped to the grid, so an atom
				// near or beyond the edge updates only cells that exist.
				Vector3i from = positionToCellClamped(position.subtractBy(new Vector3(radius, radius, radius)), false);
				Vector3i to = positionToCellClamped(position.addBy(new Vector3(radius, radius, radius)), true);
				if (updateInterval > 0 && i % updateInterval == 0 && i > 0) {
					activity.setProgress(i / (double)numberOfAtoms);
				}
				for (int x = from.getX(); x <= to.getX(); x++)
					for (int y = from.getY(); y <= to.getY(); y++)
						for (int z = from.getZ(); z <= to.getZ(); z++) {
							calcEntry(x, y, z, atoms.get(i), atomTypes.get(i));
						}
			}
		}
		activity.setProgress(1);
	}

	private void calcEntry(int x, int y, int z, Atom atom, PlantsAtomType type) {
		Vector3 p = getPositionOfIndex(x, y, z);
		int index = cellToIndex(x, y, z);
		// values is addressed as consecutive layers of dimX·dimY·dimZ cells, and the entry for
		// term t at a cell is cellIndex + t·layerOffset. NonPolar has ordinal 0, so its layer
		// starts at offset 0.
		int layerOffset = dimensions.getX() * dimensions.getY() * dimensions.getZ();
		Vector3 atomPos = atom.getPosition();
		// The PLP functions take the squared distance, which saves a square root per cell.
		double distanceSquared = atomPos.subtractBy(p).sqrLength();

		int donorIndex = EnergyTerms.Donor.ordinal();
		int acceptorIndex = EnergyTerms.Acceptor.ordinal();
		int bothIndex = EnergyTerms.Both.ordinal();
		int nonPolarIndex = EnergyTerms.NonPolar.ordinal();

		// Each branch adds, for every probe class, the term for this target type paired with that
		// probe. Like polar pairs repel, complementary ones use the hydrogen-bond term,
		// polar–nonpolar pairs use the buried term, and nonpolar pairs use the nonpolar term. For
		// example, a target acceptor adds hbondPLP to the Donor and Both layers and repulsivePLP
		// to the Acceptor layer.
		if (type == PlantsAtomType.DONOR) {
			values[index + donorIndex * layerOffset] += repulsivePLP(distanceSquared);
			values[index + acceptorIndex * layerOffset] += hbondPLP(distanceSquared);
			values[index + bothIndex * layerOffset] += hbondPLP(distanceSquared);
			values[index + nonPolarIndex] += buriedPLP(distanceSquared);
		} else if (type == PlantsAtomType.ACCEPTOR) {
			values[index + donorIndex * layerOffset] += hbondPLP(distanceSquared);
			values[index + acceptorIndex * layerOffset] += repulsivePLP(distanceSquared);
			values[index + bothIndex * layerOffset] += hbondPLP(distanceSquared);
			values[index + nonPolarIndex] += buriedPLP(distanceSquared);
		} else if (type == PlantsAtomType.BOTH) {
			values[index + donorIndex * layerOffset] += hbondPLP(distanceSquared);
			values[index + acceptorIndex * layerOffset] += hbondPLP(distanceSquared);
			values[index + bothIndex * layerOffset] += hbondPLP(distanceSquared);
			values[index + nonPolarIndex] += buriedPLP(distanceSquared);
		} else if (type == PlantsAtomType.NON_POLAR) {
			values[index + donorIndex * layerOffset] += buriedPLP(distanceSquared);
			values[index + acceptorIndex * layerOffset] += buriedPLP(distanceSquared);
			values[index + bothIndex * layerOffset] += buriedPLP(distanceSquared);
			values[index + nonPolarIndex] += nonpolarPLP(distanceSquared);
		} else if (type == PlantsAtomType.METAL) {
			values[index + donorIndex * layerOffset] += repulsivePLP(distanceSquared);
			values[index + acceptorIndex * layerOffset] += metalPLP(distanceSquared);
			values[index + bothIndex * layerOffset] += metalPLP(distanceSquared);
			values[index + nonPolarIndex] += buriedPLP(distanceSquared);
		} else {
			Logger.warn("Plants ForceField Grid.calcEntry. Unknown/unsupported atom type found!");
		}
	}
}
