package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.TorsionNode;
import com.zalvevio.api.structure.base.datatypes.TorsionTree;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.preparation.HydrogenAdder;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tools for correcting/optimizing molecule geometry based on valences etc.
 * <p/>
 * Bond lengths can be updated using <code>GeometryTools.adjustLengths(...)</code>
 * Hybridization and hydrogen count of atoms can be changed using setToAtomContext() making a best guess (hopefully) on torsions and geometry of surrounding atoms
 * (which may need to be moved)
 */
public final class GeometryTools {
    /**
     * Static utility holder; never instantiated.
     */
    private GeometryTools(){

    }

    /**
     * Adjust lengths of atom to surrounding molecule, when e.g. hybridization is changed.
     *
     * @param molecule           the molecule to fixed in
     * @param a                  the atom to fixed surrounding lengths for
     * @param constrainedAtoms   atoms NOT to move
     */
    public static void adjustLengths(Molecule molecule, Atom a, List<Atom> constrainedAtoms) {
        adjustLengths(molecule, a, molecule.getNeighboursCached(a), constrainedAtoms);
    }

    /**
     * Adjust lengths of atom to surrounding molecule, when e.g. hybridization is changed.
     *
     * @param molecule           the molecule to fixed in
     * @param a                  the atom to fixed surrounding lengths for
     * @param nbs                neighbours to fixed, use this to e.g. fixed only one side
     * @param constrainedAtoms   atoms NOT to move
     */

    public static void adjustLengths(Molecule molecule, Atom a, List<Atom> nbs, List<Atom> constrainedAtoms) {
        List<Atom> neighbors = molecule.getNeighboursCached(a);

        // Nothing to adjust when the atom is isolated or no neighbour was requested.
        if (neighbors.size() == 0 || nbs.size() == 0) {
            return;
        }

        Map<Atom, List<Atom>> nbMap = new HashMap<Atom, List<Atom>>();
        int bestScore = -1;
        Atom highestScoringAtom = null;
        // Each neighbour's side is everything reachable from it without passing through a. Each
        // constrained atom on a side adds 100000, so constraints outweigh size; otherwise the
        // larger side wins. The first neighbour always beats the initial -1, and ties keep the
        // earlier neighbour.
        for (Atom nb : neighbors) {
            List<Atom> as = getAtomsConnectedTo(molecule, nb, a);
            nbMap.put(nb, as);

            int score = as.size() + 100000 * overlappingElements(as, constrainedAtoms);
            if (score > bestScore) {
                bestScore = score;
                highestScoringAtom = nb;
            }
        }

        // A constrained centre atom must not move, so no side is anchored and every requested side
        // is pushed instead.
        if (constrainedAtoms.contains(a)) {
            highestScoringAtom = null;
        }

        for (Atom nb : neighbors) {
            if (!nbs.contains(nb)) {
                continue;
            }
            Bond b = molecule.getBondBetween(nb, a);
            double d = CovalentDistance.get(a.getElement(), nb.getElement(), b.getBondType());
            Vector3 dir = nb.getPosition().subtractBy(a.getPosition());
            double distBefore = dir.length();
            // Shift along a->nb that makes the bond length d, e.g. d=1.54 and distBefore=1.40 move
            // the side 0.14 outward; a negative value pulls it in.
            dir = dir.normalized().multiplyBy(d - distBefore);
            List<Integer> list = atomToIds(nbMap.get(nb));

            // The heaviest side stays put; everything outside it, including a, moves the opposite
            // way, giving the same bond length change.
            if (nb == highestScoringAtom) {
                applyTransformationExcluded(molecule, MutableMatrix4.translation(dir.negate()), list);
            } else {
                applyTransformation(molecule, MutableMatrix4.translation(dir), list);
            }
        }
    }

    /**
     * Convert a list of atom ids to atoms.
     * @param m the molecule containing the atoms.
     * @param atomIds the list of atom ids.
     * @return the resulting list of atoms.
     */
    public static List<Atom> idsToAtoms(Molecule m, List<Integer> atomIds){
        List<Atom> as = new ArrayList<Atom>(atomIds.size());
        for (Integer i:atomIds) {
            as.add(m.getAtoms().get(i));
        }
        return as;
    }

    /**
     * Convert a list of atoms to ids.
     * @param as the list of atoms.
     * @return the resulting list of atom indeces.
     */
    public static List<Integer> atomToIds(List<Atom> as){
        List<Integer> ids = new ArrayList<Integer>(as.size());
        for (Atom a:as) {
            ids.add(a.getIndex());
        }
        return ids;
    }

    /**
     * Counts the items of the shorter list found in the longer one; repeats in the shorter list
     * count each time.
     */
    private static <T> int overlappingElements(List<T> l1, List<T> l2) {
        List<T> largest, smallest;
        largest = l1.size() > l2.size() ? l1 : l2;
        smallest = largest == l1 ? l2 : l1;
        Set<T> l = new HashSet<T>(largest);
        int count = 0;
        for (T i:smallest) {
            if (l.contains(i)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Identify how a molecule can be split into two non-cyclic fragments
     * @param molecule the molecule to analyse.
     * @param atom     an atom of the molecule to start from.
     * @return list of parts (each consisting of atom ids that can be removed together with a connecting atom.
     */
    public static List<DeletablePart> getDeletableParts(Molecule molecule, Atom atom){
        assert molecule.getAtoms().contains(atom);
        TorsionTree torsionTree = TorsionTree.create(molecule, TorsionTree.Grouping.CYCLES_HYDROGENTERMINALS,atom.getIndex());
        List<Atom> nbs = molecule.getNeighboursCached(atom);
        TorsionNode root = torsionTree.getNodeForAtom(atom);
        List<DeletablePart> deletableParts = new ArrayList<DeletablePart>();
        for (Atom a:nbs) {
            if(a.isH()){
                continue; // don't collect H's
            }
            TorsionNode other = torsionTree.getNodeForAtom(a);
            // Neighbours sharing the root's node, such as fellow ring members, give no split.
            if(root == other){
                continue;
            }
            List<Integer> list = new ArrayList<Integer>();
            other.getAtomsForNodeRecursively(list, null);
            // The stored part is the complement of the neighbour's subtree, i.e. the root side,
            // paired with the neighbour as connecting atom.
            List<Integer> invertList = invertList(molecule, list);
            // when a part is solely only H's then it should be collected here, but not by the other
            // this is done by requiring more than 1 heavy atoms
            if(getHeavyAtomCount(molecule, list) > 1){
                deletableParts.add(new DeletablePart(invertList, a.getIndex()));
            }

        }
        return deletableParts;
    }

    /**
     * Convenience: Get number of heavy atoms in a sub set the atoms of this molecule
     * @param molecule the molecule.
     * @param l        the atoms to consider.
     * @return number of heavy atoms.
     */
    private static int getHeavyAtomCount(Molecule molecule, List<Integer> l) {
        int hs = 0;
        for (int i = 0; i < l.size();i++) {
            if(molecule.getAtoms().get(l.get(i)).isHeavy()){
                hs++;
            }
        }
        return hs;
    }

    /**
     * Returns every atom index of the molecule not in list, in ascending order; an empty list
     * yields all indices.
     */
    private static List<Integer> invertList(Molecule molecule, List<Integer> list) {
        BitSet bs = new BitSet(molecule.getAtoms().size());
        for (int l:list) {
            bs.set(l);
        }
        List<Integer> inverted = new ArrayList<Integer>();
        for (int i = 0; i < molecule.getAtoms().size(); i++) {
            if(!bs.get(i)){
                inverted.add(i);
            }
        }
        return inverted;
    }

    /**
     * Holds a list of atom ids plus the atom index that links them to the rest; the list is stored
     * as given, not copied.
     */
    public static class DeletablePart {
        private final List<Integer> deletableAtoms;
        private final int connectingAtom;

        public DeletablePart(List<Integer> deletableAtoms, int connectingAtom) {
            this.deletableAtoms = deletableAtoms;
            this.connectingAtom = connectingAtom;
        }

        public List<Integer> getDeletableAtoms() {
            return deletableAtoms;
        }

        public int getConnectingAtom() {
            return connectingAtom;
        }
    }

    /**
     * Hybridization is set before hydrogens are rebuilt and geometry is solved. Ring atoms keep
     * their geometry, because moving one side of a ring would distort it.
     */
    public static void setToAtomContext(Molecule molecule, Atom a, AtomContext ac, Collection<Atom> constrainedAtoms) {
        a.setHybridization(ac.getHybridization());
        updateHydrogenCount(molecule, a, ac.getHydrogens());
        if (!molecule.isInCycle(a)) {
            optimizeGeometry(molecule, a, ac, constrainedAtoms);
        }
        molecule.emitMoleculeChanged(MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED);
    }


    /**
     * Brute force way to ensure correct H count, which makes a few assumptions of course.
     *
     * @param molecule an appropriate molecule wrapper
     * @param a        the atom for which hydrogens should be modified
     * @param count    the desired hydrogen count
     */
    public static void updateHydrogenCount(Molecule molecule, Atom a, int count) {
        // Every hydrogen on a is removed and count new ones are added, so existing hydrogen
        // positions are never kept; count 0 strips them all.
        List<Atom> hydros = molecule.getHydrogenNeighboursCached(a);
        molecule.removeBonds(molecule.getBondsForAtoms(hydros));
        molecule.removeAtoms(hydros);
        // Invalidated between removal and addition so cached neighbour and bond lookups no longer
        // include the removed hydrogens.
        molecule.invalidate(true);
        HydrogenAdder.addNewHydrogens(molecule, a, count);
        molecule.invalidate(true);
    }

    /**
     * Breadth-first walk (add appends, pop takes the head). The start atom comes first and is
     * included even if it equals the excluded one. The excluded atom is never entered, which cuts
     * the walk at that bond.
     */
    public static List<Integer> getAtomsIdsConnectedTo(Molecule m, Atom a, Atom excludeThisAtom) {
        List<Integer> atoms = new ArrayList<Integer>();
        BitSet bs = new BitSet(m.getAtoms().size());
        Deque<Atom> pending = new ArrayDeque<Atom>();


        pending.add(a);
        bs.set(a.getIndex());

        while (!pending.isEmpty()) {
            Atom pop = pending.pop();
            atoms.add(pop.getIndex());
            for (Atom b : m.getNeighboursCached(pop)) {
                if (bs.get(b.getIndex()) || b == excludeThisAtom) {
                    continue;
                }
                bs.set(b.getIndex());
                pending.add(b);
            }
        }


        return atoms;
    }

    public static List<Atom> getAtomsConnectedTo(Molecule m, Atom a, Atom excludeThisAtom) {
        List<Atom> atoms = new ArrayList<Atom>();
        BitSet bs = new BitSet(m.getAtoms().size());
        Deque<Atom> pending = new ArrayDeque<Atom>();


        pending.add(a);
        bs.set(a.getIndex());

        while (!pending.isEmpty()) {
            Atom pop = pending.pop();
            atoms.add(pop);
            for (Atom b : m.getNeighboursCached(pop)) {
                if (bs.get(b.getIndex()) || b == excludeThisAtom) {
                    continue;
                }
                bs.set(b.getIndex());
                pending.add(b);
            }
        }

        return atoms;
    }


    /**
     * Returns the atom whose side scores higher: 100000 per constrained atom plus the atom count.
     * Ties return a2.
     */
    public static Atom getLeastFixedPart(Molecule m, Atom a1, Atom a2, Collection<Atom> constrainedAtoms) {
        int a1Score = getScore(m, getAtomsIdsConnectedTo(m, a1, a2), constrainedAtoms);
        int a2Score = getScore(m, getAtomsIdsConnectedTo(m, a2, a1), constrainedAtoms);
        return a1Score > a2Score ? a1 : a2;
    }

    private static int getScore(Molecule m, List<Integer> atomsConnectedTo, Collection<Atom> constrainedAtoms) {
        int score = atomsConnectedTo.size();
        for (Integer i:atomsConnectedTo) {
            if(constrainedAtoms.contains(m.getAtoms().get(i))){
                score+=100000;
            }
        }
        return score;

    }

    public static void optimizeGeometry(Molecule molecule, Atom atom, AtomContext ac, Collection<Atom> constrainedAtoms) {
        // Copied because the list is sorted below and the cached list must keep its order.
        final List<Atom> nbs = new ArrayList<Atom>(molecule.getNeighboursCached(atom));
        List<MutableVector3> vs = new ArrayList<MutableVector3>();
        // Point 0 is the centre; point k is a unit step from the centre toward the k-th sorted
        // neighbour. The solver works on directions only.
        vs.add(new MutableVector3(atom.getPosition()));
        final Map<Atom,Integer> scoreMap = new HashMap<Atom, Integer>();
        Map<Atom,List<Integer>> neighborMap = new HashMap<Atom, List<Integer>>();

        for (Atom nb : nbs) {
            int score = 0;
            List<Integer> atomsConnectedTo = getAtomsIdsConnectedTo(molecule, nb, atom);
            neighborMap.put(nb,atomsConnectedTo);
            score+= atomsConnectedTo.size();
            for (Integer i:atomsConnectedTo) {
                if(constrainedAtoms.contains(molecule.getAtoms().get(i))){
                    score+=100000;
                }
            }
            scoreMap.put(nb, score);
        }
        // sort the neighbours by descending score
        Collections.sort(nbs, new Comparator<Atom>() {
            @Override
            public int compare(Atom o1, Atom o2) {
                return scoreMap.get(o2) - scoreMap.get(o1);
            }
        });
        // The most constrained or largest side is the parent; it stays fixed and the others are
        // arranged around it. Being first, it gets point index 1.
        Atom parentAtom = nbs.get(0);
        int parentAtomDistanceIndex = -1;

        int count = 1;
        Map<Atom, Integer> map = new HashMap<Atom, Integer>();
        for (Atom nb : nbs) {
            map.put(nb, count);
            if (nb == parentAtom) {
                parentAtomDistanceIndex = count;
            }
            Vector3 unitDistancePos = atom.getPosition().addBy(nb.getPosition().subtractBy(atom.getPosition()).normalized());
            vs.add(new MutableVector3(unitDistancePos));
            count++;
        }

        if (parentAtomDistanceIndex == -1) {
            Logger.clcWarn("Could not change hybridization of: " + atom + " (is it in a ring?)");
            return;
        }
        DistanceGeometrySolver dgs = new SimpleDistanceGeometrySolver(vs);
        dgs.setFixed(0);
        dgs.setFixed(parentAtomDistanceIndex);
        for (int i = 1; i < vs.size(); i++) {
            dgs.addDistanceConstraint(0, i, 1.0);
        }

        // For unit bonds, the neighbour-neighbour distance is 2*sin(angle/2). sp2: sin120/sin30 =
        // 1.732 gives 120 degrees. sp3: sin109.5/sin35.25 = 1.633 gives about 109.5 degrees. sp1
        // uses 2.2, beyond the 2.0 reachable at 180 degrees, which pushes pairs to opposite sides.
        double sp1 = 2.2;
        double sp2 = Math.sin(Math.toRadians(120)) / Math.sin(Math.toRadians(30));
        double sp3 = Math.sin(Math.toRadians(109.5)) / Math.sin(Math.toRadians(35.25));

        double distance = 0;
        switch (ac.getHybridization()) {
            case SP1:
                distance = sp1;
                break;
            case SP2:
                distance = sp2;
                break;
            case SP3:
                distance = sp3;
                break;
            default:
                Logger.clcWarn("Hybridization was not set or unexpected");
                return;
        }


        // Every pair of neighbour points gets the angle distance; index 0 is excluded because it
        // is the centre.
        for (int i = 1; i < vs.size() - 1; i++) {
            for (int j = i + 1; j < vs.size(); j++) {
                dgs.addDistanceConstraint(i, j, distance);
            }
        }
        if (ac.getHybridization() == BasicAtomType.HybridizationType.SP2) {
            Vector3 plane = null;
            List<Bond> bcs = molecule.getBondsCached(atom);
            for (Bond b : bcs) {
                // A multiple bond to an sp2 parent means the substituents should follow the
                // parent's delocalized plane.
                if (b.getBondOrder() > 1.0 && b.bondedWith(atom) == parentAtom) {
                    if (parentAtom.getHybridization() == BasicAtomType.HybridizationType.SP2) {
                        plane = molecule.getDelocalizedPlaneCached(parentAtom);
                    }
                }
            }
            if (plane != null) {
                for (int i = 1; i < vs.size(); i++) {
                    dgs.addPlaneConstraint(0, i, plane);
                }
            } else {
                // Without a plane from the parent, only the centre and the first three neighbours
                // are held coplanar; this needs at least three neighbours.
                if (vs.size() > 3) {
                    dgs.addPlaneConstraint(1, 0, 2, 3);
                    dgs.addPlaneConstraint(2, 0, 1, 3);
                    dgs.addPlaneConstraint(3, 0, 1, 2);
                }
            }
        }
        dgs.solve();

        for (Atom nb : nbs) {
            if (nb != parentAtom) {
                Vector3 parentPosition = atom.getPosition();
                Vector3 oldPosition = nb.getPosition();
                Vector3 newPosition = vs.get(map.get(nb)).toVector3();
                List<Integer> list = neighborMap.get(nb);
                // The neighbour's side includes the neighbour itself, so size 1 means a lone
                // terminal atom. Larger sides are rotated about the centre as a whole so they keep
                // their internal geometry.
                if (list.size() > 1) {
                    MutableMatrix4 transformation = GeometryUtils.alignVectors(
                            parentPosition, oldPosition,
                            parentPosition, newPosition);
                    applyTransformation(molecule, transformation, list);
                } else {
                    // A lone atom takes the new direction but keeps its old bond length.
                    double dist = Vector3.length(parentPosition, oldPosition);
                    Vector3 dir = newPosition.subtractBy(parentPosition);
                    nb.setPosition(parentPosition.addBy(dir, dist));
                }
            }
        }
        molecule.invalidate(true);
    }

    public static void applyTransformation(Molecule molecule, MutableMatrix4 transformation, int[] n1Atoms) {
        for (int i : n1Atoms) {
            Atom aa = molecule.getAtoms().get(i);
            aa.setPosition(MutableMatrix4.multiply(transformation, aa.getPosition()));
        }
    }

    public static void applyTransformation(Molecule molecule, MutableMatrix4 transformation, List<Integer> n1Atoms) {
        for (int i : n1Atoms) {
            Atom aa = molecule.getAtoms().get(i);
            aa.setPosition(MutableMatrix4.multiply(transformation, aa.getPosition()));
        }
    }

    public static void applyTransformation(Molecule molecule, MutableMatrix4 transformation) {
        for (Atom a : molecule.getAtoms()) {
            a.setPosition(MutableMatrix4.multiply(transformation, a.getPosition()));
        }
    }

    /**
     * Moves every atom whose index is not in excluded.
     */
    public static void applyTransformationExcluded(Molecule molecule, MutableMatrix4 transformation, List<Integer> excluded) {
          applyTransformation(molecule, transformation, invertList(molecule, excluded));
    }
}
