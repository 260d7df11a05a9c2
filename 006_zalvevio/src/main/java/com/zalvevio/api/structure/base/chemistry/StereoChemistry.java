package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.TorsionNode;
import com.zalvevio.api.structure.base.datatypes.TorsionTree;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for operations on stereo-chemical properties such as stereo centers
 * and EZ bonds.
 */
public final class StereoChemistry {
	private StereoChemistry() {
		assert false; // Class cannot be instantiated
	}

	/**
	 * Determine if an atom is a stereo center - that is, it's spatial arrangement of substituent
	 * groups influences if the compounds is e.g. S or R.
	 */
	public static boolean isStereoCenter(final Molecule m, Atom a) {
		// Only SP3 and SP2 atoms are considered; any other hybridization is never a stereo center.
		if (a.getHybridization() == BasicAtomType.HybridizationType.SP3) {
			List<Atom> neighbours = m.getNeighboursCached(a);
			if (neighbours.size() < 3)
						return false;

			// If any two neighbours are in the same cycle, ignore the atom
			// It could either be that a stereo center lies in the cycle, or
			// the ring effectively requires the substituents of the two neighbours
			// to be on the same side, so they will not determine the stereo chemistry.
			int[] cycleArray = m.getCycleArray();
			// Counts neighbour pairs that share a cycle id. One such pair is tolerated, and the
			// atom is rejected on the second pair found; three neighbours in one ring give three
			// pairs.
			int sameCycle = 0;
			for (int i = 0; i < neighbours.size() - 1; ++i) {
				for (int j = i + 1; j < neighbours.size(); ++j) {
					if (cycleArray[neighbours.get(i).getIndex()] == cycleArray[neighbours.get(j).getIndex()]) {
						if (++sameCycle > 1) // We need to return at two, to catch all cases 
							return false;
					}
				}
			}
			
			// Null excludes no neighbour, so every substituent is compared.
			return !hasEqualGroups(m, a, null);
		} else if (a.getHybridization() == BasicAtomType.HybridizationType.SP2) {
			List<Bond> bondsCached = m.getBondsCached(a);
			for (Bond b : bondsCached) {
				if (b.getBondType() == Bond.BondType.DOUBLE || 
					 b.getBondType() == Bond.BondType.DELOCALIZED) {
					if (isDoubleBondEZCenter(m, b))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * If the double bond is cis/trans (E/Z)
	 */
	public static boolean isDoubleBondEZCenter(final Molecule m, final Bond doubleBond) {
		Atom a1 = doubleBond.getAtom1();
		Atom a2 = doubleBond.getAtom2();
		
		// If the two atoms of the double bond lies in the
		// same ring or cycle, it can't be used to distinguish
		// E and Z according to the IUPAC rules
		int[] c = m.getCycleArray();
		if (c[a1.getIndex()] == c[a2.getIndex()]) { 
			return false;
		}
		
		// Each end is checked with its double-bond partner excluded, so the partner never counts
		// as a group. Both ends must carry distinct groups.
		return !hasEqualGroups(m, a1, a2) && !hasEqualGroups(m, a2, a1);
	}
	
	/**
	 * Checks if the atom has at least two equal groups.
	 *
	 * @param m the molecule
	 * @param a the atom
	 * @param excludeThisNeighbor if this atom is not null, the neighbor of a that is equal to this atom will be ignored.
	 * @return true, if the atom has at least two equal groups
	 */
	private static boolean hasEqualGroups(final Molecule m, final Atom a, final Atom excludeThisNeighbor) {
		List<Atom> nc = m.getNeighboursCached(a);	
		
		// TODO : Define hashcode/equality for AtomContext
		Set<List<AtomContext>> set = new HashSet<List<AtomContext>>(); 
		int simpleChainCount = 0;
		for (Atom neighbour : nc) {
			if (neighbour == excludeThisNeighbor)
						continue;
			
			List<AtomContext> chain = new ArrayList<AtomContext>();
			boolean isSimple = getLinearAtomContextChain(m, a, a, neighbour, chain);
			if (isSimple) {
				set.add(chain);
				simpleChainCount++;
			}
		}
		// Only unbranched chains enter the set or the count. A duplicate shrinks the set below the
		// count: two identical chains give size 1 against count 2, which means equal groups. An
		// atom with exactly one neighbour always reports equal groups.
		if (set.size() >= simpleChainCount && nc.size() != 1) { // The set is smaller than the chain count if a group is duplicated 
			return false;
		}
		return true;
	}
	
	/**
	 * Creates a simple atom context chain if possible, i.e. a chain where no branches occur.
	 * If a simple chain was found, it is returned in contexts.
	 * 
	 *
	 * @param m the molecule
	 * @param startAtom the start atom.
	 * @param before the previous atom in the chain.
	 * @param next the current atom in the chain - the search will be propagated from this one.
	 * @param contexts a list in which the chain will be added, if if the chain was sucesssfully created.
	 * @return true, if a simple chain was found, otherwise false.
	 */
	 public static boolean getLinearAtomContextChain(final Molecule m, final Atom startAtom, final Atom before, final Atom next, final List<AtomContext> contexts) {
		// Only heavy neighbours are followed. The context for next is added before the branch
		// test, so contexts also holds a partial chain when false is returned.
		List<Atom> nc = m.getHeavyNeighboursCached(next); 
		contexts.add(AtomContext.fromAtom(m, next));
		if (nc.size() > 2) { 
			return false; 
		} 
		if (nc.size() <= 1) { 
			 // Only one heavy atom neighbour, not possible to continue chain 
			return true; 
		} 
		// Exactly two heavy neighbours here: one is before and the other continues the chain.
		// Reaching startAtom means the chain closes a ring, which is not a simple chain.
		for (Atom candidate : nc) { 
			if (candidate == startAtom) { 
				return false; 
			} 
			if (candidate != before) { 
				return getLinearAtomContextChain(m, startAtom, next, candidate, contexts);
			} // Else candiate == before (the last atom), ignore
		} 
		
		assert false; // We never want to get here
		return false;
	} 
	 
	 /**
	  * Mirrors an E/Z bond by turning the atoms on one side of it half a turn around the bond
	  * axis. The moved atom ids are appended to swappedAtoms.
	  */
	 public static void rotateEZStereo(Molecule molecule, Atom currentAtom, Atom otherAtom, List<Integer> swappedAtoms) {
			// Get all atoms on one side of the bond
			List<Integer> atomIds = GeometryTools.getAtomsIdsConnectedTo(molecule, currentAtom, otherAtom);
			
			// Create rotation axis
			Vector3 axis = currentAtom.getPosition().subtractBy(otherAtom.getPosition()).normalized();
			
			swappedAtoms.addAll(atomIds);
			
			// Apply transformation
			MutableMatrix4 rotation = MutableMatrix4.rotationAboutLine(Math.PI, currentAtom.getPosition(), axis.addBy(currentAtom.getPosition()));
			GeometryTools.applyTransformation(molecule, rotation, atomIds);
		}

	 /**
	  * Inverts an R/S center by moving its smallest branches, so that few atoms are disturbed.
	  */
	 public static void swapRSStereo(Molecule molecule, Atom currentAtom, final List<Integer> constrainedAtoms, List<Integer> swappedAtoms) {
		// Set up torsion tree
		TorsionTree tree = TorsionTree.create(molecule, TorsionTree.Grouping.STEREO_CHEMISTRY_TREE, currentAtom.getIndex());
		List<TorsionNode> children = tree.getRoot().getChildren();
		
		// Sort by node size in ascending order (nodes with constrained atoms come last)
		final Map<TorsionNode, Integer> torsionScore = new HashMap<TorsionNode, Integer>();
		for (TorsionNode t: children) {
			// Each constrained atom in the node's own atom list adds 10000. A 3-atom node holding
			// one constrained atom scores 10003 and sorts after any unconstrained node below 10000
			// atoms.
			int score = t.getAtomCountRecursively(null);
			for (int i: t.getAtomList()) {
				if (constrainedAtoms.contains(i))  {
					score += 10000;
				}
			}
			torsionScore.put(t, score);
		}

		// Sorts the list returned by getChildren in place.
		Collections.sort(children, new Comparator<TorsionNode>() {
			@Override
			public int compare(TorsionNode o1, TorsionNode o2) {
				return torsionScore.get(o1) - torsionScore.get(o2);
			}
		});
				
		Vector3 lonePairPos = getLonePairPosition(molecule, currentAtom);
		// With a lone pair, moving only the smallest branch into its position inverts the center.
		// Otherwise the two smallest branches swap places, which needs at least two children.
		if (lonePairPos != null) {
			TorsionNode n1= children.get(0);
			swapWithLonePairPosition(molecule, swappedAtoms, n1, lonePairPos);
		} else {

			TorsionNode n1= children.get(0);
			TorsionNode n2= children.get(1);
			
			swapChildren(molecule, swappedAtoms, n1, n2);
		}
	}

	/**
	 * Both nodes must hang off the same parent atom. The matrices rotate each parent-to-branch
	 * direction onto the other one.
	 */
	private static void swapChildren(Molecule molecule, List<Integer> swappedAtoms, TorsionNode n1, TorsionNode n2) {
		assert(n1.getParentBondedAtom() == n2.getParentBondedAtom());
		int parentAtom = n1.getParentBondedAtom();
		int n1Atom = n1.getBondedAtom();
		int n2Atom = n2.getBondedAtom();
		
		// swappedAtoms may be null, and then no ids are recorded.
		if (swappedAtoms != null) {

			swappedAtoms.addAll(n1.getAtomsForNodeRecursively());
			swappedAtoms.addAll(n2.getAtomsForNodeRecursively());
		}
		
		Vector3 parentAtomPos = molecule.getAtoms().get(parentAtom).getPosition();
		Vector3 n1AtomPos = molecule.getAtoms().get(n1Atom).getPosition();
		Vector3 n2AtomPos = molecule.getAtoms().get(n2Atom).getPosition();
		
		// Both matrices are built before either transformation is applied, so each one is based on
		// the positions before the swap.
		MutableMatrix4 n1ToN2 = GeometryUtils.alignVectors(parentAtomPos, n1AtomPos, parentAtomPos, n2AtomPos);
		MutableMatrix4 n2ToN1 = GeometryUtils.alignVectors(parentAtomPos, n2AtomPos, parentAtomPos, n1AtomPos);
		
		int[] n1Atoms = n1.getAtomList();
		int[] n2Atoms = n2.getAtomList();
		
		GeometryTools.applyTransformation(molecule, n1ToN2, n1Atoms);
		GeometryTools.applyTransformation(molecule, n2ToN1, n2Atoms);
	}

	/**
	 * Returns a point one unit from the atom, on the side opposite the plane through its three
	 * neighbours. Returns null unless the atom is SP3 with exactly three neighbours.
	 */
	private static Vector3 getLonePairPosition(final Molecule m,  final Atom a) {
		 if (a.getHybridization() != BasicAtomType.HybridizationType.SP3)
					 return null;

		 // Only an atom with exactly three neighbours has a lone pair position
		 List<Atom> nbs = m.getNeighbours(a);
		 if (nbs.size() != 3)
				 return null;

		 // Get the directions to the corner points of the base
		 Vector3 dir1 = nbs.get(0).getPosition().subtractBy(a.getPosition());
		 Vector3 dir2 = nbs.get(1).getPosition().subtractBy(a.getPosition());
		 Vector3 dir3 = nbs.get(2).getPosition().subtractBy(a.getPosition());

		 Vector3 dirFrom1to2 = dir2.subtractBy(dir1);
		 Vector3 dirFrom1to3 = dir3.subtractBy(dir1);
		 
		 Vector3 normalToPlane = Vector3.cross(dirFrom1to2, dirFrom1to3).normalized();
		 
		 // A positive dot product means the normal points toward the neighbours, so it is flipped
		 // to point away from them.
		 if (normalToPlane.dot(dir1) > 0) { // Normal direction positive or negative?
			 return a.getPosition().addBy(normalToPlane.negate());
		 } else {
			 return a.getPosition().addBy(normalToPlane);
		 }
	}

	/**
	 * Turns branch n1 about the parent atom so that its bond points at the lone pair position.
	 * Atoms outside n1 stay where they are.
	 */
	private static void swapWithLonePairPosition(Molecule molecule, List<Integer> swappedAtoms, TorsionNode n1, Vector3 lonePairPos) {
		int parentAtom = n1.getParentBondedAtom();
		int n1Atom = n1.getBondedAtom();

		if (swappedAtoms != null) {
			swappedAtoms.addAll(n1.getAtomsForNodeRecursively());
		}

		Vector3 parentAtomPos = molecule.getAtoms().get(parentAtom).getPosition();
		Vector3 n1AtomPos = molecule.getAtoms().get(n1Atom).getPosition();

		MutableMatrix4 n1ToN2 = GeometryUtils.alignVectors(parentAtomPos, n1AtomPos, parentAtomPos, lonePairPos);

		int[] n1Atoms = n1.getAtomList();

		GeometryTools.applyTransformation(molecule, n1ToN2, n1Atoms);
	}
}
