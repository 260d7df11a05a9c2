package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.ProteinChain;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.structure.base.rotamerlibrary.DisulfidePartnerFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reusable static functions used in the various structure modeling algorithms.
 */
public final class StructureModelingTools {
    private static final Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet();

    private StructureModelingTools() {
    }

    /**
     * Accepts a sequence with at most one '*', and only as its last character. For example, "MKV*"
     * becomes "MKV", while "MK*V" and "MKV**" are rejected. A sequence with no '*', including the
     * empty string, is returned unchanged.
     */
    static String stripStopCodons(String sequenceArg) throws StructureModelingException {
        // Counts the '*' characters as the drop in length after removing them all.
        int count = sequenceArg.length() - sequenceArg.replace("*", "").length();

        if(count == 0) {
            return sequenceArg;
        } else if(count == 1 && sequenceArg.endsWith("*")) {
            return sequenceArg.replace("*", "");
        } else {
            throw new StructureModelingException(StructureModelingException.INTERNAL_STOP_CODON_MESSAGE);
        }
    }

    /**
     * Find all chains in a molecule that has an associated pdb match.
     */
    public static List<Chain> findChains(Project project, PdbMatch pdbMatch) {
        List<Chain> chains = new ArrayList<Chain>();
        for(ProteinChain proteinChain : project.getProteinChains()) {
            // Both identifiers are trimmed, so " A" and "A" count as the same chain. No match
            // gives an empty list, not an exception.
            if(pdbMatch.getChain().trim().equals(proteinChain.getChain().getIdentifier().trim())) {
                chains.add(proteinChain.getChain());
            }
        }
        return chains;
    }

    /**
     * Find the single chain in a molecule that has an associated pdb match. Throws an exception if there are multiple
     * chains or no chain that matches.
     */
    public static Chain findChain(Project project, PdbMatch pdbMatch) {
        // Callers get exactly one chain back. Zero matches and several matches both throw
        // IllegalStateException.
        List<Chain> chains = findChains(project, pdbMatch);

        if(chains.isEmpty()) {
            throw new IllegalStateException(String.format("Chain %s not found among protein chains of PDB %s",
                    pdbMatch.getChain().trim(), project.getName()));
        }
        if(chains.size() > 1) {
            throw new IllegalStateException(String.format("Chain %s duplicated %d times in PDB %s",
                    pdbMatch.getChain().trim(), chains.size(), project.getName()));
        }
        return chains.get(0);
    }

    /**
     * Find a list of aligned residues from template chain
     *
     * @param alignment Pairwise alignment between a template sequence (row 0) and a model sequence (row 1)
     * @return List of aligned residues from template chain
     */
    static List<ResidueType> getAlignedResidueTypes(Alignment alignment) {
        List<ResidueType> residueTypes = new ArrayList<ResidueType>();

        MovableBooleanIterator templateIt = alignment.getIsResidueIterator(0);
        MovableBooleanIterator modelIt = alignment.getIsResidueIterator(1);
        Sequence templateSequence = alignment.getSequence(0);

        // Counts template residues seen so far, so it indexes the ungapped template sequence
        // rather than alignment columns.
        int templateResidueNumber = 0;
        // Stops at the end of the shorter row.
        while(templateIt.hasNext() && modelIt.hasNext()) {
            boolean templateIsResidue = templateIt.next();
            boolean modelIsResidue = modelIt.next();

            // Column contains a residue in template
            if(templateIsResidue) {
                // Column contains residue in both model and template
                if(modelIsResidue) {
                    residueTypes.add(toResidueType(templateSequence.getResidueIndexAt(templateResidueNumber)));
                }
                // Template residue found, increase count
                templateResidueNumber++;
            }
        }
        return residueTypes;
    }

    /**
     * Get the residueType given the bytecode from protein alphabet
     *
     * @param byteCode of the symbol to get
     * @return ResidueType given the bytecode from protein alphabet
     */
    static ResidueType toResidueType(final byte byteCode) {
        Symbol symbol = proteinAlphabet.getSymbol(byteCode);
        // The stop symbol has no residue type, so it is rejected here rather than passed to
        // fromString.
        if(symbol.getCharName() == '*') {
            throw new IllegalArgumentException("No ResidueType is defined for stop codon");
        }
        // Locale.US keeps the upper-casing independent of the default locale, where some locales
        // map letters such as 'i' differently.
        return ResidueType.fromString(symbol.getShortName().toUpperCase(Locale.US));
    }

    /**
     * Is symbol a gap in the protein alphabet?
     *
     * @param byteCode of the symbol to check
     * @return True if symbol is a gap in the protein alphabet otherwise false
     */
    static boolean isGapSymbol(byte byteCode) {
        return proteinAlphabet.getSymbol(byteCode).equals(proteinAlphabet.getGapSymbol());
    }

    /**
     * Get the character representation of a byte code
     *
     * @param byteCode of the symbol
     * @return the character representation of a byte code
     */
    static char toChar(byte byteCode) {
        return proteinAlphabet.getSymbol(byteCode).getCharName();
    }

    /**
     * Rebuild side chains for all residues for the given chain that are missing any side chain atoms. Don't touch disulfide
     * patterns.
     *
     * @param chain            where to rebuild residues
     * @param backboneOnly     residues
     * @param disulfideCysts   to conserve
     * @param pseudoAtomsAdded if true then rebuilding will add pseudo atoms if there is an insertion in the sequence, else
     *                         they will be removed.
     */
    static void rebuildSideChains(Chain chain, List<ResidueType> backboneOnly, Set<Residue> disulfideCysts, List<MoleculeAtom> ignoredAtoms, boolean pseudoAtomsAdded) {
        // The ignored atoms are registered after prepare and before rebuild, so rebuild sees them.
        DisulfidePartnerFinder rebuilder = new DisulfidePartnerFinder(pseudoAtomsAdded);
        rebuilder.prepare(chain, backboneOnly, disulfideCysts);
        rebuilder.addIgnoredAtoms(ignoredAtoms);
        rebuilder.rebuild();
    }

    /**
     * Remove the atom bond between two residues.
     */
    static void removeBackboneLink(Chain chain, Residue residueC, Residue residueN) {
        Protein protein = chain.getParent();
        List<Atom> atoms = new ArrayList<Atom>();
        // Each backbone atom is optional, and only the ones present are queued for removal.
        if(residueC.getBackboneC() != null) {
            atoms.add(residueC.getBackboneC());
        }
        if(residueC.getBackboneO() != null) {
            atoms.add(residueC.getBackboneO());
        }
        if(residueN.getBackboneN() != null) {
            atoms.add(residueN.getBackboneN());
        }
        if(residueN.getBackboneN() != null) {
            // Hydrogens bonded to N are looked up before removeAtomsAndBonds runs, while the bonds
            // still exist.
            for(Atom neighbour : protein.getNeighboursCached(residueN.getBackboneN())) {
                if(neighbour.isH()) {
                    atoms.add(neighbour);
                }
            }
        }
        protein.removeAtomsAndBonds(atoms);
        protein.invalidate(false);
    }

    /**
     * Create a standardized missing region issue warning that gets attached to the specified chain and has the preResidue
     * of the gap. It will also have inferred its size by comparing the numbers of the residues.
     */
    static MoleculeIssue createMissingRegionIssue(Chain chain, Residue preResidue, Residue postResidue) {
        // Infers the gap from residue numbering. Pre 10 and post 15 give 4 missing residues. Both
        // residues must be non-null, and adjacent or out-of-order numbers give 0 or less.
        int numberOfMissingResidues = postResidue.getSequenceIdentifier() - preResidue.getSequenceIdentifier() - 1;
        MoleculeIssue issue = createMissingRegionIssue(chain, preResidue, postResidue, numberOfMissingResidues);
        return issue;
    }

    /**
     * Either residue may be null. With both null the message has no location and no atoms are
     * attached.
     */
    static MoleculeIssue createDeletionIssue(Chain chain, Residue preResidue, Residue postResidue, int length) {
        String residueLocation = "";
        if(postResidue != null && preResidue != null) {
            residueLocation = String.format("between residues %s and %s", preResidue.getDisplayName(), postResidue.getDisplayName());
        } else if(postResidue == null && preResidue == null) {
            // Nothing
        } else if(preResidue == null) {
            residueLocation = String.format("adjacent to residue %s", postResidue.getDisplayName());
        } else if(preResidue != null) {
            residueLocation = String.format("adjacent to residue %s", preResidue.getDisplayName());
        }
        MoleculeIssue issue = new MoleculeIssue("Structure modeling", String.format("Deleted %d residue region from template structure %s", length, residueLocation));
        issue.setMolecule(chain.getParent());
        if(preResidue != null) {
            issue.addAtoms(preResidue.getBackboneAtoms());
        }
        if(postResidue != null) {
            issue.addAtoms(postResidue.getBackboneAtoms());
        }
        return issue;
    }

    /**
     * preresidue must be non-null because it is dereferenced. A null postResidue stands for a gap
     * running to the C terminus.
     */
    static MoleculeIssue createMissingRegionIssue(Chain chain, Residue preresidue, Residue postResidue, int numberOfMissingResidues) {
        String postResidueIdentifier;
        if(postResidue == null) {
            postResidueIdentifier = "protein C terminal";
        } else {
            postResidueIdentifier = postResidue.getDisplayName();
        }
        MoleculeIssue issue = new MoleculeIssue("Structure modeling", String.format("%d residue region between %s and %s not present in model because no " +
                "corresponding positions were present in the template", numberOfMissingResidues, preresidue.getDisplayName(), postResidueIdentifier));
        issue.setMolecule(chain.getParent());
        issue.addAtoms(preresidue.getBackboneAtoms());
        if(postResidue != null) {
            issue.addAtoms(postResidue.getBackboneAtoms());
        }
        return issue;
    }
}
