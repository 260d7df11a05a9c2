/*
 * Defines the parameter keys for an RNA-Seq mapping and expression run and puts them into nested
 * parameter groups. All keys are held in one KeyContainer, which backs key listing and reset to
 * defaults. The chosen reference type decides which track keys are enabled in the key checker,
 * which are validated for genome compatibility and track type, and which are left out of history
 * entries. The key checker from createKeyChecker handles its own keys first and then hands
 * everything else to the superclass checker. Two static selection constraints limit what may be
 * added to the reference selection.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RnaSeqBetaInterpreter extends AlgoParametersInterpreter {

    /**
     * Reference layouts offered to the user; getName returns the display label, and the chosen
     * constant drives the switch in getIgnoredHistoryKeys and the enabled checks in
     * createKeyChecker.
     */
    public enum ReferenceType implements Named {
        GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS("Genome annotated with genes and transcripts"),
        GENOME_ANNOTATED_ONLY_WITH_GENES("Genome annotated with genes only"),
        ONE_REFERENCE_PER_TRANSCRIPT("One reference sequence per transcript");
        private String name;

        @Override
        public String getName() {
            return name;
        }

        ReferenceType(String name) {
            this.name = name;
        }
    }

    /**
     * Groups must be initialised before the key fields below, because field initialisers run in
     * textual order and each key passes its group to inGroup during construction.
     */
    private final ParameterGroup topReferenceGroup = ParameterGroup.topLevel("rna-seq-reference", "Reference settings");
    private final ParameterGroup referenceGroup = ParameterGroup.childOf(topReferenceGroup, "References");
    private final ParameterGroup mappingGroup = ParameterGroup.childOf(topReferenceGroup, "Mapping");
    private final ParameterGroup topMappingGroup = ParameterGroup.topLevel("rna-seq-mapping", "Mapping settings");
    private final ParameterGroup mappingSettingsGroup = ParameterGroup.childOf(topMappingGroup, "Mapping settings");
    private final ParameterGroup topExpressionGroup = ParameterGroup.topLevel("rna-seq-expression", "Expression settings");
    private final ParameterGroup expressionGroup = ParameterGroup.childOf(topExpressionGroup, "Expression level");
    private final ParameterGroup topOutputSettingsGroup = ParameterGroup.topLevel("rna-seq-output", "Output settings");
    private final ParameterGroup outputSettingsGroup = ParameterGroup.childOf(topOutputSettingsGroup, "Fusion gene table settings");

    /**
     * Applies only to genome references; mappingType is disabled and ignored in history when the
     * reference type is ONE_REFERENCE_PER_TRANSCRIPT.
     */
    public enum MappingType implements Named {
        GENES_ONLY("Map to gene regions only"),
        WHOLE_GENOME("Also map to inter-genic regions");
        private String name;

        @Override
        public String getName() {
            return name;
        }

        MappingType(String name) {
            this.name = name;
        }
    }

    /**
     * Strand constraint for the mapper; getName gives the display label used in the strandSpecific
     * key.
     */
    public enum StrandSpecific implements Named {
        BOTH_STRANDS("Both"), FORWARD("Forward"), REVERSE("Reverse");
        private final String name;

        StrandSpecific(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Returns true unconditionally for BOTH_STRANDS or an undefined strand; otherwise the XOR
         * chain flips the answer once for each of reversed and secondRead. Example: FORWARD, PLUS,
         * not reversed, first read gives (false^false^true)^false = true, MINUS gives false, and
         * setting secondRead inverts both results.
         */
        public boolean rightStrand(Region.Strand strand, boolean reversed, boolean secondRead) {
            if (this == BOTH_STRANDS || strand == Region.Strand.UNDEFINED)
                return true;
            return (strand == Region.Strand.MINUS ^ reversed ^ (this == FORWARD)) ^ secondRead;
        }
    }

    /**
     * Defaults to one reference per transcript, so with that default the gene track, mRNA track
     * and mapping type keys are disabled and omitted from history.
     */
    public final EnumKey<ReferenceType> referenceType = Keys
            .newEnumKey(this, "UKEY_REFERENCE_TYPE", ReferenceType.class).
                    defaultsTo(ReferenceType.ONE_REFERENCE_PER_TRANSCRIPT).
                    labelled("Reference type").
                    describedAs("Select the type of reference used. Either (1) A reference genome, a gene" +
                            " and an mRNA track ('eukaryote' settings), "
                            + "(2) A reference genome and gene track ('prokaryote' settings) "
                            + "or (3) a list of ESTs").
                    mandatory().inGroup(referenceGroup).withOptionKey("reference-type").done();

    /**
     * Holds the references, restricted to a nucleotide sequence, a sequence list or a symbol
     * track. The two static constraints are referenced here before their declarations, which works
     * because static fields are initialised at class load, before any instance field.
     */
    public final ClcObjectKey references = Keys
            .newClcObjectKey(this, "UKEY_REFERENCES")
            .labelled("Reference sequence").
                    withOptionKey("reference").describedAs("Reference sequences or sequence track").
                    allowedTypesDescription("sequence track or reference sequences").
                    allowedTypes(NucleotideSequence.class, NucleotideSequenceList.class, SymbolTrack.class).
                    allowAddWhen(ONE_TRACK_ONLY).allowAddWhen(NO_READ_LISTS_FOR_REFERENCES)
            .mandatory().inGroup(referenceGroup).mandatory().done();

    /**
     * Enabled for both genome reference types; when genes and transcripts are chosen, validate
     * also requires its track type to be GENE or named like GENE_LIKE.
     */
    public final ClcObjectKey geneTrack = Keys.newTrackKey(new TypeTrackSpec("Select gene track", FeatureTrack.class),
            this, "genes").withOptionKey("genes").labelled("Gene track").
            describedAs("Select gene track")
            .inGroup(referenceGroup).allowAddWhen(ONE_TRACK_ONLY)
            .optional().done();

    /**
     * Enabled only for GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS; validate checks its type
     * against MRNA or MRNA_LIKE.
     */
    public final ClcObjectKey mRnaTrack = Keys.newTrackKey(
            new TypeTrackSpec("Select mRNA track", FeatureTrackType.MRNA, FeatureTrackType.MRNA_LIKE), this, "mRNAs")
            .withOptionKey("mrna").labelled("mRNA track").describedAs("Select mRNA track")
            .inGroup(referenceGroup).allowAddWhen(ONE_TRACK_ONLY).optional().done();

    public final EnumKey<MappingType> mappingType = Keys
            .newEnumKey(this, "UKEY_MAPPING_TYPE", MappingType.class).labelled("Mapping type").
                    withOptionKey("mapping-type").describedAs("Map reads to gene-region only or " +
                    "to full genome").optional().defaultsTo(MappingType.GENES_ONLY).inGroup(mappingGroup).done();
    /**
     * Mismatch, insertion and deletion costs each accept only 1 to 3; mismatches default cheaper
     * (2) than gaps (3).
     */
    public final IntegerKey mismatchCost = Keys.newIntegerKey(this, "mismatchCost").withOptionKey("mismatch-cost").
            labelled("Mismatch cost").describedAs("Cost of creating a mismatch (1, 2, or 3)")
            .minMax(1, 3).defaultsTo(2).inGroup(mappingSettingsGroup).done();
    public final IntegerKey insertionCost = Keys.newIntegerKey(this, "insertionCost").withOptionKey("insertion-cost").
            labelled("Insertion cost").describedAs("Cost of creating an insertion (1, 2, or 3)")
            .minMax(1, 3).defaultsTo(3).inGroup(mappingSettingsGroup).done();
    public final IntegerKey deletionCost = Keys.newIntegerKey(this, "deletionCost").withOptionKey("deletion-cost").
            labelled("Deletion cost").describedAs("Cost of creating a deletion (1, 2, or 3)")
            .minMax(1, 3).defaultsTo(3).inGroup(mappingSettingsGroup).done();
    public final DoubleKey lengthFraction = Keys.newDoubleKey(this, "lengthFraction").withOptionKey("length-fraction").
            labelled("Length fraction").describedAs("Minimum length fraction of a read that must "
            + "match the reference sequence").minMax(0D, false, 1D, true)
            .inGroup(mappingSettingsGroup).defaultsTo(0.8).done();
    public final DoubleKey similarityFraction = Keys.newDoubleKey(this, "similarityFraction").
            withOptionKey("similarity-fraction")
            .labelled("Similarity fraction").describedAs("Minimum fraction of similarity between read and " +
                    "reference sequence")
            .minMax(0D, false, 1D, true).defaultsTo(0.8).inGroup(mappingSettingsGroup).done();
    public final BooleanKey globalAlignment = Keys
            .newBooleanKey(this, "globalAlignment").withOptionKey("global-alignment")
            .labelled("Global alignment").describedAs("When selected, end gaps are treated as mismatches. "
                    + "Otherwise, end gaps have no cost.").
                    defaultsTo(false).inGroup(mappingSettingsGroup).done();
    /**
     * Turning this off disables colorErrorCost in the key checker and drops it from history when
     * the input holds color space data.
     */
    public final BooleanKey colorAlignment = Keys
            .newBooleanKey(this, "colorAlignment").withOptionKey("color-space")
            .labelled("Color space alignment").describedAs("Perform color space alignment for relevant data sets").
                    defaultsTo(true).inGroup(mappingSettingsGroup).done();
    /**
     * Enabled only while colorAlignment is true.
     */
    public final IntegerKey colorErrorCost = Keys.newIntegerKey(this, "colorErrorCost").withOptionKey("color-error-cost").
            labelled("Color error cost").describedAs("Cost of creating a color error (1, 2, or 3)")
            .minMax(1, 3).defaultsTo(3).inGroup(mappingSettingsGroup).done();
    /**
     * Recorded in history only when canAutoDetectPairedDistances holds for the input.
     */
    public final BooleanKey autoDetectPairedDistances = Keys
            .newBooleanKey(this, "autoDetectPairedDistances").
                    withOptionKey("auto-detect-paired-distances")
            .labelled("Auto-detect paired distances").describedAs("Determine appropriate paired distance limits " +
                    "automatically by sampling each paired read list." +
                    " Applies to base-space mapping only. For color space alignment - or if deselected - the " +
                    "distance setting on paired read lists is used.").
                    defaultsTo(true).inGroup(mappingSettingsGroup).done();
    public final EnumKey<StrandSpecific> strandSpecific = Keys
            .newEnumKey(this, "UKEY_STRAND_SPECIFIC", StrandSpecific.class).defaultsTo(StrandSpecific.BOTH_STRANDS)
            .labelled("Strand specific").describedAs("Strand used by the mapper").inGroup(mappingSettingsGroup).
                    withOptionKey("strand").done();

    /**
     * Limits hits per read to the range 1 to 30, default 10.
     */
    public final IntegerKey maxAlignments = Keys.newIntegerKey(this, "UKEY_UNSPECIFIC_LIMIT")
            .withOptionKey("limit").labelled("Maximum number of hits for a read").
                    describedAs("Reads that match in more positions than the specified number "
                            + "will be discarded").optional().defaultsTo(10).minMax(1, 30).inGroup(mappingSettingsGroup).
            done();

    public final BooleanKey brokenPairCountingScheme = Keys
            .newBooleanKey(this, "UKEY_USE_BROKEN_PAIR_COUNTING_SCHEME")
            .withOptionKey("broken-pair-countingscheme").labelled("Count paired reads as two")
            .describedAs("When selected, both intact AND broken pairs are counted as two."
                    + " When not selected, only intact pairs are counted" +
                    " and they are counted as one. Single reads are always counted as one.")
            .optional().defaultsTo(false).inGroup(expressionGroup).done();

    public enum ExpressionValue implements Named {
        TPM("TPM"), RPKM("RPKM"), UNIQUE_COUNTS("Unique counts"), TOTAL_COUNTS("Total counts");
        private final String name;

        ExpressionValue(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Unlike most keys here, this field and the output keys below are not final, so they can be
     * reassigned after construction.
     */
    public EnumKey<ExpressionValue> expressionColumn = Keys
            .newEnumKey(this, "UKEY_EXPRESSION_COLUMN", ExpressionValue.class)
            .
                    withOptionKey("expression-value").labelled("Expression value")
            .describedAs("Expression value").
                    defaultsTo(ExpressionValue.TOTAL_COUNTS).optional().inGroup(expressionGroup).done();

    public final BooleanKey rpkmWithoutTranscripts = Keys
            .newBooleanKey(this, "UKEY_RPKM_WITHOUT_TRANSCRIPTS")
            .withOptionKey("rpkm-without-transcripts").labelled("Calculate RPKM for genes without transcripts")
            .describedAs("For genes with no mRNA annotation, or for " +
                    "unannotated sequence lists, calculate RPKM by using gene or sequence length for exon length, " +
                    "and total number of reads mapping to the gene or sequence.")
            .defaultsTo(false).optional().inGroup(expressionGroup).done();
    public final BooleanKey useEm = Keys
            .newBooleanKey(this, "UKEY_EM_QUANTIFICATION")
            .withOptionKey("em-enabled").labelled("Use EM estimation " +
                    "(recommended)")
            .describedAs("Use an Expectation-Maximization approach to provide more accurate expression estimates. " +
                    "Accuracy is most improved at the transcript level when there are many transcripts per gene. " +
                    "This approach will be used by default in future major workbench releases.")
            .defaultsTo(false).optional().inGroup(expressionGroup).done();
    /**
     * This key and minEmDifference sit in the hidden group, are enabled only when useEm is true,
     * and are always excluded from history entries.
     */
    public final IntegerKey maxEmIterations =
            Keys.newIntegerKey(this, "UKEY_MAX_EM_ITERATIONS").
                    inGroup(ParameterGroup.HIDDEN).defaultsTo(1000).minMax(1, Integer.MAX_VALUE).
                    labelled("Max iterations").withOptionKey("em-max-iterations").done();
    public final DoubleKey minEmDifference = Keys.newDoubleKey(this, "UKEY_MIN_EM_DIFFERENCE").
            inGroup(ParameterGroup.HIDDEN).defaultsTo(0.001d).minMax(0d, true, 1d, true).
            labelled("Min relative parameter change")
            .withOptionKey("em-min-difference").describedAs("Minimum relative difference in parameters").done();
    // Export fusion gene table:

    public IntegerKey fusionTableMinCount = Keys.newIntegerKey(this, "UKEY_FUSION_TABlE_MINCOUNT")
            .withOptionKey("create-fusion-table-min-reads")
            .labelled("Minimum read count fusion gene table").describedAs("Minimum read count fusion gene table").
            optional().defaultsTo(5).inGroup(outputSettingsGroup).minMax(1, 1000).done();

    /**
     * Report, fusion table and unmapped-read list switches go to the shared output options group
     * rather than to one of this class's own groups.
     */
    public BooleanKey createReport = Keys.newBooleanKey(this, "UKEY_CREATE_REPORT")
            .withOptionKey("create-report").describedAs("Create report").labelled("Create report").inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional().defaultsTo(true).done();
    public BooleanKey createFusionTable = Keys.newBooleanKey(this, "UKEY_CREATE_FUSION_TABlE")
            .withOptionKey("create-fusion-table").describedAs("Create fusion gene table").inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .labelled("Create fusion gene table").optional().defaultsTo(false).done();
    public BooleanKey createSeqList = Keys
            .newBooleanKey(this, "UKEY_CREATE_SEQLIST")
            .withOptionKey("create-unmapped").
                    describedAs("Create list of unmapped reads")
            .labelled("Create list of unmapped reads").inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional().defaultsTo(false).done();

    /**
     * Must stay after every key field: the initialisers run in order, so moving it higher would
     * pass null keys to the container. Its content is what getKeys, getKeyObjects, setToDefault
     * and enrichHistoryEntry work on.
     */
    private final KeyContainer container = new KeyContainer(
            referenceType,
            references,
            geneTrack,
            mRnaTrack,
            mappingType,
            mismatchCost,
            insertionCost,
            deletionCost,
            lengthFraction,
            similarityFraction,
            globalAlignment,
            colorAlignment,
            colorErrorCost,
            autoDetectPairedDistances,
            strandSpecific,
            maxAlignments,
            brokenPairCountingScheme,
            expressionColumn,
            rpkmWithoutTranscripts,
            useEm,
            maxEmIterations,
            minEmDifference,
            fusionTableMinCount,
            createReport,
            createFusionTable,
            createSeqList
    );

    public RnaSeqBetaInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    @Override
    public String getClassKey() {
        return "RnaSeqInterpreter_beta";
    }

    // Needs paired data; with color space alignment on, at least one paired list must be in base space.
    public boolean canAutoDetectPairedDistances(List<ClcObject> referenceSequences) {
        // With no paired data at all there is nothing to sample, so detection is impossible
        // whatever the color settings.
        if (!PairedSequenceListTools.containsPairedSequenceData(referenceSequences)) {
            return false;
        }
        if (!colorAlignment.get()) {
            return true;
        }
        // Color alignment is on, so a paired list qualifies only if it is not color space encoded;
        // a mix of one color space and one base space paired list returns true.
        for (ClcObject co : referenceSequences) {
            if (PairedSequenceListTools.isValidPairedSequenceList(co) && (
                    !ColorSpaceEncodingTools.isColorSpace(co))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every container key, skips those ignored for the current settings, and adds a
     * parameter entry for each remaining key. Objects picked in ClcObjectKeys are also collected
     * and attached as referred objects. Because referenceSequences feeds the paired and color
     * space tests, call this with the same input list used for the run.
     */
    public void enrichHistoryEntry(HistoryEntry historyEntry, List<ClcObject> referenceSequences, ApplicationContext applicationContext) {
        Set<Key<?>> keySet = getIgnoredHistoryKeys(referenceSequences);
        // Collected into a set so an object chosen by more than one key is referred to only once.
        Set<ClcObject> removeMeFromHistory = CreateSet.of();
        for (Key<?> key : getKeyObjects()) {
            if (keySet.contains(key)) {
                continue;
            }
            historyEntry.addParameterEntry(key.getShortDescription(), key.getUserString());
            if (key instanceof ClcObjectKey) {
                ClcObjectKey ke = (ClcObjectKey) key;
                removeMeFromHistory.addAll(ke.getClcObjects(applicationContext));
            }
        }
        // Null objects, such as those from an unset optional track key, are skipped rather than
        // added as referred objects.
        for (ClcObject clcObject : removeMeFromHistory) {
            if (clcObject != null)
                historyEntry.addReferredObject(clcObject);
        }
    }

    /**
     * Builds the keys whose values have no effect for this run. Example: reference type
     * ONE_REFERENCE_PER_TRANSCRIPT, no fusion table, no paired or color space input gives nine
     * keys: the two EM keys, fusionTableMinCount, autoDetectPairedDistances, colorErrorCost,
     * colorAlignment, geneTrack, mappingType and mRnaTrack.
     */
    public Set<Key<?>> getIgnoredHistoryKeys(List<ClcObject> referenceSequences) {
        Set<Key<?>> keySet = new HashSet<Key<?>>();
        keySet.add(maxEmIterations);
        keySet.add(minEmDifference);
        if (!createFusionTable.get()) {
            keySet.add(fusionTableMinCount);
        }
        if (!canAutoDetectPairedDistances(referenceSequences)) {
            keySet.add(autoDetectPairedDistances);
        }
        // Without any color space input both color keys are irrelevant; with such input the error
        // cost still matters only when color alignment is on.
        if (!ColorSpaceEncodingTools.isAnyColorSpace(referenceSequences)) {
            keySet.add(colorErrorCost);
            keySet.add(colorAlignment);
        } else {
            if (!colorAlignment.get()) {
                keySet.add(colorErrorCost);
            }
        }
        switch (referenceType.get()) {
            case GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS:
                break;
            case GENOME_ANNOTATED_ONLY_WITH_GENES:
                keySet.add(mRnaTrack);
                break;
            case ONE_REFERENCE_PER_TRANSCRIPT:
                keySet.add(geneTrack);
                keySet.add(mappingType);
                keySet.add(mRnaTrack);
                break;
            // Reached only if a new ReferenceType constant is added without a case here.
            default:
                throw new AssertionError("missing type " + referenceType.get());
        }
        return keySet;
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        return new KeyChecker() {
            // Created once per returned checker; every key not handled below, in both isEnabled
            // and validate, is passed to this superclass checker.
            private final KeyChecker superKeyChecker = RnaSeqBetaInterpreter.super.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection inputSelection, Activity monitorable) throws InterruptedException {
                // Enabled state of the track and mapping keys follows referenceType,
                // colorErrorCost follows colorAlignment, and the EM tuning keys follow useEm,
                // matching the exclusions in getIgnoredHistoryKeys.
                if (key.equals(geneTrack)) {
                    return referenceType.get() == ReferenceType.GENOME_ANNOTATED_ONLY_WITH_GENES
                            || referenceType.get() == ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS;
                }
                if (key.equals(mRnaTrack)) {
                    return referenceType.get() == RnaSeqBetaInterpreter.ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS;
                }
                if (key.equals(mappingType)) {
                    return referenceType.get() != ReferenceType.ONE_REFERENCE_PER_TRANSCRIPT;
                }
                if (key.equals(colorErrorCost)) {
                    return colorAlignment.get();
                }
                if (key.equals(maxEmIterations) || key.equals(minEmDifference)) {
                    return useEm.get();
                }
                return superKeyChecker.isEnabled(key, inputSelection, monitorable);
            }

            @Override
            public void validate(Collection<? extends Key<?>> leftSet, AlgoInputSelection inputSelection,
                                 ParameterValidationHandler handler, Activity monitorable) throws InterruptedException {
                // A new checker per validate call, so genomes are compared only among the keys of
                // this one leftSet, in its iteration order.
                GenomeCompatibleChecker gchk = new GenomeCompatibleChecker(handler);
                for (Key<?> key : leftSet) {
                    if (key.equals(references)) {
                        ClcObject clcObject = references.getClcObject(applicationContext);
                        // Only a track reference has a genome to compare; sequences and sequence
                        // lists skip the compatibility check.
                        if (clcObject instanceof Track) {
                            gchk.check(((Track) clcObject).getGenome(), key);
                        }
                        continue;
                    }
                    // A disabled gene track is not validated here even if it holds a value, and it
                    // still reaches the superclass validate.
                    if (key.equals(geneTrack) && isEnabled(geneTrack, inputSelection, monitorable)) {
                        FeatureTrack geneTrack1 = (FeatureTrack) geneTrack.getClcObject(applicationContext);
                        if (geneTrack1 == null) {
                            handler.postMissingParameter(geneTrack);
                        } else {
                            gchk.check(geneTrack1.getGenome(), key);
                            // Type is enforced only for genes plus transcripts; in genes-only mode
                            // any feature track passes. GENE is matched with equals while
                            // GENE_LIKE is matched by name.
                            if (referenceType.get() == ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS
                                    && !(FeatureTrackType.GENE.equals(geneTrack1.getTrackType())
                                    || FeatureTrackType.GENE_LIKE.equalName(geneTrack1.getTrackType()))) {
                                handler.postInvalidParameter("should contain genes", geneTrack);
                            }
                        }
                        continue;
                    }
                    if (key.equals(mRnaTrack) && isEnabled(mRnaTrack, inputSelection, monitorable)) {
                        FeatureTrack mRNATrack = (FeatureTrack) mRnaTrack.getClcObject(applicationContext);
                        if (mRNATrack == null) {
                            handler.postMissingParameter(mRnaTrack);
                        } else {
                            gchk.check(mRNATrack.getGenome(), key);
                            if (!FeatureTrackType.MRNA.equals(mRNATrack.getTrackType()) &&
                                    !FeatureTrackType.MRNA_LIKE.equalName(mRNATrack.getTrackType())) {
                                handler.postInvalidParameter("should contain mRNAs", mRnaTrack);
                            }
                        }
                    }
                }
                // Runs on the full leftSet, including keys handled above, after all custom checks
                // have posted.
                superKeyChecker.validate(leftSet, inputSelection, handler, monitorable);
            }

            @Override
            public AlgoParameters getParameters() {
                return RnaSeqBetaInterpreter.this.getAlgoParameters();
            }
        };
    }

    /**
     * Remembers the genome seen for each validated key and reports a key whose genome is
     * incompatible with one seen earlier.
     */
    private static class GenomeCompatibleChecker {
        private final ParameterValidationHandler handler;
        private final Map<Key<?>, Genome> keysToGenomes = new HashMap<Key<?>, Genome>();

        public GenomeCompatibleChecker(ParameterValidationHandler handler) {
            this.handler = handler;
        }

        /**
         * The first call finds an empty map and posts nothing. Later calls compare against every
         * stored genome and post at most one inconsistency, naming the first incompatible key
         * found. The genome is stored even when a conflict was posted, and a repeated key
         * overwrites its earlier entry.
         */
        public void check(Genome genome, Key<?> checker) {
            for (Map.Entry<Key<?>, Genome> e : keysToGenomes.entrySet()) {
                Key<?> key = e.getKey();
                if (!genome.isCompatible(e.getValue())) {
                    handler.postInconsistentParameters(
                            String.format("'%s' and '%s' have incompatible genomes", key.getShortDescription(),
                                    checker.getShortDescription()), key, checker);
                    break;
                }
            }
            keysToGenomes.put(checker, genome);
        }
    }

    /**
     * The second array is the selection so far. Adding a track to a non-empty selection is
     * refused, and a selection that is exactly one track refuses any addition. Adding a track to a
     * single-track selection posts both messages.
     */
    public static final SelectionAddConstraint ONE_TRACK_ONLY = new SelectionAddConstraint() {
        @Override
        public void check(ClcObject[] objects, ClcObject[] objects1, ClcObject objectToAdd, Target<String> result) {
            if (objectToAdd instanceof Track && 0 < objects1.length) {
                result.put("Only one track may be selected");
            }
            if (objects1.length == 1 && objects1[0] instanceof Track) {
                result.put("A track has already been selected");
            }
        }
    };
    public static final SelectionAddConstraint NO_READ_LISTS_FOR_REFERENCES = new SelectionAddConstraint() {
        @Override
        public void check(ClcObject[] unfilteredSelection, ClcObject[] filteredSelection, ClcObject objectToAdd, Target<String> result) {
            // Set when the list being added looks like reads rather than a reference; only
            // SequenceList objects can trip it.
            boolean b = false;
            if (objectToAdd instanceof SequenceList) {
                SequenceList seqs = (SequenceList) objectToAdd;
                if (100000 < seqs.size()) // If you have more than this it is not a reference genome.
                {
                    // Above 100,000 sequences, a read group with a platform marks the list as
                    // reads. Example: a list of 200,000 with a platform is refused, while one of
                    // 100,000 never is under this rule.
                    if (seqs.getReadGroup() != null && seqs.getReadGroup().getPlatform() != null) {
                        b = true;
                    } else if (unfilteredSelection != null && 0 <= ArrayTools.indexOfEquals(unfilteredSelection, objectToAdd)) {
                        b = true;
                    }
                }
                if (50000000 < seqs.size()) // This is definitely not a reference genome.
                {
                    b = true;
                }
            }
            if (b)
                result.put("Read lists may not be selected");
        }
    };
}
