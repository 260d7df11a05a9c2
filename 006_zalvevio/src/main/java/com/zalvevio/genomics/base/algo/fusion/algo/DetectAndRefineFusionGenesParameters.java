/*
 * Defines the settings for a tool that finds fusion genes in an RNA-Seq read mapping and then
 * refines them with a second mapping pass. Each public field is a typed key made by a fluent
 * builder and tied to this interpreter. The builder gives each key a page group, bounds and a
 * default. The constructor gathers the keys into one KeyContainer, which resetting to defaults and
 * key listing both go through. setRnaSeqInterpreterKeys copies the mapping settings into a
 * separate RnaSeqInterpreter. The key checker makes one option depend on another and hands
 * validation to the inherited validate method.
 */
package com.zalvevio.genomics.base.algo.fusion.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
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
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;
import java.util.Set;

import static com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint.SAME_GENOME;

public class DetectAndRefineFusionGenesParameters extends AlgoParametersInterpreter {

	/**
	 * This one value is both the floor of minimumUnalignedSequenceLength and the ceiling of
	 * maximumDistanceToExonBoundary. With 15, an unaligned end must be at least 15 long, and the
	 * exon boundary distance can be at most 15.
	 */
	private static final int MIN_READ_MAPPER_ALIGNMENT_LENGTH = 15;
	public static final int MINIMUM_UNALIGNED_SEQUENCE_LENGTH_MINIMUM = MIN_READ_MAPPER_ALIGNMENT_LENGTH;
	public static final int MINIMUM_UNALIGNED_SEQUENCE_LENGTH_DEFAULT = 15;
	public static final int MAXIMUM_DISTANCE_TO_EXON_BOUNDARY_DEFAULT = 10;
	public static final int MAXIMUM_DISTANCE_TO_EXON_BOUNDARY_MAXIMUM = MIN_READ_MAPPER_ALIGNMENT_LENGTH;
	public static final int MAXIMUM_BROKEN_PAIR_END_TO_FUSION_DISTANCE_DEFAULT = 1000;
	/**
	 * This constant and DISTANCE_FROM_BREAKPOINT below are used only as defaults for
	 * minimumSupportingReads and breakpointDistance.
	 */
	private static final int MINIMUM_SUPPORTING_READS_COUNT = 2;
	private static final int DISTANCE_FROM_BREAKPOINT = 10;

	/**
	 * Holds every key listed in the constructor. setToDefault, getKeyObjects and getKeys reach
	 * keys only through this container, so a key left out of that array is not handled by those
	 * methods.
	 */
	protected final KeyContainer keys;

	// Pages
	private final ParameterGroup detectReferencesPageGroup = ParameterGroup.topLevel("Detect", "Detect Fusion Genes (References)");
	/**
	 * Both detect pages pass the same first argument and differ in the second. The child groups
	 * below attach to a page through childOf, so a key's page follows from its group's parent.
	 */
	private final ParameterGroup detectLimitsPageGroup = ParameterGroup.topLevel("Detect", "Detect Fusion Genes (Limits)");
	private final ParameterGroup trackGroup = ParameterGroup.childOf(detectReferencesPageGroup, "Reference tracks");
	private final ParameterGroup optionalReferences = ParameterGroup.childOf(detectReferencesPageGroup, "Optional reference tracks");
	private final ParameterGroup limitsGroup = ParameterGroup.childOf(detectLimitsPageGroup, "Limits");
	private final ParameterGroup refinePageGroup = ParameterGroup.topLevel("Refine", "Refine Fusion Genes");
	private final ParameterGroup refineGroup = ParameterGroup.childOf(refinePageGroup, "Refine fusions");
	private final ParameterGroup mappingSettingsGroup = ParameterGroup.childOf(refinePageGroup, "Mapping settings");


	/**
	 * A multiplicity of (1, 1) requires exactly one match track. SAME_GENOME constrains which
	 * further selections may be added alongside it.
	 */
	public final ClcObjectKey readsTrackKey = Keys.newClcObjectKey(this, "reads-track")
			.allowedTypes(MatchTrack.class).allowAddWhen(SAME_GENOME)
			.labelled("Reads track")
			.describedAs("Reads track with RNA-Seq read mapping")
			.inGroup(trackGroup)
			.withMultiplicity(1, 1)
			.done();

	public final ClcObjectKey referenceKey = Keys.newClcObjectKey(this, "reference")
			.allowedTypes(SymbolTrack.class)
			.allowAddWhen(SAME_GENOME)
			.labelled("Reference sequence")
			.describedAs("Select reference sequence")
			.inGroup(trackGroup).withMultiplicity(1, 1)
			.done();

	/**
	 * Unlike the keys built with newClcObjectKey, this key takes a TypeTrackSpec. The spec accepts
	 * either MRNA or MRNA_LIKE feature tracks.
	 */
	public final ClcObjectKey mrnaTrack = Keys.newTrackKey(
			new TypeTrackSpec("a mRNA track for the genome", FeatureTrackType.MRNA, FeatureTrackType.MRNA_LIKE), this, "mrna-track")
			.allowAddWhen(SAME_GENOME)
			.labelled("mRNA track")
			.describedAs("Select mRNA track")
			.inGroup(trackGroup).withMultiplicity(1, 1)
			.done();

	/**
	 * GENE is passed twice, so only gene feature tracks fit this spec.
	 */
	public final ClcObjectKey geneTrack = Keys.newTrackKey(
			new TypeTrackSpec("a gene track for the genome", FeatureTrackType.GENE, FeatureTrackType.GENE), this, "gene-track")
			.allowAddWhen(SAME_GENOME)
			.labelled("Gene track")
			.describedAs("Select gene track")
			.inGroup(trackGroup).withMultiplicity(1, 1)
			.done();

	/**
	 * A multiplicity of (0, 1) makes this track optional, in contrast to the required tracks in
	 * trackGroup.
	 */
	public final ClcObjectKey cdsTrack = Keys.newTrackKey(
			new TypeTrackSpec("a CDS track for the genome", FeatureTrackType.CDS, FeatureTrackType.CDS), this, "cds-track")
			.allowAddWhen(SAME_GENOME)
			.labelled("CDS track")
			.describedAs("Select CDS track")
			.inGroup(optionalReferences).withMultiplicity(0, 1)
			.done();

	/**
	 * No feature type spec narrows this key, so any FeatureTrack is accepted. The
	 * allowedTypesDescription supplies the text shown for the accepted type.
	 */
	public final ClcObjectKey primerTrack = Keys.newClcObjectKey(this, "primer-track")
			.labelled("Primer track")
			.describedAs("Select primer track")
			.allowAddWhen(SAME_GENOME)
			.allowedTypesDescription("annotation track")
			.allowedTypes(FeatureTrack.class)
			.inGroup(optionalReferences).withMultiplicity(0, 1)
			.done();

	/**
	 * Must be at least 1 and defaults to 100.
	 */
	public final IntegerKey maximumNumberOfFusions = Keys.newIntegerKey(this,
			"maximum-number-of-fusions").labelled("Maximum number of fusions")
			.describedAs("The maximum number of fusions detected. Fusions with the lowest fusion rank (i.e. best scoring fusions) will be kept.")
			.inGroup(limitsGroup)
			.minMax(1, Integer.MAX_VALUE).defaultsTo(100)
			.done();

	public final IntegerKey promiscuityThreshold = Keys.newIntegerKey(this,
			"promiscuity-threshold").labelled("Promiscuity threshold")
			.describedAs("The maximum number of fusion partners allowed for breakpoints.")
			.inGroup(limitsGroup)
			.minMax(1, Integer.MAX_VALUE).defaultsTo(7)
			.done();

	/**
	 * The lower bound and the default are both 15, so the default already sits at the smallest
	 * allowed value.
	 */
	public final IntegerKey minimumUnalignedSequenceLength = Keys.newIntegerKey(this, "minimum-unaligned-sequence-length")
			.labelled("Minimum length of unaligned sequence")
			.inGroup(limitsGroup)
			.minMax(MINIMUM_UNALIGNED_SEQUENCE_LENGTH_MINIMUM, Integer.MAX_VALUE).defaultsTo(MINIMUM_UNALIGNED_SEQUENCE_LENGTH_DEFAULT)
			.done();

	public final IntegerKey minimumUnalignedEndReadCount = Keys.newIntegerKey(this, "minimum-unaligned-end-read-count")
			.describedAs("Minimum number of unaligned ends needed ")
			.labelled("Minimum unaligned end read count")
			.inGroup(limitsGroup)
			.minMax(1, Integer.MAX_VALUE).defaultsTo(1)
			.done();

	/**
	 * Bounded by 0.0 and 1.0 with a default of 0.001. The flag after the upper bound is false
	 * here, while it is true for maximumPValue.
	 */
	public final DoubleKey assumedErrorRate = Keys.newDoubleKey(this, "assumed-error-rate")
			.labelled("Assumed error rate").minMax(0.0, true, 1.0, false)
			.inGroup(limitsGroup).defaultsTo(0.001)
			.done();

	/**
	 * Range 0 to 15 with a default of 10. The upper bound comes from the shared constant that also
	 * floors the unaligned sequence length.
	 */
	public final IntegerKey maximumDistanceToExonBoundary = Keys.newIntegerKey(this, "maximum-distance-to-exon-boundary")
			.labelled("Maximum distance to known exon boundary")
			.describedAs("Reads with unaligned ends must map within this distance of a known exon boundary, "
					+"and unaligned ends must map within this distance of another known exon boundary, "
					+"to be recorded as supporting a fusion event.")
			.inGroup(limitsGroup).minMax(0, MAXIMUM_DISTANCE_TO_EXON_BOUNDARY_MAXIMUM)
			.defaultsTo(MAXIMUM_DISTANCE_TO_EXON_BOUNDARY_DEFAULT)
			.done();

	/**
	 * The upper bound is passed as null, so only the minimum of 0 is set. The default is 1000.
	 */
	public final IntegerKey maximumBrokenPairEndToFusionDistance = Keys.newIntegerKey(this, "maximum-broken-pair-end-to-fusion-distance")
			.labelled("Maximum distance for broken pair fusions")
			.describedAs("The maximum mrna-distance from a broken pair end to a fusion for the read to "
					+ "contribute to fusion spanning reads. This should be set to the maximum paired end distance "
					+ "used in the Illumina import.")
			.inGroup(limitsGroup)
			.minMax(0, null).defaultsTo(MAXIMUM_BROKEN_PAIR_END_TO_FUSION_DISTANCE_DEFAULT)
			.done();

	public final BooleanKey ignoreOverlapping = Keys.newBooleanKey(this, "ignore-overlapping-opposite-strands")
			.describedAs("When checked, the tool will ignore fusions of overlapping genes on opposite strands.")
			.labelled("Ignore fusions of overlapping genes on opposite strands")
			.inGroup(limitsGroup)
			.defaultsTo(true)
			.done();

 	public final BooleanKey detectExonSkippings = Keys.newBooleanKey(this, "detect-exon-skippings")
			.describedAs("When checked, the tool will detect exon skippings (same-gene fusions).")
			.labelled("Detect exon skippings")
			.inGroup(limitsGroup)
			.defaultsTo(true)
			.done();

 	/**
 	 * The description reads the short description of maximumDistanceToExonBoundary, so that field
 	 * must be declared above this one. Instance fields are initialized in textual order, so
 	 * reading a later field here would hit null and throw a NullPointerException.
 	 */
 	public final BooleanKey detectExoticFusions = Keys.newBooleanKey(this, "detect-with-novel-exon-boundaries")
			.describedAs("When enabled, fusions and exon skippings with breakpoints beyond the distance set for \""
								 + maximumDistanceToExonBoundary.getShortDescription()
								 + "\" are additionally reported.")
			.labelled("Detect with novel exon boundaries")
			.inGroup(limitsGroup)
			.defaultsTo(true)
			.done();

    /**
     * Reads detectExoticFusions while being built, so it must stay declared after that key. The
     * key checker below also enables this option only while detectExoticFusions is true.
     */
    public final BooleanKey novelExonBoundariesInBothGenes = Keys.newBooleanKey(this, "allow-novel-exon-boundaries-both-genes")
			.describedAs("When enabled, allow fusions with novel exon boundaries in both genes, else only allow one of the breakpoints "
								 + "to be novel. This option is only relevant when \"" + detectExoticFusions.getShortDescription() + "\" is enabled.")
			.labelled("Allow fusions with novel exon boundaries in both genes")
            .inGroup(limitsGroup)
			.defaultsTo(false)
			.done();

 	/**
 	 * Unlike its neighbours in limitsGroup, this switch sits on the refine page.
 	 */
 	public final BooleanKey skipNonsignificant = Keys.newBooleanKey(this, "skip-nonsignificant-breakpoints-report")
			.labelled("Skip nonsignificant breakpoints (report)")
			.describedAs("When enabled, skip listing nonsignificant breakpoints in report.")
			.defaultsTo(true).inGroup(refineGroup).done();

	/**
	 * Defaults to false, so all reads are used unless this is turned on.
	 */
	public final BooleanKey fusionPrimerReads = Keys.newBooleanKey(this, "fusion-primer-reads")
			.describedAs("Limit the set of reads used for fusion detection and refinement to "
			+"those matching a fusion primer. Reads can be annoted as matching a fusion primer "
			+"using the tool Extract Reads Matching Primer.")
			.labelled("Only use fusion primer reads")
			.inGroup(limitsGroup)
			.defaultsTo(false)
			.done();

 	/**
 	 * At least 1, with a default of 2 taken from MINIMUM_SUPPORTING_READS_COUNT.
 	 */
 	public final IntegerKey minimumSupportingReads = Keys.newIntegerKey(this, "minimum-number-of-supporting-reads")
			.labelled("Minimum number of supporting reads")
			.describedAs("The minimum number of reads that should support a fusion. "
					+"Fusions with fewer supporting reads will get a corresponding filter annotation.")
			.minMax(1, Integer.MAX_VALUE)
			.defaultsTo(MINIMUM_SUPPORTING_READS_COUNT)
			.inGroup(refineGroup).done();

	/**
	 * Both bound flags are true, and the default is 0.005.
	 */
	public final DoubleKey maximumPValue = Keys.newDoubleKey(this, "maximum-p-value")
			.labelled("Maximum p-value").describedAs("Fusions with p-value higher than this threshold will get a corresponding filter annotation.")
			.minMax(0.0, true, 1.0, true).defaultsTo(0.005)
			.inGroup(refineGroup).done();

	/**
	 * No minMax is set, so any double is accepted. The default is 2.5.
	 */
	public final DoubleKey minimumZScore = Keys.newDoubleKey(this, "minimum-z-score")
			.labelled("Minimum Z-score")
			.describedAs("Fusions with Z-score lower than this threshold will get a corresponding filter annotation.")
			.defaultsTo(2.5)
			.inGroup(refineGroup).done();
	
	/**
	 * At least 1, with a default of 10 from DISTANCE_FROM_BREAKPOINT.
	 */
	public final IntegerKey breakpointDistance = Keys.newIntegerKey(this, "breakpoint-distance")
			.labelled("Breakpoint distance")
			.describedAs("The minimum distance from one end of a read to the breakpoint, i.e. the minimum number of nucleotides that a read must cover "
					+"on each side of the breakpoint, for it to be counted as a fusion supporting read.")
			.minMax(1, Integer.MAX_VALUE)
			.defaultsTo(DISTANCE_FROM_BREAKPOINT)
			.inGroup(refineGroup).done();

	/**
	 * Placed in the shared OUTPUT_OPTIONS group rather than one of this class's own page groups.
	 */
	public final BooleanKey createReport = Keys.newBooleanKey(this, "report")
			.labelled("Create report")
			.describedAs("Create a report")
			.defaultsTo(true)
			.inGroup(ParameterGroup.OUTPUT_OPTIONS).done();



	public static final int MIN_MISMATCH_COST = 1;
	public static final int MAX_MISMATCH_COST = 3;
	public static final int DEFAULT_MISMATCH_COST = 2;
	/**
	 * The key name is camel case, and withOptionKey adds a hyphenated option name. Earlier keys
	 * use hyphenated names directly. The range is 1 to 3 with a default of 2.
	 */
	public final IntegerKey mismatchCost = Keys.newIntegerKey(this, "mismatchCost")
			.withOptionKey("mismatch-cost")
			.labelled("Mismatch cost")
			.describedAs("Cost of creating a mismatch (1, 2, or 3)")
			.minMax(MIN_MISMATCH_COST, MAX_MISMATCH_COST)
			.defaultsTo(DEFAULT_MISMATCH_COST)
			.inGroup(mappingSettingsGroup).done();

	public static final int MIN_INSERTION_COST = 1;
	public static final int MAX_INSERTION_COST = 3;
	public static final int DEFAULT_INSERTION_COST = 3;
	/**
	 * The default of 3 equals MAX_INSERTION_COST, so it is already the highest allowed value.
	 */
	public final IntegerKey insertionCost = Keys.newIntegerKey(this, "insertionCost")
			.withOptionKey("insertion-cost")
			.labelled("Insertion cost")
			.describedAs("Cost of creating an insertion (1, 2, or 3)")
			.minMax(MIN_INSERTION_COST, MAX_INSERTION_COST)
			.defaultsTo(DEFAULT_INSERTION_COST)
			.inGroup(mappingSettingsGroup).done();

	public static final int MIN_DELETION_COST = 1;
	public static final int MAX_DELETION_COST = 3;
	public static final int DEFAULT_DELETION_COST = 3;
	/**
	 * As with insertion, the default of 3 is the maximum of the 1 to 3 range.
	 */
	public final IntegerKey deletionCost = Keys.newIntegerKey(this, "deletionCost")
			.withOptionKey("deletion-cost")
			.labelled("Deletion cost")
			.describedAs("Cost of creating a deletion (1, 2, or 3)")
			.minMax(MIN_DELETION_COST, MAX_DELETION_COST)
			.defaultsTo(DEFAULT_DELETION_COST)
			.inGroup(mappingSettingsGroup).done();

	public static final double DEFAULT_LENGTH_FRACTION = 0.8;
	/**
	 * Defaults to 0.8. The lower flag is false and the upper flag is true, the reverse of
	 * assumedErrorRate.
	 */
	public final DoubleKey lengthFraction = Keys.newDoubleKey(this, "lengthFraction")
			.withOptionKey("length-fraction")
			.labelled("Length fraction")
			.describedAs("Minimum length fraction of a read that must match the reference sequence")
			.minMax(0.0, false, 1.0, true)
			.inGroup(mappingSettingsGroup).defaultsTo(DEFAULT_LENGTH_FRACTION).done();

	public static final double DEFAULT_SIMILARITY_FRACTION = 0.8;
	/**
	 * Same bounds and flags as lengthFraction, with a default of 0.8.
	 */
	public final DoubleKey similarityFraction = Keys.newDoubleKey(this, "similarityFraction")
			.withOptionKey("similarity-fraction")
			.labelled("Similarity fraction")
			.describedAs("Minimum fraction of similarity between read and reference sequence")
			.minMax(0.0, false, 1.0, true).defaultsTo(DEFAULT_SIMILARITY_FRACTION)
			.inGroup(mappingSettingsGroup).done();

	public static final boolean DEFAULT_AUTO_DETECT_PAIRED_DISTANCES = true;

	public static final boolean DEFAULT_GLOBAL_ALIGNMENT = false;
	/**
	 * Defaults to false and is copied to the mapping interpreter along with the cost and fraction
	 * keys.
	 */
	public final BooleanKey globalAlignment = Keys.newBooleanKey(this, "globalAlignment")
			.withOptionKey("global-alignment")
			.labelled("Global alignment")
			.describedAs("When selected, end gaps are treated as mismatches. Otherwise, end gaps have no cost.")
			.defaultsTo(DEFAULT_GLOBAL_ALIGNMENT)
			.inGroup(mappingSettingsGroup).done();

	/**
	 * No user key exists for this value. setRnaSeqInterpreterKeys always writes 30 into
	 * maxAlignments.
	 */
	public static final int MAX_MAX_ALIGNMENTS = 30;

	/**
	 * Built by a shared helper bound to this interpreter, and registered in the container like the
	 * other keys.
	 */
	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);



	/**
	 * super(parameters) runs before the field initializers, so every key above exists by the time
	 * the container is built in the body.
	 */
	public DetectAndRefineFusionGenesParameters(AlgoParameters parameters) {
		super(parameters);
		// The array order differs from the declaration order. Any key added as a field must also
		// be added here to be reset and listed through the container.
		keys = new KeyContainer(
				new Key<?>[] {
						readsTrackKey,
						referenceKey,
						mrnaTrack,
						geneTrack,
						cdsTrack,
						primerTrack,
						maximumNumberOfFusions,
						minimumUnalignedEndReadCount,
						minimumUnalignedSequenceLength,
						maximumDistanceToExonBoundary,
						maximumBrokenPairEndToFusionDistance,
						assumedErrorRate,
						promiscuityThreshold,
						ignoreOverlapping,
						detectExonSkippings,
						detectExoticFusions,
						novelExonBoundariesInBothGenes,
						fusionPrimerReads,
						minimumSupportingReads,
						maximumPValue,
						minimumZScore,
						breakpointDistance,
						skipNonsignificant,
						// mapping
						mismatchCost,
						insertionCost,
						deletionCost,
						lengthFraction,
						similarityFraction,
						globalAlignment,
						createReport,
						threadCount
				}
		);
	}


	@Override
	public void setToDefault() {
		// Resets only the keys held in the container.
		keys.setToDefault();
	}

	public String getClassKey() {
		// A fixed string returned for every instance.
		return "detect_and_refine_fusion_genes_parameters";
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		// Returns the key objects themselves, while getKeys below returns only their names as a
		// set.
		return keys.getKeys();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	/**
	 * Each of these getters returns the key's current value at call time.
	 */
	public int getBreakpointDistance() {
		return breakpointDistance.get();
	}
	
	public int getMinimumSupportingReads() {
		return minimumSupportingReads.get();
	}

	public double getMaximumPValue() {
		return maximumPValue.get();
	}

	public double getMinimumZScore() {
		return minimumZScore.get();
	}


	/**
	 * Each value is read once and put into the target, so later edits to these keys are not seen
	 * by mappingParameters unless this is called again. maxAlignments is set to MAX_MAX_ALIGNMENTS
	 * no matter what the user entered.
	 */
	public void setRnaSeqInterpreterKeys(RnaSeqInterpreter mappingParameters) {
		mappingParameters.mismatchCost.put(mismatchCost.get());
		mappingParameters.insertionCost.put(insertionCost.get());
		mappingParameters.deletionCost.put(deletionCost.get());
		mappingParameters.lengthFraction.put(lengthFraction.get());
		mappingParameters.similarityFraction.put(similarityFraction.get());
		mappingParameters.globalAlignment.put(globalAlignment.get());
		mappingParameters.maxAlignments.put(MAX_MAX_ALIGNMENTS);
	}


	@Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {

		// The checker is built over the same AlgoParameters that back this interpreter's keys.
		return new CachingKeyChecker(super.getAlgoParameters()) {
			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
				// Only novelExonBoundariesInBothGenes depends on another key. It is enabled
				// exactly when detectExoticFusions currently reads true. For example, turning
				// novel boundary detection off disables the both-genes option, and every other key
				// stays enabled.
				if (key.equals(novelExonBoundariesInBothGenes)) {
					return detectExoticFusions.get();
				} else {
					return true;
				}
			}

			@Override
			public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
				// The keys and input passed in are ignored, and the outer class's validate runs
				// over the whole parameter set. It uses the handler, the applicationContext
				// captured when the checker was created, and the activity.
				DetectAndRefineFusionGenesParameters.this.validate(handler, applicationContext, activity);
			}
		};
	}


}
