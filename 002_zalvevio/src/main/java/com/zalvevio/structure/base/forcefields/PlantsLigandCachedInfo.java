/*
 * Builds and holds per-ligand data that PLANTS scoring reuses across poses: one atom class and one
 * Tripos type per atom, torsion terms for index quadruples around flexible bonds, and pair terms
 * for heavy-atom pairs at least three bonds apart with a flexible bond inside the path between
 * them. createLigandInfo must run before the getters return anything useful. It fills the atom
 * classes first because buildPairTerms reads them, and the Tripos types before the torsions
 * because buildTorsionTerms looks them up by atom index. Every list is indexed like
 * ligand.getAtoms(), so a cache belongs to one atom ordering.
 */
package com.zalvevio.structure.base.forcefields;

import static com.zalvevio.structure.base.forcefields.PlantsForceField.InteractionClass.CLASS1;
import static com.zalvevio.structure.base.forcefields.PlantsForceField.InteractionClass.CLASS12;
import static com.zalvevio.structure.base.forcefields.PlantsForceField.InteractionClass.CLASS2;
import static com.zalvevio.structure.base.forcefields.PlantsForceField.InteractionClass.CLASS3;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.utils.LigandUtils;
import com.zalvevio.api.structure.base.utils.TorsionAtomIndices;
import com.zalvevio.structure.base.forcefields.PlantsForceField.AtomClass;
import com.zalvevio.structure.base.forcefields.PlantsForceField.InteractionClass;
import com.zalvevio.structure.base.forcefields.PlantsForceField.PairTerm;
import com.zalvevio.structure.base.forcefields.PlantsForceField.SearchNode;
import com.zalvevio.structure.base.forcefields.PlantsForceField.TorsionTerm;
import com.zalvevio.structure.base.forcefields.TorsionParameters.TorsionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Cached per-ligand information for the PLANTS force fields.
 */
public final class PlantsLigandCachedInfo extends ForceFieldCachedInfo {
    
    /**
     * Index of the topological center atom; it stays -1 unless createLigandInfo computes it, which
     * it does only when excludeDummyTypes is set.
     */
    private int centerIndex;
    private List<AtomClass> atomClasses;
    private List<TriposAtomType> triposTypes;
    private List<TorsionTerm> torsionTerms;
    private List<PairTerm> pairTerms;
    private final boolean strictMode = false;
    /**
     * Controls two things: whether the center is computed, and whether torsions touching DUMMY or
     * SO2 atoms are skipped. The constructor sets it to false.
     */
    private boolean excludeDummyTypes;

    /**
     * Creates an instance of PlantsLigandCachedInfo.
     */
    public PlantsLigandCachedInfo() {
        centerIndex = -1;
        atomClasses = new ArrayList<>();
        triposTypes = new ArrayList<>();
        torsionTerms = new ArrayList<>();
        pairTerms = new ArrayList<>();
        excludeDummyTypes = false;
    }
    
    /** @return the atom classes of the ligand.*/
    public List<AtomClass> getAtomClasses() {
        // Returns the live list, not a copy, so a caller sees it cleared and refilled by the next
        // createLigandInfo call.
        return atomClasses;
    }    
    
    /** @return the Tripos atom types of the ligand. */
    public List<TriposAtomType> getTriposTypes() {
        // Returns the live list. createLigandInfo replaces this list with a new one instead of
        // refilling it, so a reference taken earlier keeps the old types.
        return triposTypes;
    }
    
    /** 
     * Get center index of ligand. 
     * Returns the index of the topological center atom, or -1 if it was not computed.
     * @return center index
     */
    public int getCententIndex() {
        return centerIndex;
    }    
    
    /**
     * Get Plants force field torsion terms
     * @return list of torsion terms
     */
    List<TorsionTerm> getTorsionTerms() {
        return torsionTerms;
    }
    
    /**
     * Get Plants force field pair terms
     * @return list of pair terms
     */
    List<PairTerm> getPairTerms() {
        return pairTerms;
    }    
    
    /**
     * Creates the cached information.
     * @param ligand ligand
     */
    public void createLigandInfo(final Ligand ligand) {
        initAtomClasses(ligand);
        if(excludeDummyTypes) {
            centerIndex = LigandUtils.getTopologicalCenterIndex(ligand);
        }
        triposTypes = TriposAtomType.assignTriposAtomTypes(ligand);
        buildTorsionTerms(ligand);
        buildPairTerms(ligand);
    } 
    
    /**
     * Initialize the list of atom classes.
     * @param ligand ligand
     */
    private void initAtomClasses(final Ligand ligand) {
        // Clearing first lets createLigandInfo run again on the same instance without stacking
        // classes from an earlier ligand. One entry is added per atom in atom order, so index k
        // matches ligand.getAtoms().get(k).
        atomClasses.clear();
        for (Atom a: ligand.getAtoms()) {
            atomClasses.add(PlantsForceField.atomClassOf(ligand, a));
        }
    } 
    
    /**
     * Builds the torsion terms for the flexible bonds of the ligand.
     * When dummy types are excluded, torsions involving a Tripos 'DUMMY' or 'SO2' atom are skipped.
     * 
     * @param ligand with atoms.
     */
    private void buildTorsionTerms(final Ligand ligand) { 
        torsionTerms.clear();
        // Only bonds that the torsion tree reports as flexible give torsions, so a rigid ligand
        // leaves torsionTerms empty.
        final List<Bond> bonds = ligand.getTorsionTree().getFlexibleBonds(ligand);
        for (Bond b: bonds) {            
            // One bond can yield several index quadruples, and each becomes its own term.
            final List<TorsionAtomIndices> torsions = LigandUtils.getTorsionAtomIndices(ligand, b.getIndex(), false);
            for(int i = 0; i < torsions.size(); i++) { 
                
                final TriposAtomType ti = triposTypes.get(torsions.get(i).getAtomIndex1());
                final TriposAtomType tj = triposTypes.get(torsions.get(i).getAtomIndex2());
                final TriposAtomType tk = triposTypes.get(torsions.get(i).getAtomIndex3());
                final TriposAtomType tl = triposTypes.get(torsions.get(i).getAtomIndex4());
                                
                // With excludeDummyTypes set, a quadruple is dropped if any of its four atoms is
                // typed DUMMY or SO2, and no parameters are looked up for it.
                if (excludeDummyTypes && 
                    (ti == TriposAtomType.DUMMY || tj == TriposAtomType.DUMMY ||
                     tk == TriposAtomType.DUMMY || tl == TriposAtomType.DUMMY ||
                     (ti == TriposAtomType.SO2  || tj == TriposAtomType.SO2 || // also skip torsions involving SO2 atoms
                      tk == TriposAtomType.SO2  || tl == TriposAtomType.SO2))) {
                    continue;
                }
                
                // Parameters depend only on the four Tripos types in the order i, j, k, l. The
                // term keeps the atom indices, not positions, together with the energy and
                // multiplicity returned here.
                final TorsionResult res = TorsionParameters.getTorsionParameters(ti, tj, tk, tl);
                torsionTerms.add(new TorsionTerm(torsions.get(i).getAtomIndex1(),
                                                 torsions.get(i).getAtomIndex2(),
                                                 torsions.get(i).getAtomIndex3(),
                                                 torsions.get(i).getAtomIndex4(),
                                                 res.energy,
                                                 res.multiplicity));
            }
        }
    } 
    
    /**
     * Builds the ligand pair terms.
     * @param ligand the ligand.
     */
    private void buildPairTerms(final Ligand ligand) {
        pairTerms.clear();
        // Pair classification indexes atomClasses by ligand atom index, so the classes must
        // already be built for this ligand.
        assert atomClasses.size() == ligand.getAtoms().size();
        // squared cutoffs for atom pairs three bonds apart
        final double D4_POLAR = 2.5 * 2.5;
        final double D4_MIXED = 2.5 * 2.5;
        final double D4_OTHER = 2.75 * 2.75;
        // squared cutoffs for atom pairs further apart
        final double POLAR = 2.5 * 2.5;
        final double MIXED = 2.75 * 2.75;
        final double OTHER = 3 * 3;
        // A ligand without torsions gets no pair terms at all.
        if (ligand.getTorsionTree().getTorsionCount() == 0) {
            return;
        }
        for (int i = 0; i < ligand.getAtoms().size(); i++) {
            final Atom atom = ligand.getAtoms().get(i);
            // Hydrogens never start a search and are never pushed below, so pair terms only join
            // heavy atoms.
            if(atom.getElement().isH()) {
                continue;
            }
            // Visited flags are reset for every start atom because each search measures bond
            // distance from its own start.
            final List<Boolean> atomvisit = new ArrayList<>(Collections.nCopies(ligand.getAtoms().size(), false));
            final Stack<SearchNode> atomstack = new Stack<>();
            int n = i;
            // The node holds the atom index, the count of flexible bonds on the path so far, and
            // the parent atom index. The start atom has no parent, hence -1.
            atomstack.add(new SearchNode(n, 0, -1));
            int depth = 0;
            // breadth-first search over heavy atoms, one depth level per pass
            while (!atomstack.isEmpty()) {                
                // The current level is copied and the shared stack is cleared, so nodes pushed
                // while this level is popped form the next level. Depth therefore equals one plus
                // the bond count from atom i; for example, depth 4 means three bonds away.
                final Stack<SearchNode> sstack = (Stack<SearchNode>)atomstack.clone();
                atomstack.clear();
                depth++;
                while (!sstack.isEmpty()) {
                    final SearchNode node = sstack.pop();
                    final int atom_index = node.atomIndex;
                    final int flexible_bond_count = node.flexibleCount;
                    final int parent_index = node.parentIndex;
                    // Atoms are marked visited when popped, not when pushed, so an atom can sit on
                    // the stack twice; this check keeps the second copy from adding another pair
                    // term. A depth above 3 means at least three bonds from i.
                    if (depth > 3 && !atomvisit.get(atom_index)) {
                        int flb = flexible_bond_count;
                        // The test atom_index > n records each unordered pair only from its
                        // lower-indexed end. The count never includes the first bond out of i, and
                        // the next lines drop the last bond into atom_index, so a pair needs a
                        // flexible bond strictly inside the path.
                        if (flb > 0 && atom_index > n) {
                            if (ligand.isBondFlexible(ligand.getBondBetween(ligand.getAtoms().get(parent_index), ligand.getAtoms().get(atom_index)).getIndex())) {
                                --flb;
                            }
                            // Example: take path i-a-b-j with a-b and b-j flexible. a is pushed
                            // with 0 because its parent is i, b with 1, and j with 2; at depth 4
                            // the flexible b-j bond brings the count back to 1, so a term with a
                            // depth-4 cutoff is added. If only b-j were flexible, the count would
                            // end at 0 and no term would be added.
                            if (flb > 0){
                                final Atom a1 = ligand.getAtoms().get(n), a2 = ligand.getAtoms().get(atom_index);
                                final AtomClass c1 = atomClasses.get(n), c2 = atomClasses.get(atom_index);
                                double upperCutoff;
                                InteractionClass ic1 = null, ic2 = null;
                                // As the conditions are written, F, Cl, Br and any N or O of class
                                // ACCEPTOR end as CLASS12. An N or O of class DONOR or BOTH ends
                                // as CLASS1, and every other atom ends as CLASS3.
                                ic1 = CLASS3;
                                if (a1.getElement().isF() || a1.getElement().isCl() || a1.getElement().isBr() ||
                                    ((a1.getElement().isO() || a1.getElement().isN()) &&
                                     (c1 == AtomClass.DONOR || c1 == AtomClass.ACCEPTOR || c1 == AtomClass.BOTH))) {
                                    ic1 = CLASS1;
                                }
                                if (a1.getElement().isF() || a1.getElement().isCl() || a1.getElement().isBr() ||
                                    ((a1.getElement().isO() || a1.getElement().isN()) && (c1 == AtomClass.ACCEPTOR))) {
                                    if (ic1 == CLASS1) {
                                        ic1 = CLASS12;
                                    } else {
                                        ic1 = CLASS2;
                                    }
                                }
                                
                                // The partner atom is classified by the same rules.
                                ic2 = CLASS3;
                                if (a2.getElement().isF() || a2.getElement().isCl() || a2.getElement().isBr() ||
                                    ((a2.getElement().isO() || a2.getElement().isN()) &&
                                     (c2 == AtomClass.DONOR || c2 == AtomClass.ACCEPTOR || c2 == AtomClass.BOTH))) {
                                    ic2 = CLASS1;
                                }
                                if (a2.getElement().isF() || a2.getElement().isCl() || a2.getElement().isBr() ||
                                    ((a2.getElement().isO() || a2.getElement().isN()) && (c2 == AtomClass.ACCEPTOR))) {
                                    if (ic2 == CLASS1) {
                                        ic2 = CLASS12;
                                    } else {
                                        ic2 = CLASS2;
                                    }
                                }
                                // Polar means both atoms are CLASS1 or CLASS12. Mixed means one
                                // side is CLASS2 or CLASS12 and the other is CLASS3. For example,
                                // an acceptor O with a carbon is mixed, while a donor N with a
                                // carbon falls to the last case.
                                final boolean polarPair = (ic1 == CLASS1 || ic1 == CLASS12) && (ic2 == CLASS1 || ic2 == CLASS12);
                                final boolean mixedPair = ((ic1 == CLASS2 || ic1 == CLASS12) && ic2 == CLASS3) ||
                                                          (ic1 == CLASS3 && (ic2 == CLASS2 || ic2 == CLASS12));
                                // Atoms exactly three bonds apart use the D4 cutoffs. For example,
                                // the acceptor O and carbon get 6.25 here and 7.5625 when four or
                                // more bonds apart, while the last case gets 7.5625 and 9.
                                if (depth == 4) {
                                    if (polarPair) {
                                        upperCutoff = D4_POLAR;
                                    } else if (mixedPair) {
                                        upperCutoff = D4_MIXED;
                                    } else {
                                        upperCutoff = D4_OTHER;
                                    }
                                } else {
                                    if (polarPair) {
                                        upperCutoff = POLAR;
                                    } else if (mixedPair) {
                                        upperCutoff = MIXED;
                                    } else {
                                        upperCutoff = OTHER;
                                    }
                                }
                                pairTerms.add(new PairTerm(n, atom_index, upperCutoff));
                            }
                        }
                    }
                    // The start atom is marked on the first level, so it is never pushed again. An
                    // atom is expanded even when its pair check was skipped.
                    atomvisit.set(atom_index, true);
                    final List<Bond> bonds = ligand.getBondsCached(ligand.getAtoms().get(atom_index));
                    for (Bond bondit : bonds) {
                        final Atom otherAtom = bondit.bondedWith(ligand.getAtoms().get(atom_index));
                        final int otherIndex = otherAtom.getIndex();                        
                        if (!atomvisit.get(otherIndex) && !otherAtom.getElement().isH()) {
                            int flb = flexible_bond_count;
                            // Bonds leaving the start atom are never counted as flexible.
                            if (atom_index != i && ligand.isBondFlexible(bondit.getIndex())) {
                                ++flb;
                            }
                            atomstack.add(new SearchNode(otherIndex, flb, atom_index));
                        }
                    }
                }
            }
        }
    }   
}
