package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.MoleculeModification;
import com.zalvevio.api.structure.base.PartialProteinModification;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.io.ProtonationInfo;
import com.zalvevio.structure.base.ProtonationModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Supports {@link MoleculeModification} generation for modifications related to residue and side chain replacement.
 */
public final class RotamerModifications {

    /**
     * Mutate the specified residue to a different amino acid type. The resulting amino acid is generated as a
     * replacement residue optimal for the existing structure.
     * 
     * @param project The project.
     * @param residue The residue.
     * @param residueType The new amino acid.
     * @return The MoleculeModification that may undo the mutation.
     */
    public static PartialProteinModification modifyResidue(Project project, Residue residue, ResidueType residueType) {
        // Passes no extra chains and no fixed atoms, so only the residue's own chain, taken from
        // the copy, enters the energy calculation.
        return modifyResidueInChains(project, Collections.<Chain>emptyList(), residue, residueType,
                Collections.<MoleculeAtom>emptyList());
    }

    /**
     * Mutate the specified residue to a different amino acid type.
     * 
     * @param project The project.
     * @param chains Chains used for energy calculation.
     * @param residue The residue.
     * @param residueType The new amino acid.
     * @param fixedAtoms Atoms held in fixed positions.
     * @return The MoleculeModification that may undo the mutation.
     */
    public static PartialProteinModification modifyResidueInChains(Project project, List<Chain> chains,
            Residue residue, ResidueType residueType, List<MoleculeAtom> fixedAtoms) {
        Chain parentChain = residue.getParentChain();
        Protein parent = (Protein) parentChain.getParent();
        // Setup and optimization act on this deep copy. In this method the parent protein is only
        // read, to map chains and residues by index.
        Protein protein = (Protein) parent.createDeepCopy();
        Chain chain = findEquivalentChain(parentChain, protein);
        MinimizationBuilder builder = buildSetup(chains, residue, residueType, fixedAtoms, parent, protein, chain);

        builder.optimize();

        // The modification is built from the original chain and the optimized copy chain.
        MoleculeModification modification
                = PartialProteinModification.create(project, residue.getParentChain(), chain);

        return (PartialProteinModification) modification;
    }

    public static PartialProteinModification minimizeResidues(Project project, List<Chain> chains,
            Set<Residue> minimizedResidues, List<MoleculeAtom> fixedAtoms) {
        // An empty set yields null rather than a modification, so callers must check for null.
        if (minimizedResidues.isEmpty()) {
            return null;
        }

        Chain chain = null;
        // Each residue's chain is compared by identity with the first one's. A residue from any
        // other chain aborts the call before anything is copied.
        for (Residue residue : minimizedResidues) {
            if (chain == null) {
                chain = residue.getParentChain();
            } else {
                if (residue.getParentChain() != chain) {
                    throw new IllegalArgumentException("Minimized residues must reside on the same chain.");
                }
            }
        }

        // Any element works here, because the loop above proved that all of them share one chain.
        Residue referenceResidue = minimizedResidues.iterator().next();
        Protein parent = (Protein) chain.getParent();
        Protein protein = (Protein) parent.createDeepCopy();
        Chain parentChain = findEquivalentChain(chain, protein);
        MinimizationBuilder builder = buildSetupForResidues(chains, minimizedResidues, fixedAtoms,
                parent, protein, parentChain);

        builder.optimize();

        MoleculeModification modification
                = PartialProteinModification.create(project, referenceResidue.getParentChain(), parentChain);

        return (PartialProteinModification) modification;
    }

    /**
     * Sets the rotamer position of the specified residue and applies the first protonation configuration with the
     * given name.
     * 
     * @param project The project.
     * @param chains Chains used for energy calculation.
     * @param residue The residue.
     * @param potential The rotamer potential connected to the rotamer.
     * @param fixedAtoms Atoms held in fixed positions.
     * @param protonationName Initial protonation configuration.
     * @return The MoleculeModification that may undo the rotamer selection.
     */
    static PartialProteinModification applyRotamer(Project project, List<Chain> chains, Residue residue,
            RotamerPotential potential, List<MoleculeAtom> fixedAtoms, String protonationName) {
        Chain parentChain = residue.getParentChain();
        Protein parent = (Protein) parentChain.getParent();
        Protein protein = (Protein) parent.createDeepCopy();
        Chain copyChain = findEquivalentChain(parentChain, protein);

        MinimizationBuilder builder
                = buildSetup(chains, residue, residue.getResidueType(), fixedAtoms, parent, protein, copyChain);

        // The rotamer is placed on the copy without an optimize() call, unlike the mutation paths.
        builder.applyRotamer(potential, true);

        Residue copyResidue = findEquivalentResidue(residue, copyChain);

        // Stays empty, leaving protonation unchanged, when no configuration has the given name (a
        // null name never matches) or when the lookup throws.
        List<MoleculeModification> modifications = Collections.emptyList();
        try {
            for (ProtonationInfo pi : ProtonationModifier.getProtonationInfos(protein, copyResidue)) {
                // Only the first configuration with a matching name is used.
                if (pi.getName().equals(protonationName)) {
                    modifications = ProtonationModifier.createProtonationModifications(project, protein,
                            copyResidue, pi);
                    break;
                }
            }
        } catch (ProtonationModifier.ProtonationLookupException e) {
            // protonation is left unchanged
        }

        // These are redone on the copy before the modification is created, so the protonation
        // change is already in copyChain at that point.
        for (MoleculeModification modification : modifications) {
            modification.redo();
        }

        MoleculeModification modification
                = PartialProteinModification.create(project, residue.getParentChain(), copyChain);

        return (PartialProteinModification) modification;
    }

    /**
     * Configures a minimization builder for optimal mutation of a single side chain. Other amino acid types
     * keep their current residue type.
     * 
     * @param chains All chains used for energy calculation.
     * @param residue The specific residue that will be replaced.
     * @param residueType The new amino acid type.
     * @param fixedAtoms Atoms held in fixed positions.
     * @param originalProtein The protein the residue is part of.
     * @param copyProtein A copy of the original protein.
     * @param copyChain The chain in the copy protein which has an equivalent residue to the one being replaced.
     * @return A minimization builder suitable for optimal mutation.
     */
    private static MinimizationBuilder buildSetup(List<Chain> chains, Residue residue, ResidueType residueType,
            List<MoleculeAtom> fixedAtoms, Protein originalProtein, Protein copyProtein, Chain copyChain) {
        // Residues and chains are matched by list index, which assumes the copy keeps the original
        // order.
        Residue copyResidue = findEquivalentResidue(residue, copyChain);
        List<Chain> copyChains = mapChains(chains, originalProtein, copyProtein);
        Set<Residue> minimizedResidues = new HashSet<Residue>();
        minimizedResidues.add(copyResidue);

        ResidueTypeList residueTypeList = new ResidueTypeList(copyChain);
        residueTypeList.withResidueType(copyResidue, residueType);
        List<ResidueType> residueTypes = residueTypeList.getResidueTypes();

        MinimizationBuilder builder = new MinimizationBuilder(false);
        // Only the target chain has a residue to minimize. Its type list carries the new type at
        // that residue's index.
        builder.addChain(copyChain, residueTypes, minimizedResidues);

        for (Chain chain : copyChains) {
            // The target chain may also appear in chains. Skipping it here keeps it from being
            // added a second time with an empty minimized set.
            if (chain != copyChain) {
                builder.addChain(chain, new ResidueTypeList(chain).getResidueTypes(), Collections.<Residue>emptySet());
            }
        }

        builder.setFixedAtoms(fixedAtoms);

        return builder;
    }

    /**
     * Like buildSetup, but minimizes several residues on one chain and keeps every residue type
     * unchanged.
     */
    private static MinimizationBuilder buildSetupForResidues(List<Chain> chains, Set<Residue> minimizedResidues,
            List<MoleculeAtom> fixedAtoms, Protein originalProtein, Protein copyProtein, Chain copyChain) {

        List<Chain> copyChains = mapChains(chains, originalProtein, copyProtein);
        Set<Residue> copyResidues = new HashSet<Residue>();
        for (Residue residue : minimizedResidues) {
            copyResidues.add(findEquivalentResidue(residue, copyChain));
        }

        ResidueTypeList residueTypeList = new ResidueTypeList(copyChain);
        List<ResidueType> residueTypes = residueTypeList.getResidueTypes();

        MinimizationBuilder builder = new MinimizationBuilder(false);
        builder.addChain(copyChain, residueTypes, copyResidues);

        for (Chain chain : copyChains) {
            if (chain != copyChain) {
                builder.addChain(chain, new ResidueTypeList(chain).getResidueTypes(), Collections.<Residue>emptySet());
            }
        }

        builder.setFixedAtoms(fixedAtoms);

        return builder;
    }

    /**
     * Chains of the original protein are replaced by their copies, matched by index. Chains from
     * other molecules are passed through unchanged, so they are the caller's own objects.
     */
    private static List<Chain> mapChains(List<Chain> chains, Protein originalProtein, Protein copyProtein) {
        List<Chain> copyChains = new ArrayList<Chain>();
        for (Chain chain : chains) {
            if (originalProtein.getChains().contains(chain)) {
                copyChains.add(findEquivalentChain(chain, copyProtein));
            } else {
                copyChains.add(chain);
            }
        }

        return copyChains;
    }

    /**
     * Find an equivalent chain in another protein that has the same conformation.
     * 
     * @param chain A chain.
     * @param other A protein equivalent to the chain's parent.
     * @return The equivalent chain.
     */
    public static Chain findEquivalentChain(Chain chain, Protein other) {
        // Relies on both proteins listing their chains in the same order. A chain missing from its
        // parent's list gives index -1, and get throws IndexOutOfBoundsException.
        int index = chain.getParent().getChains().indexOf(chain);
        return other.getChains().get(index);
    }

    /**
     * Find an equivalent residue in another chain that has the same conformation, but is a copy.
     * 
     * @param residue A Residue.
     * @param copyChain A chain equivalent to the residue's parent chain.
     * @return The equivalent residue.
     */
    public static Residue findEquivalentResidue(Residue residue, Chain copyChain) {
        // Uses the same index rule as findEquivalentChain, applied to residues.
        int index = residue.getParentChain().getResidues().indexOf(residue);
        return copyChain.getResidues().get(index);
    }

    /**
     * Represents a list of residue types modeling a chain.
     */
    private static class ResidueTypeList {

        private List<ResidueType> residueTypes;
        private Chain chain;

        private ResidueTypeList(Chain chain) {
            this.chain = chain;
            residueTypes = collectResidueTypes();
        }

        /**
         * Creates a list of the residue types of a chain's residues.
         */
        private List<ResidueType> collectResidueTypes() {
            List<ResidueType> residueTypes = new ArrayList<ResidueType>();

            for (int i = 0; i < chain.getResidues().size(); i++) {
                residueTypes.add(chain.getResidues().get(i).getResidueType());
            }
            return residueTypes;
        }

        /**
         * Changes the residue type for the specified residue.
         * 
         * @param residue A residue on the chain.
         * @param newType The new amino acid type for the residue.
         * @return This ResidueTypeList.
         */
        private ResidueTypeList withResidueType(Residue residue, ResidueType newType) {
            // If the residue is not on the chain, index is -1, no position matches, and the list
            // keeps all its types.
            int index = chain.getResidues().indexOf(residue);
            // A new list is built instead of editing in place, so a list returned earlier by
            // getResidueTypes is not changed.
            List<ResidueType> newList = new ArrayList<ResidueType>();
            for (int i = 0; i < residueTypes.size(); i++) {
                if (i == index) {
                    newList.add(newType);
                } else {
                    newList.add(residueTypes.get(i));
                }
            }
            this.residueTypes = newList;
            return this;
        }

        /**
         * Gets the list of residue types.
         */
        private List<ResidueType> getResidueTypes() {
            return residueTypes;
        }

    }

}
