/*
 * Defines the user-settable parameters of a probabilistic variant detection algorithm as typed
 * keys. Each key has a default, an allowed range, a command-line option name and a display group,
 * placed under three top-level groups or the shared output options. All keys are registered in one
 * KeyContainer, which backs key lookup, reset to defaults and the key-name set, so a new key must
 * also be added there to take part. Validation requires at least one output, and history entries
 * record every registered key except the quality-score switch.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

/**
 * The interface getters hand the create-table, create-track and genetic-code keys to callers that
 * work through VariationDetectionBaseParameters rather than this concrete class.
 */
public class ProbabilisticVariantDetectionParameters extends AlgoParametersInterpreter implements VariationDetectionBaseParameters {
	/**
	 * The groups must be declared above the keys that use them, because instance field
	 * initializers run in textual order and each key's inGroup call reads its group field.
	 */
	private final ParameterGroup qualityFiltersTopGroup = ParameterGroup.topLevel(
			"quality-filters", "Quality filters");
	/**
	 * A child group takes only a title and hangs under its parent, so read filters are shown
	 * inside quality filters.
	 */
	private final ParameterGroup readFiltersGroup = ParameterGroup.childOf(
			qualityFiltersTopGroup, "Read filters");

	private final ParameterGroup significanceThresholdTopGroup = ParameterGroup
			.topLevel("significance-threshold", "Significance threshold");
	private final ParameterGroup significanceGroup = ParameterGroup.childOf(
			significanceThresholdTopGroup, "Significance");
	private final ParameterGroup variantFiltersGroup = ParameterGroup.childOf(
			significanceThresholdTopGroup, "Variant filters");

	private final ParameterGroup genomeInformationTopGroup = ParameterGroup
			.topLevel("genome-information", "Genome information");
	private final ParameterGroup ploidyGroup = ParameterGroup.childOf(
			genomeInformationTopGroup, "Ploidy");

	private final ParameterGroup geneticCodeGroup = ParameterGroup.childOf(
			genomeInformationTopGroup, "Genetic code");

	/**
	 * With 1 as the lower bound and null as the upper one, a coverage of 0 falls outside the
	 * allowed range while no maximum is set.
	 */
	public final IntegerKey minimumCoverage = Keys
			.newIntegerKey(this, "Minimum coverage")
			.defaultsTo(10)
			.minMax(1, null)
			.labelled("Minimum coverage")
			.withOptionKey("min-coverage")
			.describedAs(
					"Variants covered by less than this number of reads will not be called.")
			.mandatory().inGroup(significanceGroup).done();

	/**
	 * Allowed values are 1 to 4, defaulting to 2, so a value of 5 fails the range check.
	 */
	public final IntegerKey ploidy = Keys
			.newIntegerKey(this, "Ploidy")
			.defaultsTo(2)
			.withOptionKey("ploidy")
			.minMax(1, 4)
			.labelled("Maximum expected variants")
			.describedAs("The maximum number of different alleles expected.")
			.mandatory().inGroup(ploidyGroup).done();

	/**
	 * This key is not placed in any group, and enrichHistoryEntry skips it when recording
	 * parameters.
	 */
	public final BooleanKey ignoreQualityScores = Keys
			.newBooleanKey(this, "ignoreQualityScores")
			.defaultsTo(false)
			.withOptionKey("ignore-quality-scores")
			.labelled("Ignore quality scores")
			.describedAs(
					"").done();

	public final BooleanKey ignoreNonSpecificMatches = Keys
			.newBooleanKey(this, "ignoreNonSpecificMatches")
			.defaultsTo(true)
			.withOptionKey("ignore-nonspecific-matches")
			.labelled("Ignore non-specific matches")
			.describedAs("")
			.inGroup(readFiltersGroup).done();

	public final BooleanKey ignoreBrokenPairs = Keys
			.newBooleanKey(this, "ignoreBrokenPairs").defaultsTo(true)
			.withOptionKey("ignore-broken-pairs")
			.labelled("Ignore broken pairs")
			.describedAs("")
			.inGroup(readFiltersGroup).done();

	public final BooleanKey ionTorrent454Correction = Keys
			.newBooleanKey(this, "Filter 454/Ion homopolymer indels")
			.defaultsTo(false)
			.withOptionKey("iontorrent-454-correction")
			.labelled("Filter 454/Ion homopolymer indels")
			.describedAs("Indels found in homopolymer regions are ignored.")
			.inGroup(variantFiltersGroup).done();

	/**
	 * Unlike the integer keys, this range gives a flag beside each bound, and the default of 90.0
	 * lies between the bounds of 0.0 and 100.0.
	 */
	public final DoubleKey variantProbability = Keys
			.newDoubleKey(this, "Variant probability")
			.defaultsTo(90.0)
			.withOptionKey("variant-probability")
			.describedAs(
					"The probability that the variant is different from the reference sequence. Lowering this number will detect more variants.")
			.minMax(0.0, false, 100.0, true).inGroup(significanceGroup).done();

	public final IntegerKey requiredReadCount = Keys
			.newIntegerKey(this, "requiredReadCount")
			.minMax(1, null)
			.defaultsTo(2)
			.withOptionKey("required-read-count")
			.labelled("Required variant count")
			.describedAs(
					"Variants whose supporting read count is less than this number will not be called.")
			.inGroup(variantFiltersGroup).done();



	/**
	 * This key is marked optional, whereas minimumCoverage and ploidy are marked mandatory.
	 */
	public final BooleanKey bothDirections = Keys
			.newBooleanKey(this, "Variant present in forward/reverse reads")
			.withOptionKey("variant-in-forward-reverse-reads")
			.defaultsTo(true)
			.labelled("Require presence in both forward and reverse reads")
			.describedAs(
					"Variants should be supported by at least 5% of both forward and reverse reads. Only reads supporting the variant are considered.")
			.optional()
			.inGroup(variantFiltersGroup).done();

	public final BooleanKey ignoreVariantsInNonSpecificRegions = Keys
			.newBooleanKey(this, "ignoreVariantsInNonSpecificRegions")
			.withOptionKey("ignore-variants-in-non-specific-regions")
			.defaultsTo(false)
			.labelled("Ignore variants in non-specific regions")
			.describedAs("Variants in regions covered by non-specific reads are ignored.")
			.inGroup(variantFiltersGroup).done();

	/**
	 * No default is set here, unlike the other keys.
	 */
	public final GeneticCodeKey geneticCode = Keys
			.newGeneticCodeKey(this, "geneticCode")
			.withOptionKey("genetic-code")
			.describedAs("Genetic code used for annotating variants with amino acid changes")
			.inGroup(geneticCodeGroup).done();

	/**
	 * This key and createTable feed the output check in validateInner.
	 */
	public final BooleanKey createTrack = Keys
			.newBooleanKey(this, "createTrack")
			.defaultsTo(true)
			.withOptionKey("create-track")
			.labelled("Create track")
			.describedAs("Create a track of variants, useful for further analysis")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();

	public final BooleanKey createTable = Keys
			.newBooleanKey(this, "createTable")
			.defaultsTo(false)
			.withOptionKey("create-table")
			.labelled("Create annotated table")
			.describedAs("Create table with annotated variants")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();

	/**
	 * The thread-count key comes from AvailableThreadsParameters instead of the Keys builders, but
	 * it is registered in the container like the other keys.
	 */
	public final IntegerKey keyThreads = AvailableThreadsParameters.newAvailableThreadsKey(this);



	/**
	 * Only keys listed here are returned by getKeyObjects and getKeys, reset by setToDefault and
	 * written by enrichHistoryEntry, so a key declared above but left out of this list is
	 * invisible to all of them.
	 */
	private KeyContainer keys = new KeyContainer(
			ignoreNonSpecificMatches,
			ignoreBrokenPairs,
			minimumCoverage,
			variantProbability,
			requiredReadCount,
			bothDirections,
			ignoreVariantsInNonSpecificRegions,
			ionTorrent454Correction,
			ploidy,
			geneticCode,
			ignoreQualityScores,
			createTrack,
			createTable,
			keyThreads
	);



	/**
	 * The wrapped parameters are passed to the superclass, and the key fields are initialized
	 * before this constructor body runs.
	 */
	public ProbabilisticVariantDetectionParameters(AlgoParameters parameters) {
		super(parameters);
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public String getClassKey() {
		// The identifier is a fixed string that does not follow the class name, so renaming the
		// class leaves it unchanged.
		return "ProbabilisticSnpDetectionParameters";
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	@Override
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Key<Boolean> getCreateTableKey() {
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
	public void validateInner(ParameterValidationHandler validationHandler,
			ApplicationContext appContext, Activity activity)
					throws InterruptedException {
		// With the defaults, createTrack is true and createTable is false, so validation passes.
		// Clearing both flags posts an inconsistency that names the two keys involved.
		if (!createTable.get() && !createTrack.get()) {
			validationHandler.postInconsistentParameters(
					"At least one output option must be selected",
					createTable,
					createTrack
					);
		}
	}


	/**
	 * The method is final, so subclasses cannot change which parameters are recorded.
	 */
	@Override
	public final void enrichHistoryEntry(HistoryEntry entry,
			ApplicationContext appContext) {
		for(Key<?> key : keys.getKeys()) {
			// The quality-score switch is dropped by an equality test against its field. Every
			// other key from the container is written in the order the container yields them.
			if(ignoreQualityScores.equals(key)) {
				continue;
			}
			// Each entry pairs the key's short description with its value as shown to the user.
			entry.addParameterEntry(key.getShortDescription(), key.getUserString());
		}
	}

}
