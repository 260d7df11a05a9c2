/*
 * Defines the parameter set for read trimming and filtering: quality and ambiguity trimming,
 * adapter-list and read-through trimming, homopolymer trimming, fixed-base and fixed-length
 * trimming, length filters and output switches. Each setting is a key built against this
 * interpreter through a Keys builder and placed in a tree of ParameterGroup objects. Every key
 * field is registered in one KeyContainer, which backs resetting to defaults, listing keys and
 * history enrichment. Typed getters and setters read and write the key values directly. The
 * checker from createKeyChecker turns dependent keys on or off from their controlling switches and
 * posts cross-key inconsistencies. getHistoryKeysToIgnore and
 * enrichHistoryEntryWithRelevantParameters together leave keys that have no effect out of a
 * history entry.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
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
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * AlgoParameterInterpreter for the trim algorithms and for trim preprocessing
 * used by other algorithms.
 *
 */
public class TrimInterpreter extends AlgoParametersInterpreter {
    /**
     * Shared alphabet that getNucleotidesForHomopolymerTrimming uses to turn the letters A, C, G
     * and T into residue indices.
     */
    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    /**
     * Root of the quality section; getQualityTrimmingKeys passes this group to
     * extractContainedKeys, and the switches and limit groups below hang off its child.
     */
    private final ParameterGroup qualityTopGroup = ParameterGroup.topLevel("trim-quality", "Quality trimming");

    private final ParameterGroup trimQualityTitledGroup = ParameterGroup.childOf(qualityTopGroup, "Quality trimming");
    
    private final ParameterGroup adapterTrimmingTopGroup = ParameterGroup.topLevel("trim-adapter", "Adapter trimming");
    
    private final ParameterGroup adapterTrimmingTitledGroup = ParameterGroup.childOf(adapterTrimmingTopGroup, "Adapter trimming");
    
    /**
     * Root that getHomopolymerTrimKeys queries; getHistoryKeysToIgnore drops the keys it returns
     * when neither read end is chosen for homopolymer trimming.
     */
    private final ParameterGroup homopolymerTopGroup = ParameterGroup.topLevel("trim-homopolymer", "Homopolymer trimming");
    
    private final ParameterGroup homopolymerReadEndTitledGroup = ParameterGroup.childOf(homopolymerTopGroup, "Homopolymer trimming");
    
    /**
     * Nested under the read-end group. The key checker compares a key's group to this one by
     * equals, which is how the four poly keys are enabled only while an end is chosen.
     */
    private final ParameterGroup homopolymerNucleotideTitledGroup = ParameterGroup.childOf(homopolymerReadEndTitledGroup, "Homopolymer nucleotide");
    
    private final ParameterGroup sequenceTrimmingTopGroup = ParameterGroup.topLevel("sequence-trimming", "Sequence trimming");
    
    /**
     * The fixed-base switches and both read selectors live here; fixedLengthTrimmingGroup below is
     * its sibling under the same sequence-trimming root.
     */
    private final ParameterGroup trimBasesTitledGroup = ParameterGroup.childOf(sequenceTrimmingTopGroup, "Remove fixed number of bases");
    
    private final ParameterGroup fixedLengthTrimmingGroup = ParameterGroup.childOf(sequenceTrimmingTopGroup, "Remove bases until reads are of fixed length");
    
    private final ParameterGroup sequenceFilteringTopGroup = ParameterGroup.topLevel("sequence-filter", "Sequence filtering");
    
    private final ParameterGroup filterOnLengthTitledGroup = ParameterGroup.childOf(sequenceFilteringTopGroup, "Filter on length");
    
    /**
     * These key identifiers are constants so the static getSaveStepParameters and
     * getStep1ParameterList can build their sets without an instance.
     */
    private static final String UKEY_QUALITY_LIMIT = "UKEY_QUALITY_LIMIT";

    private static final String UKEY_DO_QUALITY_TRIM = "UKEY_DO_QUALITY_TRIM";

    private static final String UKEY_DO_AMBIGUOUS_TRIM = "UKEY_DO_AMBIGUOUS_TRIM";

    private static final String UKEY_AMBIGUOUS_LIMIT = "UKEY_AMBIGUOUS_LIMIT";

    private static final String UKEY_KEEP_LEFTOVERS = "UKEY_KEEP_LEFTOVERS";

    private static final String UKEY_KEEP_ORPHANS = "UKEY_KEEP_ORPHANS";

    private static final String UKEY_CREATE_REPORT = "UKEY_CREATE_REPORT";

    public final static String TRIM_SUCCESS_NAME = "retained";

    public final static String TRIM_FAILURE_NAME = "discarded";

    /**
     * Master switch for quality trimming; while it is false the checker disables keyQualityLimit,
     * and getHistoryKeysToIgnore drops the limit.
     */
    public final BooleanKey keyQualityTrim = Keys
            .newBooleanKey(this, UKEY_DO_QUALITY_TRIM)
            .withOptionKey("quality-trim")
            .defaultsTo(true)
            .labelled("Trim using quality scores")
            .describedAs(
                    "Trim ends using the prediction reliability calculated by the base-caller")
            .inGroup(trimQualityTitledGroup)
            .optional()
            .done();

    /**
     * Declared with default 0.05 and bounds 0.0 and 1.0; its child group is created inline under
     * the quality group, so no field refers to it.
     */
    public final DoubleKey keyQualityLimit = Keys
            .newDoubleKey(this, UKEY_QUALITY_LIMIT)
            .withOptionKey("quality-limit")
            .defaultsTo(0.05)
            .minMax(0.0, true, 1.0, true)
            .labelled("Quality limit")
            .inGroup(ParameterGroup.childOf(trimQualityTitledGroup, "Quality limit"))
            .describedAs(
                    "Decreasing this value causes more stringent trimming")
            .optional()
            .done();

    /**
     * Controls whether keyAmbigiousLimit is enabled. In the history outside the small-RNA case the
     * limit is dropped only when this is false; in the small-RNA case both keys are always
     * dropped.
     */
    public final BooleanKey keyAmbigiousTrim = Keys
            .newBooleanKey(this, UKEY_DO_AMBIGUOUS_TRIM)
            .withOptionKey("ambiguous-trim")
            .defaultsTo(true)
            .labelled("Trim ambiguous nucleotides")
            .inGroup(trimQualityTitledGroup)
            .describedAs(
                    "Trim ends based on the presence of ambiguity characters, e.g. N")
            .optional()
            .done();

    /**
     * Default 2 within 0 to 1000; enabled only while keyAmbigiousTrim is true.
     */
    public final IntegerKey keyAmbigiousLimit = Keys
            .newIntegerKey(this, UKEY_AMBIGUOUS_LIMIT)
            .withOptionKey("ambiguous-limit")
            .defaultsTo(2)
            .minMax(0, 1000)
            .labelled("Maximum number of ambiguities")
            .describedAs(
                    "Maximum number of ambiguous nucleotides allowed after trimming. "
                  + "Decreasing this value causes more stringent trimming")
            .optional()
            .inGroup(ParameterGroup.childOf(trimQualityTitledGroup, "Ambiguous limit"))
            .done();

    /**
     * Has no default and multiplicity 0 to 1, so it may hold no object. isTrimLinkers tests
     * whether getAll is empty, while getHistoryKeysToIgnore tests whether getTrimLinkers resolves
     * to null; the two checks go through different calls.
     */
    public final ClcObjectKey keyTrimLinkers = Keys
            .newClcObjectKey(this, "TrimLinkerLibrary")
            .withOptionKey("trim-adapter-list")
            .labelled("Trim adapter list")
            .describedAs(
                    "List of adapters to be used for trimming. Can be created in the "
                  + "Workbench in File -> New -> Adapter List")
            .allowedTypesDescription("Trim Adapter List")
            .allowedTypes(TrimAdapterList.class)
            .inGroup(adapterTrimmingTitledGroup)
            .withMultiplicity(0, 1)
            .done();
    
    /**
     * No check in the key checker matches this key, so it falls through to the final true and is
     * always enabled.
     */
    public final BooleanKey keyReadthroughTrimmming = Keys
        .newBooleanKey(this, "UKEY_READTHROUGH")
        .withOptionKey("readthrough-trimming")
        .defaultsTo(true)
        .labelled("Automatic read-through adapter trimming")
        .describedAs("Detects overlaps in paired reads and trims the non-overlapping part away.")
        .optional()
        .inGroup(adapterTrimmingTitledGroup)
        .done();
    
    /**
     * Unlike most keys this has no option key and uses withMultiplicity(1, 1) instead of
     * optional(). Together with homopolymer3Prime it decides isHomopolymerTrim, which gates the
     * nucleotide keys.
     */
    public final BooleanKey homopolymer5Prime = Keys
        .newBooleanKey(this, "trim-5-prime")
        .labelled("Trim homopolymers from 5'")
        .describedAs("Trim nucleotides from 5' (start) of sequences")
        .defaultsTo(false)
        .withMultiplicity(1, 1)
        .inGroup(homopolymerReadEndTitledGroup)
        .done();
    
    /**
     * Either this or homopolymer5Prime being true is enough for isHomopolymerTrim to return true.
     */
    public final BooleanKey homopolymer3Prime = Keys
        .newBooleanKey(this, "trim-3-prime")
        .labelled("Trim homopolymers from 3'")
        .describedAs("Trim nucleotides from 3' (end) of sequences")
        .defaultsTo(false)
        .withMultiplicity(1, 1)
        .inGroup(homopolymerReadEndTitledGroup)
        .done();
    
    /**
     * Of the four nucleotide flags only polyG defaults to true. With default settings
     * getNucleotidesForHomopolymerTrimming therefore returns a single index, the one for G.
     */
    public final BooleanKey polyA = Keys
        .newBooleanKey(this, "polyA-trim")
        .withOptionKey("poly-a-trim")
        .defaultsTo(false)
        .labelled("polyA")
        .describedAs("Trim polyA from sequences. PolyA is often found in RNA-seq data.")
        .optional()
        .inGroup(homopolymerNucleotideTitledGroup)
        .done();
    
    public final BooleanKey polyC = Keys
        .newBooleanKey(this, "polyC-trim")
        .withOptionKey("poly-c-trim")
        .defaultsTo(false)
        .labelled("polyC")
        .describedAs("Trim polyC from sequences.")
        .optional()
        .inGroup(homopolymerNucleotideTitledGroup)
        .done();
    
    public final BooleanKey polyG = Keys
        .newBooleanKey(this, "polyG-trim")
        .withOptionKey("poly-g-trim")
        .defaultsTo(true)
        .labelled("polyG")
        .describedAs("Trim polyG from sequences. PolyG is often found in Illumina data from 2-color "
                   + "sequencers. In these systems the sequencer cannot distinguish "
                   + "an absence of signal from a G base, resulting in polyG regions at the 3' end of the reads.")
        .optional()
        .inGroup(homopolymerNucleotideTitledGroup)
        .done();
    
    public final BooleanKey polyT = Keys
        .newBooleanKey(this, "polyT-trim")
        .withOptionKey("poly-t-trim")
        .defaultsTo(false)
        .labelled("polyT")
        .describedAs("Trim polyT from sequences. PolyT is often found in RNA-seq data, "
                   + "from reads that are sequenced in the opposite direction to the transcript.")
        .optional()
        .inGroup(homopolymerNucleotideTitledGroup)
        .done();
    
    /**
     * Carries no option key; the checker enables it only while left or right fixed-base trimming
     * is on.
     */
    public final BooleanKey keyFirstReadTrim = Keys
            .newBooleanKey(this, "first-read-trim")
            .defaultsTo(true)
            .optional()
            .labelled("Remove on first read")
            .describedAs("Trim on first read. This option can be used for single and paired reads.")
            .inGroup(trimBasesTitledGroup)
            .done();
    
    /**
     * Enabled under the same rule as keyFirstReadTrim, and also only when the input is paired or
     * not yet known.
     */
    public final BooleanKey keySecondReadTrim = Keys
            .newBooleanKey(this, "second-read-trim")
            .defaultsTo(true)
            .labelled("Remove on second read (for paired reads)")
            .optional()
            .inGroup(trimBasesTitledGroup)
            .describedAs("Trim on second read. This option can be used for paired reads.")
            .done();

    /**
     * The checker makes this and keyRightTrim exclusive with fixedLengthTrim. These two are
     * enabled only while fixed-length trimming is off, and fixedLengthTrim only while both are
     * off. This governs enablement only; stored values are not cleared.
     */
    public final BooleanKey keyLeftTrim = Keys
            .newBooleanKey(this, "UKEY_LEFTTRIM")
            .withOptionKey("5-prime-trim")
            .defaultsTo(false)
            .labelled("Remove 5' terminal nucleotides")
            .describedAs(
                    "Remove fixed number of nucleotides from the 5' terminus")
            .inGroup(trimBasesTitledGroup)
            .optional()
            .done();

    /**
     * Default 1, lower bound 1, with null passed as the upper bound; enabled only while
     * keyLeftTrim is true.
     */
    public final IntegerKey keyLeftTrimNucleotide = Keys
            .newIntegerKey(this, "UKEY_LEFTTRIMNUCL")
            .withOptionKey("5-prime-bases")
            .defaultsTo(1)
            .minMax(1, null)
            .labelled("Number of 5' terminal nucleotides")
            .describedAs("Number of nucleotides to remove.")
            .inGroup(ParameterGroup.childOf(trimBasesTitledGroup, "Number of 5' terminal nucleotides"))
            .optional()
            .done();

    public final BooleanKey keyRightTrim = Keys
            .newBooleanKey(this, "UKEY_RIGHTTRIM")
            .withOptionKey("3-prime-trim")
            .defaultsTo(false)
            .labelled("Remove 3' terminal nucleotides")
            .describedAs(
                    "Remove fixed number of nucleotides from the 3' terminus")
            .inGroup(trimBasesTitledGroup)
            .optional()
            .done();

    /**
     * Mirrors keyLeftTrimNucleotide for the 3' end; enabled only while keyRightTrim is true.
     */
    public final IntegerKey keyRightTrimNucleotide = Keys
            .newIntegerKey(this, "UKEY_RIGHTTRIMNUCL")
            .withOptionKey("3-prime-bases")
            .defaultsTo(1)
            .minMax(1, null)
            .labelled("Number of 3' terminal nucleotides")
            .describedAs("Number of nucleotides to remove.")
            .inGroup(ParameterGroup.childOf(trimBasesTitledGroup, "Number of 3' terminal nucleotides"))
            .optional()
            .done();
    
    /**
     * When true, validate also compares fixedLength with the minimum-length filter.
     */
    public final BooleanKey fixedLengthTrim = Keys
        .newBooleanKey(this, "fixed-length-trimming-trim")
        .labelled("Trim to a fixed length")
        .describedAs("Trim reads to a fixed length")
        .defaultsTo(false)
        .inGroup(fixedLengthTrimmingGroup)
        .optional()
        .done();
    
    /**
     * Default 150, bounds 1 to Integer.MAX_VALUE; enabled, like fixedLengthTrimmingEnd, only while
     * fixedLengthTrim is true.
     */
    public final IntegerKey fixedLength = Keys
        .newIntegerKey(this, "fixed-length-trimming-max-length")
        .labelled("Maximum length")
        .describedAs("Reads longer than this value will be trimmed to the given length")
        .inGroup(fixedLengthTrimmingGroup)
        .defaultsTo(150)
        .minMax(1, Integer.MAX_VALUE)
        .optional()
        .done();
    
    /**
     * Defaults to the 3' end; getSequenceEnd returns the stored option as is.
     */
    public final EnumKey<SequenceEndParameterOption> fixedLengthTrimmingEnd = Keys
        .newEnumKey(this, "fixed-length-trimming-end", SequenceEndParameterOption.class)
        .labelled("Trim end")
        .describedAs("Choose an end of a read to trim from")
        .defaultsTo(SequenceEndParameterOption.THREE_PRIME)
        .optional()
        .inGroup(fixedLengthTrimmingGroup)
        .done();

    /**
     * Private switch exposed only through isUseMinReadLength and setUseMinReadLength; it gates
     * keyMinReadsLength in the checker and in the history.
     */
    private final BooleanKey keyMinUseReadLength = Keys
            .newBooleanKey(this, "UKEY_USE_MIN_READ_LENGTH")
            .withOptionKey("discard-short")
            .defaultsTo(false)
            .labelled("Discard short reads")
            .describedAs("Discard short reads")
            .optional()
            .inGroup(filterOnLengthTitledGroup)
            .done();

    /**
     * Default 15. validate checks it against keyMaxReadsLength when both filters are on, and
     * against fixedLength when fixed-length trimming is also on.
     */
    public final IntegerKey keyMinReadsLength = Keys
            .newIntegerKey(this, "UKEY_MIN_READ_LENGTH")
            .withOptionKey("discard-short-limit")
            .defaultsTo(15)
            .minMax(1, null)
            .labelled("Minimum length")
            .inGroup(ParameterGroup.childOf(filterOnLengthTitledGroup, "Minimum length"))
            .describedAs(
                    "Discard all reads which consist of less residues than the given threshold")
            .optional()
            .done();

    /**
     * Private switch paired with keyMaxReadsLength the same way keyMinUseReadLength gates the
     * minimum.
     */
    private final BooleanKey keyUseMaxReadLength = Keys
            .newBooleanKey(this, "UKEY_USE_MAX_READ_LENGTH")
            .withOptionKey("discard-long")
            .defaultsTo(false)
            .labelled("Discard long reads")
            .describedAs("Discard long reads")
            .optional()
            .inGroup(filterOnLengthTitledGroup)
            .done();

    /**
     * Default 1000; only compared with the minimum when both length filters are switched on.
     */
    public final IntegerKey keyMaxReadsLength = Keys
            .newIntegerKey(this, "UKEY_MAX_READ_LENGTH")
            .withOptionKey("discard-long-limit")
            .defaultsTo(1000)
            .minMax(1, null)
            .labelled("Maximum length")
            .inGroup(ParameterGroup.childOf(filterOnLengthTitledGroup, "Maximum length"))
            .describedAs(
                    "Discard all reads which consist of more residues than the given threshold")
            .optional()
            .done();

    /**
     * Listed by id in getSaveStepParameters, together with the orphan and report switches.
     */
    public final BooleanKey keyKeepTrimmed = Keys
            .newBooleanKey(this, UKEY_KEEP_LEFTOVERS)
            .withOptionKey("save-discarded")
            .defaultsTo(false)
            .labelled("Save discarded sequences")
            .describedAs(
                    "Create a sequence list containing the completely trimmed sequences")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional()
            .done();

    /**
     * The checker enables this only when the selected input contains paired sequence data.
     */
    public final BooleanKey keyKeepOrphans = Keys
            .newBooleanKey(this, UKEY_KEEP_ORPHANS)
            .withOptionKey("save-broken-pairs")
            .defaultsTo(false)
            .labelled("Save broken pairs")
            .describedAs(
                    "Create a sequence list containing reads from paired reads where one read is completely trimmed")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional()
            .done();

    public final BooleanKey keyCreateReport = Keys
            .newBooleanKey(this, UKEY_CREATE_REPORT)
            .withOptionKey("create-report")
            .defaultsTo(true)
            .labelled("Create report")
            .describedAs("Create a report")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .optional()
            .done();
    
    /**
     * Built by AvailableThreadsParameters rather than a builder here; no rule in the checker
     * matches it, so it is always enabled.
     */
    public final IntegerKey keyThreads = AvailableThreadsParameters.newAvailableThreadsKey(this);   

    /**
     * Registry behind setToDefault, getKeyObjects and getKeys. A key declared as a field but not
     * listed here would not be reset, listed or written by
     * enrichHistoryEntryWithRelevantParameters.
     */
    @SuppressWarnings("rawtypes")
    private final KeyContainer keys = new KeyContainer(
            keyQualityTrim,
            keyQualityLimit,
            keyAmbigiousTrim,
            keyAmbigiousLimit,
            keyReadthroughTrimmming,
            keyTrimLinkers,
            homopolymer5Prime,
            homopolymer3Prime,
            polyA,
            polyC,
            polyG,
            polyT,
            keyLeftTrim,
            keyLeftTrimNucleotide,
            keyRightTrim,
            keyRightTrimNucleotide,
            keyFirstReadTrim,
            keySecondReadTrim,
            fixedLengthTrim,
            fixedLength,
            fixedLengthTrimmingEnd,
            keyMinUseReadLength,
            keyMinReadsLength,
            keyUseMaxReadLength,
            keyMaxReadsLength,
            keyKeepTrimmed,
            keyKeepOrphans,
            keyCreateReport,
            keyThreads);

    /**
     * Java runs the field initializers above only after super(algoParameters) returns, so every
     * key is built and registered by the time this constructor finishes.
     */
    public TrimInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    public String getToolTip(Key<?> key) {
        // Turns the key's long description into tooltip text; the key need not be one of this
        // interpreter's own.
        String s = StringTools.getTooltipText(key.getLongDescription() );
        return s;
    }

    @Override
    public void setToDefault() {
        // Resets each key registered in the container to its declared default.
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /**
     * The getters and setters below read and write the key values directly, with no caching, so
     * each call sees the latest value.
     */
    public boolean isQualityTrim() {
        return keyQualityTrim.get();
    }

    public void setQualityTrim(boolean qualityTrim) {
        keyQualityTrim.put(qualityTrim);
    }

    public boolean isAmbiguousTrim() {
        return keyAmbigiousTrim.get();
    }

    public void setAmbiguousTrim(boolean ambiguousTrim) {
        keyAmbigiousTrim.put(ambiguousTrim);
    }

    public void setQualityLimit(double qualityLimit) {
        keyQualityLimit.put(qualityLimit);
    }

    public double getQualityLimit() {
        return keyQualityLimit.get();
    }

    public void setAmbiguousLimit(int ambiguityLimit) {
        keyAmbigiousLimit.put(ambiguityLimit);
    }

    public int getAmbiguousLimit() {
        return keyAmbigiousLimit.get();
    }

    public boolean isFivePrimeHomopolymerTrim() {
        return homopolymer5Prime.get();
    }
    
    public boolean isThreePrimeHomopolymerTrim() {
        return homopolymer3Prime.get();
    }
    
    /**
     * True when either read end is selected; the nucleotide flags alone do not make this true.
     */
    public boolean isHomopolymerTrim() {
        return isFivePrimeHomopolymerTrim() || isThreePrimeHomopolymerTrim();
    }
    
    /**
     * Collects residue indices in the fixed order A, C, G, T, adding only the flags set to true.
     * For example, polyA and polyG on give a two-element array holding the indices of A and then
     * G. With no flag set the array is empty. The read-end switches are not consulted.
     */
    public byte[] getNucleotidesForHomopolymerTrimming() {
        List<Byte> symbols = CreateList.of();
        if (polyA.get()) {
            symbols.add(DNA_ALPHABET.getResidueIndex('A'));
        }
        if (polyC.get()) {
            symbols.add(DNA_ALPHABET.getResidueIndex('C'));
        }
        if (polyG.get()) {
            symbols.add(DNA_ALPHABET.getResidueIndex('G'));
        }
        if (polyT.get()) {
            symbols.add(DNA_ALPHABET.getResidueIndex('T'));
        }
        // The boxed Byte values are unboxed one by one into a primitive array sized to the number
        // of selected nucleotides.
        byte[] symbolsArray = new byte[symbols.size()];
        for (int i = 0; i < symbols.size(); i++) {
            symbolsArray[i] = symbols.get(i);
        }
        return symbolsArray;
    }
    
    /**
     * Filters all registered keys through the quality root group; the three methods below do the
     * same for their own roots.
     */
    public Set<Key<?>> getQualityTrimmingKeys() {
        return qualityTopGroup.extractContainedKeys(getKeyObjects());
    }
    
    public Set<Key<?>> getSequenceFilteringKeys() {
        Set<Key<?>> sequenceFilteringKeys = sequenceFilteringTopGroup.extractContainedKeys(getKeyObjects());
        return sequenceFilteringKeys;
    }

    public Set<Key<?>> getSequenceTrimmingKeys() {
        Set<Key<?>> sequenceTrimmingKeys = sequenceTrimmingTopGroup.extractContainedKeys(getKeyObjects());
        return sequenceTrimmingKeys;
    }
    
    public Set<Key<?>> getHomopolymerTrimKeys() {
        return homopolymerTopGroup.extractContainedKeys(getKeyObjects());
    }
    
    /**
     * True as soon as the key holds any value, whether or not it resolves to an adapter list.
     */
    public boolean isTrimLinkers() {
        return !Null.isEmpty(keyTrimLinkers.getAll());
    }

    public int getMinReadsLength() {
        return keyMinReadsLength.get();
    }

    public void setMinReadsLength(int rl) {
        this.keyMinReadsLength.put(rl);
    }

    public boolean isUseMinReadLength() {
        return keyMinUseReadLength.get();
    }

    public void setUseMinReadLength(boolean rll) {
        this.keyMinUseReadLength.put(rll);
    }

    public int getMaxReadsLength() {
        return keyMaxReadsLength.get();
    }

    public void setMaxReadsLength(int maxlength) {
        this.keyMaxReadsLength.put(maxlength);
    }

    public boolean isUseMaxReadLength() {
        return keyUseMaxReadLength.get();
    }

    public void setUseMaxReadLength(boolean maxLength) {
        keyUseMaxReadLength.put(maxLength);
    }

    public int getLeftTrimNucleotides() {
        return keyLeftTrimNucleotide.get();
    }

    public void setLeftTrimNucleotide(int i) {
        keyLeftTrimNucleotide.put(i);
    }

    public boolean isLeftTrim() {
        return keyLeftTrim.get();
    }

    public void setLeftTrim(boolean b) {
        keyLeftTrim.put(b);
    }

    public boolean isRightTrim() {
        return keyRightTrim.get();
    }

    public void setRightTrim(boolean b) {
        keyRightTrim.put(b);
    }
    
    public boolean isFirstReadTrim() {
        return keyFirstReadTrim.get();
    }

    public boolean isSecondReadTrim() {
        return keySecondReadTrim.get();
    }
    
    public void setIsFirstReadTrim(boolean b) {
        keyFirstReadTrim.put(b);
    }

    public void setIsSecondReadTrim(boolean b) {
        keySecondReadTrim.put(b);
    }
    
    public boolean isFixedLengthTrim() {
        return fixedLengthTrim.get();
    }

    public void setFixedLengthTrim(boolean b) {
        fixedLengthTrim.put(b);
    }

    public SequenceEndParameterOption getSequenceEnd() {
        return fixedLengthTrimmingEnd.get();
    }
    
    public void setSequenceEnd(SequenceEndParameterOption end) {
        fixedLengthTrimmingEnd.put(end);
    }
    
    public int getFixedLength() {
        return fixedLength.get();
    }

    public void setFixedLength(int length) {
        fixedLength.put(length);
    }
    
    public int getRightTrimNucleotides() {
        return keyRightTrimNucleotide.get();
    }

    public void setRightTrimNucleotide(int i) {
        keyRightTrimNucleotide.put(i);
    }

    /**
     * Stores the adapter list through the object key; getTrimLinkers resolves it back with an
     * ApplicationContext.
     */
    public void setTrimLinkers(TrimAdapterList linkers) {
        keyTrimLinkers.putClcObject(linkers);
    }

    public TrimAdapterList getTrimLinkers(ApplicationContext context) {
        // Casts whatever the key resolves in the given context. The key only allows
        // TrimAdapterList, and a null result is what getHistoryKeysToIgnore reads as no adapter
        // list.
        return (TrimAdapterList)keyTrimLinkers.getClcObject(context);
    }

    /**
     * Returns keys that does not have any impact when the given algo parameters
     * are used. The key sets can be used to setting up a more clean history
     * entry.
     */
    public Set<String> getHistoryKeysToIgnore(boolean smallRnaAlgo, ApplicationContext context) {
        // Builds a set of key ids whose values have no effect under the current settings. Ids
        // added twice, such as the quality limit in the small-RNA case, collapse because this is a
        // set.
        Set<String> set = CreateSet.of();
        if (!isQualityTrim()) {
            set.add(keyQualityLimit.getKey());
        }
        if (!isLeftTrim()) {
            set.add(keyLeftTrimNucleotide.getKey());
        }
        if (!isRightTrim()) {
            set.add(keyRightTrimNucleotide.getKey());
        }
        // Adds the id of every key returned by getHomopolymerTrimKeys, which includes both
        // read-end switches and the nucleotide flags.
        if (!isHomopolymerTrim()) {
            set.addAll(getHomopolymerTrimKeys().stream().map(x -> x.getKey()).collect(Collectors.toList()));
        }
        if (getTrimLinkers(context) == null) {
            set.add(keyTrimLinkers.getKey());
        }
        
        // For small-RNA use the quality and ambiguity keys and both length-filter switches are
        // dropped whatever their values. keyMinReadsLength and keyMaxReadsLength themselves are
        // not added in this branch.
        if (smallRnaAlgo) {
            set.add(keyAmbigiousLimit.getKey());
            set.add(keyAmbigiousTrim.getKey());
            set.add(keyQualityTrim.getKey());
            set.add(keyQualityLimit.getKey());
            set.add(keyUseMaxReadLength.getKey());
            set.add(keyMinUseReadLength.getKey());
        } else {
            if (!isUseMinReadLength()) {
                set.add(keyMinReadsLength.getKey());
            }
            if (!isUseMaxReadLength()) {
                set.add(keyMaxReadsLength.getKey());
            }
            if (!isAmbiguousTrim()) {
                set.add(keyAmbigiousLimit.getKey());
            }
        }
        
        return set;
    }

    public boolean isKeepTrimmed() {
        return keyKeepTrimmed.get();
    }

    public void setKeepTrimmed(boolean b) {
        keyKeepTrimmed.put(b);
    }

    public boolean isKeepOrphans() {
        return keyKeepOrphans.get();
    }

    public void setKeepOrphans(boolean b) {
        keyKeepOrphans.put(b);
    }
    
    public void setReadthroughTrimming(boolean selected) {
        keyReadthroughTrimmming.put(selected);
    }
    
    public boolean doReadthroughTrimming() {
        return keyReadthroughTrimmming.get();
    }

    public boolean isCreateReport() {
        return keyCreateReport.get();
    }

    public void setCreateReport(boolean b) {
        keyCreateReport.put(b);
    }

    /**
     * Ids of the output switches: report, discarded sequences and broken pairs.
     */
    public static Set<String> getSaveStepParameters() {
        return CreateSet.of(
                UKEY_CREATE_REPORT,
                UKEY_KEEP_LEFTOVERS,
                UKEY_KEEP_ORPHANS);
    }

    /**
     * Ids of the quality and ambiguity switches and their limits.
     */
    public static Set<String> getStep1ParameterList() {
        return CreateSet.of(
                UKEY_DO_QUALITY_TRIM,
                UKEY_QUALITY_LIMIT,
                UKEY_DO_AMBIGUOUS_TRIM,
                UKEY_AMBIGUOUS_LIMIT);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Each call of the overridden methods reads the current key values through the outer
        // getters, so the result follows the latest settings.
        return new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) {
                // Defaults to paired while the input is unknown, so the second-read selector can
                // be enabled before any input is chosen.
                boolean isPaired = true;
                if (input.isInputKnown()) {
                    isPaired = PairedSequenceListTools.containsPairedSequenceData(input.getAllInput());
                }
                // Each check compares key identity and returns at the first match, so the order
                // matters. The group test near the end only reaches keys no earlier rule caught.
                if (key == keyQualityLimit) {
                    return isQualityTrim();
                }
                if (key == keyAmbigiousLimit) {
                    return isAmbiguousTrim();
                }
                if (key == keyLeftTrimNucleotide) {
                    return isLeftTrim();
                }
                if (key == keyRightTrimNucleotide) {
                    return isRightTrim();
                }
                if (key == keyMinReadsLength) {
                    return isUseMinReadLength();
                }
                if (key == keyMaxReadsLength) {
                    return isUseMaxReadLength();
                }
                // For example, with keyLeftTrim on this returns false, and once fixedLengthTrim is
                // on the next rule disables both fixed-base switches.
                if (key == fixedLengthTrim) {
                    return !isRightTrim() && !isLeftTrim(); 
                }
                if (key == keyLeftTrim || key == keyRightTrim ) {
                    return !isFixedLengthTrim();
                }
                if (key == keyFirstReadTrim) {
                    return isLeftTrim() || isRightTrim();
                }
                // Single-read input disables the second-read selector whatever the fixed-base
                // switches say.
                if (key == keySecondReadTrim) {
                    if (!isPaired) {
                        return false;
                    }
                    return isLeftTrim() || isRightTrim();
                }
                if (key == fixedLength || key == fixedLengthTrimmingEnd) {
                    return isFixedLengthTrim();
                }
                // Matches the four poly keys, whose group is the nucleotide group; the read-end
                // switches sit in the parent group and fall through to true.
                if (key.getGroup().equals(homopolymerNucleotideTitledGroup)) {
                    return isHomopolymerTrim();
                }
                if (key == keyKeepOrphans) {
                    // Unlike the isPaired value above, this calls containsPairedSequenceData
                    // directly, without first checking isInputKnown.
                    return PairedSequenceListTools.containsPairedSequenceData(input.getAllInput());
                }
                // Any key without a rule, such as read-through, threads, report and
                // discarded-sequence output, stays enabled.
                return true;
            }

            /**
             * Checks if the current parameters are consistent.
             */
            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Runs the interpreter's inherited validation first; the checks below then post
                // further messages to the same handler and never stop early.
                TrimInterpreter.this.validate(handler, applicationContext, activity);
                List<Key<?>> polyKeys = CreateList.of(polyA, polyC, polyG, polyT);
                // For example, with fixed length 150 and the minimum filter on at 200, 150 < 200
                // posts the message against keyMinReadsLength; a minimum of 150 passes.
                if (isFixedLengthTrim() && isUseMinReadLength() && getFixedLength() < (getMinReadsLength())  ) {
                    handler.postInconsistentParameters("Minimum length in short reads filter should be smaller than maximum length in fixed length trimming", keyMinReadsLength);
                }
                if (isUseMinReadLength() && isUseMaxReadLength()) {
                    // Minimum 200 with maximum 100 posts the message against both keys; equal
                    // values pass because the comparison is strict.
                    if ((getMinReadsLength()) > (getMaxReadsLength())) {
                        handler.postInconsistentParameters("Minimum length should be smaller than maximum length", keyMinReadsLength, keyMaxReadsLength);
                    }
                }
                // Only poly keys that are among the keys being validated count, and the check only
                // runs when at least one of them is present. For example, with 3' trimming on and
                // all four flags off the message is posted.
                if (isHomopolymerTrim()) {
                    boolean polyKeySelected = false;
                    boolean atLeastOnePolyKeyBeingValidated = false;
                    for (Key<?> key : keys) {
                        if (polyKeys.contains(key)) {
                            atLeastOnePolyKeyBeingValidated = true;
                            // The poly keys are BooleanKeys, so the cast holds; OR-ing means a
                            // single true flag clears the error.
                            polyKeySelected |= (Boolean)key.get();
                        }
                    }
                    if (atLeastOnePolyKeyBeingValidated && !polyKeySelected) {
                        handler.postInconsistentParameters("At least one nucleotide must be selected", polyA, polyC, polyG, polyT);
                    }
                }
            }

        };
    }

    @Override
    public String getClassKey() {
        // Fixed identifier this interpreter reports as its class key.
        return "TrimInterpreter";
    }

    /**
     * Writes every registered key id into the entry through the inherited
     * enrichHistoryEntryWithParameter, except those in keyToIgnore, such as the set from
     * getHistoryKeysToIgnore. The method is final, so subclasses cannot change this filtering.
     */
    public final void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry, Set<String> keyToIgnore, ApplicationContext applicationContext) {
        for (String key : getKeys()) {
            if (!keyToIgnore.contains(key)) {
                enrichHistoryEntryWithParameter(entry, key, applicationContext);
            }
        }
    }
}
