/*
 * Builds a grid-based PLP scoring function for docking. It gathers every heavy atom of the target
 * chains, nucleic acids, waters and cofactors together with a PLANTS atom type, then precomputes a
 * PlantsForceFieldGrid over the box around the docking volume. A pose scores the sum of grid
 * lookups for its heavy atoms, plus a binding penalty, an intramolecular clash term and half the
 * torsional term. If the grid cannot be allocated the object stays uninitialized, and calcScore
 * relies on an assertion to catch use of it.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.ProteinChain;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.forcefields.ForceFieldTermDescriptor;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PlantsGrid extends AbstractPlants {

	/**
	 * Shared by calcScore and getNamesOfForceFieldTerms, so the reported term name matches the
	 * advertised one.
	 */
	private static final String TARGET_LIGAND_SCORE = "Target-ligand interaction score";
	private boolean initialized = false;
	private final boolean outputDebug = false;
	private PlantsForceFieldGrid grid = null;

	private final double resolution;

	/**
	 * resolution is assigned before initialize() because the grid is built from it inside the
	 * constructor.
	 */
	public PlantsGrid(Activity activity, BindingSiteSetup dockingSetup, double resolution) {
		super(activity, dockingSetup);
		this.resolution = resolution;
		initialize();
	}

	private void initialize() {
		assert !(initialized);
	
		// targetAtoms and targetAtomTypes are filled in lockstep so that index i of each refers to
		// the same atom. The grid pairs them by that index.
		for (ProteinChain pc : dockingSetup.getTargetProteinChains()) {
			Protein p = pc.getProtein();
			for (Atom a : pc.getChain().getAtomsCached()) {
				if (a.getElement().isHeavy()) {
					targetAtoms.add(a);
					PlantsAtomType atomType = getPlantsAtomType(p, a);
					targetAtomTypes.add(atomType);
				}
			}
		}

		for (Molecule na : dockingSetup.getTargetNucleicAcids()) {
			for (Atom a : na.getAtoms()) {
				if (a.getElement().isHeavy()) {
					targetAtoms.add(a);
					PlantsAtomType atomType = getPlantsAtomType(na, a);
					targetAtomTypes.add(atomType);
				}
			}
		}

		// Every heavy water atom is typed BOTH, able to donate and accept, without calling
		// getPlantsAtomType.
		for (Molecule w : dockingSetup.getTargetWatermolecules()) {
			for (Atom a : w.getAtoms()) {
				if (a.getElement().isHeavy()) {
					targetAtoms.add(a);
					PlantsAtomType atomType = PlantsAtomType.BOTH;
					targetAtomTypes.add(atomType);
				}
			}
		}

		for (Molecule c : dockingSetup.getTargetCofactors()) {
			for (Atom a : c.getAtoms()) {
				if (a.getElement().isHeavy()) {
					targetAtoms.add(a);
					PlantsAtomType atomType = getPlantsAtomType(c, a);
					targetAtomTypes.add(atomType);
				}
			}
		}

		Vector3 center = dockingSetup.getDockingVolume().getCenter();
		double radius = dockingSetup.getDockingVolume().getRadius();
		// The grid spans the box built from the docking volume's center and radius, with
		// resolution as its cell size.
		BoundingBox boundingBox = BoundingBox.create(center, radius);

		try {
			grid = new PlantsForceFieldGrid(boundingBox, resolution, targetAtoms, targetAtomTypes, activity);
		} catch (OutOfMemoryError error) {
			Logger.clcWarn("Not enough memory to create force field grid.");
			return;
		} catch (NegativeArraySizeException exception) {
			Logger.clcWarn("Not enough memory to create force field grid.");
			return;
		}
		initialized = true;
	}

	@Override
	public double calcScore(ForceFieldCachedInfo info, Ligand ligand) {
		// A null term list means no per-term breakdown is collected.
		return calcScore(info, ligand, (List<ForceFieldTermDescriptor>)null);
	}
	@Override
	public double calcScore(ForceFieldCachedInfo info, Ligand ligand,
			List<ForceFieldTermDescriptor> forceFieldTerms) {
		assert initialized;

		// info must be a PlantsCachedInfo, or the cast throws ClassCastException.
		PlantsCachedInfo plantsInfo = (PlantsCachedInfo)info;
		double ePLP = evaluateGridEnergy(plantsInfo, ligand);
		// The term list receives the target–ligand score first and the conformation penalty
		// second. The binding penalty enters the total but is not listed. For example, ePLP -40,
		// clash 2, raw torsion 4 (weighted 2) and binding penalty 1 give a score of -35, while the
		// listed terms are -40 and 4.
		if (forceFieldTerms != null) {
			forceFieldTerms.add(new ForceFieldTermDescriptor(TARGET_LIGAND_SCORE, ePLP));
		}
		double eNonGrid = evaluateNonGridEnergy(plantsInfo, ligand, forceFieldTerms);
		return ePLP + eNonGrid;
	}

	@Override
	public String getDisplayName() {
		return "PLANTS-PLP-GRID";
	}
	
	@Override
	public List<String> getNamesOfForceFieldTerms() {
		List<String> terms = new ArrayList<String>();
		terms.add(TARGET_LIGAND_SCORE);
		terms.add("Ligand conformation penalty");
		return terms;
	}

	private double evaluateGridEnergy(PlantsCachedInfo plantsInfo, Ligand ligand) {
		double energy = 0;
		// The cached types are read at the same index i as getAtoms(). The type list must
		// therefore align with all atoms, hydrogens included, even though only heavy atoms are
		// scored.
		for (int i = 0; i < ligand.getAtoms().size(); i++) {
			Atom a = ligand.getAtoms().get(i);
			if (a.getElement().isHeavy()) {
				energy += grid.getGridEnergyAt(a, plantsInfo.getLigandAtomTypes().get(i));	
			}				
		}
		return energy;
	}

	private double evaluateNonGridEnergy(PlantsCachedInfo plantsInfo, Ligand ligand, List<ForceFieldTermDescriptor> forceFieldTerms) {
		double nonGridEnergy = 0;

		// bindingscore
		// input bindingsite score
		double bindingPenalty = 0;
		// The flag selects either the site penalty around the ligand's center index plus an
		// outside-grid penalty, or a single binding penalty.
		if (useOriginalPlantsSetup) {
			bindingPenalty += calcBindingSitePenalty(ligand, plantsInfo.getLigandCenterIndex());
			bindingPenalty += calcOutsideGridPenalty(ligand);
		} else {
			bindingPenalty += calcBindingPenalty(ligand);
		}

		double fClash = calcLigandClashPotential(ligand, plantsInfo.getClashInfo());
		// The torsional potential enters at half weight, both in the score and in the reported
		// conformation penalty.
		double fTors = 0.5 * calcLigandTorsionalPotential(ligand, plantsInfo.getTriposTorsionInfo());
		nonGridEnergy = fClash + fTors + bindingPenalty;
		double sum = fTors + fClash;
		if (forceFieldTerms != null) {
			forceFieldTerms.add(new ForceFieldTermDescriptor("Ligand conformation penalty", sum));
		}
		return nonGridEnergy;
	}
}
