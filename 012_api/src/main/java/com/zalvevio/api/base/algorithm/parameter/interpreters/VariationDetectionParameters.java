/*
 * Declares the variant-detection settings as typed keys bound to this interpreter, each with a
 * range, default, command-line option name, label and display group, and serves them through the
 * base interpreter contract. Display groups form a three-level tree built from field initializers.
 * One container holds all nineteen keys for listing, defaults and history, and a second holds the
 * three advanced keys so history can leave them out while the advanced switch is off.
 * validateInner checks rules between keys that single-key ranges cannot express, and
 * setNoFiltering loosens most filters in place.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;
import java.util.Set;

/**
 * Holds its key and group objects as instance fields, so each instance carries its own key objects
 * reading and writing the wrapped parameters.
 */
public class VariationDetectionParameters extends AlgoParametersInterpreter implements VariationDetectionBaseParameters {

    /**
     * Top-level display groups, each given an identifier and a title. Field initializers run in
     * textual order, so these must stay above the child groups and keys that refer to them.
     */
    private final ParameterGroup qualityFilterGroup = ParameterGroup.topLevel("variant-detect-quality", "Quality Filters");
    private final ParameterGroup significanceThresholdGroup = ParameterGroup.topLevel("variant-detect-significance", "Signifiance Thresholds");
    private final ParameterGroup genomeInformationGroup = ParameterGroup.topLevel("variant-detect-genome", "Genome Information");

    /**
     * Each child group takes an already initialized parent field. Moving a child above its parent
     * would hand null to childOf.
     */
    private final ParameterGroup readFilterGroup = ParameterGroup.childOf(qualityFilterGroup, "Read filters");
    private final ParameterGroup qualityGroup = ParameterGroup.childOf(qualityFilterGroup, "Quality");
    private final ParameterGroup significanceGroup = ParameterGroup.childOf(significanceThresholdGroup, "Significance");
    private final ParameterGroup significanceAdvancedGroup = ParameterGroup.childOf(significanceGroup, "Advanced");
    private final ParameterGroup variantFiltersGroup = ParameterGroup.childOf(significanceThresholdGroup, "Variant filters");
    private final ParameterGroup ploidyGroup = ParameterGroup.childOf(genomeInformationGroup, "Ploidy");
    private final ParameterGroup geneticCodeGroup = ParameterGroup.childOf(genomeInformationGroup, "Genetic code");

    // Quality Filters
    public final IntegerKey neighborhoodRadius = Keys.newIntegerKey(this, "neighborhoodRadius")
        .minMax(0, null)
        .defaultsTo(5)
        .withOptionKey("neighborhood-radius")
        .labelled("Neighborhood radius")
        .describedAs("The radius of the neighborhood considered for each read to assess read quality around a candidate variant position. The number of read residues considered will be twice the neighborhood radius.")
        .inGroup(qualityGroup)
        .done();
    /**
     * The range only enforces a lower bound. The upper limit of twice the radius is checked in
     * validateInner: with the default radius 5 the window spans 10 residues, so up to 10 is
     * accepted.
     */
    public final IntegerKey maxGapsAndMismatches = Keys.newIntegerKey(this, "maxGapsAndMismatches")
        .minMax(0, null)
        .defaultsTo(2)
        .withOptionKey("max-gaps-and-mismatches")
        .labelled("Maximum gap and mismatch count")
        .describedAs("Any read where the neighborhood of a candidate variant contains more than this number of gaps and mismatches is considered of low quality and ignored for that variant. Must be at most twice the neighborhood radius.")
        .inGroup(qualityGroup)
        .done();
    /**
     * Byte-valued quality threshold limited to 0..64. 0 disables the filter, which setNoFiltering
     * relies on.
     */
    public final ByteKey minNeighborhoodQuality = Keys.newByteKey(this, "minNeighborhoodQuality")
        .minMax((byte) 0, (byte) 64)
        .defaultsTo((byte) 15)
        .withOptionKey("min-neighborhood-quality")
        .labelled("Minimum neighborhood quality")
        .describedAs("Applies only to reads that have quality scores. Any read where the bases in the neighborhood of a candidate variant have average quality less than this number is considered of low quality and ignored for that variant.")
        .inGroup(qualityGroup)
        .done();
    public final ByteKey minCentralQuality = Keys.newByteKey(this, "minCentralQuality")
        .minMax((byte) 0, (byte) 64)
        .defaultsTo((byte) 20)
        .withOptionKey("min-central-quality")
        .labelled("Minimum central quality")
        .describedAs("Applies only to reads that have quality scores. Any read where the bases included in a candidate variant have average quality score less than this number is considered of low quality and ignored for that variant.")
        .inGroup(qualityGroup)
        .done();
    public final BooleanKey ignoreNonSpecificMatches = Keys.newBooleanKey(this, "ignoreNonSpecificMatches")
        .defaultsTo(true)
        .withOptionKey("ignore-nonspecific-matches")
        .labelled("Ignore non-specific matches")
        .inGroup(readFilterGroup)
        .describedAs("When ticked, reads that match in several places will be ignored.")
        .done();
    public final BooleanKey ignoreBrokenPairs = Keys.newBooleanKey(this, "ignoreBrokenPairs")
        .defaultsTo(true)
        .withOptionKey("ignore-broken-pairs")
        .labelled("Ignore broken pairs")
        .describedAs("When ticked, broken pair reads will be ignored.")
        .inGroup(readFilterGroup)
        .done();

    // Significance Thresholds
    public final IntegerKey minCoverage = Keys.newIntegerKey(this, "minCoverage")
        .minMax(1, null)
        .defaultsTo(10)
        .withOptionKey("min-coverage")
        .labelled("Minimum coverage")
        .inGroup(significanceGroup)
        .describedAs("Variants covered by less than this number of reads will not be called.")
        .done();
    /**
     * Expressed as a percentage, so the default 35.0 means 35% of the reads at a position.
     */
    public final DoubleKey minReadFrequency = Keys.newDoubleKey(this, "minReadFrequency")
        .minMax(0.0, false, 100.0, true)
        .defaultsTo(35.0)
        .withOptionKey("min-read-freq")
        .labelled("Minimum variant frequency (%)")
        .describedAs("Variants with a frequency less than this number will not be called.")
        .inGroup(significanceGroup)
        .done();
    /**
     * Placed in the genome information ploidy group, not a significance group, so it shows with
     * the genome settings.
     */
    public final IntegerKey ploidy = Keys.newIntegerKey(this, "ploidy")
        .minMax(1, null)
        .defaultsTo(2)
        .withOptionKey("ploidy")
        .labelled("Maximum expected alleles")
        .describedAs("The maximum number of alleles expected for each variant. This should be equal to the ploidy of the sequenced genome, eg. 2 for a diploid organism. Variants at locations where the expected maximum number of alleles is exceeded will be flagged as hyper-allelic")
        .inGroup(ploidyGroup)
        .done();
    /**
     * Stored under the name "advanced". It gates both the advanced consistency checks in
     * validateInner and whether the three advanced keys are written to history. Their values are
     * kept and still reset by setToDefault while it is off.
     */
    public final BooleanKey useAdvanced = Keys.newBooleanKey(this, "advanced")
        .defaultsTo(false)
        .withOptionKey("enable-advanced")
        .labelled("Advanced")
        .describedAs("Enable advanced significance settings: maximum coverage, and sufficient and required supporting read count thresholds.")
        .inGroup(significanceGroup)
        .done();

    // Advanced keys
    public final IntegerKey maxCoverage = Keys.newIntegerKey(this, "maxCoverage")
        .minMax(1, null)
        .defaultsTo(99999)
        .withOptionKey("max-coverage")
        .labelled("Maximum coverage")
        .describedAs("Variants covered by more than this number of reads will not be called.")
        .inGroup(significanceAdvancedGroup)
        .done();
    /**
     * Per its description, reaching this count bypasses the minimum frequency. validateInner
     * requires it to be at least requiredReadCount when advanced settings are on.
     */
    public final IntegerKey sufficientReadCount = Keys.newIntegerKey(this, "sufficientReadCount")
        .minMax(1, null)
        .defaultsTo(5)
        .withOptionKey("sufficient-read-count")
        .labelled("Sufficient variant count")
        .describedAs("Variants whose supporting read count is at least this number will be called irrespective of the minimum frequency setting.")
        .inGroup(significanceAdvancedGroup)
        .done();
    public final IntegerKey requiredReadCount = Keys.newIntegerKey(this, "requiredReadCount")
        .minMax(1, null)
        .defaultsTo(1)
        .withOptionKey("required-read-count")
        .labelled("Required variant count")
        .describedAs("Variants whose supporting read count is less than this number will not be called.")
        .inGroup(significanceAdvancedGroup)
        .done();

    // Variant Filters
    public final BooleanKey bothDirections = Keys.newBooleanKey(this, "bothDirections")
        .withOptionKey("variant-in-forward-reverse-reads")
        .defaultsTo(true)
        .labelled("Require presence in both forward and reverse reads")
        .describedAs("Variants should be supported by at least 5% of both forward and reverse reads. Only reads supporting the variant are considered.")
        .inGroup(variantFiltersGroup)
        .done();
    /**
     * Off by default, unlike the read-level non-specific filter above, which is on by default.
     */
    public final BooleanKey ignoreVariantsInNonSpecificRegions = Keys.newBooleanKey(this, "ignoreVariantsInNonSpecificRegions")
        .withOptionKey("ignore-variants-in-non-specific-regions")
        .defaultsTo(false)
        .labelled("Ignore variants in non-specific regions")
        .describedAs("Variants in regions covered by non-specific reads are ignored.")
        .inGroup(variantFiltersGroup)
        .done();
    /**
     * The stored key name is the lower-case string, not the field name. Stored parameters are
     * looked up by that string.
     */
    public final BooleanKey ionTorrent454Correction = Keys.newBooleanKey(this, "iontorrent454correction")
        .withOptionKey("iontorrent-454-correction")
        .defaultsTo(false)
        .labelled("Filter 454/Ion homopolymer indels")
        .describedAs("Indels found in homopolymer regions are ignored.")
        .inGroup(variantFiltersGroup)
        .done();

    /**
     * validateInner rejects the case where both this and createTable are false. The defaults
     * (track on, table off) pass.
     */
    public final BooleanKey createTrack = Keys.newBooleanKey(this, "createTrack")
        .defaultsTo(true)
        .withOptionKey("create-track")
        .labelled("Create track")
        .describedAs("Create a track of variants, useful for further analysis")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .done();
    public final BooleanKey createTable = Keys.newBooleanKey(this, "createTable")
        .defaultsTo(false)
        .withOptionKey("create-table")
        .labelled("Create annotated table")
        .describedAs("Create table with annotated variants")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .done();

    /**
     * Given no default, label or range here, unlike the other keys.
     */
    public final GeneticCodeKey geneticCode = Keys.newGeneticCodeKey(this, "geneticCode")
        .withOptionKey("genetic-code")
        .describedAs("Genetic code used for annotating variants with amino acid changes")
        .inGroup(geneticCodeGroup)
        .done();

    /**
     * Must be declared after every key field. An initializer that ran earlier would capture null
     * entries. Listing, defaults and history all go through this container, so a key missing from
     * it is neither reset nor recorded.
     */
    private final KeyContainer keys = new KeyContainer(
            neighborhoodRadius,
            maxGapsAndMismatches,
            minNeighborhoodQuality,
            minCentralQuality,
            ignoreNonSpecificMatches,
            ignoreBrokenPairs,

            minCoverage,
            minReadFrequency,
            ploidy,
            useAdvanced,

            maxCoverage,
            sufficientReadCount,
            requiredReadCount,

            bothDirections,
            ignoreVariantsInNonSpecificRegions,
            ionTorrent454Correction,

            createTrack,
            createTable,
            geneticCode);

    /**
     * Used only to get the set of advanced key names that enrichHistoryEntry skips. It must name
     * the same key objects as those in keys.
     */
    private final KeyContainer advancedKeys = new KeyContainer(
        maxCoverage,
        sufficientReadCount,
        requiredReadCount
    );

    /**
     * The base constructor runs before any field initializer here, so the groups, keys and
     * containers are set only once super returns.
     */
    public VariationDetectionParameters(AlgoParameters parameters) {
        super(parameters);
    }

    /**
     * Turns off most filters by writing each to the loosest value its range allows. The read
     * filter flags, non-specific-region filter, output keys and genetic code are left at their
     * current values.
     */
    public void setNoFiltering() {
        // Radius 0 with 0 gaps and mismatches still passes validation, since 0 * 2 is not less
        // than 0.
        neighborhoodRadius.put(0);
        maxGapsAndMismatches.put(0);
        minNeighborhoodQuality.put((byte) 0);
        minCentralQuality.put((byte) 0);
        minCoverage.put(1);

        // Double.MIN_VALUE is the smallest positive double, not zero, so any variant with a
        // nonzero frequency is at or above it.
        minReadFrequency.put(Double.MIN_VALUE);
        ploidy.put(2);

        // Advanced mode must be on for the three values below to be checked and recorded. They
        // pass validation: Integer.MAX_VALUE >= minimum coverage 1, sufficient 1 >= required 1,
        // and Integer.MAX_VALUE >= 1.
        useAdvanced.put(true);
        maxCoverage.put(Integer.MAX_VALUE);
        sufficientReadCount.put(1);
        requiredReadCount.put(1);

        bothDirections.put(false);
        ionTorrent454Correction.put(false);
    }

    @Override
    public String getClassKey() {
        // Fixed identifier reported to the base class for this parameter set.
        return "variation_detection_parameters_v2";
    }

    @Override
    public Set<String> getKeys() {
        // Names come from the container, so they cover all nineteen keys whether or not advanced
        // mode is on.
        return keys.getKeySet();
    }

    @Override
    public void setToDefault() {
        // Resets every key, including the advanced ones and the advanced switch itself, which
        // returns to false.
        keys.setToDefault();
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public Key<Boolean> getCreateTableKey() {
        // These three accessors give code written against the base parameters interface the output
        // and genetic code keys without depending on this class.
        return createTable;
    }

    @Override
    public GeneticCodeKey getGeneticCodeKey() {
        return geneticCode;
    }

    @Override
    public Key<Boolean> getCreateTrackKey() {
        return createTrack;
    }

    @Override
    public void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
        // Example: radius 5 allows at most 10. A value of 11 is posted as inconsistent. Problems
        // are posted to the handler rather than thrown, so the later checks still run and several
        // issues can be reported together.
        if (neighborhoodRadius.get() * 2 < maxGapsAndMismatches.get()) {
            validatorHandler.postInconsistentParameters("Maximum gap and mismatch count can be at most twice neighborhood radius", neighborhoodRadius, maxGapsAndMismatches);
        }

        // Advanced values are checked only when they are in use. While the switch is off,
        // inconsistent advanced values are not reported.
        if (useAdvanced.get()) {
            if (maxCoverage.get() < minCoverage.get()) {
                validatorHandler.postInconsistentParameters("Maximum coverage cannot be less than minimum coverage", maxCoverage, minCoverage);
            }
            // Example: sufficient 3 with required 5 would let three reads call a variant that
            // still needs five.
            if (sufficientReadCount.get() < requiredReadCount.get()) {
                validatorHandler.postInconsistentParameters("Sufficient read count cannot be less than required read count", sufficientReadCount, requiredReadCount);
            }
            // Example: maximum coverage 3 with required count 5 could never be satisfied, since a
            // position with at least 5 reads exceeds the coverage limit.
            if (maxCoverage.get() < requiredReadCount.get()) {
                validatorHandler.postInconsistentParameters("Maximum coverage cannot be less than required read count", maxCoverage, requiredReadCount);
            }
        }
        // Both keys are passed so the handler can point at both output options.
        if (!createTable.get() && !createTrack.get()) {
            validatorHandler.postInconsistentParameters("At least one output option must be selected", createTable, createTrack);
        }
    }

    @Override
    public void enrichHistoryEntry(HistoryEntry entry, ApplicationContext applicationContext) {
        // With advanced mode on, the container records every key, advanced ones included.
        if (useAdvanced.get()) {
            keys.enrichHistoryEntry(entry);
        } else {
            // Otherwise each key is written by hand, skipping any whose name appears among the
            // advanced key names, so unused advanced values stay out of the history entry.
            final Set<String> advanced = advancedKeys.getKeySet();
            for (Key<?> key : keys.getKeys()) {
                if (advanced.contains(key.getKey())) {
                    continue;
                }
                // Records the key's short description with its value rendered as user text.
                entry.addParameterEntry(key.getShortDescription(), key.getUserString());
            }
        }
    }
}
