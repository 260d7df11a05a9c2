/*
 * Builds homology models of a query protein sequence on a template structure chain and, when amino
 * acid variants are given, a second model carrying those variants. generateModel must run first:
 * it copies the template into a model protein, aligns it to the query, renumbers residues to query
 * positions, removes residues the query lacks and records the resulting gaps. build then turns
 * those gaps into issues, breaks backbone links at numbering jumps, and, if variants exist, copies
 * the model and applies them. The chains list, the alignment and the gap list are the state shared
 * between these two phases.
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
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.preparation.ConsistencyChecker;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.rotamerlibrary.DisulfidePartnerFinder;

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
 * Keeps chains in a fixed order: template at index 0, model at index 1 once generateModel has run,
 * and the variant chain at index 2 once build has applied variants.
 */
public final class ModelBuilder {

    private final Project project;
    /**
     * Holds the query sequence with stop codons stripped, not the template chain's sequence;
     * ensureAlignment compares the BLAST query segment against it.
     */
    private final String templateSequence;
    private final List<AminoAcidVariant> variants;
    private final String modelName;
    /**
     * The BLAST hit supplies the query and hit segments, with their one-based start positions,
     * that are checked before the alignment is built.
     */
    private PdbMatch blastMatch;
    private final PdbMatchVariants templateInfo;
    /**
     * Built lazily by ensureAlignment and reused afterwards. Row 0 is the query and row 1 is the
     * structure chain, whose residues index into modelChain.
     */
    private Alignment alignment = null;
    private final Chain templateChain;
    private Chain modelChain;
    private List<Chain> chains = new ArrayList<Chain>();
    /**
     * Filled by removeUnalignedResidues during generateModel and turned into project issues only
     * later, by build.
     */
    private List<PendingIssue> gaps = new ArrayList<PendingIssue>();
    private List<MoleculeAtom> atoms = new ArrayList<MoleculeAtom>();
    /**
     * Maps each variant to the model chain residues it touches, plus the flanking residues for
     * insertions and deletions, in the order applyVariants met them.
     */
    private Map<AminoAcidVariant, List<Residue>> variantResidues = new LinkedHashMap<AminoAcidVariant, List<Residue>>();
    /**
     * Holds the same keys as variantResidues, but maps them to the matching residues of the
     * variant chain, found by sequence identifier after deleted residues are gone.
     */
    private Map<AminoAcidVariant, List<Residue>> modelVariantResidues = new LinkedHashMap<AminoAcidVariant, List<Residue>>();

    ModelBuilder(Project proj, String name, String query, Chain template, PdbMatchVariants templateInfo) throws StructureModelingException {
        this.project = proj;
        this.modelName = name;
        this.templateSequence = StructureModelingTools.stripStopCodons(query);
        // Copied so that applyVariants can sort the list without reordering the caller's list.
        this.variants = new ArrayList<>(templateInfo.getVariants());
        this.blastMatch = templateInfo.getPdbMatch();
        this.templateInfo = templateInfo;
        this.templateChain = template;
        chains.add(templateChain);
    }

    /**
     * Must follow generateModel, because modelChain and the gap list are set there. A null
     * modelChain would fail at checkConnectivity.
     */
    void build() throws StructureModelingException {
        prefixTemplateName();
        // Turns the gaps recorded by removeUnalignedResidues into issues. After renumbering,
        // checkConnectivity unlinks residues whose sequence identifiers are not consecutive.
        addGapIssues();
        checkConnectivity(modelChain);
        if (!variants.isEmpty()) {
            // The variant chain is copied from the finished model, not the template, so it already
            // has query numbering and has lost its unaligned residues. applyVariants relies on
            // this when it walks both chains with one index.
            Chain variantChain = addMoleculeCopy("Variant model (" + modelName + ")", modelChain);
            variantChain.setIdentifier(variantChain.getIdentifier());
            checkConnectivity(variantChain);
            applyVariants(variantChain);
            new DSSPPredictor(variantChain.getParent()).predict();
        }
        //Update secondary structure assignments
        new DSSPPredictor(modelChain.getParent()).predict();
    }

    /**
     * The reference and variant names are used only when variants exist; otherwise the model may
     * carry the template's instance suffix.
     */
    public void generateModel(DisulfidePartnerFinder disulfidePartnerFinder) throws StructureModelingException {
        if (!variants.isEmpty()) {
            modelChain = addMoleculeCopy("Reference model (" + modelName + ")", templateChain);
        } else {
            modelChain = addMoleculeCopy("Model (" + modelName + getModelSuffix() + ")", templateChain);
        }
        chains.add(modelChain);
        ensureAlignment();

        PairwiseAlignmentQuality q = new PairwiseAlignmentQuality(alignment, modelChain);
        q.assess();
        Logger.dev(q);

        // getInsertedResidues must run before removeUnalignedResidues. It indexes modelChain
        // residues by their alignment position, and those positions shift once residues are
        // removed.
        numberResidues();
        Set<Residue> insertedResidues = getInsertedResidues();
        removeUnalignedResidues();
        List alignedResidueTypes = StructureModelingTools.getAlignedResidueTypes(alignment);
        disulfidePartnerFinder.findPartners(modelChain, alignedResidueTypes, insertedResidues);
    }

    /**
     * Returns " sN" when the template protein's name ends in a second token "s" followed by a
     * positive number and more than one project protein shares the name stem. Example: "1ABC s2"
     * with "1ABC s1" also present gives two matches, so the suffix is " s2". A one-token name
     * leaves candidateNumber at -1 and yields "".
     */
    private String getModelSuffix() {
        String thisName = templateChain.getParent().getDisplayName();
        String[] tokens = thisName.split("\\s+");
        String lastToken = tokens[tokens.length - 1];
        int candidateNumber = -1;
        // Try to parse the last part of the name as just an instance number
        if (tokens.length > 1 && lastToken.startsWith("s")) {
            try {
                candidateNumber = Integer.parseInt(lastToken.substring("s".length()));
            } catch (NumberFormatException ignored) {
            }
        }

        int duplicates = 0;
        String nameWithoutInstance = stripLastToken(templateChain.getParent().getDisplayName());
        for (Protein protein : project.getProteins()) {
            String p = stripLastToken(protein.getDisplayName());
            // Prefix matching also counts proteins whose stems merely begin with this stem, and
            // the template protein itself counts whenever it is in the project.
            if (p.startsWith(nameWithoutInstance)) {
                duplicates++;
            }
        }
        if (candidateNumber > 0 && duplicates > 1) {
            return " " + lastToken;
        }
        return "";
    }

    /**
     * Joins all tokens but the last with no separator, so "Protein A s2" becomes "ProteinA". A
     * single-token string yields "".
     */
    private String stripLastToken(String s) {
        String[] tokens = s.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tokens.length - 1; i++) {
            builder.append(tokens[i]);
        }
        return builder.toString();
    }

    /**
     * Rebuilds the alignment as a new object with row 1 renamed after the template protein and
     * chain. When asked, it adds a model row and moves the rows with moveToFirst, on index 2 and
     * then index 1. Discarding the undo edits keeps these construction steps out of the returned
     * alignment's undo history.
     */
    public Alignment createAlignment2(boolean useModelInAlignment) throws StructureModelingException {
        ensureAlignment();
        // Runs before the loop so the renamed row 1 picks up the "Template (...)" display name.
        prefixTemplateName();
        List<String> sequenceNames = new ArrayList<String>();
        List<String> alignmentSequences = new ArrayList<String>();
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            Sequence s = alignment.getSequence(i);
            if (i == 1) {
                s.setName(templateChain.getParent().getDisplayName() + " " + templateChain.getIdentifier());
            }
            sequenceNames.add(s.getName());
            alignmentSequences.add(alignment.getSequenceString(i));
        }
        Alignment obj = FactoryManager.getInstance().getAlignmentFactory().createAlignment(AlphabetTools.getProteinAlphabet(), sequenceNames.toArray(new String[0]), alignmentSequences.toArray(new String[0]));
        if (useModelInAlignment) {
            addModelSequence(obj);
            AlignmentTools.moveToFirst(obj, 2);
            AlignmentTools.moveToFirst(obj, 1);
        }
        obj.getUndoManager().discardAllEdits();
        return obj;

    }

    /**
     * The startsWith check keeps repeated calls, from build and createAlignment2, from wrapping
     * the name twice.
     */
    private void prefixTemplateName() {
        String displayName = templateChain.getParent().getDisplayName();
        if (!displayName.startsWith("Template")) {
            String newProteinName = "Template (" + templateChain.getParent().getDisplayName() + ")";
            templateChain.getParent().setName(newProteinName, true);
        }
    }

    /**
     * Both BLAST segments are checked against the current sequences before aligning, so the
     * alignment is never built from stale data. The local templateSequence, the chain's own
     * sequence, shadows the field, which holds the query.
     */
    private void ensureAlignment() throws StructureModelingException {
        if (alignment == null) {
            String templateSequence = templateChain.getSequenceString();

            if (!matchesSequence(blastMatch.getQuerySegment(), blastMatch.getQuerySegmentStart(), this.templateSequence)) {
                throw new StructureModelingException("The sequence to be modeled was corrupted during BLAST search");
            }
            if (!matchesSequence(blastMatch.getHitSegment(), blastMatch.getHitSegmentStart(), templateSequence)) {
                throw new StructureModelingException(StructureModelingException.OUT_OF_SYNC_MESSAGE);
            }

            ChainAlignmentBuilder alignmentBuilder = new ChainAlignmentBuilder(templateChain, blastMatch, this.templateSequence, modelName);
            alignment = alignmentBuilder.buildAlignment();
        }
    }


    /**
     * Compares a gapped BLAST segment with seq from its one-based start position, ignoring case.
     * An X in the segment matches any residue. Example: segment "AC-DX" at start 3 against
     * "MKACDE" becomes "ACDX" at index 2 and matches, because X stands against E.
     */
    private boolean matchesSequence(String segment, int start, String seq) {
        // Remove gap characters from alignments
        String segmentNoGaps = segment.replace("-", "").toUpperCase(Locale.ENGLISH);
        String seqUpper = seq.toUpperCase(Locale.ENGLISH);

        // BLAST alignments include one-based sequence positions
        start--;

        for (int i = 0; i < segmentNoGaps.length(); i++) {
            char templateChar = seqUpper.charAt(i + start);
            char segmentChar = segmentNoGaps.charAt(i);
            if (templateChar != segmentChar) {
                if (segmentChar != 'X') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the model row from the query residues (row 0) in columns where the template (row 1)
     * also has a residue. A gap in either row leaves that column false in alignmentPositions, so
     * the new sequence lines up with the existing columns.
     */
    private void addModelSequence(Alignment alignment) {
        MovableByteIterator alignmentResiduesIterator = alignment.getResidueIterator(0);
        MovableByteIterator templateResidueIterator = alignment.getResidueIterator(1);
        boolean[] alignmentPositions = new boolean[alignment.getLength()];
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (alignmentResiduesIterator.hasNext() && templateResidueIterator.hasNext()) {
            byte alignmentResidue = alignmentResiduesIterator.next();
            byte templateResidue = templateResidueIterator.next();
            if (StructureModelingTools.isGapSymbol(alignmentResidue)) {
                pos++;
                continue;
            } else if (StructureModelingTools.isGapSymbol(templateResidue)) {
                pos++;
                continue;
            }
            sb.append(StructureModelingTools.toChar(alignmentResidue));
            alignmentPositions[pos] = true;
            pos++;
        }
        String name = "Model (" + modelName + ") " + templateChain.getIdentifier();
        // More than one chain means generateModel has already created the model protein.
        if (chains.size() > 1 && chains.get(1).getParent() != null) {
            // Prefer the name of the already created model protein
            name = chains.get(1).getParent().getDisplayName() + " " + templateChain.getIdentifier();
        }
        ProteinSequence modelSequence = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(name, sb.toString(), AlphabetTools.PROTEINTYPE);
        alignment.addSequence(modelSequence, alignmentPositions);
    }


    /**
     * Sets each model residue's sequence identifier to the one-based query position of its column,
     * counting only columns where row 0 has a residue. Example: row 0 "AC-D" and row 1 "A-ED" give
     * model residue 0 the identifier 1 and residue 2 the identifier 3. Residue 1 faces a query gap
     * and keeps its old number.
     */
    private void numberResidues() {
        MovableBooleanIterator alignmentIteratorTemplate = alignment.getIsResidueIterator(0);
        MovableBooleanIterator alignmentIteratorModel = alignment.getIsResidueIterator(1);
        int pos = 0;
        int modelResidueIndex = 0;
        while (alignmentIteratorTemplate.hasNext() && alignmentIteratorModel.hasNext()) {
            boolean templateResidue = alignmentIteratorTemplate.next();
            boolean modelResidue = alignmentIteratorModel.next();
            if (templateResidue) {
                if (modelResidue) {
                    numberResidue(modelChain.getResidues().get(modelResidueIndex), pos);
                }
                pos++;
            }
            if (modelResidue) {
                modelResidueIndex++;
            }
        }
    }

    private void numberResidue(Residue residue, int alignmentPosition) {
        residue.setSequenceIdentifier(alignmentPosition + 1);
    }

    /**
     * The copy becomes a new protein in the project. Its last chain, the copied source chain, is
     * returned.
     */
    private Chain addMoleculeCopy(String name, Chain sourceChain) {
        Protein p = new Protein(sourceChain.getParent(), Collections.<Chain>singletonList(sourceChain));
        p.setName(name, false);
        project.addMolecule(p);
        return p.getChains().get(p.getChainCount() - 1);
    }

    /**
     * Returns the model residues that are not identical to the query at their column, so
     * mismatches as well as residues opposite query gaps count as inserted.
     */
    private Set<Residue> getInsertedResidues() {
        Set<Residue> insertedResidues = new HashSet<Residue>();
        insertedResidues.addAll(modelChain.getResidues());
        insertedResidues.removeAll(getAlignedResidues());
        return insertedResidues;
    }

    /**
     * Row 1 bytes other than -1 advance j through modelChain residues. A residue is collected only
     * when both rows hold the same byte in that column.
     */
    private List<Residue> getAlignedResidues() {
        List<Residue> sourceProteinResidues = new ArrayList<Residue>();

        MovableByteIterator it0 = alignment.getResidueIterator(0);
        MovableByteIterator it1 = alignment.getResidueIterator(1);
        int j = 0; // residue
        while (it0.hasNext() && it1.hasNext()) {
            byte residue0 = it0.next();
            byte residue1 = it1.next();
            if (residue1 != -1) {
                if (residue0 == residue1) {
                    sourceProteinResidues.add(modelChain.getResidues().get(j));
                }
                j++;
            }
        }
        return sourceProteinResidues;
    }

    /**
     * Invalidates the protein, then unlinks the backbone and queues a missing-region issue
     * wherever consecutive sequence identifiers differ by anything but 1. Example: identifiers 5
     * then 8 mark three query positions absent from the structure. The queued issues are added
     * after the consistency check has run.
     */
    private void checkConnectivity(Chain chain) {
        Residue lastResidue = null;
        Protein protein = chain.getParent();
        protein.invalidate(false);
        IssueList issueList = project.getIssueList();
        List<Issue> issuesToAdd = new ArrayList<Issue>();
        for (Residue currentResidue : chain.getResidues()) {
            if (lastResidue == null) {
                lastResidue = currentResidue;
                continue;
            }
            if (currentResidue.getSequenceIdentifier() - lastResidue.getSequenceIdentifier() != 1) {
                StructureModelingTools.removeBackboneLink(chain, lastResidue, currentResidue);
                issuesToAdd.add(StructureModelingTools.createMissingRegionIssue(chain, lastResidue, currentResidue));
            }
            lastResidue = currentResidue;
        }
        new ConsistencyChecker(protein).check(issueList);
        project.addIssues(issuesToAdd);
    }

    private void removeUnalignedResidues() {
        // Collects model residues without a template counterpart; they are removed from the model at the end
        List<Residue> toRemove = new ArrayList<Residue>();
        MovableBooleanIterator templateIter = alignment.getIsResidueIterator(0);
        MovableBooleanIterator modelIter = alignment.getIsResidueIterator(1);
        int modelResidueIndex = 0;
        // gapStart and gapSize describe the current run of model residues that have no query
        // residue.
        int gapSize = 0;
        int gapStart = 0;
        while (templateIter.hasNext() && modelIter.hasNext()) {
            boolean templatePos = templateIter.next();
            boolean modelPos = modelIter.next();
            // Columns without a model residue do not advance modelResidueIndex, so the index
            // always points into the unmodified residue list.
            if (!modelPos) {
                continue;
            }
            if (!templatePos) {
                if (gapSize == 0) {
                    gapStart = modelResidueIndex;
                }
                toRemove.add(modelChain.getResidues().get(modelResidueIndex));
                gapSize++;
            } else {
                if (gapSize > 0) {
                    // Each end of a gap becomes null when the gap touches the chain start or the
                    // backbone is already broken there. Example: removing residues 2 and 3 of six
                    // records residue 1 and residue 4 with a gap length of 2. A run still open at
                    // the chain end is removed but records no pending issue.
                    Residue before = gapStart == 0 || modelChain.isBackboneBrokenFor(gapStart) ? null : modelChain.getResidues().get(gapStart - 1);
                    Residue after = modelChain.isBackboneBrokenFor(modelResidueIndex - 1) ? null : modelChain.getResidues().get(modelResidueIndex);
                    gaps.add(new PendingIssue(before, after, modelChain, gapSize));
                    gapSize = 0;
                }
            }
            modelResidueIndex++;
        }
        // Residues are removed only after the loop so the indices used above stay valid.
        modelChain.removeResidues(toRemove);
    }

    private void addGapIssues() {
        for (PendingIssue i : gaps) {
            project.getIssueList().add(i.createIssue());
        }
    }

    /**
     * Requires at least one variant, because the first next() call has no hasNext guard. Index i
     * walks the variant chain and the model chain together, since one is a copy of the other.
     * resTypes gets exactly one type per residue that survives removal, which is the order
     * rebuildSideChains receives them in.
     */
    private void applyVariants(Chain variantChain) {
        // Applies the variants to the residues of the variant chain
        List resTypes = new ArrayList();
        List<Residue> unAlignedResidues = new ArrayList<Residue>();
        Set<Residue> mutatedResidues = new HashSet<Residue>();
        List<Issue> issues = new ArrayList<Issue>();
        // Sorting by alteration start lets a single forward pass meet each variant in turn. The
        // start is zero-based, hence the +1 compared against the one-based sequence identifiers.
        Collections.sort(variants, new Comparator<AminoAcidVariant>() {
            @Override
            public int compare(AminoAcidVariant a, AminoAcidVariant b) {
                return a.getSequenceAlteration().getStart() - b.getSequenceAlteration().getStart();
            }
        });
        ListIterator<AminoAcidVariant> iterVariant = variants.listIterator();
        List<Residue> residues = modelChain.getResidues();
        List<Residue> variantChainResidues = variantChain.getResidues();
        AminoAcidVariant currentVariant = iterVariant.next();
        for (int i = 0; i < variantChainResidues.size(); ) {
            List<Residue> currentResiduesByVariant = new ArrayList<Residue>();
            if (variantChainResidues.get(i).getSequenceIdentifier() == currentVariant.getSequenceAlteration().getStart() + 1) {
                int numToReplace = AminoAcidSymbolTools.getReferenceSymbols(currentVariant).length;
                // Equal reference and alternative lengths make a substitution: each residue takes
                // the alternative type and is marked for side-chain rebuilding.
                if (numToReplace == AminoAcidSymbolTools.getAlternativeSymbols(currentVariant).length) {
                    //Mutate
                    for (int j = 0; j < numToReplace; j++) {
                        resTypes.add(StructureModelingTools.toResidueType(AminoAcidSymbolTools.getAlternativeSymbols(currentVariant)[j]));
                        mutatedResidues.add(variantChainResidues.get(i + j));
                        currentResiduesByVariant.add(residues.get(i + j));
                    }
                    i = i + numToReplace;
                } else if (numToReplace == 0) {
                    //Add residue
                    resTypes.add(variantChainResidues.get(i).getResidueType());
                    currentResiduesByVariant.add(residues.get(i));
                    markVariantIssue(i, currentVariant, variantChain, true);
                    i = i + 1;
                    if (i < variantChainResidues.size()) {
                        currentResiduesByVariant.add(residues.get(i));
                    }
                } else {
                    //Delete
                    markVariantIssue(i - 1, currentVariant, variantChain, false);
                    currentResiduesByVariant.add(residues.get(i - 1));
                    int end = findVariantEnd(i, currentVariant, variantChain);
                    for (int j = i; j < end; j++) {
                        unAlignedResidues.add(variantChainResidues.get(j));
                    }
                    if (end < variantChainResidues.size()) {
                        currentResiduesByVariant.add(residues.get(end));
                    }
                    i = end;
                }
                variantResidues.put(currentVariant, currentResiduesByVariant);
                // After the last variant, currentVariant stays on it. The loop then only copies
                // the remaining residue types.
                if (iterVariant.hasNext()) {
                    Logger.dev("Found " + currentVariant);
                    currentVariant = iterVariant.next();
                }
            } else {
                resTypes.add(variantChainResidues.get(i).getResidueType());
                i = i + 1;
            }
        }
        assert variantResidues.size() == variants.size() : "Some variants not aligned to template structure";
        variantChain.removeResidues(unAlignedResidues);
        StructureModelingTools.rebuildSideChains(variantChain, resTypes, mutatedResidues, atoms, false);
        mapVariantResidues(variantChain);
        chains.add(variantChain);
        project.addIssues(issues);
    }

    /**
     * Returns the first index from start+1 whose sequence identifier reaches the variant start+1
     * plus the reference length, which counts as at least 1. Example: a start of 9 and a reference
     * of length 3 give a limit of 13, so with consecutive identifiers 10, 11, 12 and 13, end lands
     * on the residue numbered 13.
     */
    private int findVariantEnd(int start, AminoAcidVariant currentVariant, Chain chain) {
        List<Residue> residues = chain.getResidues();
        int end = start + 1; // At least one residue needs to be removed
        int endSequenceId = currentVariant.getSequenceAlteration().getStart() + 1 + Math.max(1, AminoAcidSymbolTools.getReferenceSymbols(currentVariant).length);
        while (end < residues.size() && residues.get(end).getSequenceIdentifier() < endSequenceId) {
            end++;
        }
        return end;
    }

    /**
     * Creates an issue only when the variant has alternative residues, with their count as the gap
     * length. The backbone is unlinked only for insertions, where hasChangedIds is true.
     * endResidue stays null when the variant reaches the chain end.
     */
    private void markVariantIssue(int start, AminoAcidVariant currentVariant, Chain variantChain, boolean hasChangedIds) {
        List<Residue> residues = variantChain.getResidues();
        Residue startResidue = residues.get(start);
        Residue endResidue = null;
        int end = findVariantEnd(start, currentVariant, variantChain);
        if (end < residues.size()) {
            endResidue = residues.get(end);
        }
        if (AminoAcidSymbolTools.getAlternativeSymbols(currentVariant).length > 0) {
            if (hasChangedIds) {
                StructureModelingTools.removeBackboneLink(variantChain, startResidue, endResidue);
            }
            Issue deletionIssue = StructureModelingTools.createMissingRegionIssue(variantChain, startResidue, endResidue, AminoAcidSymbolTools.getAlternativeSymbols(currentVariant).length);
            project.getIssueList().add(deletionIssue);
        }
    }

    /**
     * Walks the variant chain once, with an index shared across all variants in map order. For
     * each reference residue it advances to the first variant residue whose identifier is not
     * smaller and keeps it only on an exact match, so deleted residues drop out.
     */
    private void mapVariantResidues(Chain variantChain) {
        int modelResidueIndex = 0;
        for (Map.Entry<AminoAcidVariant, List<Residue>> e : getVariantResidues().entrySet()) {
            List<Residue> modelResidues = new ArrayList<Residue>();
            List<Residue> referenceResidues = e.getValue();
            Residue variantResidue = variantChain.getResidues().get(modelResidueIndex);
            for (Residue referenceResidue : referenceResidues) {
                while (variantResidue.getSequenceIdentifier() < referenceResidue.getSequenceIdentifier()) {
                    modelResidueIndex = modelResidueIndex + 1;
                    variantResidue = variantChain.getResidues().get(modelResidueIndex);
                }
                if (variantResidue.getSequenceIdentifier() == referenceResidue.getSequenceIdentifier()) {
                    modelResidues.add(variantResidue);
                }
            }
            modelVariantResidues.put(e.getKey(), modelResidues);
        }
    }

    /**
     * Defers issue creation from generateModel to build. Either boundary residue may be null, as
     * removeUnalignedResidues explains.
     */
    private static class PendingIssue {
        private final Residue firstResidue;
        private final Residue lastResidue;
        private final Chain chain;
        private final int gapLength;

        public PendingIssue(Residue firstResidue, Residue lastResidue, Chain chain, int gapLength) {
            this.firstResidue = firstResidue;
            this.lastResidue = lastResidue;
            this.chain = chain;
            this.gapLength = gapLength;
        }

        public Issue createIssue() {
            return StructureModelingTools.createDeletionIssue(chain, firstResidue, lastResidue, gapLength);
        }
    }

    /**
     * Replaces the list that applyVariants passes to rebuildSideChains, so it has effect only if
     * called before build.
     */
    public void setAtoms(List<MoleculeAtom> atoms) {
        this.atoms = atoms;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter the builder's state.
     */
    public List<Chain> getChains() {
        return chains;
    }

    public Chain getTemplateChain() {
        return templateChain;
    }

    public Map<AminoAcidVariant, List<Residue>> getVariantResidues() {
        return variantResidues;
    }

    public Map<AminoAcidVariant, List<Residue>> getModelVariantResidues() {
        return modelVariantResidues;
    }

    public Project getProject() {
        return project;
    }

    public PdbMatchVariants getTemplateInfo() {
        return templateInfo;
    }

}
