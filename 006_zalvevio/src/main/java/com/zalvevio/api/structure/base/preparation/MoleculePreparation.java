package com.zalvevio.api.structure.base.preparation;

import com.zalvevio.api.structure.base.algorithms.secondarystructure.DSSPPredictor;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.Aromaticity;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.HybridizationType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Molecule.Category;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem.SecondaryStructureType;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.HydrogenBondUtils;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prepares imported molecules. Adds missing information etc.
 */
public final class MoleculePreparation {

	public enum ImportType {
		PDB,
		MOL2,
		SDF
	}

	/**
	 * This package-visible, mutable static affects all instances and every prepareRings call.
	 */
	static boolean checkHuckelAromaticity = false;

	/**
	 * The set is filled by markNonstandardResidues and never cleared, so an instance keeps atoms
	 * from any earlier call.
	 */
	private Set<Atom> nonstandardAtoms = new HashSet<>();
	private Molecule molecule;
	private boolean macroMolecule;

	private static final String DISCONNECTED_MOLECULE = "Disconnected molecule";
	
	private static final double THRESHOLD_ANGLE_5 = GeometryUtils.degreesToRadians(9.5);
	private static final double THRESHOLD_ANGLE_6 = GeometryUtils.degreesToRadians(12);
	// A ring is only considered planar if its planarity is at least the cosine of 10 degrees.
	private static final double PLANARITY_THRESHOLD = Math.cos(GeometryUtils.degreesToRadians(10));

	// A triple bond is found at 1.24 A, if "pure" carbon. A value of 1.26 is used here to identify posible triple bonds. The exact
	// value does not matter much since the bond is also tested for geometry.
	private static final double TRIPLE_BOND_THRESHOLD = 1.26;

	public MoleculePreparation() {
	}

	/**
	 * Updates the molecule object to make it more chemically consistent. Note that various checks and procedures are only performed for small molecules.
	 * @param type
	 * 		The type of molecule import.
	 * @param molecule
	 * 		The molecule to prepare.
	 * @param warnings
	 * 		The issue list to add any errors to.
	 */
	public void prepareFrom(ImportType type, Molecule molecule, IssueList warnings) {
		this.molecule = molecule;
		macroMolecule = molecule instanceof Protein || molecule instanceof NucleicAcid;

		markNonstandardResidues();
		prepareRings(molecule, warnings);

		// Gives terminal backbone N atoms 3 implicit hydrogens
		if (molecule instanceof Protein) {
			// This runs before assignHybridization so the SP3 set on the terminal N survives.
			// Later passes skip standard-residue atoms whose hybridization is already defined.
			fixTerminals((Protein) molecule);
		}

		boolean hasHydrogens = hasHydrogens();
		if (type == ImportType.PDB) {
			// This step needs macroMolecule and nonstandardAtoms from the two steps above. It must
			// come before assignHybridization and assignBondOrder, which turn the UNDEFINED bonds
			// set here into real orders.
			determineUncertainPDBBonds();
			// PDB input always takes the no-hydrogens path. Counts are not taken from explicit H
			// atoms, and createHydrogens runs even when the file already has hydrogens, as long as
			// there is more than one atom.
			hasHydrogens = false;
		}

		assignHybridization();
		if (hasHydrogens) {
			// Here we set the implicitHydrogenCount based on how many hydrogen
			// atoms the atom has. This is done before assignBondOrder
			// since we need this information in assignBondOrder.
			assignImplicitHydrogensFromExplicit();
		}

		assignBondOrder();

		// A single atom never gets hydrogens added.
		if (!hasHydrogens && molecule.getAtoms().size() > 1) {
			createHydrogens(warnings);
		}
		createSecondaryStructureIfMissing();

		checkForConnectedness(warnings);
		// This runs after bond orders are final, since charges come from bond order sums.
		detectFormalCharges(molecule);
		updateHydrogenBondingTypes(molecule);

		molecule.invalidate(true);

		// Cache implicit hydrogens
		molecule.updateImplicitHydrogens();

		ConsistencyChecker checker = new ConsistencyChecker(molecule);
		checker.check(warnings);
	}

	/**
	 * Sets hydrogen bonding types on all atoms.
	 * 
	 * @param molecule
	 *            Molecule to atoms of which hydrogenbondingtypes will be set.
	 */
	public static void updateHydrogenBondingTypes(Molecule molecule) {
		for (Atom a : molecule.getAtoms()) {
			HydrogenBondUtils.setHydrogenBondType(molecule, a);
		}
	}

	/**
	 * Tries to find atom (charged AND partially charged atoms!) which have a positive or a negative charge. At the moment it can only assign +-1 charges correctly.
	 * 
	 * @param molecule
	 *            Molecule to assign charges to. May contain hydrogens.
	 */
	public static void detectFormalCharges(Molecule molecule) {
		for (Atom a : molecule.getAtoms()) {
			// Atoms that already carry any charge, including the +1 from fixTerminals, are left as
			// they are.
			if (a.getPartialCharge() != 0) {
				continue;
			}
			int sum = molecule.getPureBondOrderSumCached(a);

			// N with bond order sum 4 gets +1 even when it has delocalized bonds. The checks after
			// the delocalization skip below do not apply to such atoms.
			if (a.getElement().isN()) {
				if (sum == 4) {
					a.setPartialCharge(1);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(a, "setCharges(), N with sum=4: Setting +1 charge");
					}
				}
			}
			if (molecule.hasDelocalizedBondsCached(a)) {
				continue;
			}

			if (a.getElement().isO()) {
				if (sum == 1) {
					a.setPartialCharge(-1);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(a, "setCharges(), O with sum=1: Setting -1 charge");
					}
					// Could be O minus SO3. However the disconnected SO3 will be
					// detected at the next step and the scanning direction should
					// ensure this test is not performed on S since this is charged
				} else if (sum == 3) {
					a.setPartialCharge(1);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(a, "setCharges(), O with sum=3: Setting +1 charge");
					}
				}
			} else if (a.getElement().isN()) {
				if (sum == 2) {
					a.setPartialCharge(-1);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(a, "setCharges(), N with sum=2: Setting -1 charge");
					}
					// Could be a N or a N- bonded to S- or O- (ie. ammoniumsulfinate)
					// ammoniumcarboxylic would have sum==3.
				}
			} else if (a.getElement().isS()) {
				if (sum == 1) {
					a.setPartialCharge(-1);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(a, "setCharges(), S with sum=1: Setting -1 charge");
					}
					// Could be S2- eg. Na2S ... Can this be found?
				}
			} else if (a.getElement().isP()) {
				if (sum == 4) {
					// Four neighbours with a sum of 4 means four single bonds.
					if (molecule.getNeighboursCached(a).size() == 4) {
						a.setPartialCharge(+1);
						if (Logger.isEnabledDebugData()) {
							Logger.addDebugData(a, "setCharges(), P with sum=4, nbs=4: Setting +1 charge");
						}
					}
				}
			}
		}
	}

	private void createHydrogens(IssueList warnings) {
		int hydrogensBefore = molecule.getHydrogenCount();
		assignImplicitHydrogens();
		List<Atom> newHydrogens = HydrogenAdder.prepare(molecule, warnings);
		int hydrogensAfter = molecule.getHydrogenCount();

		if (hydrogensAfter != hydrogensBefore) {
			// Added hydrogens are only reported when the molecule had some before. Hydrogens added
			// to a molecule with none are not reported.
			if (hydrogensBefore > 0) {
				String warning = String.format("Added missing hydrogens. Before: %s H's, after: %s H's.", hydrogensBefore, hydrogensAfter);
				MoleculeIssue issue = new MoleculeIssue("Hydrogen adder", warning).setMolecule(molecule);
				issue.addAtoms(newHydrogens);
				warnings.add(issue);
			}
		}
	}

	private void createSecondaryStructureIfMissing() {
		if (molecule instanceof Protein) {
			Protein p = (Protein) molecule;
			boolean hasSS = false;
			for (SecondaryStructureItem ssi : p.getSecondaryStructure()) {
				// MISSING_RESIDUES items do not count. A protein with no items, or only those,
				// gets a DSSP prediction.
				if (ssi.getType() != SecondaryStructureType.MISSING_RESIDUES) {
					hasSS = true;
				}
			}
			if (!hasSS) {
				// TODO only do if there are sufficient residues in the protein
				DSSPPredictor dssp = new DSSPPredictor(p);
				dssp.predict();
				// TODO What if it fails? 
			}
		}
	}

	private void markNonstandardResidues() {
		if (molecule instanceof Protein) {
			Protein p = (Protein) molecule;
			for (Chain c : p.getChains()) {
				for (Residue r : c.getResidues()) {
					if (r.isCustomType()) {
						nonstandardAtoms.addAll(r.getAtoms());
					}
				}
			}
		} else if (molecule instanceof NucleicAcid) {
			NucleicAcid na = (NucleicAcid) molecule;
			for (NucleicChain c : na.getChains()) {
				for (Nucleotide r : c.getNucleotides()) {
					if (r.isCustomType()) {
						nonstandardAtoms.addAll(r.getAtoms());
					}
				}
			}
		}
	}

	private boolean hasHydrogens() {
		for (Atom a : molecule.getAtoms()) {
			if (a.isH()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Prepares the rings by detecting their aromacity etc.
	 */
	public static void prepareRings(Molecule molecule, IssueList warnings) {
		// Ring detection and aromaticity run only for small molecules.
		boolean macroMolecule = molecule instanceof Protein || molecule instanceof NucleicAcid;
		if (!macroMolecule) {
			SssrDetector sssr = new SssrDetector(molecule);
			sssr.detectRings(warnings);
			detectAromaticRings(molecule);
		}
	}

	private void checkForConnectedness(IssueList warnings) {
		macroMolecule = molecule instanceof Protein || molecule instanceof NucleicAcid;
		if (!macroMolecule && !molecule.isConnected()) {
			warnings.add(new MoleculeIssue(DISCONNECTED_MOLECULE, "Atoms are not connected.").setMolecule(molecule));
		}
	}

	/**
	 * Sets single bonds to Undefined. For proteins only bonds of nonstandard residues are changed, and bonds to the backbone C and N are made delocalized.
	 */
	private void determineUncertainPDBBonds() {

		// For small molecules every single bond becomes UNDEFINED, so its order is derived again
		// from geometry. Double, triple and other types stay.
		if (!macroMolecule) {
			for (Bond b : molecule.getBonds()) {
				if (b.getBondType() == Bond.BondType.SINGLE) {
					b.setBondType(Bond.BondType.UNDEFINED);
				}
			}
			return;
		}

		if (molecule instanceof Protein) {
			Protein p = (Protein) molecule;
			for (Atom a : nonstandardAtoms) {
				Residue r = p.getResidueForAtomCached(a);
				for (Bond b : p.getBondsCached(a)) {
					if (b.getBondType() == Bond.BondType.SINGLE) {
						b.setBondType(Bond.BondType.UNDEFINED);
					}
					Atom a1 = b.getAtom1();
					Atom a2 = b.getAtom2();

					if (a1 == r.getBackboneC() && a2.getElement().isO() || a2 == r.getBackboneC() && a1.getElement().isO()) {
						b.setBondType(Bond.BondType.DELOCALIZED);
					}
					if (a1 == r.getBackboneC() && a2.getElement().isN() || a2 == r.getBackboneC() && a1.getElement().isN()) {
						b.setBondType(Bond.BondType.DELOCALIZED);
					} else if (a1 == r.getBackboneN() && a2 != r.getBackboneCA() || a2 == r.getBackboneN() && a1 != r.getBackboneCA()) {
						if (a2.getElement().isC() || a1.getElement().isC()) {
							b.setBondType(Bond.BondType.DELOCALIZED);
						}
					}
				}
			}
		}
	}

	/**
	 * Gives the nitrogen atoms in the N-term 3 implicit hydrogens.
	 * 
	 * @param p
	 *            The protein to fix terminal hydrogens for.
	 */
	private void fixTerminals(Protein p) {

		for (Chain c : p.getChains()) {
			for (Residue r : c.getResidues()) {
				Atom n = r.getBackboneN();
				if (n != null) {
					int hn = p.getHeavyNeighboursCountCached(n);
					// Only CA as heavy neighbour marks the N-terminal nitrogen. The count of 3
					// keeps assignImplicitHydrogens from recomputing it, and an existing charge is
					// kept.
					if (hn == 1) {
						if (Logger.isEnabledDebugData()) {
							Logger.addDebugData(n, "Terminal N");
						}
						n.setHybridization(HybridizationType.SP3);
						n.setImplicitHydrogenCount(3);
						if (n.getPartialCharge() == 0) {
							n.setPartialCharge(1);
						}
					}
				}

			}
		}
	}

	// Do actual update part (all rings must be marked before the actual update is done to prevent circular overwrite) (rings that are not aromatic are removed again after the update)
	private static void detectAromaticRings(Molecule molecule) {
		List<Ring> remove = new ArrayList<>();
		for (Ring r : molecule.getRings()) {
			if (isAromatic(molecule, r)) {
				r.setAromatic(true);
			} else {
				remove.add(r);
			}
		}
		for (Ring r : molecule.getRings()) {
			if (r.isAromatic()) {
				updateToAromatic(molecule, r);
			}
		}

		// Non-aromatic rings are removed only after both loops, so the ring list is not changed
		// while it is iterated.
		molecule.getRings().removeAll(remove);
	}

	private static double getMeanAngle(Molecule molecule, Ring c) {
		double meanAngle = 0;
		int count = c.getAtoms().size();
		if (count < 3) {
			return 0;
		}

		// Consecutive list entries are treated as ring neighbours, and the modulo wraps the last
		// triples, so a 6-ring gives six triples. Fewer than three atoms returns 0.
		for (int i = 0; i < count; i++) {
			Vector3 v1 = c.getAtoms().get(i).getPosition();
			Vector3 v2 = c.getAtoms().get((i + 1) % count).getPosition();
			Vector3 v3 = c.getAtoms().get((i + 2) % count).getPosition();
			meanAngle += GeometryUtils.getAngle(v1, v2, v3);
		}
		meanAngle /= count;
		return meanAngle;
	}

	private static boolean isAromatic(Molecule molecule, Ring r) {
		boolean isAromatic = false;
		// Only 5- and 6-membered rings can be aromatic. Their mean angle must be below 9.5 or 12
		// degrees, about 0.166 or 0.209 radians.
		if (r.is5Ring() || r.is6Ring()) {
			// This is the test used in medchem to detect aromacity (except that they use h atoms)
			double angle = getMeanAngle(molecule, r);
			if (r.is5Ring()) {
				if (angle < THRESHOLD_ANGLE_5) {
					isAromatic = true;
				}
			}
			if (r.is6Ring()) {
				if (angle < THRESHOLD_ANGLE_6) {
					isAromatic = true;
				}
			}
		}
		if (isAromatic) {
			/*
			 * If any atom in the ring is not planar, then it is not an aromatic ring. It thus fails the Huckle aromacity test. That it fails the MedChem angle test is not sufficient, though.
			 */
			for (Atom a : r.getAtoms()) {
				if (!molecule.isPlanar(a)) {
					isAromatic = false;
					break;
				}
			}

			if (isAromatic) {
				/*
				 * Instead of calculating <angle> around one atom and find if <angle< <threshold> we must make sure that the total ring is planar. If we have a hexagonic ring, then a total planarity of 35 degrees (for example) would meat that one corner could be floating away, but
				 * e.g. the three next corners could sharpen up, so that in total they seem planar. Testing more than the angle is required then.
				 * 
				 * The test below is simple. It will give the angle between the Z-axis and normal to a best fit plane. The axis of less variance is by definition the Z axis. We then find up to which angle such that the two atoms adjacent to the most distorted can be in the
				 * plane. Beyond that angle the atoms are not in the plane.
				 */
				List<Vector3> centers = new ArrayList<>();
				for (Atom a : r.getAtoms()) {
					centers.add(a.getPosition());
				}
				double planarity = GeometryUtils.getPlanarity(centers);
				// PLANARITY_THRESHOLD is cos 10 degrees, about 0.985. Lower values fail the ring.
				if (planarity < PLANARITY_THRESHOLD) {
					isAromatic = false;
				}
			}
		}

		// The Huckel check is off by default, and the static flag applies to every caller.
		if (isAromatic && checkHuckelAromaticity && !HuckelAromaticityTools.isHuckelAromatic(molecule, r)) {
			Logger.dev("[" + molecule.getDisplayName() + "] Ring failed Huckel check: " + r);
			isAromatic = false;
		}
		return isAromatic;
	}

	private static void updateToAromatic(Molecule molecule, Ring r) {
		r.setAromatic(true);
		List<Atom> as = r.getAtoms();
		for (Atom a : as) {
			a.setAromaticity(Aromaticity.AROMATIC);
		}
		List<Bond> ringBonds = new ArrayList<>();
		for (Atom a : as) {
			List<Bond> bonds = molecule.getBondsCached(a);
			for (Bond b : bonds) {
				// A bond between two ring atoms is found from both ends and listed twice. Setting
				// it twice gives the same result.
				if (b.getAtom1() == a && as.contains(b.getAtom2()) || b.getAtom2() == a && as.contains(b.getAtom1())) {
					ringBonds.add(b);
				}
			}
		}
		for (Bond bond : ringBonds) {
			bond.setBondType(Bond.BondType.AROMATIC);
			bond.getAtom1().setHybridization(HybridizationType.SP2);
			bond.getAtom2().setHybridization(HybridizationType.SP2);
		}
	}

	/**
	 * This returns true only for atoms of standard residues in a protein or nucleic acid.
	 * Small-molecule atoms and atoms of custom residues may always be changed.
	 */
	private boolean dontChange(Atom a) {
		if (!macroMolecule) {
			return false;
		}
		if (nonstandardAtoms.contains(a)) {
			return false;
		}
		return true;
	}

	private void setHybridizationBasedOnDoubleBond(Atom at) {
		if (at.isCNO() && at.getHybridization() == HybridizationType.UNDEFINED) {
			List<Bond> bonds = molecule.getBondsCached(at);
			// Exactly two bonds, both double, as at the centre of an allene or CO2, gives sp1. Any
			// other double-bonded C, N or O becomes sp2. Only UNDEFINED atoms are changed.
			if (bonds.size() == 2 && (bonds.get(0).getBondType() == Bond.BondType.DOUBLE) && (bonds.get(1).getBondType() == Bond.BondType.DOUBLE)) {
				at.setHybridization(HybridizationType.SP1);
			} else {
				at.setHybridization(HybridizationType.SP2);
			}
		} else if (at.getElement().isS()) {
			List<Bond> bonds = molecule.getBondsCached(at);
			if (bonds.size() == 1) {
				at.setHybridization(HybridizationType.SP2);
			}
		}
	}

	private void setHybridizationBasedOnTripleBond(Atom a) {
		if (a.isCNO() && a.getHybridization() == HybridizationType.UNDEFINED) {
			a.setHybridization(HybridizationType.SP1);
		}
	}

	/**
	 * Sets hybridization of all atoms, based on bonds and geometry.
	 */
	private void assignHybridization() {
		for (Bond b : molecule.getBonds()) {
			if (b.getBondType() == Bond.BondType.DOUBLE) {
				setHybridizationBasedOnDoubleBond(b.getAtom1());
				setHybridizationBasedOnDoubleBond(b.getAtom2());
			} else if (b.getBondType() == Bond.BondType.TRIPLE) {
				setHybridizationBasedOnTripleBond(b.getAtom1());
				setHybridizationBasedOnTripleBond(b.getAtom2());
			}
		}

		// Compute hybridizations based on angles
		for (int i = 0; i < molecule.getAtoms().size(); i++) {
			Atom center = molecule.getAtoms().get(i);
			if (center.getElement().isH()) {
				continue;
			}
			if (center.getHybridization() == HybridizationType.UNDEFINED) {
				if (center.getBasicType().aromaticity == Aromaticity.AROMATIC) {
					// Aromatic systems are always sp2
					center.setHybridization(HybridizationType.SP2);
				} else {
					List<Atom> nbs = molecule.getNeighboursCached(center);
					List<Vector3> v = new ArrayList<Vector3>(nbs.size());
					for (Atom a : nbs) {
						v.add(a.getPosition().subtractBy(center.getPosition()).normalized());
					}

					double cosAngle = 0.0d;
					int count = 0;
					for (int j = 0; j < v.size(); j++) {
						for (int k = j + 1; k < v.size(); k++) {
							cosAngle += v.get(j).dot(v.get(k));
							count++;
						}
					}

					// With fewer than two neighbours count is 0 and this gives NaN. The v.size() >
					// 1 check below then leaves the atom UNDEFINED.
					cosAngle = cosAngle / count;
					// cos155 is about -0.906 and cos115 about -0.423, compared against the mean
					// cosine over all neighbour pairs. A linear pair gives -1 (SP1), three
					// neighbours at 120 degrees give -0.5 (SP2), and a tetrahedron gives about
					// -0.333 (SP3). SP1 also needs exactly two neighbours.
					final double cos155 = Math.cos(GeometryUtils.degreesToRadians(155));
					final double cos115 = Math.cos(GeometryUtils.degreesToRadians(115));
					HybridizationType hybridization = HybridizationType.UNDEFINED;
					if (v.size() > 1) {
						if (cosAngle < cos155 && v.size() == 2) {
							hybridization = HybridizationType.SP1;
							if (Logger.isEnabledDebugData()) {
								Logger.addDebugData(center, String.format("Set to SP1 because of initial geometry"));
							}
						} else if (cosAngle < cos115) {
							hybridization = HybridizationType.SP2;
							if (Logger.isEnabledDebugData()) {
								Logger.addDebugData(center, String.format("Set to SP2 because of initial geometry: %.2f", GeometryUtils.radiansToDegrees(Math.acos(cosAngle))));
							}
						} else {
							hybridization = HybridizationType.SP3;
							if (Logger.isEnabledDebugData()) {
								Logger.addDebugData(center, String.format("Set to SP3 because of initial geometry: %.2f", GeometryUtils.radiansToDegrees(Math.acos(cosAngle))));
							}
						}
					}

					center.setHybridization(hybridization);
				}

			}
		}

		// Adjust hybridizations based on bonds
		for (int i = 0; i < molecule.getAtoms().size(); i++) {
			Atom center = molecule.getAtoms().get(i);
			// Atoms of standard residues keep any hybridization already set, which preserves the
			// SP3 that fixTerminals gives terminal nitrogens.
			if (dontChange(center) && center.getHybridization() != HybridizationType.UNDEFINED) {
				continue;
			}
			if (!center.isCNO() || center.getHybridization() == HybridizationType.SP3 || center.getHybridization() == HybridizationType.UNDEFINED) {
				continue; // The hybridization is already at it's lowest
			}

			// A heavy neighbour with atomic number above 8, fluorine included, leaves the atom's
			// hybridization as it is.
			if (hasExoticNeighbors(center)) {
				continue;
			}

			final EnumSet<HybridizationType> hyb = molecule.getHybridizationOfNeighbors(center);

			// If it has no conjugated neighbours, just use SP3:
			if (center.getHybridization() == HybridizationType.SP2 && !hyb.contains(HybridizationType.SP1) && !hyb.contains(HybridizationType.SP2) && !hyb.contains(HybridizationType.UNDEFINED)) {
				if (Logger.isEnabledDebugData()) {
					Logger.addDebugData(center, String.format("Downgraded SP2 to SP3"));
				}
				center.setHybridization(HybridizationType.SP3);
				continue;
			}

			if (!molecule.hasPlanarNeighbors(center)) {
				if (Logger.isEnabledDebugData()) {
					Logger.addDebugData(center, String.format("Downgraded to SP3 because of no non-planar neighbors"));
				}
				center.setHybridization(HybridizationType.SP3);
				continue;
			}
		}

		// Debug data
		for (int i = 0; i < molecule.getAtoms().size(); i++) {
			Atom center = molecule.getAtoms().get(i);
			if (Logger.isEnabledDebugData()) {
				Logger.addDebugData(center, molecule.isPlanar(center) ? "PLANAR" : "NON-PLANAR");
			}
		}
	}

	private boolean hasExoticNeighbors(Atom center) {
		for (Atom a : molecule.getHeavyNeighboursCached(center)) {
			if (a.getElement().getAtomNumber() > 8) {
				return true;
			}
		}
		return false;
	}

	private void assignBondOrder() {

		for (int i = 0; i < molecule.getBonds().size(); i++) {
			Bond bond = molecule.getBonds().get(i);

			Atom a1 = bond.getAtom1();
			Atom a2 = bond.getAtom2();

			if (a1.isH() || a2.isH()) {
				continue;
			}

			// A bond shorter than 1.26 A becomes triple only if both ends allow sp1. The later
			// passes keep SP1 on triple-bonded C, N and O.
			if (bond.length() < TRIPLE_BOND_THRESHOLD && bond.getBondType() == Bond.BondType.UNDEFINED) {
				if (molecule.isSP1Possible(a1) && molecule.isSP1Possible(a2)) {
					bond.setBondType(Bond.BondType.TRIPLE);
					a1.setHybridization(HybridizationType.SP1);
					a2.setHybridization(HybridizationType.SP1);
				}
			}

			// Any bond with an sp3 C, N or O end becomes single. For small molecules this also
			// replaces every non-aromatic type, including those read from the file. For
			// macromolecules only UNDEFINED bonds change.
			if ((a1.getHybridization() == HybridizationType.SP3 && a1.isCNO()) || (a2.getHybridization() == HybridizationType.SP3 && a2.isCNO())) {
				if (bond.getBondType() == Bond.BondType.UNDEFINED || !macroMolecule) {
					if (bond.getBondType() != Bond.BondType.AROMATIC) {
						// If it is undefined for non-macro molecules at this step
						// we set it to a single bond
						bond.setBondType(Bond.BondType.SINGLE);
					}
				}
			}
		}

		if (!macroMolecule) {
			// This runs after triple and sp3 single bonds are settled, and before the remaining
			// UNDEFINED bonds are resolved below.
			TemplatePreparation.prepareMolecule(molecule);
		}

		// Undefined bonds between planar, untwisted sp2 atoms become potential double bonds, the rest single bonds
		for (Bond b : molecule.getBonds()) {

			if (b.getBondType() != Bond.BondType.UNDEFINED) {
				continue;
			}
			Atom a1 = b.getAtom1();
			Atom a2 = b.getAtom2();

			// A bond from two planar atoms must take part in some resonance, for example making a bond from a ring to one of it's carbonyls, an amid etc.
			boolean planar = molecule.isPlanar(a1) && molecule.isPlanar(a2);

			// This could be replaced by a call to possibleBondOrderSum([a1,a2]) stored in the property cache.
			boolean breakingValency = false;
			double bo1 = molecule.getBondOrderSumCached(a1);
			double bo2 = molecule.getBondOrderSumCached(a2);

			// An atom whose bond order sum already reaches its valency cannot take a higher order,
			// so the bond stays single.
			if (bo1 >= a1.getElement().getValency(bo1) || bo2 >= a2.getElement().getValency(bo2)) {
				breakingValency = true;
			}
			if (Logger.isEnabledDebugData()) {
				Logger.addDebugData(a1, "Breaking valency: " + (bo1 >= a1.getElement().getValency(bo1)));
				Logger.addDebugData(a2, "Breaking valency: " + (bo2 >= a2.getElement().getValency(bo2)));
			}

			if ((!(a1.getHybridization() == HybridizationType.SP2 || a1.getHybridization() == HybridizationType.UNDEFINED) || !(a2.getHybridization() == HybridizationType.SP2 || a2.getHybridization() == HybridizationType.UNDEFINED)) || !planar || breakingValency) {
				b.setBondType(Bond.BondType.SINGLE);
			} else {
				int a1nbs = molecule.getHeavyNeighboursCached(a1).size();
				int a2nbs = molecule.getHeavyNeighboursCached(a2).size();
				boolean twisted = false;
				// An atom with only one heavy neighbour has no plane to compare, so its bonds are
				// never treated as twisted.
				if (a1nbs > 1 && a2nbs > 1) {
					// We do not set a bond unless the plane goes through its
					// neighbors
					final Vector3 n1 = molecule.getDelocalizedPlaneCached(a1);
					final Vector3 n2 = molecule.getDelocalizedPlaneCached(a2);
					twisted = Math.abs(ReadableVector3.dot(n1, n2)) < 0.9848; // 10
																				// degrees
																				// larger
					// deviation
					// gives a cosine below.
				}

				// Twisted bonds stay UNDEFINED and become SINGLE in the cleanup loop below.
				if (!twisted) {
					b.setBondType(Bond.BondType.POTENTIAL_DOUBLE);
				}
				String bond = "BX(" + a1.getIndex() + " - " + a2.getIndex() + ")";
				if (Logger.isEnabledDebugData()) {
					Logger.addDebugData(a1, bond + (twisted ? "Twisted" : "OK"));
					Logger.addDebugData(a2, bond + (twisted ? "Twisted" : "OK"));
				}
			}

		}

		// Select the doubly bonded atoms
		for (int i = 0; i < molecule.getAtoms().size(); i++) {
			Atom center = molecule.getAtoms().get(i);
			// Atoms are visited in list order, and each decision changes bond types that later
			// atoms see. A bond made DOUBLE here counts as non-single for its partner, so the
			// partner's lone potential double becomes single.
			if (center.getHybridization() == HybridizationType.SP2 && !dontChange(center)) {
				List<Bond> bonds = molecule.getBondsCached(center);
				int potentialDoubles = 0;
				int nonSingleBonds = 0;
				for (Bond b : bonds) {
					if (b.getBondType() == Bond.BondType.POTENTIAL_DOUBLE) {
						potentialDoubles++;
					} else if (b.getBondOrder() > 1) {
						nonSingleBonds++;
					}
				}
				if (Logger.isEnabledDebugData()) {
					Logger.addDebugData(center, "Potential Doubles: " + potentialDoubles + " Non singles: " + nonSingleBonds);
				}
				if (potentialDoubles == 0) {
					continue;
				}
				if (potentialDoubles == 1) {
					if (nonSingleBonds > 0) {
						for (Bond b : bonds) {
							if (b.getBondType() == Bond.BondType.POTENTIAL_DOUBLE) {
								b.setBondType(Bond.BondType.SINGLE);
							}
						}
					} else {
						for (Bond b : bonds) {
							if (b.getBondType() == Bond.BondType.POTENTIAL_DOUBLE) {
								b.setBondType(Bond.BondType.DOUBLE);
							}
						}
					}
				} else {
					// Candidates come from every bond of the atom, not only the potential doubles.
					// The neighbour with the highest electronegativity wins. Ties go to the
					// shortest bond, and on equal length the first listed bond is kept.
					double highestEN = 0;
					List<Bond> candidateBonds = new ArrayList<>();
					for (Bond b : bonds) {
						Atom other = b.bondedWith(center);
						double en = other.getElement().getElectroNegativity();
						if (en > highestEN) {
							highestEN = en;
							candidateBonds.clear();
						}
						if (en == highestEN) {
							candidateBonds.add(b);
						}
					}
					if (candidateBonds.size() == 1) {
						candidateBonds.get(0).setBondType(Bond.BondType.DOUBLE);
						if (Logger.isEnabledDebugData()) {
							Logger.addDebugData(center, "Setting double bond because of highest Electro Negativity");
						}
					} else {
						Bond chosen = candidateBonds.get(0);
						double minLength = chosen.length();
						for (Bond b : candidateBonds) {
							if (b.length() < minLength) {
								minLength = b.length();
								chosen = b;
							}
						}
						chosen.setBondType(Bond.BondType.DOUBLE);
						if (Logger.isEnabledDebugData()) {
							Logger.addDebugData(center, "Setting double bond because of closest distance");
						}
					}

					for (Bond b : bonds) {
						if (b.getBondType() == Bond.BondType.POTENTIAL_DOUBLE) {
							b.setBondType(Bond.BondType.SINGLE);
						}
					}

				}
			}
		}

		for (int i = 0; i < molecule.getBonds().size(); i++) {
			Bond bond = molecule.getBonds().get(i);
			// Any bond still UNDEFINED or POTENTIAL_DOUBLE, twisted ones included, ends up single.
			if (bond.getBondType() == Bond.BondType.UNDEFINED || bond.getBondType() == Bond.BondType.POTENTIAL_DOUBLE) {
				bond.setBondType(Bond.BondType.SINGLE);
			}
		}

		// Update the hybridization for all relevant atoms based on their bonds.
		// TODO: this should also include the sulphur atoms.
		for (int i = 0; i < molecule.getAtoms().size(); i++) {
			Atom center = molecule.getAtoms().get(i);
			if (center.isH() || (dontChange(center) && center.getHybridization() != HybridizationType.UNDEFINED)) {
				continue;
			}

			List<Bond> bonds = molecule.getBondsCached(center);
			boolean onlySingleBonds = true;
			boolean hasDoubleOrDeloc = false;
			boolean hasTripple = false;

			for (Bond b : bonds) {
				if (b.getBondType() != Bond.BondType.SINGLE) {
					onlySingleBonds = false;
				}
				if (b.getBondType() == Bond.BondType.DOUBLE || b.getBondType() == Bond.BondType.DELOCALIZED) {
					hasDoubleOrDeloc = true;
				}
				if (b.getBondType() == Bond.BondType.TRIPLE) {
					hasTripple = true;
				}
			}
			// An atom with no bonds counts as only single-bonded and becomes SP3. Aromatic bonds
			// match none of these branches, so aromatic atoms keep their SP2.
			if (onlySingleBonds) {
				if (center.getHybridization() != HybridizationType.SP3) {
					center.setHybridization(HybridizationType.SP3);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(center, String.format("Changed to SP3 because of bonding"));
					}
				}
			} else if (hasDoubleOrDeloc && center.isCNO()) {
				if (center.getHybridization() != HybridizationType.SP2 && center.getHybridization() != HybridizationType.SP1) {
					center.setHybridization(HybridizationType.SP2);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(center, String.format("Changed to SP2 because of bonding"));
					}
				}
			} else if (hasTripple && center.isCNO()) {
				if (center.getHybridization() != HybridizationType.SP1) {
					center.setHybridization(HybridizationType.SP1);
					if (Logger.isEnabledDebugData()) {
						Logger.addDebugData(center, String.format("Changed to SP1 because of bonding"));
					}
				}
			}
			if (center.getHybridization() == HybridizationType.UNDEFINED) {
				center.setHybridization(HybridizationType.SP3);
				if (Logger.isEnabledDebugData()) {
					Logger.addDebugData(center, String.format("Changed to SP3  because no other schemes applied."));
				}
			}
		}
	}

	/**
	 * Loops all molecule atoms and finds neighbour atoms that are hydrogen atoms and set the count.
	 */
	private void assignImplicitHydrogensFromExplicit() {
		for (Atom atom : molecule.getAtoms()) {
			if (atom.getElement() == Element.H) {
				// Every atom's count is overwritten, including the 3 set by fixTerminals.
				atom.setImplicitHydrogenCount(0);
			} else {
				int count = 0;
				for (Atom neighbor : molecule.getNeighboursCached(atom)) {
					if (neighbor.getElement() == Element.H) {
						count++;
					}
				}
				atom.setImplicitHydrogenCount(count);
			}
		}
	}

	/**
	 * Sets the IH count based on bonds and element type. This method loops all molecule atoms
	 * and registers how many implicit H the atom has, for atoms where it is not yet set.
	 */
	private void assignImplicitHydrogens() {
		if (molecule.getAtoms().size() == 1) {
			if (molecule.getCategory() == Category.WATER) {
				molecule.getAtoms().get(0).setImplicitHydrogenCount(2);
			} else {
				molecule.getAtoms().get(0).setImplicitHydrogenCount(0);
			}
		}
		for (Atom a : molecule.getAtoms()) {
			int h = a.getImplicitHydrogenCount();
			// -1 marks an unset count. Atoms set earlier, such as terminal nitrogens, are skipped.
			if (h == -1) {
				// The implicit hydrogen count has not been set yet.

				// Find the sum of bond order to see which number of hydrogens this makes:
				double bo = molecule.getHeavyBondOrderSumCached(a);
				// This rounds half up: a heavy bond order sum of 2.5 gives 3, and 2.4 gives 2.
				// Bonds to H are left out of the sum, so the result is the atom's total hydrogen
				// count.
				int boi = (int) (bo + 0.5);

				// Find how many to a full valency:
				int valency = a.getElement().getValency(boi);
				a.setImplicitHydrogenCount(valency - boi);

				// Aromatic sulfur with two heavy neighbours gets no hydrogen.
				if (a.getElement().isS() && a.getBasicType().aromaticity == Aromaticity.AROMATIC && molecule.getHeavyNeighboursCountCached(a) == 2) {
					a.setImplicitHydrogenCount(0);
				}
				if (Logger.isEnabledDebugData()) {
					Logger.addDebugData(a, String.format("assignImplicitHydrogens: IH: %s, Valency %s: Bond order: %s, Atom: %s", a.getImplicitHydrogenCount(), a.getElement().getCommonValency(), molecule.getHeavyBondOrderSumCached(a), a));
				}
			}
		}
	}
}
