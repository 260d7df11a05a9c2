/*
 * Declares the settings of structural variant detection as keys in a tree of parameter groups plus
 * output options, and registers them all in one container that backs defaulting and key lookup.
 * Each key is built through the Keys builders and bound to this interpreter. The key checker built
 * here turns the minimum read count on or off with the filter switch. It also checks every chosen
 * masking track against the genome of the first input read mapping.
 */
package com.zalvevio.api.genomics.base.algo.structuralvariation;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class StructuralVariantDetectionInterpreter extends AlgoParametersInterpreter {
	public static final String ID = "StructuralVariantDetectionInterpreter";

	//Groups
	public final ParameterGroup settings = ParameterGroup.topLevel("settings","settings");
	/**
	 * The four groups below are children of settings, so their keys appear nested under that
	 * top-level group.
	 */
	public final ParameterGroup significance = ParameterGroup.childOf(settings, "Significance of unaligned end breakpoints");
	public final ParameterGroup consensusGroup = ParameterGroup.childOf(settings, "Calculation of unaligned end consensus");
	public final ParameterGroup filterGroup = ParameterGroup.childOf(settings, "Filter variants");
	public final ParameterGroup referenceMaskingGroup = ParameterGroup.childOf(settings, "Reference masking");

	//Parameters
	public DoubleKey pValue = Keys.newDoubleKey(this, "pValue")
										.withOptionKey("pvalue")
										.defaultsTo(0.0001)
										.minMax(0.0, false, 1.0, true)
										.labelled("P-Value threshold")
										.describedAs("Threshold for calling significance in the Binomial distribution of unaligned end reads.")
										.inGroup(significance)
										.done();

	/**
	 * An upper bound of null is passed, so only the lower bound of 0 is given; the default of 3
	 * lies inside it.
	 */
	public IntegerKey maxNumberMismatches = Keys.newIntegerKey(this, "maxMismatches")
										.withOptionKey("max-mismatch")
										.defaultsTo(3)
										.minMax(0, null)
										.labelled("Maximum number of mismatches")
										.describedAs("When examining positions for excess of unaligned ends, only reads mapped with this or fewer mismatches will be considered.")
										.inGroup(significance)
										.done();

	/**
	 * Bounds run from 0 to 64, and the default of 0 sits at the lower end.
	 */
	public ByteKey minQScore = Keys.newByteKey(this, "minQScore")
										.withOptionKey("min-qscore")
										.minMax((byte)0, (byte)64)
										.defaultsTo((byte) 0)
										.labelled("Minimum quality score")
										.describedAs("Ignore bases with Q-score below threshold")
										.inGroup(consensusGroup)
										.done();

	/**
	 * The boolean flags here are the reverse of those on pValue, so the two ranges treat their
	 * ends oppositely; the default 0.0 sits at the end flagged true.
	 */
	public DoubleKey minConsensusCoverage = Keys.newDoubleKey(this, "minConsensusCoverage")
										.withOptionKey("min-consensus-coverage")
										.minMax(0.0, true, 1.0, false)
										.defaultsTo(0.0)
										.labelled("Minimum relative consensus coverage")
										.describedAs("Stop unaligned end consensus generation when coverage drops below the specified fraction of the initial coverage")
										.inGroup(consensusGroup)
										.done();

	/**
	 * Besides choosing whether to filter, this key switches minNumberOfReads on or off through
	 * isEnabled in the key checker below.
	 */
	public BooleanKey filter = Keys.newBooleanKey(this, "filter")
										.withOptionKey("filter")
										.defaultsTo(false)
										.labelled("Filter variants")
										.describedAs("Filter variants")
										.inGroup(filterGroup)
										.done();

	/**
	 * The lowest allowed value is 2, equal to the default, and the key is enabled only while
	 * filter is true.
	 */
	public IntegerKey minNumberOfReads = Keys.newIntegerKey(this, "minReads")
										.withOptionKey("min-reads")
										.defaultsTo(2)
										.minMax(2,null)
										.labelled("Minimum number of reads")
										.describedAs("Mininum number of reads supporting this variant, before the variant will be reported.")
										.inGroup(filterGroup)
										.done();

	public BooleanKey ignoreBrokenPairs = Keys.newBooleanKey(this, "ignoreBrokenPairs")
										.withOptionKey("broken-pairs")
										.defaultsTo(true)
										.labelled("Ignore broken pairs")
										.describedAs("When selected, broken pair reads will be ignored.")
										.inGroup(filterGroup)
										.done();

	/**
	 * Any number of feature tracks, including none, may be chosen, and adding one is held to the
	 * same genome; validate later repeats the genome check against the input mapping.
	 */
	public final ClcObjectKey maskingTrack = Keys.newClcObjectKey(this, "maskingTrack")
										.withOptionKey("masking-track")
										.labelled("Restrict calling to target regions")
                                        .describedAs("Analysis will only be performed in the specified regions")
                                        .allowedTypesDescription("annotation track")
										.allowedTypes(FeatureTrack.class)
										.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
										.withMultiplicity(0, Integer.MAX_VALUE)
										.optional()
										.inGroup(referenceMaskingGroup)
										.done();

	public BooleanKey report = Keys.newBooleanKey(this, "report")
										.withOptionKey("report")
										.defaultsTo(true)
										.labelled("Create report")
										.describedAs("Create Report")
										.inGroup(ParameterGroup.OUTPUT_OPTIONS)
										.done();

	public BooleanKey breakpoints = Keys.newBooleanKey(this, "breakpoints")
										.withOptionKey("breakpoints")
										.defaultsTo(false)
										.labelled("Create breakpoints")
										.describedAs("Create breakpoints")
										.inGroup(ParameterGroup.OUTPUT_OPTIONS)
										.done();

	public BooleanKey indel = Keys.newBooleanKey(this, "indelVariant")
										.withOptionKey("indel")
										.defaultsTo(true)
										.labelled("Create InDel variants")
										.describedAs("Create InDel variations")
										.inGroup(ParameterGroup.OUTPUT_OPTIONS)
										.done();

	/**
	 * The option key "variants" differs from the stored key name "structVariant", so command-line
	 * and stored names must not be mixed up.
	 */
	public BooleanKey structVariants = Keys.newBooleanKey(this, "structVariant")
										.withOptionKey("variants")
										.defaultsTo(true)
										.labelled("Create structural variations")
										.describedAs("Create interchromosomal variations")
										.inGroup(ParameterGroup.OUTPUT_OPTIONS)
										.done();

	/**
	 * Built by a shared helper rather than the Keys builders, yet registered in the container like
	 * every other key.
	 */
	public final IntegerKey keyThreads = AvailableThreadsParameters.newAvailableThreadsKey(this);

	/**
	 * Field initializers run in declaration order, so this container must stay below every key it
	 * lists, or it would receive nulls. A key left out of this list is skipped by setToDefault,
	 * getKeys and getKeyObjects.
	 */
	private final KeyContainer container = new KeyContainer(
			pValue,
			maxNumberMismatches,
			minQScore,
			minConsensusCoverage,
			filter,
			minNumberOfReads,
			ignoreBrokenPairs,
			maskingTrack,
			report,
			breakpoints,
			indel,
			structVariants,
			keyThreads
	);


	/**
	 * The superclass gets the parameter store first; the key fields and container are initialised
	 * only after super returns.
	 */
	public StructuralVariantDetectionInterpreter(AlgoParameters algoParameters) {
		super(algoParameters);
	}

	/**
	 * Resets only the keys held in the container, so it depends on that list being complete.
	 */
	public void setToDefault() {
		container.setToDefault();
	}

	/**
	 * Returns the key names, while getKeyObjects returns the key objects themselves; both come
	 * from the same container.
	 */
	public Set<String> getKeys() {
		return container.getKeySet();
	}

	public Collection<Key<?>> getKeyObjects() {

		return container.getKeys();
	}

	/**
	 * The fixed ID identifies this interpreter's parameters, so changing it changes how they are
	 * keyed.
	 */
	public String getClassKey() {
		return ID;
	}

	@Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {

		// Each call builds a new checker over this interpreter's parameter store and captures
		// applicationContext, which is later used to resolve the masking tracks.
		return new CachingKeyChecker(getAlgoParameters()) {

			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
				// Keys are compared by identity. Every other key is always enabled, and
				// minNumberOfReads follows the current value of filter.
				if (key == minNumberOfReads)
					return filter.get();
				return true;
			}

			@Override
			public void validate(Collection<? extends Key<?>> context, AlgoInputSelection input, ParameterValidationHandler validationHandler,  Activity activity) throws InterruptedException {
				// The interpreter's own validation runs first, and the masking-track check is
				// added on top of it.
				StructuralVariantDetectionInterpreter.this.validate(validationHandler, applicationContext, activity);

				// The genome check runs only when the masking key is in the context being
				// validated and the input is known, because it needs the input mapping.
				if(context.contains(maskingTrack)){
					if(input.isInputKnown()){
						List<ClcObject> masks = maskingTrack.getClcObjects(applicationContext);
						// Null entries are skipped; each remaining object is cast to Track, which
						// the FeatureTrack-only allowed types permit.
						for (ClcObject maskobject:masks) {
							if(maskobject != null) {
								Track mask = (Track) maskobject;
								if (mask != null) {
									// The first input is taken to be a read mapping, and its
									// genome is derived from the sequence mapping. Each
									// incompatible mask posts the same message against
									// maskingTrack, so two bad masks post it twice.
									ReadMappingObject mapping = ((ReadMappingObject) input.getAllInput()[0]);
									Genome mappingGenome = Genome.fromReadMapping(mapping.asSequenceMapping());

									if (!mask.getGenome().isCompatible(mappingGenome)) {
										validationHandler.postInconsistentParameters(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES, maskingTrack);
									}
								}
							}
						}
					}
				}
			}
		};
	}
}
