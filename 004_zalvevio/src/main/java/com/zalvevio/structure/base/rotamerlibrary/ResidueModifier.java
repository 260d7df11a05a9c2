/*
 * Builds modified proteins for three tasks: replacing one residue's type, minimizing a set of
 * residues, and applying a rotamer to one residue. Each entry point deep-copies the protein that
 * owns the residue's chain and maps the chain and residues into the copy by list position. It then
 * passes the copied chain's residue types, the other chains and the extra atoms to a
 * DisulfidePartnerFinder, whose apply call does the work. The result is a
 * PartialProteinModification that pairs the original chain with its modified copy.
 */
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
import com.zalvevio.structure.base.ProtonationTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ResidueModifier {

    /**
     * Replaces one residue's type with no other chains and no extra atoms considered, by passing
     * empty lists to modifyResidueOnChains.
     */
    public static PartialProteinModification modifyResidue(Project project, Residue residue, ResidueType newResidueType) {
        return modifyResidueOnChains(project, Collections.<Chain>emptyList(), residue, newResidueType, Collections.<MoleculeAtom>emptyList());
    }

    /**
     * The chains may come from the residue's own protein or from other proteins; copyChains
     * redirects the first kind to their copies and passes the rest through unchanged.
     */
    public static PartialProteinModification modifyResidueOnChains(Project project, List<Chain> chains, Residue residue, ResidueType newResidueType, List<MoleculeAtom> minimizedAtoms) {
        Chain chain = residue.getParentChain();
        Protein p = chain.getParent();
        Protein copy = (Protein)p.createDeepCopy();
        Chain modifiedChain = findChainInCopy(chain, copy);
        DisulfidePartnerFinder disulfidePartnerFinder = buildModification(chains, residue, newResidueType, minimizedAtoms, p, copy, modifiedChain);
        disulfidePartnerFinder.apply();
        // residue.getParentChain() is still the original chain, so the result pairs the untouched
        // source chain with modifiedChain from the copy.
        return PartialProteinModification.create(project, residue.getParentChain(), modifiedChain);
    }

    /**
     * Minimizes residues without changing their types; returns null for an empty set and throws
     * IllegalArgumentException when the residues span more than one chain.
     */
    public static PartialProteinModification minimizeResidues(Project project, List<Chain> otherChains, Set<Residue> minimizedResidues, List<MoleculeAtom> minimizedAtoms) {
        try {
            if (minimizedResidues.isEmpty()) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
        Chain chain = null;
        // The first residue seen fixes the chain, and every later residue must have that same
        // chain instance, compared by identity.
        for (Residue residue : minimizedResidues) {
            if (chain == null) {
                chain = residue.getParentChain();
            } else {
                try {
                    if (residue.getParentChain() != chain) {
                        throw new IllegalArgumentException("Minimized residues must reside on the same chain.");
                    }
                } catch (IllegalArgumentException e) {
                    throw unwrap(e);
                }
            }
        }
        // Any element works here because all of them share one parent chain; it only supplies the
        // original chain for the result.
        Residue firstMinimizedResidue = minimizedResidues.iterator().next();
        Protein p = chain.getParent();
        Protein copy = (Protein)p.createDeepCopy();
        Chain modifiedChain = findChainInCopy(chain, copy);

        DisulfidePartnerFinder disulfidePartnerFinder = buildSetModification(otherChains, minimizedResidues, minimizedAtoms, p, copy, modifiedChain);
        disulfidePartnerFinder.apply();

        return PartialProteinModification.create(project, firstMinimizedResidue.getParentChain(), modifiedChain);
    }

    /**
     * Applies a rotamer potential to a residue in the project and re-protonates the residue
     * if a protonation with the given name is found.
     * @param project source project
     * @param otherChains other chains
     * @param residue residue to apply rotamer to
     * @param rotamer rotamer potential to apply
     * @param minimizedAtoms atoms to minimize
     * @param protonationHint name of the protonation to reapply, may be null
     */
    static PartialProteinModification applyRotamer(Project project, List<Chain> otherChains, Residue residue, RotamerPotential rotamer, List<MoleculeAtom> minimizedAtoms, String protonationHint) {
        // Same copy-and-map setup as modifyResidueOnChains, but the residue keeps its current type
        // and apply(rotamer, true) changes its conformation instead.
        Chain chain = residue.getParentChain();
        Protein p = chain.getParent();
        Protein copy = (Protein)p.createDeepCopy();
        Chain modifiedChain = ResidueModifier.findChainInCopy(chain, copy);
        DisulfidePartnerFinder disulfidePartnerFinder = buildModification(otherChains, residue, residue.getResidueType(), minimizedAtoms, p, copy, modifiedChain);
        disulfidePartnerFinder.apply(rotamer, true);
        // Looked up in modifiedChain so that protonations are computed against the copy that apply
        // has just changed.
        Residue copiedResidue = ResidueModifier.findResidueInChain(residue, modifiedChain);
        // Stays empty when no protonation name equals the hint, including a null hint, since
        // equals with null returns false; then nothing is redone.
        List<MoleculeModification> modifications = Collections.emptyList();
        try {
            for (ProtonationInfo info : ProtonationTools.getResidueProtonations(copy, copiedResidue)) {
                // Only the first protonation whose name matches is used; later matches are
                // ignored.
                if (info.getName().equals(protonationHint)) {
                    modifications = ProtonationTools.getModifications(project, copy, copiedResidue, info);
                    break;
                }
            }
        } catch (ProtonationTools.ResidueMatchException ignored) {
            // the residue is left without reprotonation
        }

        // Each modification built for the copy is applied here by redo.
        for (MoleculeModification m : modifications) {
            m.redo();
        }

        return PartialProteinModification.create(project, residue.getParentChain(), modifiedChain);
    }

    /**
     * The modified chain enters with the replaced type list and only the target residue as
     * minimized; the other chains enter with their current types and no minimized residues, and
     * the atoms are added last.
     */
    private static DisulfidePartnerFinder buildModification(List<Chain> otherChains, Residue residue, ResidueType newResidueType, List<MoleculeAtom> minimizedAtoms, Protein p, Protein copy, Chain modifiedChain) {
        Residue modifiedResidue = findResidueInChain(residue, modifiedChain);
        List<Chain> chains = copyChains(otherChains, p, copy);
        Set<Residue> minimizedResidues = new HashSet<Residue>();
        minimizedResidues.add(modifiedResidue);
        List<ResidueType> residueTypes = new ResidueTypeEditor(modifiedChain).replaceResidueType(modifiedResidue, newResidueType).getResidueTypes();
        DisulfidePartnerFinder disulfidePartnerFinder = new DisulfidePartnerFinder(false);
        disulfidePartnerFinder.addChain(modifiedChain, residueTypes, minimizedResidues);
        for (Chain chain : chains) {
            try {
                // Skipped when the caller listed the residue's own chain, because copyChains maps
                // it to modifiedChain, which was already added above.
                if (chain != modifiedChain) {
                    disulfidePartnerFinder.addChain(chain, new ResidueTypeEditor(chain).getResidueTypes(), Collections.<Residue>emptySet());
                }
            } catch (IllegalArgumentException e) {
                throw unwrap(e);
            }
        }
        disulfidePartnerFinder.addAtoms(minimizedAtoms);
        return disulfidePartnerFinder;
    }

    /**
     * Same layout as buildModification, but no type is replaced and every copied residue of the
     * set is marked as minimized.
     */
    private static DisulfidePartnerFinder buildSetModification(List<Chain> otherChains, Set<Residue> minimizedResidues, List<MoleculeAtom> minimizedAtoms, Protein p, Protein copy, Chain modifiedChain) {
        List<Chain> otherChainCopies = copyChains(otherChains, p, copy);
        Set<Residue> copiedResidues = new HashSet<Residue>();
        for (Residue r : minimizedResidues) {
            copiedResidues.add(findResidueInChain(r, modifiedChain));
        }
        List<ResidueType> residueTypes = new ResidueTypeEditor(modifiedChain).getResidueTypes();
        DisulfidePartnerFinder disulfidePartnerFinder = new DisulfidePartnerFinder(false);
        disulfidePartnerFinder.addChain(modifiedChain, residueTypes, copiedResidues);
        for (Chain chain : otherChainCopies) {
            try {
                if (chain != modifiedChain) {
                    disulfidePartnerFinder.addChain(chain, new ResidueTypeEditor(chain).getResidueTypes(), Collections.<Residue>emptySet());
                }
            } catch (IllegalArgumentException e) {
                throw unwrap(e);
            }
        }
        disulfidePartnerFinder.addAtoms(minimizedAtoms);
        return disulfidePartnerFinder;
    }

    /**
     * A chain of p is swapped for the chain at the same index in the copy, so the finder sees the
     * copy rather than the original; chains of other proteins are kept as given.
     */
    private static List<Chain> copyChains(List<Chain> chains, Protein p, Protein copy) {
        List<Chain> copiedChains = new ArrayList<Chain>();
        for (Chain chain : chains) {
            try {
                copiedChains.add(p.getChains().contains(chain) ? findChainInCopy(chain, copy) : chain);
            } catch (IllegalArgumentException e) {
                throw unwrap(e);
            }
        }
        return copiedChains;
    }

    /**
     * Positional mapping: a chain at index 2 of its parent maps to copy.getChains().get(2); a
     * chain missing from its parent's list gives index -1, and get then throws
     * IndexOutOfBoundsException.
     */
    public static Chain findChainInCopy(Chain chain, Protein copy) {
        int index = chain.getParent().getChains().indexOf(chain);
        return copy.getChains().get(index);
    }

    /**
     * Works by position like findChainInCopy, so it assumes the target chain lists residues in the
     * same order as the residue's own chain.
     */
    public static Residue findResidueInChain(Residue residue, Chain chain) {
        int index = residue.getParentChain().getResidues().indexOf(residue);
        return chain.getResidues().get(index);
    }

    /**
     * Returns its argument unchanged, so every catch-and-rethrow site passes on the same exception
     * object.
     */
    private static IllegalArgumentException unwrap(IllegalArgumentException e) {
        return e;
    }

    /**
     * Holds a residue type for each residue position of one chain, read once at construction; a
     * replacement builds a new list instead of changing the old one.
     */
    private static class ResidueTypeEditor {
        private List<ResidueType> residueTypes;

        private Chain chain;

        private ResidueTypeEditor(Chain chain) {
            this.chain = chain;
            this.residueTypes = readResidueTypes();
        }

        private List<ResidueType> readResidueTypes() {
            List<ResidueType> residueTypes = new ArrayList<ResidueType>();
            for (int i = 0; i < chain.getResidues().size(); i++) {
                residueTypes.add(chain.getResidues().get(i).getResidueType());
            }
            return residueTypes;
        }

        private ResidueTypeEditor replaceResidueType(Residue residue, ResidueType newResidueType) {
            // Example: types [A, B, C] with the residue at index 1 and new type X give [A, X, C];
            // a residue not in the chain gives index -1, so the result is an unchanged copy.
            int index = chain.getResidues().indexOf(residue);
            List<ResidueType> newResidueTypes = new ArrayList<ResidueType>();
            for (int i = 0; i < residueTypes.size(); i++) {
                if (i == index) {
                    newResidueTypes.add(newResidueType);
                } else {
                    newResidueTypes.add(residueTypes.get(i));
                }
            }
            residueTypes = newResidueTypes;
            return this;
        }

        /**
         * Returns the internal list itself, so a caller that changes it also changes this editor's
         * state.
         */
        private List<ResidueType> getResidueTypes() {
            return residueTypes;
        }
    }


}
