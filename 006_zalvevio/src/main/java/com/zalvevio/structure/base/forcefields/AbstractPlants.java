/*
 * Scores docking poses in the PLANTS style. Subclasses supply calcScore and getDisplayName, and
 * this class supplies the building blocks. These are piecewise linear pair potentials (plp, rep)
 * with one parameter set per interaction kind, and ligand-internal clash and torsion sums over
 * precomputed index lists. It also supplies penalties for leaving the docking sphere of the
 * BindingSiteSetup, and rule-based atom typing used to pick interactions. All distance-based
 * helpers take squared distances, so callers can skip square roots for far pairs.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractPlants extends ForceField {

	public static final String DOCKING_SCORE = "Score";

	public static final String FLEXIBLE_BONDS = "Flexible bonds";
	public static final String HYDROGEN_BOND_SCORE = "Hydrogen bond score";
	public static final String METAL_INTERACTION_SCORE = "Metal interaction score";
	public static final String STERIC_INTERACTION_SCORE = "Steric interaction score";
	public static final String LIGAND_CONFORMATION_PENALTY = "Ligand conformation penalty";

	/**
	 * Unmodifiable list of the four energy term names only; DOCKING_SCORE and FLEXIBLE_BONDS are
	 * kept out of it.
	 */
	public static final List<String> FORCE_FIELD_TERMS = Collections.unmodifiableList(Arrays.asList(HYDROGEN_BOND_SCORE,
			METAL_INTERACTION_SCORE, STERIC_INTERACTION_SCORE, LIGAND_CONFORMATION_PENALTY));

	protected enum ClashClass {
		CLASS1, CLASS2, CLASS3, CLASS12
	}

	/**
	 * Each type carries an index; the five heavy-atom types use 0 to 4, while HYDROGEN carries -1,
	 * outside that range.
	 */
	public static enum PlantsAtomType {
		DONOR(0),
		ACCEPTOR(1),
		BOTH(2),
		NON_POLAR(3),
		METAL(4),
		HYDROGEN(-1)
		;

		private int index;

		private PlantsAtomType(int index) {
			this.index = index;
		}

		int getIndex() {
			return index;
		}
	}

	// Interaction weights
	static final double PLANTS_W_PLP_HBOND = -2.0;
	static final double PLANTS_W_PLP_METAL = -4.0;
	static final double PLANTS_W_PLP_BURIED = -0.05;
	static final double PLANTS_W_PLP_NONPOLAR = -0.4;
	static final double PLANTS_W_PLP_REPULSIVE = 0.50;

	// Potential parameters; see plp() and rep() for their meaning
	static final double PLANTS_HBOND_A = 2.3; // distance where the well starts
	static final double PLANTS_METAL_A = 1.4;
	static final double PLANTS_BURIED_A = 3.4;
	static final double PLANTS_NONPOLAR_A = 3.4;
	static final double PLANTS_REPULSIVE_A = 3.2;

	static final double PLANTS_HBOND_B = 2.6; // distance where the well bottom starts
	static final double PLANTS_METAL_B = 2.2;
	static final double PLANTS_BURIED_B = 3.6;
	static final double PLANTS_NONPOLAR_B = 3.6;
	static final double PLANTS_REPULSIVE_B = 5.0;	// cutoff distance of the repulsive term

	static final double PLANTS_HBOND_C = 3.1; // distance where the well bottom ends
	static final double PLANTS_METAL_C = 2.6;
	static final double PLANTS_BURIED_C = 4.5;
	static final double PLANTS_NONPOLAR_C = 4.5;
	/**
	 * For the repulsive term, C is the energy reached at distance A, and it falls linearly to zero
	 * at B; see rep().
	 */
	static final double PLANTS_REPULSIVE_C = 0.05;

	static final double PLANTS_HBOND_D = 3.4; // cutoff distance
	static final double PLANTS_METAL_D = 2.8;
	static final double PLANTS_BURIED_D = 5.5;
	static final double PLANTS_NONPOLAR_D = 5.5;
	static final double PLANTS_REPULSIVE_D = 10.0;	// repulsive energy at zero distance

	/**
	 * Each well depth equals the PLANTS_W_PLP_* weight of the same kind, e.g. -2.0 for hydrogen
	 * bonds.
	 */
	static final double PLANTS_HBOND_E = -2.0; // energy at the well bottom
	static final double PLANTS_METAL_E = -4.0;
	static final double PLANTS_BURIED_E = -0.05;
	static final double PLANTS_NONPOLAR_E = -0.4;

	static final double PLANTS_HBOND_F = 20.0; // energy at zero distance
	static final double PLANTS_METAL_F = 20.0;
	static final double PLANTS_BURIED_F = 20.0;
	static final double PLANTS_NONPOLAR_F = 20.0;

	protected boolean useOriginalPlantsSetup = false;

	protected Activity activity;

	protected List<Atom> targetAtoms = new ArrayList<>();
	protected List<PlantsAtomType> targetAtomTypes = new ArrayList<>();

	/**
	 * Falls back to NullActivity so activity is non-null even when none is given.
	 */
	public AbstractPlants() {
		this.activity = NullActivity.INSTANCE;
	}

	public AbstractPlants(Activity activity, BindingSiteSetup dockingSetup) {
		this.activity = activity;
		this.dockingSetup = dockingSetup;
	}

	@Override
	public abstract double calcScore(ForceFieldCachedInfo cachedInfo, Ligand results);

	@Override
	public ForceFieldCachedInfo createLigandInfo(Ligand ligand) {
		// Each call builds a fresh PlantsCachedInfo and fills it from the given ligand before
		// returning it.
		PlantsCachedInfo info = new PlantsCachedInfo();
		info.createLigandInfo(ligand);
		return info;
	}

	@Override
	public abstract String getDisplayName();

	// Piecewise linear potential
	static double plp(double rSquared, double a, double b, double c, double d, double e, double f) {
		// The squared cutoff is tested first so far pairs skip the square root. The curve runs
		// from f at r=0 down to 0 at a, down to e at b, stays flat at e until c, then rises to 0
		// at d. With the hbond parameters and r=2.45 (rSquared 6.0025) it gives -2.0*0.15/0.3 =
		// -1.0.
		if (rSquared > d*d)
			return 0.0;
		double r = Math.sqrt(rSquared);
		if (r < a)
			return f * (a-r) / a;
		else if (r < b)
			return e * (r-a) / (b - a);
		else if (r < c)
			return e;
		else if (r <= d)
			return e * (d - r) / (d - c);
		else
			return 0.0;
	}

	/**
	 * Linear from d at r=0 to c at r=a, then linear from c to 0 at b, and zero beyond b. With the
	 * repulsive constants, r=1.6 gives 1.6*(0.05-10)/3.2+10 = 5.025 and r=4.1 gives 0.025.
	 */
	static double rep(double rSquared, double a, double b, double c, double d) {
		if (rSquared > b*b)
			return 0.0;
		double r = Math.sqrt(rSquared);
		if (r < a)
			return (r * (c - d)) / a + d;
		else if (a <= r && r <= b)
			return (-c * (r-a)) / (b - a) + c;
		else
			return 0.0;
	}

	/**
	 * These wrappers fix one parameter set each and, like plp and rep, expect a squared distance.
	 */
	static double repulsivePLP(double distanceSquared) {
		return rep(distanceSquared,PLANTS_REPULSIVE_A,
				PLANTS_REPULSIVE_B, PLANTS_REPULSIVE_C, PLANTS_REPULSIVE_D);
	}

	static double hbondPLP(double distanceSquared) {
		return plp(distanceSquared,PLANTS_HBOND_A,PLANTS_HBOND_B, PLANTS_HBOND_C, PLANTS_HBOND_D, PLANTS_HBOND_E, PLANTS_HBOND_F);
	}

	static double buriedPLP(double distanceSquared) {
		return plp(distanceSquared, PLANTS_BURIED_A,PLANTS_BURIED_B, PLANTS_BURIED_C, PLANTS_BURIED_D, PLANTS_BURIED_E, PLANTS_BURIED_F);
	}

	static double nonpolarPLP(double distanceSquared) {
		return plp(distanceSquared,PLANTS_NONPOLAR_A,PLANTS_NONPOLAR_B, PLANTS_NONPOLAR_C, PLANTS_NONPOLAR_D, PLANTS_NONPOLAR_E, PLANTS_NONPOLAR_F);
	}

	static double metalPLP(double distanceSquared) {
		return plp(distanceSquared, PLANTS_METAL_A, PLANTS_METAL_B, PLANTS_METAL_C, PLANTS_METAL_D,PLANTS_METAL_E, PLANTS_METAL_F);
	}

	/**
	 * Only the atom at ligandCenterIndex is tested. For example, radius 10 and distance 12 give
	 * 144-100 = 44, and a distance up to the radius gives 0. Without a docking volume it logs a
	 * warning and returns 0.
	 */
	double calcBindingSitePenalty(Ligand ligand, int ligandCenterIndex) {
		// Penalty r^2 - r0^2 when the given ligand atom lies outside the docking sphere
		if (dockingSetup.getDockingVolume() == null) {
			Logger.warn("Plants: Cannot calculate binding site penalty. No 'Working Volume' is specified in project!");
			return 0.0;
		}
		Vector3 center = dockingSetup.getDockingVolume().getCenter();
		double radius = dockingSetup.getDockingVolume().getRadius();

		Vector3 ligandCenter = ligand.getAtoms().get(ligandCenterIndex).getPosition();

		double r = (ligandCenter.subtractBy(center)).length();
		double cSite = 0.0;
		if (r > radius)
			cSite = r*r - radius*radius;

		return cSite;
	}

	/**
	 * All-or-nothing: returns 10000 once any atom, hydrogens included, lies strictly outside the
	 * sphere, and 0 otherwise, also for a ligand with no atoms.
	 */
	double calcBindingPenalty(Ligand ligand) {
		if (dockingSetup.getDockingVolume() == null) {
			Logger.warn("Plants: Cannot calculate binding site penalty. No 'Docking Volume' is specified in Binding Site Setup");
			return 0.0;
		}
		// Holds the radius until squared on the next line, so the loop compares squared lengths
		// without square roots.
		double radiusSqr = dockingSetup.getDockingVolume().getRadius();
		radiusSqr *= radiusSqr;
		Vector3 center = dockingSetup.getDockingVolume().getCenter();
		boolean outsideGrid = false;
		double dist = 0.0;
		for(Atom a : ligand.getAtoms()) {
			dist = a.getPosition().subtractBy(center).sqrLength();

			if (dist > radiusSqr) {
				outsideGrid = true;
				break;
			}

		}
		if (outsideGrid) {
			return 10000;
		} else {
			return 0;
		}
	}

	/**
	 * Adds 50 per heavy atom strictly beyond the radius, so three such atoms give 150; hydrogens
	 * are never counted. The result grows with how many atoms leave, not how far.
	 */
	double calcOutsideGridPenalty(Ligand ligand) {
		if (dockingSetup.getDockingVolume() == null) {
			Logger.warn("Plants: Cannot calculate outside grid penalty. No 'Docking Volume' is specified in Binding Site Setup");
			return 0.0;
		}
		double outsidePenalty = 0.0;
		double dist=0;
		Vector3 gridCenter = dockingSetup.getDockingVolume().getCenter();
		double gridRadius = dockingSetup.getDockingVolume().getRadius();
		for (Atom a : ligand.getAtoms()) {
			if (a.getElement().isH())	continue;

			dist = (a.getPosition().subtractBy(gridCenter)).length();
			if(dist > gridRadius){
				outsidePenalty += 50;
			}
		}
		boolean showDebugInfo = false;

	return outsidePenalty;
}

	/**
	 * Linear clash penalty on squared distances: 50 at zero separation, falling to 0 at and beyond
	 * the clash distance. For example, rClashSquared 9 and rSquared 4.5 give 50*4.5/9 = 25.
	 */
	private static double fDist(double rSquared, double rClashSquared) {
		if (rSquared > rClashSquared)
			return 0.0;
		else
			return 50.0 * (rClashSquared - rSquared) / rClashSquared;
	}


	/**
	 * One precomputed ligand atom pair, as indices into ligand.getAtoms(), with the squared
	 * distance below which fDist penalises it.
	 */
	static class ClashInfo {
		public final int atomIndex1;
		public final int atomIndex2;
		public final double rClashSquared;

		public ClashInfo(int atomIndex1, int atomIndex2, double rClashSquared) {
			this.atomIndex1 = atomIndex1;
			this.atomIndex2 = atomIndex2;
			this.rClashSquared = rClashSquared;
		}
	}

	/**
	 * Sums fDist over the listed pairs only; an empty list gives 0, and each index must be valid
	 * for the ligand's atom list.
	 */
	static double calcLigandClashPotential(Ligand ligand, List<ClashInfo> clashInfo) {
		// Sterical interaction
		double clashEnergy = 0.0;
		boolean debugInfo = false;
		for (ClashInfo ci : clashInfo) {
			double distanceSquared = ligand.getAtoms().get(ci.atomIndex1).getPosition().subtractBy(ligand.getAtoms().get(ci.atomIndex2).getPosition()).sqrLength();
			clashEnergy += fDist(distanceSquared,ci.rClashSquared);
		}
		return clashEnergy;
	}

	/**
	 * Four atom indices defining a torsion, plus a force constant k and a signed s: the magnitude
	 * of s is the periodicity and its sign sets the phase.
	 */
	static class TriposTorsionInfo {
		public final int atomIndex1;
		public final int atomIndex2;
		public final int atomIndex3;
		public final int atomIndex4;
		public final double k;
		public final int s;

		public TriposTorsionInfo(int atomIndex1, int atomIndex2, int atomIndex3, int atomIndex4, double k, int s) {
			this.atomIndex1 = atomIndex1;
			this.atomIndex2 = atomIndex2;
			this.atomIndex3 = atomIndex3;
			this.atomIndex4 = atomIndex4;
			this.k = k;
			this.s = s;
		}
	}

	static double calcLigandTorsionalPotential(Ligand ligand, List<TriposTorsionInfo> triposTorsionInfo) {
		// Torsional interaction
		double eTorsion = 0.0;
		for (TriposTorsionInfo ti : triposTorsionInfo) {
			double angle = ligand.getTorsionAngle(ti.atomIndex1, ti.atomIndex2, ti.atomIndex3, ti.atomIndex4);
			// With k=1 and angle 0, s=3 gives 2 and s=-3 gives 0; s=0 zeroes the cosine term and
			// leaves k.
			double e = ti.k * (1 + Math.signum(ti.s) * Math.cos(Math.abs(ti.s) * (angle)));

			eTorsion += e;
		}
		return eTorsion;
	}

	static class ClashNodeInfo {
		public final int atomIndex;
		public final int flexibleTorsions;
		public final int prevAtomIndex;

		public ClashNodeInfo(int atomIndex, int flexibleTorsions, int prevAtomIndex) {
			this.atomIndex = atomIndex;
			this.flexibleTorsions = flexibleTorsions;
			this.prevAtomIndex = prevAtomIndex;
		}
	}

	/**
	 * Calculates the PLANTS atom type of an atom in a molecule (typically Ligand or Receptor).
	 * <ul>
	 * <li>donor: N with implicit hydrogens and no lone pairs</li>
	 * <li>acceptor: O/N without implicit hydrogens and with one or two heavy neighbours</li>
	 * <li>donor/acceptor: O/N with implicit hydrogens</li>
	 * <li>metal: metal elements, except in ligands and poses</li>
	 * <li>hydrogen: hydrogen atoms</li>
	 * <li>non-polar: all others, including ester oxygens</li>
	 * </ul>
	 *
	 * @param molecule the molecule containing the atom
	 * @param atom the atom to type
	 * @return the atom type
	 */
	public static PlantsAtomType getPlantsAtomType(Molecule molecule, Atom atom) {
		PlantsAtomType type;

		// The heavy-neighbour count is all neighbours minus hydrogen neighbours; it drives the
		// acceptor test and the ester check below.
		List<Atom> neighbours = molecule.getNeighboursCached(atom);
		int heavyNeighbors = neighbours.size();
		for (Atom n : neighbours) {
			if (n.getElement().isH()) {
				heavyNeighbors--;
			}
		}

		// The first matching branch wins. An N with implicit hydrogens but lone pairs falls
		// through to BOTH. An O or N with no implicit hydrogens and zero or three or more heavy
		// neighbours ends up NON_POLAR.
		if (atom.getElement().isN() && atom.getImplicitHydrogenCount() > 0 && AtomUtils.getNumberOfLonePairs(molecule, atom) == 0) {
			type = PlantsAtomType.DONOR;
		} else if ((atom.getElement().isO() || atom.getElement().isN()) && atom.getImplicitHydrogenCount() == 0
				&& (heavyNeighbors == 1 || heavyNeighbors == 2)) {
			type = PlantsAtomType.ACCEPTOR;
		} else if ((atom.getElement().isO() || atom.getElement().isN()) && atom.getImplicitHydrogenCount() > 0) {
			type = PlantsAtomType.BOTH;
		} else if (!(molecule instanceof Ligand) && !(molecule instanceof Pose) &&  isMetal(atom.getElement())) {
			type = PlantsAtomType.METAL;
		} else if (atom.getElement().isH()) {
			type = PlantsAtomType.HYDROGEN;
		} else {
			type = PlantsAtomType.NON_POLAR;
		}

		// The ester override returns NON_POLAR whatever was chosen above. It applies to an O with
		// two heavy neighbours, bonded to a carbon with three heavy neighbours that also holds an
		// O with one heavy neighbour. Neither the first O nor the carbon may be in a ring, the
		// carbon to lone-O bond must be double or delocalized, and every bond of the first O must
		// be single.
		if (atom.getElement().isO() && heavyNeighbors == 2) {
			Atom o2 = atom;
			for (Atom c3candidate : molecule.getHeavyNeighboursCached(atom)) {
				if (!c3candidate.isC()) {
					continue;
				}
				if (molecule.getHeavyNeighboursCountCached(c3candidate) != 3) {
					continue;
				}
				Atom c3 = c3candidate;
				for (Atom o1candidate : molecule.getHeavyNeighboursCached(c3candidate)) {
					if (!o1candidate.isO()) {
						continue;
					}
					if (molecule.getHeavyNeighboursCountCached(o1candidate) != 1) {
						continue;
					}
					Atom o1 = o1candidate;
					if (molecule.isInRing(o2) || molecule.isInRing(c3)) {
						continue;
					}

					Bond.BondType o1c3BondType = molecule.getBondBetween(o1, c3).getBondType();
					if (o1c3BondType != Bond.BondType.DOUBLE && o1c3BondType != Bond.BondType.DELOCALIZED) {
						continue;
					}

					boolean singleBondsToO2 = true;
					for (Bond b : molecule.getBondsCached(o2)) {
						if (b.getBondType() != Bond.BondType.SINGLE) {
							singleBondsToO2 = false;
							break;
						}
					}
					if (singleBondsToO2) {
						// Ester oxygen
						return PlantsAtomType.NON_POLAR;
					}
				}
			}
		}
		return type;
	}

	/**
	 * Returns one type per input atom in the same order, so result index i matches atoms index i;
	 * empty input gives an empty list.
	 */
	public static List<PlantsAtomType> getPlantsAtomTypes(List<MoleculeAtom> atoms) {
		List<PlantsAtomType> l = new ArrayList<>(atoms.size());
		for (MoleculeAtom a : atoms) {
			l.add(getPlantsAtomType(a.getMolecule(), a.getAtom()));
		}
		return l;
	}

	/**
	 * Tests the atomic number against the groups named in the comments; carbon, nitrogen and
	 * oxygen fall outside all of them and give false.
	 */
	private static boolean isMetal(Element e) {
		int n = e.getAtomNumber();
		return n == 3 || n == 11 || n == 19 || n == 37 || n == 55 || n == 87 //alkali metals
				|| n == 4 || n == 12 || n == 20 || n == 38 || n == 56 || n == 88 // alkaline earth metals
				|| n == 5 || n == 14 || n == 32 || n == 33 || n == 51 || n == 52 || n == 84 // metalloids
				|| n == 13 || n == 31 || n == 49 || n == 50 || n == 81 || n == 82 || n == 83 // post-transition metals
				|| n == 113 || n == 114 || n == 115 || n == 116  // superheavy elements
				|| n > 20 && n < 31 // first row transition metal
				|| n > 38 && n < 49 // second row transition metal
				|| n >= 72 && n < 81 // third row transition metal
				|| n >= 104 && n < 113	// fourth row transition metal
				|| n > 56 && n < 72 // lanthanides
				|| n > 88 && n < 104; // actinides
	}



}
