package com.zalvevio.api.structure.base.preparation;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Ring;

import java.util.Arrays;
import java.util.List;

/**
 * Contains methods for determining if a pre-defined ring in a molecule is Hückel aromatic.
 * <p/>
 * Electron delocalization in a circular chain is taken into account, everything else is none.
 * <p/>
 * This means that O, N, and S - sp3 hybridizised atoms are included if their neighbours
 * would otherwise permit it.
 * <p/>
 * Atoms which should have been double bonded or part of a delocalized system, but which
 * are in fact not double bonded because the other neighbours do not permit double bonds,
 * pass the aromaticity test if other atoms are carrying a delocalized negative charge.
 * For example, if a ring had an atom with no hydrogens (N) which has bond order 2 with only
 * one other neighbour, this atom with a lone pair will have a delocalized negative charge
 * and thereby pass the test.
 * <p/>
 * An exocyclical double bond will transfer the lone pair of a neighbouring atom to the
 * double bond creating room for another double bond. Therefore an atom, bonded (bond order 1)
 * to a sp2 atom will pass the criterion.
 * <p/>
 * Regards to bond order. All bond orders except 2.0 are interpreted as 1.0, but both 2.0
 * and 1.0 bonds are allowed
 */
class HuckelAromaticityTools {

    private HuckelAromaticityTools() {
    }

    /**
     * Returns true if the given ring has exactly six electrons in a delocalized system
     * (the Hückel rule for n = 1)
     *
     * @param m the pre-assigned ring belongs to this molecule
     * @param r the ring, note that the ring does not have to belong to the molecule
     * @return true or false depending on the Hückel criterion
     */
    static boolean isHuckelAromatic(Molecule m, Ring r) {

        int piCount = 0;

        // Find all other rings
        int[] otherRings = new int[m.getAtoms().size()];
        // -1 marks atoms that belong to no ring other than r.
        Arrays.fill(otherRings, -1);
        for (int i = 0; i < m.getRings().size(); ++i) {
            Ring or = m.getRings().get(i);
            if (or == r)
                continue;
            for (Atom a : or.getAtoms()) {
                // An atom shared by several other rings keeps the index of the last of them.
                otherRings[a.getIndex()] = i;
            }
        }
        // Ensure the tested ring can not be mistaken for the other rings
        for (Atom a : r.getAtoms())
            otherRings[a.getIndex()] = -1;

        int size = r.getAtoms().size();
        for (int i = 0; i < size; ++i) {
            Atom prev = r.getAtoms().get((i + size - 1) % size);
            Atom current = r.getAtoms().get(i);
            Atom next = r.getAtoms().get((i + 1) % size);
            Bond bPrev = m.getBondBetween(prev, current);
            Bond bNext = m.getBondBetween(current, next);
            Element e = current.getElement();
            // A ring double bond is counted once, at the atom where it is the next bond. Its
            // second atom reaches this branch and adds nothing.
            if (bPrev.getBondOrder() == 2.0) {
                // continue
            } else if (bNext.getBondOrder() == 2.0) {
                piCount += 2;
            } else if (hasExocyclicDoubleBondSharing(m, otherRings, prev, current, next)) {
                // An exocyclic double bond that reaches the same other ring as a ring neighbour's
                // adds one electron for this atom.
                piCount += 1;
            } else if (e.isN() || e.isO() || e.isS()) {
                // A heteroatom with any double bond, even an exocyclic one, has no free lone pair
                // to give the ring.
                if (m.getBondsCached(current).stream().anyMatch(b -> b.getBondType() == Bond.BondType.DOUBLE))
                    return false;
                piCount += 2;
            } else {
                // Any other atom without a double bond breaks the conjugation, so the ring fails
                // at once.
                return false;
            }
        }
        // Only n = 1 is accepted, so a ten-electron ring returns false.
        return piCount == 6;
    }

    private static boolean hasExocyclicDoubleBondSharing(Molecule m, int[] otherRings, Atom prev, Atom current, Atom next) {

        // Atoms are matched with a ring neighbour by the other ring that their double bonds reach.
        return getExocyclicDoubleBondedRingIndex(m, otherRings, prev) == getExocyclicDoubleBondedRingIndex(m, otherRings, current)
            || getExocyclicDoubleBondedRingIndex(m, otherRings, next) == getExocyclicDoubleBondedRingIndex(m, otherRings, current);
    }

    private static int getExocyclicDoubleBondedRingIndex(Molecule m, int[] otherRings, Atom current) {
        List<Bond> bonds = m.getBondsCached(current);
        for (Bond b : bonds) {
            if (b.getBondType() == Bond.BondType.DOUBLE) {
                Atom other = b.bondedWith(current);
                final int otherIndex = otherRings[other.getIndex()];
                if (otherIndex != -1)
                    return otherIndex;
            }
        }
        // When no double bond reaches another ring, the negated own index is returned, so two
        // different atoms in that case never match each other.
        return -current.getIndex();
    }
}
