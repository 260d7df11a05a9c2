/*
 * Declares the parameter keys for an RNA-seq run, covering reference, mapping, expression and
 * output settings, each placed in a display group, plus the enums that describe library type,
 * coverage bias, strand handling, expression value and paired-read counting. Reference keys are
 * built by RnaSeqReferenceParameterHelper, which the constructor hooks into the shared
 * KeyContainer. The other methods delegate to that container and helper. The helper is consulted
 * first when writing history entries, deciding which keys are enabled and validating. Enablement
 * also depends on the chosen reference type, on whether the input holds paired reads and on the
 * current counting flags.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Interpreter over an AlgoParameters instance. The keys read and write their values through that
 * instance, and the nested enums give the allowed choices for the enum-typed keys.
 */
public class RnaSeqInterpreter extends AlgoParametersInterpreter {

    /**
     * Each top-level group gets an id and a title, and its child groups hold the keys. Instance
     * fields initialize in source order, so every group must be declared before the helper or key
     * that uses it, or that key receives null.
     */
    private final ParameterGroup topReferenceGroup = ParameterGroup.topLevel("rna-seq-reference", "Reference settings");
    private final ParameterGroup referenceGroup = ParameterGroup.childOf(topReferenceGroup, "References");

    private final ParameterGroup topMappingGroup = ParameterGroup.topLevel("rna-seq-mapping", "Mapping settings");
    private final ParameterGroup mappingSettingsGroup = ParameterGroup.childOf(topMappingGroup, "Mapping settings");

    private final ParameterGroup topExpressionGroup = ParameterGroup.topLevel("rna-seq-expression", "Expression settings");
    private final ParameterGroup strandSpecificGroup = ParameterGroup.childOf(topExpressionGroup, "Strand setting");
    private final ParameterGroup libraryTypeGroup = ParameterGroup.childOf(topExpressionGroup, "Library type setting");
    private final ParameterGroup expressionGroup = ParameterGroup.childOf(topExpressionGroup, "Expression level");

    //Reference
    public final RnaSeqReferenceParameterHelper referenceParameterHelper = new RnaSeqReferenceParameterHelper(this, referenceGroup);
    /**
     * Aliases of the helper's keys, so callers can reach the reference settings directly on the
     * interpreter. They read the helper field, which must therefore be initialized above them.
     */
    public final EnumKey<ReferenceType> referenceType = referenceParameterHelper.referenceType;
    public final ClcObjectKey references = referenceParameterHelper.references;
    public final ClcObjectKey geneTrack = referenceParameterHelper.geneTrack;
    public final ClcObjectKey mRnaTrack = referenceParameterHelper.mRnaTrack;
    public final EnumKey<SpikeInSettings> spikeInOptions = referenceParameterHelper.spikeInOptions;
    public final ClcObjectKey spikeIn = referenceParameterHelper.spikeIn;

    //Mapping
    public static final int MIN_MISMATCH_COST = 1;
    /**
     * Every cost key is limited to 1..3 through minMax. Mismatches default to 2, while insertions
     * and deletions default to the upper bound of 3.
     */
    public static final int MAX_MISMATCH_COST = 3;
    public static final int DEFAULT_MISMATCH_COST = 2;
    public final IntegerKey mismatchCost = Keys.newIntegerKey(this, "mismatchCost").withOptionKey("mismatch-cost")
            .labelled("Mismatch cost")
            .describedAs("Cost of creating a mismatch (1, 2, or 3)")
            .minMax(MIN_MISMATCH_COST, MAX_MISMATCH_COST)
            .defaultsTo(DEFAULT_MISMATCH_COST)
            .inGroup(mappingSettingsGroup).done();
    public static final int MIN_INSERTION_COST = 1;
    public static final int MAX_INSERTION_COST = 3;
    public static final int DEFAULT_INSERTION_COST = 3;
    public final IntegerKey insertionCost = Keys.newIntegerKey(this, "insertionCost").withOptionKey("insertion-cost")
            .labelled("Insertion cost")
            .describedAs("Cost of creating an insertion (1, 2, or 3)")
            .minMax(MIN_INSERTION_COST, MAX_INSERTION_COST)
            .defaultsTo(DEFAULT_INSERTION_COST)
            .inGroup(mappingSettingsGroup).done();
    public static final int MIN_DELETION_COST = 1;
    public static final int MAX_DELETION_COST = 3;
    public static final int DEFAULT_DELETION_COST = 3;
    public final IntegerKey deletionCost = Keys.newIntegerKey(this, "deletionCost").withOptionKey("deletion-cost")
            .labelled("Deletion cost")
            .describedAs("Cost of creating a deletion (1, 2, or 3)")
            .minMax(MIN_DELETION_COST, MAX_DELETION_COST)
            .defaultsTo(DEFAULT_DELETION_COST)
            .inGroup(mappingSettingsGroup).done();
    /**
     * Both fraction keys default to 0.8. Their range is 0 to 1, with the boolean arguments to
     * minMax setting how each bound is treated.
     */
    public static final double DEFAULT_LENGTH_FRACTION = 0.8;
    public final DoubleKey lengthFraction = Keys.newDoubleKey(this, "lengthFraction").withOptionKey("length-fraction")
            .labelled("Length fraction")
            .describedAs("Minimum length fraction of a read that must match the reference sequence")
            .minMax(0.0d, false, 1.0d, true)
            .inGroup(mappingSettingsGroup)
            .defaultsTo(DEFAULT_LENGTH_FRACTION).done();
    public static final double DEFAULT_SIMILARITY_FRACTION = 0.8;
    public final DoubleKey similarityFraction = Keys.newDoubleKey(this, "similarityFraction").withOptionKey("similarity-fraction")
            .labelled("Similarity fraction")
            .describedAs("Minimum fraction of similarity between read and reference sequence")
            .minMax(0.0d, false, 1.0d, true)
            .defaultsTo(DEFAULT_SIMILARITY_FRACTION)
            .inGroup(mappingSettingsGroup).done();
    public static final boolean DEFAULT_AUTO_DETECT_PAIRED_DISTANCES = true;
    /**
     * DEFAULT_GLOBAL_ALIGNMENT is declared below, which is allowed because it is a static
     * compile-time constant. It is already set before any instance field initializer runs.
     */
    public final BooleanKey globalAlignment = Keys.newBooleanKey(this, "globalAlignment").withOptionKey("global-alignment")
            .labelled("Global alignment")
            .describedAs("When selected, end gaps are treated as mismatches. Otherwise, end gaps have no cost.")
            .defaultsTo(DEFAULT_GLOBAL_ALIGNMENT)
            .inGroup(mappingSettingsGroup).done();
    public static final boolean DEFAULT_GLOBAL_ALIGNMENT = false;
    public final BooleanKey autoDetectPairedDistances = Keys.newBooleanKey(this, "autoDetectPairedDistances").withOptionKey("auto-detect-paired-distances")
            .labelled("Auto-detect paired distances")
            .describedAs("Determine appropriate paired distance limits automatically by sampling each paired read list.")
            .defaultsTo(DEFAULT_AUTO_DETECT_PAIRED_DISTANCES)
            .inGroup(mappingSettingsGroup).done();

    //Expression
    public static final String STRAND_SPECIFIC_DESCRIPTION =
            "Whether reads are expected to map in the same orientation as the transcript from which they originate (forward) or in the reverse direction (reverse). " +
                    "Reads that map best to an unexpected strand are not used for quantification.";
    /**
     * The strand key defaults to BOTH_STRANDS. With that setting, rightStrand accepts every
     * alignment and the key checker skips the read-orientation check.
     */
    public static final StrandSpecific DEFAULT_STRAND_SPECIFIC = StrandSpecific.BOTH_STRANDS;

    public final EnumKey<StrandSpecific> strandSpecific = Keys.newEnumKey(this, "UKEY_STRAND_SPECIFIC", StrandSpecific.class)
            .defaultsTo(DEFAULT_STRAND_SPECIFIC)
            .labelled("Strand specific")
            .describedAs(STRAND_SPECIFIC_DESCRIPTION)
            .inGroup(strandSpecificGroup)
            .withOptionKey("strand").done();
    /**
     * The default is BULK, which maps to CoverageBias.UNBIASED and correlation-and-read-count
     * spike-in evaluation through the enum's constant-specific methods.
     */
    public final EnumKey<RnaLibraryType> libraryType = Keys.newEnumKey(this, "UKEY_LIBRARY_TYPE", RnaLibraryType.class)
            .defaultsTo(RnaLibraryType.BULK)
            .labelled("Library type")
            .inGroup(libraryTypeGroup)
            .describedAs("The choice of library type affects how RPKM and TPM are calculated, as well as the QC thresholds for the report.")
            .withOptionKey("library-type").done();

    public static final int MIN_MAX_ALIGNMENTS = 1;
    public static final int MAX_MAX_ALIGNMENTS = 30;
    public static final int DEFAULT_MAX_ALIGNMENTS = 10;
    /**
     * This key is marked optional. When it has a value, the value must lie in 1..30, with 10 as
     * the default.
     */
    public final IntegerKey maxAlignments = Keys.newIntegerKey(this, "UKEY_UNSPECIFIC_LIMIT").withOptionKey("limit")
            .labelled("Maximum number of hits for a read")
            .describedAs("Reads that match in more positions than the specified number will be discarded")
            .optional()
            .defaultsTo(DEFAULT_MAX_ALIGNMENTS)
            .minMax(MIN_MAX_ALIGNMENTS, MAX_MAX_ALIGNMENTS)
            .inGroup(mappingSettingsGroup).done();

    public static final boolean DEFAULT_COUNT_PAIRED_READS_AS_TWO = false;
    public static final boolean DEFAULT_IGNORE_BROKEN_PAIRS = true;
    /**
     * Resolves to ONE, because get(false, true) matches the first constant. The two boolean
     * defaults and this scheme must therefore be changed together.
     */
    public static final PairedReadsCountingScheme DEFAULT_PAIRED_READS_COUNTING_SCHEME = PairedReadsCountingScheme.get(DEFAULT_COUNT_PAIRED_READS_AS_TWO, DEFAULT_IGNORE_BROKEN_PAIRS);
    public static final String COUNT_PAIRED_READS_AS_TWO = "Count paired reads as two";
    public static final String IGNORE_BROKEN_PAIRS = "Ignore broken pairs";
    /**
     * The description embeds the other key's label through string concatenation, so renaming
     * IGNORE_BROKEN_PAIRS also changes this text.
     */
    public static final String COUNT_PAIRED_READS_AS_TWO_DESCRIPTION = "When ticked, both intact AND broken pairs are counted as two. " +
            "When unticked, intact pairs are counted as one and counting of broken pairs is determined by '" + IGNORE_BROKEN_PAIRS + "'. Single reads are always counted as one.";

    public static final String IGNORE_BROKEN_PAIRS_DESCRIPTION = "When ticked, broken pairs are not counted. " +
            "When unticked, broken pairs are counted as two. " + "Unticking both this and '" + COUNT_PAIRED_READS_AS_TWO + "' is especially important for protocols creating chimeric reads" +
            " where chances are that broken pairs contains fragments from multiple genes.";

    /**
     * The key checker reads this flag: when it is true, ignoreBrokenPairs is disabled, because
     * counting pairs as two overrides broken-pair handling.
     */
    public final BooleanKey countPairedReadsAsTwo = Keys.newBooleanKey(this,"UKEY_USE_BROKEN_PAIR_COUNTING_SCHEME").withOptionKey("count-paired-reads-as-two")
            .labelled(COUNT_PAIRED_READS_AS_TWO)
            .describedAs(COUNT_PAIRED_READS_AS_TWO_DESCRIPTION)
            .optional()
            .defaultsTo(DEFAULT_COUNT_PAIRED_READS_AS_TWO)
            .inGroup(expressionGroup).done();

    /**
     * This key is only enabled when countPairedReadsAsTwo is false and, if the input is known, the
     * input contains paired data.
     */
    public final BooleanKey ignoreBrokenPairs = Keys.newBooleanKey(this, "ignore-broken-pairs")
            .labelled(IGNORE_BROKEN_PAIRS)
            .describedAs(IGNORE_BROKEN_PAIRS_DESCRIPTION)
            .optional()
            .defaultsTo(DEFAULT_IGNORE_BROKEN_PAIRS)
            .inGroup(expressionGroup).done();


    public static final ExpressionValue DEFAULT_EXPRESSION_VALUE = ExpressionValue.TOTAL_COUNTS;
    public EnumKey<ExpressionValue> expressionColumn = Keys.newEnumKey(this, "UKEY_EXPRESSION_COLUMN", ExpressionValue.class)
            .withOptionKey("expression-value")
            .labelled("Expression value")
            .describedAs("Expression value")
            .defaultsTo(DEFAULT_EXPRESSION_VALUE)
            .optional().inGroup(expressionGroup).done();

    public static final String RPKM_WITHOUT_TRANSCRIPTS_LABEL = "Calculate expression for genes without transcripts";
    public static final String RPKM_WITHOUT_TRANSCRIPTS_DESCRIPTION = "For genes with no corresponding transcripts, create a " +
            "single-exon transcript for the full gene body, and calculate expression for this as for any other transcript.";
    public static final boolean DEFAULT_RPKM_WITHOUT_TRANSCRIPTS = false;
    /**
     * Only enabled for GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS. For the other reference types
     * it is also left out of history entries by getIgnoredHistoryKeys.
     */
    public final BooleanKey rpkmWithoutTranscripts = Keys.newBooleanKey(this, "UKEY_RPKM_WITHOUT_TRANSCRIPTS")
            .withOptionKey("rpkm-without-transcripts")
            .labelled(RPKM_WITHOUT_TRANSCRIPTS_LABEL)
            .describedAs(RPKM_WITHOUT_TRANSCRIPTS_DESCRIPTION)
            .defaultsTo(DEFAULT_RPKM_WITHOUT_TRANSCRIPTS)
            .optional()
            .inGroup(expressionGroup).done();

    public static final int DEFAULT_MAX_EM_ITERATIONS = 1000;
    /**
     * Both EM keys sit in the HIDDEN group and are always excluded from history. The iteration cap
     * accepts any positive int, and the minimum relative difference lies between 0 and 1 with a
     * default of 1e-3.
     */
    public final IntegerKey maxEmIterations = Keys.newIntegerKey(this, "UKEY_MAX_EM_ITERATIONS")
            .inGroup(ParameterGroup.HIDDEN).defaultsTo(DEFAULT_MAX_EM_ITERATIONS).minMax(1, Integer.MAX_VALUE)
            .labelled("Max iterations")
            .withOptionKey("em-max-iterations").done();
    public static final double DEFAULT_MIN_EM_DIFFERENCE = 1e-3;
    public final DoubleKey minEmDifference = Keys.newDoubleKey(this, "UKEY_MIN_EM_DIFFERENCE")
            .inGroup(ParameterGroup.HIDDEN).defaultsTo(DEFAULT_MIN_EM_DIFFERENCE).minMax(0d, true, 1d, true)
            .labelled("Min relative parameter change")
            .withOptionKey("em-min-difference")
            .describedAs("Minimum relative difference in parameters").done();


    //other
    public BooleanKey createReadsTrack = Keys.newBooleanKey(this, "UKEY_CREATE_READS_TRACK")
            .withOptionKey("create-reads-track").
                    describedAs("Create reads track")
            .labelled("Create reads track")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional()
            .defaultsTo(false).done();
    public BooleanKey createReport = Keys.newBooleanKey(this, "UKEY_CREATE_REPORT")
            .withOptionKey("create-report").describedAs("Create report")
            .labelled("Create report")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional()
            .defaultsTo(true).done();

    public static final boolean DEFAULT_OUTPUT_UNMAPPED = false;
    public BooleanKey createSeqList = Keys.newBooleanKey(this, "UKEY_CREATE_SEQLIST").withOptionKey("create-unmapped").describedAs("Create list of unmapped reads")
            .labelled("Create list of unmapped reads")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional().defaultsTo(false).done();

    /**
     * Holds the non-reference keys in this order for getKeys, getKeyObjects and setToDefault. It
     * is declared after all the keys it lists, so none of them is still null when the container is
     * built.
     */
    private final KeyContainer container = new KeyContainer(
            mismatchCost, insertionCost, deletionCost, lengthFraction, similarityFraction, globalAlignment, autoDetectPairedDistances, strandSpecific, libraryType, maxAlignments,
            countPairedReadsAsTwo, ignoreBrokenPairs, expressionColumn, rpkmWithoutTranscripts, maxEmIterations, minEmDifference,
            createReadsTrack, createReport, createSeqList
    );

    /**
     * Instance field initializers run right after super(), so the container and helper both exist
     * when the helper is handed the container here.
     */
    public RnaSeqInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
        referenceParameterHelper.addKeysFirst(container);
    }

    @Override
    public Set<String> getKeys() {
        // Delegates to the container, so these results include whatever keys the helper added to
        // it in the constructor.
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    @Override
    public void setToDefault() {
        // Resets every key held in the container to its declared default.
        container.setToDefault();
    }

    @Override
    public String getClassKey() {
        return "RnaSeqInterpreter_beta";
    }


    /**
     * Writes both flags from one scheme. For example, TWO stores countPairedReadsAsTwo=true and
     * ignoreBrokenPairs=false, and PairedReadsCountingScheme.get(this) then returns TWO again.
     */
    public void putFromCountingScheme(PairedReadsCountingScheme pairedReadsCountingScheme) {
        countPairedReadsAsTwo.put(pairedReadsCountingScheme.countPairedReadsAsTwo);
        ignoreBrokenPairs.put(pairedReadsCountingScheme.ignoreBrokenPairs);
    }

    public static boolean containsPairedSequenceData(List<ClcObject> objects) {
        return PairedSequenceListTools.containsPairedSequenceData(objects);
    }

    /**
     * Returns null when the input is compatible and an error message otherwise. Inputs that are
     * not valid paired lists always pass. Paired lists pass only when their read orientation is
     * FORWARD_REVERSE, and any other orientation yields a message naming the input.
     */
    public static String checkStrandSpecificCompatibleWithInput(ClcObject input) {
        final boolean paired = PairedSequenceListTools.isValidPairedSequenceList(input);
        if (!paired) {
            return null;
        }
        final PairedSequenceListTools.ReadOrientation readOrientation =
                PairedSequenceListTools.getReadOrientation(input);
        if (PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE == readOrientation) {
            return null;
        } else {
            return String.format(
                    "For strand specific RNA-seq only Forward-Reverse oriented reads are supported: %s",
                    input.getName());
        }

    }

    /**
     * Each constant overrides the two abstract methods in its own body: BULK gives UNBIASED and
     * CORRELATION_AND_READCOUNT, and THREE_PRIME_SEQUENCING gives THREE_PRIME and
     * NUMBER_OF_DETECTED.
     */
    public enum RnaLibraryType implements Named, Described {
        BULK("Bulk",
                "Select this option when reads are expected to be uniformly distributed across the full " +
                        "length of transcripts."){
            @Override
            public CoverageBias getCoverageBias(){
                return CoverageBias.UNBIASED;
            }
            @Override
            public SpikeInEvaluationMethod getSpikeInEvaluationMethod(){
                return SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT;
            }

        },
        THREE_PRIME_SEQUENCING("3' sequencing",
                "Select this option when reads are expected to be biased towards the " +
                        "3' end of transcripts. TE tracks will not be produced. If reads " +
                        "are annotated with a UMI, then gene expression values will be reported " +
                        "as the number of distinct UMIs for that gene rather than the number of " +
                        "reads for that gene."){
            @Override
            public CoverageBias getCoverageBias() {

                return CoverageBias.THREE_PRIME;
            }
            @Override
            public SpikeInEvaluationMethod getSpikeInEvaluationMethod() {

                return SpikeInEvaluationMethod.NUMBER_OF_DETECTED;
            }
        };

        public abstract CoverageBias getCoverageBias();

        public abstract SpikeInEvaluationMethod getSpikeInEvaluationMethod();

        /**
         * Display label shown to users. It is separate from the constant's name(), so BULK has the
         * label "Bulk".
         */
        private String name;
        private String description;

        private RnaLibraryType(String name, String description) {
            this.name = name;
            this.description = description;
        }


        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Neither library type in this file returns TARGETED. It can still be reached through fromName
     * or values().
     */
    public enum CoverageBias implements Named, Described {
        UNBIASED("Unbiased",
                "Transcript expressions can be produced. The expected coverage is uniform across the bodies of transcripts."),
        TARGETED("Targeted",
                "Transcript expressions cannot be produced. This is because several transcripts may be amplified by the same primers," +
                        " meaning it is often not possible to determine the transcript of origin for a read. The expected coverage has no particular bias."),
        THREE_PRIME("3' bias",
                "Transcript expressions cannot be produced. This is because several transcripts may end at the same genomic " +
                        "position, meaning it is often not possible to determine the transcript of origin for a read. The expected coverage is 3' biased.");

        private String name;
        private String description;

        private CoverageBias(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Looks up a constant by display label rather than constant name. For example, "3' bias"
         * returns THREE_PRIME, while "THREE_PRIME" throws IllegalArgumentException, and a null
         * name also ends in that exception because equals(null) is false.
         */
        public static CoverageBias fromName(String name) {
            for (CoverageBias cb : values()) {
                if (cb.getName().equals(name)) {
                    return cb;
                }
            }
            throw new IllegalArgumentException("No CoverageBias with name " + name);

        }
    }

    public enum SpikeInEvaluationMethod implements Named {
        CORRELATION_AND_READCOUNT("Correlation and read count"),
        NUMBER_OF_DETECTED("Number of detected");

        private String name;

        private SpikeInEvaluationMethod(String name) {
            this.name = name;
        }
        @Override
        public String getName() {
            return name;
        }

        /**
         * Also matches on the display label, so "Number of detected" returns NUMBER_OF_DETECTED.
         * Any other text throws.
         */
        public static SpikeInEvaluationMethod fromName(String name) {
            for (SpikeInEvaluationMethod siem : values()) {
                if (siem.getName().equals(name)) {
                    return siem;
                }
            }
            throw new IllegalArgumentException("No SpikeInEvaluationMethod with name " + name);
        }
    }

    public enum SpikeInSettings implements Named{
        NONE("Do not use spike-in controls"),
        SPIKE_IN("Use spike-in controls");

        private String name;

        private SpikeInSettings(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum ReferenceType implements Named {
        GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS("Genome annotated with genes and transcripts"),
        GENOME_ANNOTATED_ONLY_WITH_GENES("Genome annotated with genes only"),
        ONE_REFERENCE_PER_TRANSCRIPT("One reference sequence per transcript");

        private String name;

        public String getName() {
            return name;
        }

        private ReferenceType(String name) {
            this.name = name;
        }

        /**
         * True only for the genes-and-transcripts genome type. The key checker and the history
         * code both use this same choice to decide whether rpkmWithoutTranscripts applies.
         */
        public boolean hasTranscriptAnnotations() {
            return this == GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS;
        }

        /**
         * False only for ONE_REFERENCE_PER_TRANSCRIPT. Both genome types count as annotated.
         */
        public boolean annotatedGenome() {
            return this != ReferenceType.ONE_REFERENCE_PER_TRANSCRIPT;
        }
    }

    public enum StrandSpecific implements Named, Described {
        BOTH_STRANDS("Both", "The protocol is not stranded."),
        FORWARD("Forward", "Read 1 is sense with the transcript. " +
                "This is the case for QIAseq Stranded RNA Library Kits."),
        REVERSE("Reverse", "Read 1 is antisense with the transcript. " +
                "This is often the case for Illumina strand-specific protocols.");

        private final String name;

        private final String description;

        StrandSpecific(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        /**
         * Always accepts when the protocol is unstranded or the gene strand is UNDEFINED.
         * Otherwise the XOR chain flips the answer whenever any one input flips. Take FORWARD with
         * a PLUS gene, a non-reversed match and the first mate: false^true gives true, PLUS gives
         * false^true, which is true, and the first mate gives false^true, which is true, so the
         * read is accepted. The same case with the second mate, or with a reversed match, is
         * rejected.
         */
        public boolean rightStrand(Region.Strand geneStrand, boolean matchIsReversed, boolean secondOfPair) {
            if (this == BOTH_STRANDS || geneStrand == Region.Strand.UNDEFINED) {
                return true;
            }
            return secondOfPair ^ (geneStrand == Region.Strand.MINUS ^ (matchIsReversed ^ (this == FORWARD)));
        }
    }

    /**
     * The key's default is TOTAL_COUNTS. The four display labels are what users see.
     */
    public enum ExpressionValue implements Named {
        TPM("TPM"),
        RPKM("RPKM"),
        UNIQUE_COUNTS("Unique counts"),
        TOTAL_COUNTS("Total counts");
        private final String name;

        private ExpressionValue(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public enum PairedReadsCountingScheme implements Described {
        /**
         * The flags are (countPairedReadsAsTwo, ignoreBrokenPairs): ONE is (false, true), TWO is
         * (true, false) and ONE_TWO is (false, false). No constant has (true, true), which
         * get(boolean, boolean) maps to TWO.
         */
        ONE(false, true), TWO(true, false), ONE_TWO(false, false);
        private final boolean countPairedReadsAsTwo;
        private final boolean ignoreBrokenPairs;
        private final String description;

        /**
         * Builds the description from the flags, giving one distinct sentence per constant.
         * get(String) finds a scheme by searching text for these sentences, so changing the
         * wording affects which texts can be parsed back.
         */
        private PairedReadsCountingScheme(boolean countPairedReadsAsTwo, boolean ignoreBrokenPairs) {
            this.countPairedReadsAsTwo = countPairedReadsAsTwo;
            this.ignoreBrokenPairs = ignoreBrokenPairs;

            final StringBuilder builder = new StringBuilder();

            if (countPairedReadsAsTwo) {
                builder.append("Both intact and broken pairs are counted as two.");
            } else {
                builder.append("An intact pair is counted as one, broken pairs are ");
                if (ignoreBrokenPairs) {
                    builder.append("ignored.");
                } else {
                    builder.append("counted as two.");
                }
            }
            description = builder.toString();
        }

        public String getDescription() {
            return description;
        }

        /**
         * 2 only when pairs are counted as two, otherwise 1.
         */
        public int getPairedCount() {
            if (countPairedReadsAsTwo){
                return 2;
            }else{
                return 1;
            }
        }
        /**
         * 0 when broken pairs are ignored, otherwise 1. TWO has ignoreBrokenPairs false, so it
         * returns 1.
         */
        public int getBrokenCount(){
            if (ignoreBrokenPairs){
                return 0;
            }else{
                return 1;
            }
        }

        /**
         * Reads the interpreter's current flag values, so the result reflects whatever
         * putFromCountingScheme or a user last stored.
         */
        public static PairedReadsCountingScheme get(RnaSeqInterpreter p) {
            return get(p.countPairedReadsAsTwo, p.ignoreBrokenPairs);
        }

        public static PairedReadsCountingScheme get(BooleanKey countPairedReadsAsTwo, BooleanKey ignoreBrokenPaires) {
            return get(countPairedReadsAsTwo.get(), ignoreBrokenPaires.get());
        }

        /**
         * Scans the constants in declaration order for an exact flag match. When none matches and
         * pairs count as two, it falls back to TWO, so (true, true) gives TWO, just as the label
         * text says counting as two covers broken pairs too.
         */
        public static PairedReadsCountingScheme get(boolean countPairedReadsAsTwo, boolean ignoreBrokenPaires) {
            for (PairedReadsCountingScheme scheme : values()) {
                if (scheme.countPairedReadsAsTwo == countPairedReadsAsTwo)
                    if (scheme.ignoreBrokenPairs == ignoreBrokenPaires) {
                        return scheme;
                    }
            }
            if (countPairedReadsAsTwo){
                return TWO;
            }
            throw new IllegalArgumentException("No scheme defined for " + countPairedReadsAsTwo + " and " + ignoreBrokenPaires);
        }

        /**
         * Returns the first scheme whose description appears anywhere in text, checking ONE, TWO
         * and then ONE_TWO. None of the three sentences is contained in another, so the order does
         * not change the result. A null text throws NullPointerException from contains.
         */
        public static PairedReadsCountingScheme get(String text) {
            for (PairedReadsCountingScheme scheme : values()) {
                if (text.contains(scheme.getDescription())) {
                    return scheme;
                }
            }
            throw new IllegalArgumentException("No scheme defined for '" + text + "'");
        }
    }

    /**
     * Adds one parameter entry per key that is not ignored and not already handled by the helper,
     * in container order. The helper's enrichHistoryEntry returning true means it wrote that key
     * itself. Objects referred to by ClcObjectKey values are gathered into a set, so an object
     * referenced twice is attached once, and null objects are skipped.
     */
    public void enrichHistoryEntry(HistoryEntry entry, List<ClcObject> inputObjects, ApplicationContext context) {
        Set<Key<?>> ignored = getIgnoredHistoryKeys(inputObjects);
        Set<ClcObject> object = CreateSet.of();
        for (Key<?> key : getKeyObjects()) {
            if (ignored.contains(key)) {
                continue;
            }
            if (referenceParameterHelper.enrichHistoryEntry(entry, key, inputObjects)) {
                continue;
            }
            entry.addParameterEntry(key.getShortDescription(), key.getUserString());
            if (key instanceof ClcObjectKey) {
                ClcObjectKey objectKey = (ClcObjectKey) key;
                object.addAll(objectKey.getClcObjects(context));
            }
        }
        for (ClcObject obj : object) {
            if (obj != null) {
                entry.addReferredObject(obj);
            }
        }
    }

    /**
     * Always drops the two hidden EM keys. The paired-distance flag is dropped when no input holds
     * paired data, and the helper then adds its own exclusions. The switch drops
     * rpkmWithoutTranscripts for both reference types other than the genes-and-transcripts genome.
     * A new ReferenceType constant without a case reaches the AssertionError, and a null reference
     * type makes the switch throw NullPointerException.
     */
    public Set<Key<?>> getIgnoredHistoryKeys(List<ClcObject> inputObjects) {
        Set<Key<?>> ignored = new HashSet<>();
        ignored.add(maxEmIterations);
        ignored.add(minEmDifference);

        if (!RnaSeqInterpreter.containsPairedSequenceData(inputObjects)) {
            ignored.add(autoDetectPairedDistances);
        }
        referenceParameterHelper.addIgnoredHistoryKeys(ignored);
        switch (referenceType.get()) {
            case ONE_REFERENCE_PER_TRANSCRIPT:
                ignored.add(rpkmWithoutTranscripts);
                break;
            case GENOME_ANNOTATED_ONLY_WITH_GENES:
                ignored.add(rpkmWithoutTranscripts);
                break;
            case GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS:
                break;
            default:
                throw new AssertionError("missing type " + referenceType.get());
        }

        return ignored;
    }

    @Override
    protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
        // The helper validates the reference keys before the superclass runs its own checks.
        referenceParameterHelper.validateKeys(validatorHandler, applicationContext);
        super.validateKeys(validatorHandler, applicationContext);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // The superclass checker is created once per returned checker and used for every key this
        // override does not decide itself.
        return new KeyChecker() {
            private final KeyChecker superKeyChecker = RnaSeqInterpreter.super.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // The helper may veto any key, and that veto wins over every rule below.
                if (!referenceParameterHelper.isEnabled(key)){
                    return false;
                }
                if (key.equals(rpkmWithoutTranscripts)) {
                    return referenceType.get() == ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS;
                }

                // With known input, the paired-read keys depend on whether any input holds paired
                // data. Without input, only the countPairedReadsAsTwo override applies. All other
                // keys, and autoDetectPairedDistances when the input is unknown, fall through to
                // the superclass checker.
                boolean inputKnown = input.isInputKnown();
                if (inputKnown) {
                    if (key.equals(autoDetectPairedDistances) || key.equals(countPairedReadsAsTwo)) {
                        return RnaSeqInterpreter.containsPairedSequenceData(Arrays.asList(input.getAllInput()));
                    } else if (key.equals(ignoreBrokenPairs)) {
                        return RnaSeqInterpreter.containsPairedSequenceData(Arrays.asList(input.getAllInput())) && !countPairedReadsAsTwo.get();
                    }

                } else {
                    if (key.equals(ignoreBrokenPairs)) {
                        return !countPairedReadsAsTwo.get();
                    }
                }
                return superKeyChecker.isEnabled(key, input, activity);
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // The strand check only runs when strandSpecific is among the keys being validated
                // and the input is known. It posts one message per incompatible input object, and
                // then the superclass validation still runs.
                referenceParameterHelper.validate(keys, handler, applicationContext);
                for (Key<?> key : keys) {
                    if (key.equals(strandSpecific) && input.isInputKnown()) {
                        StrandSpecific strand = strandSpecific.get();
                        if (strand != StrandSpecific.BOTH_STRANDS) {
                            ClcObject[] allInput = input.getAllInput();
                            for (ClcObject inputObject : allInput) {
                                String message = checkStrandSpecificCompatibleWithInput(inputObject);
                                if (message != null) {
                                    handler.postInvalidParameter(message, strandSpecific);
                                }
                            }
                        }
                    }
                }
                superKeyChecker.validate(keys, input, handler, activity);
            }

            @Override
            public AlgoParameters getParameters() {
                // Exposes the enclosing interpreter's parameters, so the checker reads and
                // validates the same stored values.
                return RnaSeqInterpreter.this.getAlgoParameters();
            }
        };
    }
}
