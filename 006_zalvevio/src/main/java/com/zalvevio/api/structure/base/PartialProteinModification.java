/*
 * Records an undoable edit to one protein chain by comparing an original chain with an edited copy
 * residue by residue and keeping only the residues that differ, along with the bonds that touch
 * them. The static create method feeds each residue pair to a builder. The builder takes snapshots
 * of changed residues, maps the copy's backbone C, CA and N atoms (and cysteine sulfur) to the
 * original's, and then derives removed and added bonds. Redo applies the stored change to the
 * original chain's protein in a fixed order: bonds, then atoms, then residue contents. Undo swaps
 * every old and new side and runs the same routine, and both directions then emit change events.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.SideChainChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reverse histories for modifications on Proteins where only some of the Residues have changed. Currently assumes that
 * no Residues have been added or removed.
 */

public final class PartialProteinModification extends MoleculeModification {

    private static final long serialVersionUID = 1L;

    /**
     * Forward change, from the original state to the edited one; undo applies its mirror image.
     */
    private final PartialChange partialChange;
    /**
     * The original chain passed to create; both undo and redo edit its residues in place, finding
     * each one by its stored index.
     */
    private final Chain chain;

    private PartialProteinModification(PartialChange forwardPartialChange, ClcObject clcObject, Chain chain) {
        super(clcObject, chain.getParent());
        this.partialChange = forwardPartialChange;
        this.chain = chain;
    }

    /**
     * Creates the modification by comparing the modified copy with the original, residue by residue.
     */
    public static PartialProteinModification create(Project project, Chain original, Chain modifiedCopy) {

        // Both chains are walked in step, so a residue's position is the index later used to find
        // it again in the original chain.
        Iterator<Residue> originalIterator = original.getResidues().iterator();
        Iterator<Residue> modifiedIterator = modifiedCopy.getResidues().iterator();
        // Equal lengths are only checked when assertions are enabled; otherwise a shorter copy
        // makes next() on the copy throw NoSuchElementException, and residues past the copy's
        // length are never compared.
        assert original.getResidues().size() == modifiedCopy.getResidues().size();

        /*
         * TODO: Add support for protein chain additions or removals from a Protein. Note that
         * Residue.equals(Object) should probably also be implemented in order to do a single-pass check of
         * whether the contents of each Residue is exactly equal.
         */
        int residueIndex = 0;
        PartialChangeBuilder partialChangeBuilder = new PartialChangeBuilder();
        while (originalIterator.hasNext()) {
            Residue originalResidue = originalIterator.next();
            Residue modifiedResidue = modifiedIterator.next();
            // Unchanged residues still pass through the builder, since their backbone atoms are
            // needed to map bonds that cross into changed residues.
            partialChangeBuilder.addChange(residueIndex, originalResidue, modifiedResidue);
            
            residueIndex++;
        }

        // Must follow the whole loop, because bond mapping reads the atom equivalences gathered
        // from every residue pair.
        partialChangeBuilder.addBondChanges(original.getParent(), modifiedCopy.getParent());
        PartialChange forwardPartialChange = partialChangeBuilder.finish();
        partialChangeBuilder = null;
        // The project is the ClcObject handed to the superclass, and the original chain, not the
        // copy, is kept as the target of later edits.
        PartialProteinModification modification = new PartialProteinModification(forwardPartialChange, project, original);
        return modification;
    }

    @Override
    public void performUndo() {

        molecule.invalidate(true);
        // Undo builds the reverse change anew on each call; the stored forward change is left
        // untouched.
        removePartialChange(this.partialChange);
        molecule.invalidate(true);

        //note: exact type is not the most appropriate right now.
        molecule.emitProjectItemChanged(new MoleculeChangedEvent(molecule, MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED));

        // Sent only when at least one recorded residue differed in type, as noted by the builder.
        if (this.partialChange.isSideChainTypeChanged) {
            chain.emitProjectItemChanged(new SideChainChangedEvent(molecule, this.chain));
        }
    }

    @Override
    public void performRedo() {
        
        molecule.invalidate(true);
        makePartialChange(this.partialChange);
        molecule.invalidate(true);

        molecule.emitProjectItemChanged(new MoleculeChangedEvent(molecule, MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED));
        
        if (this.partialChange.isSideChainTypeChanged) {
           chain.emitProjectItemChanged(new SideChainChangedEvent(molecule, this.chain));
        }
    }

    /**
     * Make this partial change from a before state to an after state. This is error prone due to the complex
     * relationships between Residues, Atoms and Bonds, as well as the order in which the changes must take place.
     */
    private void makePartialChange(PartialChange partialChange) {

        // Bonds go first: old bonds are removed and new ones inserted at their stored indices
        // before any atom is swapped.
        makeBondChanges(partialChange);

        makeAtomChanges(partialChange);

        // Residue contents come last and reuse each pair's atom lists, so every residue ends up
        // holding the same atom objects just inserted into the protein's atom list.
        makeResidueChanges(partialChange);

    }

    private void makeBondChanges(PartialChange partialChange) {

        List<Bond> bondsToBeRemoved = new ArrayList<Bond>();
        // The stored bond list is an unmodifiable view, so removeBonds is given a modifiable copy.
        bondsToBeRemoved.addAll(partialChange.oldBonds);

        chain.getParent().removeBonds(bondsToBeRemoved);
        
        List<Bond> bondsToBeAdded = partialChange.newBonds;
        // Insertion happens after removal, so each stored index refers to the bond's final
        // position in the list.
        insertBondsByIndex(bondsToBeAdded, molecule.getBonds());
    }

    private void makeAtomChanges(PartialChange partialChange) {
        List<Atom> atomsToBeRemoved = new ArrayList<Atom>();
        List<Atom> atomsToBeAdded = new ArrayList<Atom>();

        // Atoms of each changed residue are swapped as a whole, all old atoms out and all new
        // atoms in, with no matching atom by atom.
        for (ResiduePairChange rpc : partialChange.residuePairChanges) {
            atomsToBeRemoved.addAll(rpc.oldResidue.atomList);
            atomsToBeAdded.addAll(rpc.newResidue.atomList);
        }

        chain.getParent().removeAtoms(atomsToBeRemoved);
        
        insertAtomsByIndex(atomsToBeAdded, molecule.getAtoms());
    }

    private void makeResidueChanges(PartialChange partialChange) {

        for (ResiduePairChange rpc : partialChange.residuePairChanges) {
            // Both sides of a pair share one index, so this lookup works in either direction.
            int index = rpc.getOldResidue().residueIndex;
            // The residue object itself is kept; only its atoms, backbone references and type are
            // replaced.
            Residue r = (Residue) chain.getResidues().get(index);
            // remove the old atoms from the residue itself
            r.removeAtoms(rpc.oldResidue.atomList);
            for (Atom a : rpc.newResidue.atomList) {
                r.addAtom(a);
                // Make sure the backbone atoms are changed too.
                if (a.getAtomName().trim().equals("CA")) {
                    r.setBackboneCA(a);
                } else if (a.getAtomName().trim().equals("N")) {
                    r.setBackboneN(a);
                } else if (a.getAtomName().trim().equals("O")) {
                    r.setBackboneO(a);
                } else if (a.getAtomName().trim().equals("C")) {
                    r.setBackboneC(a);
                }
            }

            r.setResidueType(rpc.newResidue.resType);
        }

    }
    
    /**
     * Insertion runs in ascending index order so each add lands at its final position. Example:
     * with four atoms left after removal, new atoms with indices 3 and 5 go in as 3 then 5, giving
     * six; inserting 5 first would call add(5) on a list of size 4 and throw
     * IndexOutOfBoundsException.
     */
    private void insertAtomsByIndex(List<Atom> toBeInserted, List<Atom> atomList) {
        toBeInserted.stream().sorted(Comparator.comparingInt(atom1-> atom1.getIndex())).
        forEachOrdered(atom-> insertAppendAtomByIndex(atom, atomList));
    }
    
    private void insertAppendAtomByIndex(Atom atom, List<Atom> atomList) {
        atomList.add(atom.getIndex(), atom);
    }

    /**
     * Bonds follow the same ascending-index rule as atoms.
     */
    private void insertBondsByIndex(List<Bond> toBeInserted, List<Bond> bondList) {
        toBeInserted.stream().sorted(Comparator.comparingInt(bond1-> bond1.getIndex())).
        forEachOrdered(bond-> insertBondByIndex(bond, bondList));
    }
    
    private void insertBondByIndex(Bond bond, List<Bond> bondList) {
        bondList.add(bond.getIndex(), bond);
    }
    
    

    private void removePartialChange(PartialChange pc) {
        // Each pair is mirrored so the edited residue's atoms are taken out and the original ones
        // put back.
        List<ResiduePairChange> reverseResiduePairChanges = new ArrayList<ResiduePairChange>();
        for (ResiduePairChange rpc : pc.residuePairChanges) {
            ResiduePairChange reverseChange = new ResiduePairChange();
            reverseChange.newResidue = rpc.oldResidue;
            reverseChange.oldResidue = rpc.newResidue;
            reverseResiduePairChanges.add(reverseChange);
        }
        // The forward newBonds fill the removal slot and oldBonds the insertion slot; the
        // side-chain flag is kept because a type change is the same in both directions.
        PartialChange reverseChange = new PartialChange(reverseResiduePairChanges, pc.isSideChainTypeChanged,
                pc.newBonds, pc.oldBonds);
        makePartialChange(reverseChange);
    }

    /**
     * Represents a set of changes made to a Protein.
     */
    private static class PartialChange {
        /**
         * Only residues that differed, each holding snapshots of both sides.
         */
        final List<ResiduePairChange> residuePairChanges;
        final boolean isSideChainTypeChanged;
        /**
         * Bonds of the original protein that touch any atom of a changed original residue.
         */
        final List<Bond> oldBonds;
        /**
         * Bonds of the edited copy that touch a changed edited residue; where one end is
         * unchanged, the bond is rebuilt to point at the original protein's atom.
         */
        final List<Bond> newBonds;

        PartialChange(List<ResiduePairChange> residuePairChanges, boolean isSideChainTypeChanged, List<Bond> oldBonds,
                List<Bond> newBonds) {
            // These are read-only views over the builder's lists, not copies; create drops the
            // builder after finish.
            this.residuePairChanges = Collections.unmodifiableList(residuePairChanges);
            this.isSideChainTypeChanged = isSideChainTypeChanged;
            this.oldBonds = Collections.unmodifiableList(oldBonds);
            this.newBonds = Collections.unmodifiableList(newBonds);
        }
    }

    /**
     * Helps build a PartialChange by aggregating a series of ResiduePairChanges and keeping track of whether the
     * SideChainType is changed.
     */
    private static class PartialChangeBuilder {
        final List<ResiduePairChange> residuePairChanges = new ArrayList<ResiduePairChange>();
        /**
         * Set once any recorded pair differs in type and never reset.
         */
        boolean isSideChainTypeChanged = false;
        List<Bond> oldBonds = new ArrayList<Bond>();
        List<Bond> newBonds = new ArrayList<Bond>();
        /**
         * Maps atoms of the copy to their counterparts in the original; filled by addChange, then
         * narrowed by addBondChanges to the entries bonds actually use.
         */
        Map<Atom, Atom> newAtomsToOldAtoms = new HashMap<Atom, Atom>();

        PartialChangeBuilder() {

        }

        private PartialChange finish() {
            return new PartialChange(residuePairChanges, isSideChainTypeChanged, oldBonds, newBonds);
        }

        private void addChange(int residueIndex, Residue originalResidue, Residue modifiedResidue) {
            // Only changed residues are recorded, but the equivalence map is updated for every
            // pair.
            if (isResidueChanged(originalResidue, modifiedResidue)) {
                residuePairChanges.add(new ResiduePairChange(residueIndex, originalResidue, modifiedResidue));
                if (originalResidue.getResidueType() != modifiedResidue.getResidueType()) {
                    isSideChainTypeChanged = true;
                }    
            }
            
            updateEquivalentAtoms(modifiedResidue, originalResidue);
        }
        
        /**
         * Remember which Atoms in modifiedResidue correspond to those in originalResidue. Note that getBackboneC(),
         * etc. must select the same atoms as the Residue constructor does.
         */
        private void updateEquivalentAtoms(Residue modifiedResidue, Residue originalResidue) {
            // Backbone O is not mapped, only C, CA and N.
            newAtomsToOldAtoms.put(modifiedResidue.getBackboneC(), originalResidue.getBackboneC());
            newAtomsToOldAtoms.put(modifiedResidue.getBackboneCA(), originalResidue.getBackboneCA());
            newAtomsToOldAtoms.put(modifiedResidue.getBackboneN(), originalResidue.getBackboneN());
            // Sulfur is mapped only when both sides are cysteine.
            if ((modifiedResidue.getResidueType() == ResidueType.CYS) && (originalResidue.getResidueType() == ResidueType.CYS)) {
                newAtomsToOldAtoms.put(getSulfur(modifiedResidue), getSulfur(originalResidue));
            }
        }
        
        /**
         * Returns the first atom for which isS() holds, or null if there is none, in which case a
         * null goes into the map.
         */
        private Atom getSulfur(Residue residue) {
            for (Atom a : residue.getAtoms()) {
                if (a.isS()) {
                    return a;
                }
            }
            return null;
        }

        /**
         * Extract the bonds concerning changed atoms. Bonds connected to non-equivalent atoms in the modified Protein
         * are considered new Bonds. Bonds concerning atoms that were removed are considered removed bonds.
         */
        private void addBondChanges(Protein original, Protein modified) {
            // Sets keep membership checks quick while scanning every bond of both proteins.
            Set<Atom> atomsToBeRemoved = new HashSet<Atom>();
            Set<Atom> atomsToBeAdded = new HashSet<Atom>();

            for (ResiduePairChange rpc : residuePairChanges) {
                atomsToBeRemoved.addAll(rpc.oldResidue.atomList);
                atomsToBeAdded.addAll(rpc.newResidue.atomList);
            }
            
            Map<Atom, Atom> necessaryAtomsToOldAtoms = new HashMap<Atom, Atom>();
            
            this.oldBonds = getOldBondChanges(original, atomsToBeRemoved);
            this.newBonds = getNewBondChanges(modified, atomsToBeAdded, necessaryAtomsToOldAtoms);
            // Replacing the map keeps only the equivalences the new bonds rely on.
            this.newAtomsToOldAtoms = necessaryAtomsToOldAtoms;
        }

        private List<Bond> getOldBondChanges(Protein protein, Set<Atom> atomsChanged) {
            List<Bond> bondChanges = new ArrayList<Bond>();
            for (Bond b : protein.getBonds()) {
                // A bond counts as removed when either end belongs to a changed original residue.
                if (!atomsChanged.contains(b.getAtom1()) && !atomsChanged.contains(b.getAtom2())) {
                    continue;
                }
                bondChanges.add(b);
            }
            
            return bondChanges;
        }

        private List<Bond> getNewBondChanges(Protein protein, Set<Atom> atomsChanged, Map<Atom, Atom> necessaryAtomsToOldAtoms) {
            List<Bond> bondChanges = new ArrayList<Bond>();
            for (Bond b : protein.getBonds()) {
                // Both ends changed: the copy's bond is used as is, since both its atoms are
                // inserted too.
                if (atomsChanged.contains(b.getAtom1())
                        && atomsChanged.contains(b.getAtom2())) {
                    bondChanges.add(b);
                } else if (atomsChanged.contains(b.getAtom1())) {
                    Atom oldAtom2 = newAtomsToOldAtoms.get(b.getAtom2());
                    Bond newBond = new Bond(b, b.getAtom1(), oldAtom2);
                    newBond.setIndex(b.getIndex());
                    bondChanges.add(newBond);
                    
                    necessaryAtomsToOldAtoms.put(b.getAtom2(), oldAtom2);
                } else if (atomsChanged.contains(b.getAtom2())) {
                    Atom oldAtom1 = newAtomsToOldAtoms.get(b.getAtom1());
                    Bond newBond = new Bond(b, oldAtom1, b.getAtom2());
                    newBond.setIndex(b.getIndex());
                    bondChanges.add(newBond);
                    
                    necessaryAtomsToOldAtoms.put(b.getAtom1(), oldAtom1);
                }
            }
            return bondChanges;
        }

    }

    /**
     * This represents the changes to one residue.
     */
    private static class ResiduePairChange {
        /**
         * State before the edit; in undo's reversed pairs the two sides trade places.
         */
        SingleResidueChange oldResidue;
        SingleResidueChange newResidue;

        public ResiduePairChange(int residueIndex, Residue originalResidue, Residue modifiedResidue) {
            this.oldResidue = new SingleResidueChange(residueIndex, originalResidue);
            this.newResidue = new SingleResidueChange(residueIndex, modifiedResidue);
        }

        /**
         * Used only by removePartialChange, which assigns both sides directly.
         */
        public ResiduePairChange() {

        }

        SingleResidueChange getOldResidue() {
            return this.oldResidue;
        }
    }

    /**
     * Represents a single residue.
     */
    private static class SingleResidueChange {
        /**
         * Position in the chain, the same for both sides of a pair.
         */
        final Integer residueIndex;
        final List<Atom> atomList;
        final ResidueType resType;

        private SingleResidueChange(int index, Residue originalResidue) {
            this.residueIndex = index;
            // Copying keeps the snapshot fixed even when the residue's own list is later changed,
            // as makeResidueChanges does.
            this.atomList = new ArrayList<Atom>(originalResidue.getAtoms());
            this.resType = originalResidue.getResidueType();

        }
    }

    /**
     * Residues differ if their types differ, their atom counts differ, or any atoms at the same
     * position fail equalTo, so atom order matters. Example: two residues of one type with 11
     * atoms each, differing only at position 7, return true when i is 7.
     */
    private static boolean isResidueChanged(Residue r1, Residue r2) {
        if (r1.getResidueType() != r2.getResidueType()) {
            return true;
        }
        if (r1.getAtoms().size() != r2.getAtoms().size()) {
            return true;
        }
        List<Atom> r1Atoms = r1.getAtoms();
        List<Atom> r2Atoms = r2.getAtoms();
        for (int i = 0; i < r1Atoms.size(); ++i) {
            Atom atom1 = r1Atoms.get(i);
            Atom atom2 = r2Atoms.get(i);
            if (!atom1.equalTo(atom2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean needsToBeDeleted(ProjectItem pi) {
        // Gathers the pre-edit atoms of every changed residue; the item needs deleting if it
        // depends on any of them.
        List<Atom> atomsToBeRemoved = new ArrayList<Atom>();
        
        for (ResiduePairChange rpc : this.partialChange.residuePairChanges) {
            atomsToBeRemoved.addAll(rpc.oldResidue.atomList);
        }
        return pi.dependsOn(atomsToBeRemoved);
    }
}
