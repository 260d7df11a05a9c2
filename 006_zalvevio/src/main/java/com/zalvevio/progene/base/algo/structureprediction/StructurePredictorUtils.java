/*
 * Utility steps for building a protein model from a template structure. validateTranslation cleans
 * a translated reference sequence. The chain lookups pick the template chain that a PdbMatch
 * names. getModelSequence reads residue types from a two-row alignment. packSideChains hands the
 * result to SideChainAdder. deletePeptideBond and the issue builders cut the backbone where the
 * model breaks, and describe each break or deletion as a MoleculeIssue attached to the chain's
 * parent protein.
 */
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
import com.zalvevio.structure.base.rotamerlibrary.SideChainAdder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StructurePredictorUtils {

    /**
     * Category shared by every MoleculeIssue built here, so all modelling issues group together.
     */
    private static final String STRUCTURE_PREDICTION_ISSUE = "Structure modeling";
    /**
     * Protein alphabet shared by the symbol helpers; byte symbol indices from alignments are
     * resolved against it.
     */
    private static final Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();

    private StructurePredictorUtils() {
    }

    /**
     * Counts '*' by comparing lengths before and after removing them. For example, "MKV*" has one
     * stop at the end and returns "MKV". "M*KV" or "MK**" throws. A string with no '*', including
     * an empty one, is returned unchanged.
     */
    static String validateTranslation(final String reference) throws StructurePredictorException {
        final int numberOfStopCodons = reference.length() - reference.replace("*", "").length();

        if (numberOfStopCodons == 0) {
            return reference;
        }
        if (numberOfStopCodons == 1 && reference.endsWith("*")) {
            return reference.replace("*", "");
        } else {
            throw new StructurePredictorException(StructurePredictorException.STOP_CODON_FOUND);
        }
    }

    /**
     * @param initialProject the structure from which the chain should be extracted
     * @param pdbMatch       the PDBMatch from which the PDB chain should be extracted
     * @return a chain corresponding to that specified by {@code pdbMatch} from {@code initialProject}
     * @throws java.lang.IllegalStateException if the specified chain does not occur exactly once
     */
    public static Chain getSingleTemplateChain(final Project initialProject,
                                               final PdbMatch pdbMatch) {
        // Identifiers are compared after trimming on both sides, so padded chain names such as "A
        // " still match.
        final List<Chain> templateChains = retrieveTemplateChains(initialProject, pdbMatch);

        if (templateChains.isEmpty()) {
            throw new IllegalStateException(String
                    .format("Chain %s not found among protein chains of PDB %s", pdbMatch.getChain().trim(), initialProject.getName()));
        }
        if (templateChains.size() > 1) {
            throw new IllegalStateException(
                    String.format("Chain %s duplicated %d times in PDB %s", pdbMatch.getChain().trim(), templateChains.size(), initialProject.getName()));
        }
        return templateChains.get(0);
    }

    public static List<Chain> retrieveTemplateChains(final Project initialProject, final PdbMatch pdbMatch) {
        // Collects every match instead of stopping at the first, so callers can see duplicates;
        // getSingleTemplateChain turns zero or several matches into an error.
        final List<Chain> templateChains = new ArrayList<Chain>();//there should be only one but
        // the contract is sometimes broken
        for (ProteinChain c : initialProject.getProteinChains()) {
            if (pdbMatch.getChain().trim().equals(c.getChain().getIdentifier().trim())) {
                templateChains.add(c.getChain());
            }
        }
        return templateChains;
    }

    /**
     * Walks row 0 (reference) and row 1 (template) column by column and keeps a reference residue
     * only where the template also has one. Counter i advances only on reference residues, so gap
     * columns never move it. For example, reference R,R,-,R against template R,-,R,R adds
     * reference residues 0 and 2 and skips residue 1. The loop stops as soon as either row runs
     * out.
     */
    static List<ResidueType> getModelSequence(final Alignment alignment) {
        final List<ResidueType> modelSequence = new ArrayList<ResidueType>();
        final MovableBooleanIterator isReferenceResidueIterator = alignment.getIsResidueIterator(0);
        final MovableBooleanIterator isTemplateResidueIterator = alignment.getIsResidueIterator(1);

        final Sequence referenceSequence = alignment.getSequence(0);
        int i =0;
        while (isReferenceResidueIterator.hasNext()
               && isTemplateResidueIterator.hasNext()) {
            final boolean isReferenceResidue = isReferenceResidueIterator.next();
            final boolean isTemplateResidue = isTemplateResidueIterator.next();
            if (isReferenceResidue) {
                if (isTemplateResidue) {
                    modelSequence.add(getResidueType(referenceSequence.getResidueIndexAt(i)));
                }
                i++;
            }
        }
        return modelSequence;
    }

    /**
     * Throws for the stop symbol, which has no ResidueType. Other short names are upper-cased with
     * a fixed locale, so the lookup does not depend on the default locale.
     */
    static ResidueType getResidueType(final byte symbolIndex) {
        final Symbol symbol = PROTEIN.getSymbol(symbolIndex);
        if (symbol.getCharName() == '*') {
            throw new IllegalArgumentException("No ResidueType is defined for stop codon");
        }
        return ResidueType.fromString(symbol.getShortName().toUpperCase(Locale.US));
    }

    /**
     * True only when the symbol equals the protein alphabet's gap symbol.
     */
    static boolean isGap(final byte symbolIndex) {
        return PROTEIN.getSymbol(symbolIndex).equals(PROTEIN.getGapSymbol());
    }

    static char getResidueChar(final byte symbolIndex) {
        return PROTEIN.getSymbol(symbolIndex).getCharName();
    }

    /**
     * The chain, its target sequence and the residues allowed to change are registered, and the
     * surrounding atoms are set, before mutateAll performs the packing.
     */
    static void packSideChains(final Chain chain,
                               final List<ResidueType> modelSequence,
                               final Set<Residue> freeToMutate,
                               final List<MoleculeAtom> interactingAtoms,
                               final boolean repairResidues) {
        final SideChainAdder sca = new SideChainAdder(repairResidues);
        sca.addChainForOptimization(chain, modelSequence, freeToMutate);
        sca.setUpInteractingAtoms(interactingAtoms);
        sca.mutateAll();
    }

    /**
     * Breaks the bond between two residues by removing the C and O of lastPos, the N of nextPos,
     * and any hydrogens bonded to that N. Any of these atoms that are missing are skipped.
     */
    static void deletePeptideBond(final Chain currentChain,
                                  final Residue lastPos,
                                  final Residue nextPos) {
        final Protein parent = currentChain.getParent();
        final List<Atom> atomsToBeRemoved = new ArrayList<Atom>();
        if (lastPos.getBackboneC() != null) {
            atomsToBeRemoved.add(lastPos.getBackboneC());
        }
        if (lastPos.getBackboneO() != null) {
            atomsToBeRemoved.add(lastPos.getBackboneO());
        }
        if (nextPos.getBackboneN() != null) {
            atomsToBeRemoved.add(nextPos.getBackboneN());
        }
        if (nextPos.getBackboneN() != null) {
            // Hydrogens are found through the N's neighbours while it is still present, before
            // anything is removed.
            for (final Atom neighborN : parent.getNeighboursCached(nextPos.getBackboneN())) {
                if (neighborN.isH()) {
                    atomsToBeRemoved.add(neighborN);
                }
            }
        }
        parent.removeAtomsAndBonds(atomsToBeRemoved);
        // Called after the removal so the protein drops state derived from the old atoms.
        parent.invalidate(false);
    }

    /**
     * Derives the gap size from sequence identifiers. For example, residues 10 and 15 give 15 - 10
     * - 1 = 4 missing residues (11 to 14). Both residues must be non-null here.
     */
    static MoleculeIssue getChainBreakIssue(final Chain currentChain,
                                            final Residue lastPos,
                                            final Residue nextPos) {
        return getChainBreakIssue(currentChain,
                                  lastPos,
                                  nextPos,
                                  nextPos.getSequenceIdentifier() - lastPos.getSequenceIdentifier()
                                  - 1);
    }

    /**
     * Either end may be null. With both present the message names the two residues, with one
     * present it names that one, and with neither it has no location detail. Backbone atoms are
     * attached only for the ends that exist.
     */
    static MoleculeIssue getDeletionWithRespectToTemplateIssue(final Chain currentChain,
                                                               final Residue lastPos,
                                                               final Residue nextPos,
                                                               final int size) {
        String messageDetails = "";
        if (nextPos != null && lastPos != null) {
            messageDetails = String.format("between residues %s and %s",
                                           lastPos.getDisplayName(),
                                           nextPos.getDisplayName());
        } else if (nextPos != null || lastPos != null) {
            if (lastPos == null) {
                messageDetails = String.format("adjacent to residue %s", nextPos.getDisplayName());
            } else if (lastPos != null) {
                messageDetails = String.format("adjacent to residue %s", lastPos.getDisplayName());
            }
        }
        final MoleculeIssue newIssue = new MoleculeIssue(
                STRUCTURE_PREDICTION_ISSUE,
                String.format("Deleted %d residue region from template structure %s", size,
                              messageDetails));
        newIssue.setMolecule(currentChain.getParent());
        if (lastPos != null) {
            newIssue.addAtoms(lastPos.getBackboneAtoms());
        }
        if (nextPos != null) {
            newIssue.addAtoms(nextPos.getBackboneAtoms());
        }
        return newIssue;
    }

    /**
     * lastPos must not be null. A null nextPos means the missing region runs to the C terminus,
     * which the message names in its place.
     */
    static MoleculeIssue getChainBreakIssue(final Chain currentChain,
                                            final Residue lastPos,
                                            final Residue nextPos,
                                            final int size) {
        final String cTerminalName;
        if (nextPos == null) {
            cTerminalName = "protein C terminal";
        } else {
            cTerminalName = nextPos.getDisplayName();
        }
        final MoleculeIssue newIssue = new MoleculeIssue(
                STRUCTURE_PREDICTION_ISSUE, String
                .format("%d residue region between %s and %s not present in model because no" +
                        " corresponding positions were present in the template",
                        size,
                        lastPos.getDisplayName(),
                        cTerminalName));
        newIssue.setMolecule(currentChain.getParent());
        newIssue.addAtoms(lastPos.getBackboneAtoms());
        if (nextPos != null) {
            newIssue.addAtoms(nextPos.getBackboneAtoms());
        }
        return newIssue;
    }


}
