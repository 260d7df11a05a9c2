/*
 * Builds homology models for one protein chain from a BLAST-matched template chain. setUpModeling
 * copies the template into a new model protein and lazily builds the reference–template alignment.
 * It then renumbers the copy to reference numbering, drops template-only residues and hands the
 * copy, with its mutable residues, to a SideChainAdder. closeDownModeling must follow it, since it
 * reads modelChain: it renames the template, records template-deletion and chain-break issues and,
 * when variants exist, copies the model into a variant chain, applies the variants there and runs
 * DSSP on each result. The cached alignment, with row 0 the reference and row 1 the template, is
 * shared by these steps and by getDisplayAlignment.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.structure.base.algorithms.secondarystructure.DSSPPredictor;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.preparation.ConsistencyChecker;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.rotamerlibrary.SideChainAdder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class represent one chain of the model
 */
public final class StructurePredictorChain {

    /**
     * Project containing all input molecules
     */
    private final Project initialProject;
    /**
     * Reference sequence string
     */
    private final String referenceSequence;
    /**
     * List of changes to be applied to the template
     */
    private final List<AminoAcidVariant> changes;
    /**
     * Name of the query
     */
    private final String queryName;
    /**
     * Result from the BLAST search
     */
    private PdbMatch pdbMatch;
    /**
     * AminoAcidVariants in the relevant protein format
     */
    private final ProteinChainChanges pcc;
    /**
     * Extended alignment of the template and original model sequence
     */
    private Alignment alignment = null;
    /**
     * Original template chain
     */
    final private Chain originalChain;
    /**
     * Modeled part of the original chain
     */
    private Chain modelChain;
    /**
     * Modeled chains (both reference and variant)
     */
    private List<Chain> modeledChains = new ArrayList<>();
    
    /**
     * Template-only stretches removed from the model, each with its flanking residues;
     * deleteInsertionsInTemplate fills this list during setUpModeling and
     * addTemplateDeletionIssues later turns each entry into an issue.
     */
    private List<FlankingResiduesToTemplateDeletions> flankingTemplateDeletions = new ArrayList<>();
    /**
     * Molecules potentially interacting with the optimized chain
     */
    private List<MoleculeAtom> interactingMolecules = new ArrayList<>();
    /**
     * Map from amino acid change to the affected residues in the model chain
     */
    private Map<AminoAcidVariant, List<Residue>> aacToResiduesModel = new LinkedHashMap<>();
    /**
     * Map from amino acid change to the affected residues in the variant chain
     */
    private Map<AminoAcidVariant, List<Residue>> aacToResiduesVariant = new LinkedHashMap<>();

    StructurePredictorChain(final Project initialProject, final String queryName, final String referenceSequence, final Chain chain, final ProteinChainChanges proteinChainChanges) throws StructurePredictorException {
        this.initialProject = initialProject;
        this.queryName = queryName;
        this.referenceSequence = StructurePredictorUtils.validateTranslation(referenceSequence);
        // The variants are copied into a new list so that the in-place sort in applyVariants does
        // not reorder the caller's list.
        changes = new ArrayList<>(proteinChainChanges.getAminoAcidVariants());
        pdbMatch = proteinChainChanges.getPdbMatch();
        pcc = proteinChainChanges;
        originalChain = chain;
        // The template chain goes in first, so the model chain lands at index 1 and any variant
        // chain at index 2; addModelSequenceToAlignment relies on index 1.
        modeledChains.add(originalChain);
    }

    void closeDownModeling() throws StructurePredictorException {
        setTemplateName();
        addTemplateDeletionIssues();
        decorateModel(modelChain);
        Chain variantChain = null;
        if (!changes.isEmpty()) {
            variantChain = makeVariantProtein("Variant model (" + queryName + ")", modelChain);
            variantChain.setIdentifier(variantChain.getIdentifier());
            decorateModel(variantChain);
            applyVariants(variantChain);
            // DSSP works on the whole parent protein of the chain and runs only after the variants
            // have been applied.
            DSSPPredictor dsspPredictor = new DSSPPredictor(variantChain.getParent());
            dsspPredictor.predict();
        }
        DSSPPredictor dsspPredictor = new DSSPPredictor(modelChain.getParent());
        dsspPredictor.predict();
    }

    /**
     * The order matters. renumberModel and getNonConservedResidues index model residues by
     * template position, so both run before deleteInsertionsInTemplate removes template-only
     * residues, and getAlignment runs first because all three read the alignment. The model is
     * named Reference model when a variant chain will be built later, otherwise Model, with a
     * transform suffix added.
     */
    public void setUpModeling(SideChainAdder sca) throws StructurePredictorException {
        if (!changes.isEmpty()) {
            modelChain = makeVariantProtein("Reference model (" + queryName + ")", originalChain);
        } else {
            modelChain = makeVariantProtein("Model (" + queryName + getBiomoleculeTransformPostFix() + ")", originalChain);
        }
        modeledChains.add(modelChain);
        Set<Residue> freeToMutate;
        List<ResidueType> modelSequence;
        getAlignment();
        AlignmentQualityAssessment aqa = new AlignmentQualityAssessment(alignment, modelChain);
        aqa.setAlignmentQuality();
        Logger.dev(aqa);
        renumberModel();
        freeToMutate = getNonConservedResidues();
        deleteInsertionsInTemplate();
        modelSequence = StructurePredictorUtils.getModelSequence(alignment);
        sca.addChainForOptimization(modelChain, modelSequence, freeToMutate);
    }

    /**
     * Returns the last word of the template's display name, with a leading space, only when that
     * word is s followed by a number above 0 and more than one project protein shares the name's
     * leading words. Example: template 1ABC s2 with 1ABC s1 also in the project gives postFix s2
     * and transformNumber 2; both comparison names start with 1ABC, so count is 2 and the result
     * is " s2". A single-word name, or s0, gives the empty string.
     */
    private String getBiomoleculeTransformPostFix() {
        int transformNumber = -1;
        String[] templateProteinName = originalChain.getParent().getDisplayName().split("\\s+");
        String postFix = templateProteinName[templateProteinName.length - 1];
        if (templateProteinName.length > 1 && postFix.startsWith("s")) {
            try {
                // A tail that is not a number, such as sa, leaves transformNumber at -1, so no
                // suffix is added.
                transformNumber = Integer.parseInt(postFix.substring("s".length()));
            } catch(NumberFormatException e) {    }
        }
        int count = 0;
        String startingName = getProteinComparisonName(originalChain.getParent().getDisplayName());
        for (Protein p : initialProject.getProteins()) {
            String startingNameProtein = getProteinComparisonName(p.getDisplayName());
            if (startingNameProtein.startsWith(startingName)) {
                count++;
            }
        }
        return (transformNumber > 0 && count > 1 ? " " + postFix : "");
    }

    /**
     * Joins every whitespace-separated word except the last with no separator: "My protein s2"
     * gives "Myprotein", and a one-word name gives the empty string.
     */
    private String getProteinComparisonName(final String name) {
        final String[] nameList = name.split("\\s+");
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameList.length - 1; i++) {
            sb.append(nameList[i]);
        }
        return sb.toString();
    }
    /**
     * Builds a new alignment from the names and strings of the cached one, so the model row added
     * here goes only into the display copy. Row 1 is renamed to the template protein's display
     * name plus the chain identifier. setTemplateName runs first, so that name carries the
     * Template prefix.
     */
    public Alignment getDisplayAlignment(boolean showModelSequence) throws StructurePredictorException {
        getAlignment();
        setTemplateName();
        List<String> names = new ArrayList<>();
        List<String> seqStrings = new ArrayList<>();
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            Sequence sequence = alignment.getSequence(i);
            if (i == 1) {
                sequence.setName(originalChain.getParent().getDisplayName() + " " + originalChain.getIdentifier());
            }
            names.add(sequence.getName());
            seqStrings.add(alignment.getSequenceString(i));
        }
        Alignment displayAlignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(AlphabetTools.getProteinAlphabet(), names.toArray(new String[0]), seqStrings.toArray(new String[0]));
        if (showModelSequence) {
            // The model row is appended as row 2. Moving row 2 and then row 1 to the front orders
            // the rows as reference, model, template.
            addModelSequenceToAlignment(displayAlignment);
            AlignmentTools.moveToFirst(displayAlignment, 2);
            AlignmentTools.moveToFirst(displayAlignment, 1);
        }
        // Clears the undo history so the rows built here cannot be undone as if they were user
        // edits.
        displayAlignment.getUndoManager().discardAllEdits();
        return displayAlignment;
    }

    /**
     * Safe to repeat: once the name starts with Template it is left alone, so the prefix is never
     * nested.
     */
    private void setTemplateName() {
        String templateName = originalChain.getParent().getDisplayName();
        if (!templateName.startsWith("Template")) {
            templateName = "Template (" + originalChain.getParent().getDisplayName() + ")";
            originalChain.getParent().setName(templateName, true);
        }
    }

    /**
     * The alignment is built once and cached. Each BLAST segment is first checked against the full
     * sequence it came from, and a mismatch stops modeling with an exception before the alignment
     * is extended.
     */
    private void getAlignment() throws StructurePredictorException {
        if (alignment == null) {
            String hitSequence = originalChain.getSequenceString();
            if (!isBlastConsistentWithReference(pdbMatch.getQuerySegment(), pdbMatch.getQuerySegmentStart(), referenceSequence)) {
                throw new StructurePredictorException("The sequence to be modeled was corrupted during BLAST search");
            }
            if (!isBlastConsistentWithReference(pdbMatch.getHitSegment(), pdbMatch.getHitSegmentStart(), hitSequence)) {
                throw new StructurePredictorException(StructurePredictorException.BLAST_TEMPLATE_MISMATCH);
            }
            BlastAlignmentExtender bae = new BlastAlignmentExtender(originalChain, pdbMatch, referenceSequence, queryName);
            alignment = bae.getAlignment();
        }
    }

    /**
     * Compares the gap-free, upper-cased segment letter by letter with the reference, starting at
     * the 1-based hitSegmentStart; an X in the segment matches any letter. Example: segment A-CX
     * at start 3 against MKACD compares A with A, C with C and X with D, so the result is true.
     * The segment must fit inside the reference, and an empty segment returns true.
     */
    private boolean isBlastConsistentWithReference(final String hitSegment, final int hitSegmentStart, String reference) {
        String ungappedHitSegment = hitSegment.replace("-", "").toUpperCase(Locale.ENGLISH);
        reference = reference.toUpperCase(Locale.ENGLISH);
        for (int i = 0; i < ungappedHitSegment.length(); i++) {
            if (reference.charAt(i + hitSegmentStart - 1) != ungappedHitSegment.charAt(i) && ungappedHitSegment.charAt(i) != 'X') {
                return false;
            }
        }
        return true;
    }

    /**
     * The model holds only residues present in both reference and template, spelled with the
     * reference letter; the boolean mask places each letter in its column. Example: reference AB-C
     * over template -BDC gives the model BC in columns 1 and 3.
     */
    private void addModelSequenceToAlignment(final Alignment alignment) {
        MovableByteIterator referenceResidueIterator = alignment.getResidueIterator(0);
        MovableByteIterator templateResidueIterator = alignment.getResidueIterator(1);
        boolean[] isModelResiduePosition = new boolean[alignment.getLength()];
        StringBuilder modelResidues = new StringBuilder();
        int index = 0;
        while (referenceResidueIterator.hasNext() && templateResidueIterator.hasNext()) {
            byte referenceResidue = referenceResidueIterator.next();
            byte templateResidue = templateResidueIterator.next();
            if (!StructurePredictorUtils.isGap(referenceResidue) && !StructurePredictorUtils.isGap(templateResidue)) {
                modelResidues.append(StructurePredictorUtils.getResidueChar(referenceResidue));
                isModelResiduePosition[index] = true;
            }
            index++;
        }
        String name = "Model (" + queryName + ") " + originalChain.getIdentifier();
        // Once setUpModeling has put the model chain at index 1, the row takes that protein's
        // display name.
        if (modeledChains.size() > 1 && modeledChains.get(1).getParent() != null) {
            name = modeledChains.get(1).getParent().getDisplayName() + " " + originalChain.getIdentifier();
        }
        ProteinSequence modelProteinSequence = (ProteinSequence)FactoryManager.getInstance().getSequenceFactory().createSequence(name, modelResidues.toString(), AlphabetTools.PROTEINTYPE);
        alignment.addSequence(modelProteinSequence, isModelResiduePosition);
    }

    /**
     * Renumber model to match the reference numbering in the alignment
     */
    private void renumberModel() {
        // i counts reference residues and j counts template residues seen so far; here the model
        // still has one residue per template residue, so j indexes it, and each aligned pair gets
        // number i + 1. Example: reference AB-C over template -BDC numbers model residue 0 as 2
        // and residue 2 as 3. Residue 1, present only in the template, keeps its old number until
        // deleteInsertionsInTemplate removes it.
        MovableBooleanIterator isReferenceResidueIterator = alignment.getIsResidueIterator(0);
        MovableBooleanIterator isTemplateResidueIterator = alignment.getIsResidueIterator(1);
        int i = 0;
        int j = 0;
        while (isReferenceResidueIterator.hasNext() && isTemplateResidueIterator.hasNext()) {
            boolean isReferenceResidue = isReferenceResidueIterator.next();
            boolean isTemplateResidue = isTemplateResidueIterator.next();
            if (isReferenceResidue) {
                if (isTemplateResidue) {
                    renumberResidue(modelChain.getResidues().get(j), i);
                }
                i++;
            }
            if (isTemplateResidue) {
                j++;
            }
        }
    }

    /**
     * Residue numbers are 1-based, hence i + 1; applyVariants matches them against a variant's
     * start + 1.
     */
    private void renumberResidue(final Residue residue, final int i) {
        residue.setSequenceIdentifier(i + 1);
    }

    /**
     * The new protein is built from the single given chain and added to the project, and its last
     * chain is returned as the chain to work on.
     */
    private Chain makeVariantProtein(final String proteinName, final Chain copiedChain) {
        Protein newProtein = new Protein(copiedChain.getParent(), Collections.singletonList(copiedChain));
        newProtein.setName(proteinName, false);
        initialProject.addMolecule(newProtein);
        Chain newChain = newProtein.getChains().get(newProtein.getChainCount() - 1);
        return newChain;
    }

    /**
     * Model residues whose template letter differs from the aligned reference letter;
     * setUpModeling passes them to the side chain adder as freeToMutate.
     */
    private Set<Residue> getNonConservedResidues() {
        Set<Residue> residueSet = new HashSet<>();
        residueSet.addAll(modelChain.getResidues());
        residueSet.removeAll(getConservedResidues());
        return residueSet;
    }

    /**
     * Indexes model residues by template position i, so it must run while the model still matches
     * the template one to one, before deleteInsertionsInTemplate.
     */
    private List<Residue> getConservedResidues() {
        List<Residue> residuesIdenticalInModelAndTemplate = new ArrayList<>();
        MovableByteIterator referenceResidueIterator = alignment.getResidueIterator(0);
        MovableByteIterator templateResidueIterator = alignment.getResidueIterator(1);
        int i = 0;
        while (referenceResidueIterator.hasNext() && templateResidueIterator.hasNext()) {
            byte referenceResidue = referenceResidueIterator.next();
            byte templateResidue = templateResidueIterator.next();
            // -1 marks a gap in the template
            if (templateResidue != -1) {
                if (referenceResidue == templateResidue) {
                    residuesIdenticalInModelAndTemplate.add(modelChain.getResidues().get(i));
                }
                i++;
            }
        }
        return residuesIdenticalInModelAndTemplate;
    }

    /**
     * Delete peptide bonds where the residue numbering has gaps, and add chain break issues.
     * Finally, run through ConsistencyChecker.
     */
    private void decorateModel(final Chain currentChain) {
        Residue lastPos = null;
        final Protein currentProtein = currentChain.getParent();
        currentProtein.invalidate(false);
        IssueList issueList = initialProject.getIssueList();

        List<Issue> chainBreakIssues = new ArrayList<>();
        for (Residue r : currentChain.getResidues()) {
            if (lastPos == null) {
                lastPos = r;
                continue;
            }
            Residue nextPos = r;
            // Any step in residue number other than +1 counts as a break, including a repeat or a
            // decrease. Example: residues 10, 11, 14 break between 11 and 14.
            if (nextPos.getSequenceIdentifier() - lastPos.getSequenceIdentifier() != 1) {
                StructurePredictorUtils.deletePeptideBond(currentChain, lastPos, nextPos);
                MoleculeIssue newIssue = StructurePredictorUtils.getChainBreakIssue(currentChain, lastPos, nextPos);
                chainBreakIssues.add(newIssue);
            }
            lastPos = nextPos;
        }

        ConsistencyChecker consistencyChecker = new ConsistencyChecker(currentProtein);
        consistencyChecker.check(issueList);
        // Chain-break issues join the project only after ConsistencyChecker has written its own
        // issues to the list.
        initialProject.addIssues(chainBreakIssues);
    }

    /**
     * Walks only template columns, with i as the template index. A run of template-only residues
     * is collected for removal. When the next aligned template residue ends the run, its flanks
     * are recorded: the residue before the run (null if the run starts the chain or the backbone
     * is broken there) and residue i (null if the backbone breaks just before it). A run that
     * reaches the template end is removed without a record. Removal waits until after the loop so
     * i keeps indexing the unchanged chain.
     */
    private void deleteInsertionsInTemplate() {
        List<Residue> toBeDeleted = new ArrayList<>();
        MovableBooleanIterator isReferenceResidueIterator = alignment.getIsResidueIterator(0);
        MovableBooleanIterator isTemplateResidueIterator = alignment.getIsResidueIterator(1);
        int i = 0;
        int templateDeletionCount = 0;
        int firstDeletedResidueIndex = 0;
        while (isReferenceResidueIterator.hasNext() && isTemplateResidueIterator.hasNext()) {
            boolean isReferenceResidue = isReferenceResidueIterator.next();
            boolean isTemplateResidue = isTemplateResidueIterator.next();
            if (isTemplateResidue) {
                if (!isReferenceResidue) {
                    if (templateDeletionCount == 0) {
                        firstDeletedResidueIndex = i;
                    }
                    toBeDeleted.add(modelChain.getResidues().get(i));
                    templateDeletionCount++;
                } else if (templateDeletionCount > 0) {
                    Residue firstFlankingResidue = firstDeletedResidueIndex == 0 || modelChain.isBackboneBrokenFor(firstDeletedResidueIndex) ? null : modelChain.getResidues().get(firstDeletedResidueIndex - 1);
                    Residue nextFlankingResidue = modelChain.isBackboneBrokenFor(i - 1) ? null : modelChain.getResidues().get(i);
                    flankingTemplateDeletions.add(new FlankingResiduesToTemplateDeletions(firstFlankingResidue, nextFlankingResidue, modelChain, templateDeletionCount));
                    templateDeletionCount = 0;
                }
                i++;
            }
        }
        modelChain.removeResidues(toBeDeleted);
    }

    /**
     * Add template deletions to IssueList
     */
    private void addTemplateDeletionIssues() {
        // Called from closeDownModeling, after deleteInsertionsInTemplate has filled the list
        // during setUpModeling.
        for (FlankingResiduesToTemplateDeletions f : flankingTemplateDeletions) {
            initialProject.getIssueList().add(f.getIssue());
        }
    }

    /**
     * Applies the amino acid variants to the variant chain. Substitutions mark residues for mutation,
     * insertions and deletions add chain break issues (see addChainBreakIssue), and deleted residues are removed.
     */
    private void applyVariants(final Chain variantChain) {
        List<ResidueType> modelSequence = new ArrayList<>();
        List<Residue> toBeDeleted = new ArrayList<>();
        Set<Residue> freeToMutate = new HashSet<>();
        List<Issue> issueList = new ArrayList<>();
        // Sorting by start lets a single forward pass over the residues meet the variants in
        // order, and keeps aacToResiduesModel ascending for setAacToResiduesVariant.
        Collections.sort(changes, new Comparator<AminoAcidVariant>() {
            @Override
            public int compare(AminoAcidVariant o1, AminoAcidVariant o2) {
                return o1.getSequenceAlteration().getStart() - o2.getSequenceAlteration().getStart();
            }
        });

        ListIterator<AminoAcidVariant> changeIterator = changes.listIterator();
        // The variant chain was made from modelChain and nothing is removed until after the loop,
        // so the same resIndex addresses both lists.
        List<Residue> modelResidues = modelChain.getResidues();
        List<Residue> residues = variantChain.getResidues();
        // Needs at least one variant; closeDownModeling calls this only when changes is not empty.
        AminoAcidVariant aac = changeIterator.next();
        int resIndex = 0;
        while (resIndex < residues.size()) {
            List<Residue> affectedResidues = new ArrayList<>();
            // Variant starts are 0-based while residue numbers from renumberModel are 1-based.
            // Example: a start of 41 matches residue 42.
            if (residues.get(resIndex).getSequenceIdentifier() == aac.getSequenceAlteration().getStart() + 1) {
                int referenceSymbolLength = AminoAcidVariantUtils.getReferenceSymbols(aac).length;
                int alternativeSymbolLength = AminoAcidVariantUtils.getAlternativeSymbols(aac).length;
                // Equal lengths: each covered residue takes the alternative type and becomes free
                // to mutate. Example: a two-letter change at residue 42 covers residues 42 and 43
                // and moves resIndex on by 2.
                if (referenceSymbolLength == alternativeSymbolLength) {
                    for (int i = 0; i < referenceSymbolLength; i++) {
                        ResidueType newResidueType = StructurePredictorUtils.getResidueType(AminoAcidVariantUtils.getAlternativeSymbols(aac)[i]);
                        modelSequence.add(newResidueType);
                        freeToMutate.add(residues.get(resIndex + i));
                        affectedResidues.add(modelResidues.get(resIndex + i));
                    }
                    resIndex += referenceSymbolLength;
                } else if (referenceSymbolLength == 0) {
                    modelSequence.add(residues.get(resIndex).getResidueType());
                    affectedResidues.add(modelResidues.get(resIndex));
                    addChainBreakIssue(resIndex, aac, variantChain, true);
                    resIndex++;
                    if (resIndex < residues.size())
                        affectedResidues.add(modelResidues.get(resIndex));
                } else {
                    // in case of deletion - ensure that the resIndex points to the next residue
                    addChainBreakIssue(resIndex - 1, aac, variantChain, false);
                    // Other unequal lengths: residues from resIndex up to the first residue
                    // numbered at or past start + 1 + reference length are removed, and the
                    // residue before and the one after are recorded. The break issue is anchored
                    // on the residue before and leaves bonds in place; addChainBreakIssue adds it
                    // only when the variant has alternative letters.
                    affectedResidues.add(modelResidues.get(resIndex -1));
                    int nextIndex = getNextResIndexAfterVariant(resIndex, aac, variantChain);
                    for (int i = resIndex; i < nextIndex; i++) {
                        toBeDeleted.add(residues.get(i));
                    }
                    if (nextIndex < residues.size())
                        affectedResidues.add(modelResidues.get(nextIndex));
                    resIndex = nextIndex;
                }
                aacToResiduesModel.put(aac, affectedResidues);
                // After the last variant, aac stays on it, so later residues go to the else branch
                // unless their number equals its start + 1 again.
                if (changeIterator.hasNext()) {
                    Logger.dev("Found " + aac);
                    aac = changeIterator.next();
                }
            } else {
                modelSequence.add(residues.get(resIndex).getResidueType());
                resIndex++;
            }
        }
        // Counts variants that met their start residue; a variant whose start residue is missing
        // from the chain is never stored in the map.
        assert (aacToResiduesModel.size() == changes.size()) : "Some variants not aligned to template structure";
        variantChain.removeResidues(toBeDeleted);
        // modelSequence has one type per residue left after removal, because removed residues
        // never added a type.
        StructurePredictorUtils.packSideChains(variantChain, modelSequence, freeToMutate, interactingMolecules, false);
        // Runs after removal so the lookup walks the final variant residues.
        setAacToResiduesVariant(variantChain);

        modeledChains.add(variantChain);
        initialProject.addIssues(issueList);
    }

    /**
     * Returns the first index after resIndex whose residue number reaches start + 1 + reference
     * length, or the chain size if none does. The length counts as at least 1, so an insertion
     * returns the next index. Example: start 9 with three reference letters gives a limit of 13;
     * with residues 10, 11, 12 and 13 from index 5, the result is 8.
     */
    private int getNextResIndexAfterVariant(final int resIndex, final AminoAcidVariant aac, final Chain chain) {
        List<Residue> residues = chain.getResidues();        
        int upperLimit = aac.getSequenceAlteration().getStart() + 1 + Math.max(1, AminoAcidVariantUtils.getReferenceSymbols(aac).length);
        int i;
        for (i = 1; resIndex + i < residues.size() && residues.get(resIndex + i).getSequenceIdentifier() < upperLimit; i++);
        return resIndex + i;
    }
    
    /**
     * The issue spans residues[resIndex] to the first residue past the variant (null at the chain
     * end) and is sized by the alternative length. No issue is added when there are no alternative
     * letters, and bonds are deleted only when deleteBonds is true.
     */
    private void addChainBreakIssue(final int resIndex, final AminoAcidVariant aac, final Chain chain, final boolean deleteBonds) {
        List<Residue> residues = chain.getResidues();
        Residue currentResidue = residues.get(resIndex);
        Residue nextResidue = null;
        int nextIndex = getNextResIndexAfterVariant(resIndex, aac, chain);
        if (nextIndex < residues.size()) {
            nextResidue = residues.get(nextIndex);
        }
        if (AminoAcidVariantUtils.getAlternativeSymbols(aac).length > 0) {
            if (deleteBonds) {
                StructurePredictorUtils.deletePeptideBond(chain, currentResidue, nextResidue);
            }
            initialProject.getIssueList().add(StructurePredictorUtils.getChainBreakIssue(chain, currentResidue, nextResidue, AminoAcidVariantUtils.getAlternativeSymbols(aac).length));
        }
    }

    /**
     * One cursor moves forward through the variant residues across all entries, relying on the
     * ascending order set by the sort in applyVariants. For each recorded model residue, the
     * cursor advances to the first residue whose number is not smaller. That residue is kept only
     * on an exact match, so residues removed by a deletion drop out.
     */
    private void setAacToResiduesVariant(final Chain variantChain) {
        int resIndex = 0;
        for (Map.Entry<AminoAcidVariant, List<Residue>> aacEntry : getAacToResiduesModel().entrySet()) {
            List<Residue> affectedResidues = new ArrayList<>();
            List<Residue> searchResidues = aacEntry.getValue();
            Residue currentResidue = variantChain.getResidues().get(resIndex);
            for (Residue searchResidue : searchResidues) {
                while (currentResidue.getSequenceIdentifier() < searchResidue.getSequenceIdentifier()) {
                    currentResidue = variantChain.getResidues().get(++resIndex);
                }
                if (currentResidue.getSequenceIdentifier() == searchResidue.getSequenceIdentifier())
                    affectedResidues.add(currentResidue);
            }
            aacToResiduesVariant.put(aacEntry.getKey(), affectedResidues);
        }
    }


    /**
     * Sets the list of potentially interacting molecules.
     */
    public void setUpInteractingAtoms(final List<MoleculeAtom> molecules) {
        // The list is stored as given and read by applyVariants when packing side chains, so it
        // must be set before closeDownModeling to take effect.
        interactingMolecules = molecules;
    }

    /**
     * Returns the live list: the template chain, then the model, then the variant chain when one
     * was built.
     */
    public List<Chain> getModeledChains() {
        return modeledChains;
    }

    public Chain getOriginalChain() {
        return originalChain;
    }

    public Map<AminoAcidVariant, List<Residue>> getAacToResiduesModel() {
        return aacToResiduesModel;
    }

    public Map<AminoAcidVariant, List<Residue>> getAacToResiduesVariant() {
        return aacToResiduesVariant;
    }

    public Project getProject() {
        return initialProject;
    }
    
    public ProteinChainChanges getPcc() {
        return pcc;
    }

    /**
     * Holds the residues flanking a deletion with respect to the template, for creating its issue later.
     */
    private static class FlankingResiduesToTemplateDeletions {

        private final Residue start;
        private final Residue end;
        private final Chain chain;
        private final int count;

        public FlankingResiduesToTemplateDeletions(final Residue start, final Residue end, final Chain chain, final int count) {
            this.start = start;
            this.end = end;
            this.chain = chain;
            this.count = count;
        }

        public Issue getIssue() {
            Issue templateDeletion = StructurePredictorUtils.getDeletionWithRespectToTemplateIssue(chain, start, end, count);
            return templateDeletion;
        }
    }
}
