/*
 * Declares the parameter set of a combined variant caller as typed keys, each built fluently with
 * a default, option name, label, optional range and UI group, and gathers them in one
 * KeyContainer. That container backs key listing, resetting to defaults and history recording. A
 * name-ordered map of conditions ties dependent keys to the switch that governs them, so
 * enrichHistoryEntry records only the detail keys whose switch is active, while the key checker's
 * isEnabled applies the same dependencies to enable or disable keys. The checker's validate also
 * checks each masking track's genome against the first input read mapping, and validateInner
 * requires at least one output.
 */
package com.zalvevio.api.genomics.base.algo.combinedvariantcaller;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.VariationDetectionBaseParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Abstract; subclasses pass in the AlgoParameters and may override getMinFrequencyDefault. All key
 * fields are initialized in declaration order after the super call and before the constructor
 * body, so the constructor can already use them.
 */
public abstract class CombinedVariantParameters extends AlgoParametersInterpreter implements
	VariationDetectionBaseParameters {

    /** Top group "filters1" */
    private final ParameterGroup filtersTopGroup1 = ParameterGroup.topLevel( "filters1", "General filters" );

    /** Top group "filters2" */
    private final ParameterGroup filtersTopGroup2 = ParameterGroup.topLevel( "filters2", "Noise filters" );

    /** Read filters */
    private final ParameterGroup readFiltersGroup = ParameterGroup.childOf( filtersTopGroup1, "Read filters" );

    /** Limits */
    private final ParameterGroup limitsGroup = ParameterGroup.childOf( filtersTopGroup1, "Coverage and count filters");

    /** Reference masking */
    private final ParameterGroup referenceMaskingGroup = ParameterGroup.childOf( filtersTopGroup1, "Reference masking" );

    /**
     * Subgroups of the noise-filter top group; keys below join them through inGroup, so each group
     * field must be declared above any key that uses it, because field initializers run in textual
     * order.
     */
    private final ParameterGroup techologyFiltersGroup = ParameterGroup.childOf( filtersTopGroup2, "Technology specific filters" );
    private final ParameterGroup distributionFiltersGroup = ParameterGroup.childOf( filtersTopGroup2, "Direction and position filters" );
    private final ParameterGroup qualityGroup = ParameterGroup.childOf( filtersTopGroup2, "Quality filters" );

    /**
     * Values of ignoreNonSpecificMatches; only REGION enables minimumIgnoreReadLength, both in the
     * key checker and in the history record.
     */
    public static enum IgnoreNonSpecificType {
	READ("Reads"),
	REGION("Regions"),
	NONE("No");

	// Constructs an IgnoreNonSpecifiType with the printable text string
	private IgnoreNonSpecificType(String name){
	    this.name = name;
	}

	// Contains the string that should be printed
	private String name;

	/**
	 * Returns the display text rather than the constant name, so REGION shows as "Regions".
	 */
	@Override
	public String toString(){return name;}
    }

    /**
     * Decides per key whether its value goes into a history entry; include is evaluated when
     * enrichHistoryEntry runs, so it sees the current value of the controlling key.
     */
    private interface HistoryConditional{
	public boolean include();
    }

    /**
     * Hidden switch with an empty description; keys in HIDDEN stay enabled in the checker but are
     * never written to history.
     */
    public final BooleanKey optimizeWrites =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "optimizeWrites" ).defaultsTo( false ) )
	     .withOptionKey( "optimize-writes" )
	     .labelled( "Optimize Writes" )
	     .describedAs( "" )
	     .inGroup( ParameterGroup.HIDDEN )
	     .done();

    public final BooleanKey ignoreBrokenPairs =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "ignoreBrokenPairs" ).defaultsTo( true ) )
	     .withOptionKey( "ignore-broken-pairs" )
	     .labelled( "Ignore broken pairs" )
	     .describedAs( "When ticked, broken pair reads will be ignored." )
	     .inGroup( readFiltersGroup )
	     .done();

    /**
     * Defaults to READ; choosing REGION is the only setting that enables minimumIgnoreReadLength
     * and brings it into the history entry.
     */
    public final EnumKey <IgnoreNonSpecificType> ignoreNonSpecificMatches =((EnumKeyBuilder)
	     ((EnumKeyBuilder) Keys.newEnumKey( this, "ignoreNonSpecificMatches", IgnoreNonSpecificType.class )
		     .defaultsTo( IgnoreNonSpecificType.READ ) )
		 .withOptionKey( "ignore-nonspecific-matches" )
		 .labelled( "Ignore non-specific matches" )
		 .describedAs( "When ticked, reads that match in several places will be ignored." )
		 .inGroup( readFiltersGroup ) )
	     .done();

    /**
     * Mandatory with a minimum of 1, yet it only matters when ignoreNonSpecificMatches is REGION;
     * otherwise the checker disables it and the history leaves it out.
     */
    public final IntegerKey minimumIgnoreReadLength =((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "minimumIgnoreReadLength").defaultsTo( 20 ))
	     .minMax( 1, null)
	     .labelled( "Minimum read length")
	     .withOptionKey( "min-ignore-read-length")
	     .describedAs( "When ignoring regions with non-specific matches, " +
		     "this is the minimum read length needed to ignore the region." )
	     .mandatory()
	     .inGroup( readFiltersGroup )
	     .done();

    /** Minimum coverage */
    public final IntegerKey minimumCoverage =((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "minimumCoverage" ).defaultsTo( 10 ))
	     .minMax( 1, null)
	     .labelled( "Minimum coverage")
	     .withOptionKey( "min-coverage")
	     .describedAs( "Variants covered by less than this number of reads will not be called.")
	     .mandatory()
	     .inGroup( limitsGroup )
	     .done();

    /** Minimum count */
    public final IntegerKey minimumCount =((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "minimumCount" ).defaultsTo( 2 ))
	     .minMax( 1, null)
	     .labelled( "Minimum count")
	     .withOptionKey( "min-count")
	     .describedAs( "Variants observed in less than this number of reads will not be called.")
	     .mandatory()
	     .inGroup( limitsGroup )
	     .done();

    /** Minimum frequency */
    protected double getMinFrequencyDefault(){
	// Percentage used as the default of minimumFrequency and read while this class's fields are
	// initialized, so an override runs before the subclass's own fields are set and must not
	// depend on them.
	return 20;
    }
    /**
     * Percentage scale from 0 to 100, unlike pyroFilterMaximumFrequency, which is a fraction
     * between 0 and 1.
     */
    public final DoubleKey minimumFrequency =((DoubleKeyBuilder)
		 Keys.newDoubleKey( this, "minimumFrequency" ).defaultsTo( getMinFrequencyDefault() ))
	     .minMax( 0d, true, 100D, true)
	     .labelled( "Minimum frequency (%)")
	     .withOptionKey( "min-frequency")
	     .describedAs( "Variants observed at less than this frequency will not be called.")
	     .mandatory()
	     .inGroup( limitsGroup )
	     .done();

    /** Maximum coverage */
    public final IntegerKey maximumCoverage =((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "maximumCoverage" ).defaultsTo( 100000 ))
	     .minMax( 1, null)
	     .labelled( "Ignore positions with coverage above")
	     .withOptionKey( "max-coverage")
	     .describedAs( "Variants covered by more than this number of reads will not be called.")
	     .mandatory()
	     .inGroup( referenceMaskingGroup )
	     .done();

    /** Masking track */
    @SuppressWarnings("unchecked")
    public final ClcObjectKey maskingTrack =((ClcObjectKeyBuilder)
		 Keys.newClcObjectKey( this, "maskingTrack" )
		 .withOptionKey( "masking-track" )
		 .labelled( "Restrict calling to target regions" )
		 .describedAs( "Variant detection will only be performed in the specified regions." )
		 .allowedTypesDescription( "annotation track" )
		 .allowedTypes( FeatureTrack.class )
		 .allowAddWhen( SelectionAddConstraint.SAME_GENOME ).withMultiplicity( 0, Integer.MAX_VALUE )
		 .optional() )
	     .inGroup( referenceMaskingGroup )
	     .done();

    /**
     * Off by default; while off, pyroFilterLength and pyroFilterMaximumFrequency are disabled and
     * omitted from history.
     */
    public final BooleanKey usePyroFilter =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "usePyroFilter" ).defaultsTo( false ) )
	     .withOptionKey( "use-pyro-filter" )
	     .labelled( "Remove pyro-error variants" )
	     .describedAs( "When ticked, variants that fulfill the pyro-error requirements specified below will be removed." )
	     .inGroup( techologyFiltersGroup )
	     .done();

    public final IntegerKey pyroFilterLength =((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "pyroFilterLength" ).defaultsTo( 3 ))
	     .withOptionKey( "pyro-filter-length" )
	     .labelled( "In homopolymer regions with minimum length" )
	     .describedAs( "Only variants in homopolymer regions of minimum this length will be removed." )
	     .inGroup( techologyFiltersGroup )
	     .done();

    /**
     * A fraction with default 0.8, not a percentage; no minMax is set on this builder, so the 0.0
     * to 1.0 range appears only in the description text.
     */
    public final DoubleKey pyroFilterMaximumFrequency =((DoubleKeyBuilder)
		 Keys.newDoubleKey( this, "pyroFilterMaximumFrequency" ).defaultsTo( 0.8d ) )
	     .withOptionKey( "pyro-filter-maximum-frequency" )
	     .labelled( "With fraction below" )
	     .describedAs( "Only variants with fraction below this value will be removed. " +
			 "(among reference and homopolymeric reads only) " +
			 "Accepts values betwen 0.0 and 1.0." )
	     .inGroup( techologyFiltersGroup )
	     .done();

    /**
     * Hidden together with homoFilterLength, so neither appears in a visible group or in history
     * even though this filter defaults to on.
     */
    public final BooleanKey useHomoFilter =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "useHomoFilter" ).defaultsTo( true ) )
	     .withOptionKey( "use-homo-filter" )
	     .labelled( "Mark as homopolymer error" )
	     .describedAs( "" )
	     .inGroup( ParameterGroup.HIDDEN )
	     .done();

    public final IntegerKey homoFilterLength =((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "homoFilterLength" ).defaultsTo( 3 ))
	     .withOptionKey( "homo-filter-length" )
	     .labelled( "Minimum length" )
	     .describedAs( "The homopolymer length where errors may occur." )
	     .inGroup( ParameterGroup.HIDDEN )
	     .done();

    /**
     * While off, directionFrequency is disabled in the checker and left out of history.
     */
    public final BooleanKey useDirectionFilter =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "useDirectionFilter" ).defaultsTo( false ))
	     .withOptionKey( "use-direction-filter" )
	     .labelled( "Read direction filter" )
	     .describedAs( "When ticked, variants that do not meet the read direction requirements specified below will be removed." )
	     .inGroup( distributionFiltersGroup )
	     .done();

    /**
     * Capped at 50 percent, lower than the 100 percent ceiling of minimumFrequency.
     */
    public final DoubleKey directionFrequency =((DoubleKeyBuilder)
		 Keys.newDoubleKey( this, "directionFrequency" ).defaultsTo( 5d ))
	     .minMax( 0d, true, 50d, true)
	     .withOptionKey( "direction-frequency" )
	     .labelled( "Direction frequency (%)" )
	     .describedAs( "Variants that are present in less than this percentage of reads " +
			 "in either direction will be removed." )
	     .inGroup( distributionFiltersGroup )
	     .done();

    public final BooleanKey useReadPositionFilter =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "useReadPositionFilter" ).defaultsTo( false ))
	     .withOptionKey( "use-read-position-filter" )
	     .labelled( "Read position filter" )
	     .describedAs( "When ticked, variants that do not meet the read position requirements " +
			 "specified below will be removed." )
	     .inGroup( distributionFiltersGroup )
	     .done();

    /**
     * Enabled, and recorded in history, only when useReadPositionFilter is on.
     */
    public final DoubleKey readPositionSignificance =((DoubleKeyBuilder)
		 Keys.newDoubleKey( this, "readPositionSignificance" ).defaultsTo( 1d ))
	     .withOptionKey( "read-position-significance" )
	     .labelled( "Significance (%)" )
	     .describedAs( "Variants that have a read position distribution that is statistically " +
			 "significantly different from the expected with a test at this level will be removed." )
	     .minMax( 0d, false, 100d, false)
	     .inGroup( distributionFiltersGroup )
	     .done();

    /**
     * Unlike the other direction and position switches this one defaults to on, so
     * relativeReadDirectionSignificance is recorded unless the user turns the filter off.
     */
    public final BooleanKey useRelativeReadDirectionFilter =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "useRelativeReadDirectionFilter" ).defaultsTo( true ))
	     .withOptionKey( "use-relative-read-direction-filter" )
	     .labelled( "Relative read direction filter" )
	     .describedAs( "When ticked, variants that do not meet the read direction requirements " +
			 "specified below will be removed." )
	     .inGroup( distributionFiltersGroup )
	     .done();

    public final DoubleKey relativeReadDirectionSignificance =((DoubleKeyBuilder)
		 Keys.newDoubleKey( this, "relativeReadDirectionSignificance" ).defaultsTo( 1d ))
	     .withOptionKey( "relative-read-direction-significance" )
	     .labelled( "Significance (%)" )
	     .describedAs( "Variants that have a read direction distribution that is statistically " +
			 "significantly different from the expected with a test at this level will be removed." )
	     .minMax( 0d, false, 100d, false)
	     .inGroup( distributionFiltersGroup )
	     .done();

    /**
     * Governs qualityRadius, qualityMinCentral and qualityMinRegion in both the key checker and
     * the history record.
     */
    public final BooleanKey useQualityFilter =((BooleanKeyBuilder)
		 Keys.newBooleanKey( this, "useQualityFilter" ).defaultsTo( false ))
	     .withOptionKey( "use-quality-filter" )
	     .labelled( "Base quality filter" )
	     .describedAs( "When ticked, reads with bases that do not " +
			 "meet the quality requirements specified below will be ignored." )
	     .inGroup( qualityGroup )
	     .done();

    /** The quality radius */
    public final IntegerKey qualityRadius =((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "qualityRadius" ).defaultsTo( 5 ))
	     .minMax( 1, null)
	     .labelled( "Neighborhood radius" )
	     .withOptionKey( "neighborhood-radius" )
	     .describedAs( "Region size for quality filter defined as the distance to both sides of the central nucleotide" )
	     .inGroup( qualityGroup )
	     .done();

    /** The quality set points */
    public final ByteKey qualityMinCentral =((ByteKeyBuilder)
		 Keys.newByteKey( this, "qualityMinCentral" ).defaultsTo( (byte) 20 ))
	     .minMax( (byte) 0, (byte) 64)
	     .labelled( "Minimum central quality")
	     .withOptionKey( "min-central-quality")
	     .describedAs( "Minimum quality score for central nucleotide")
	     .inGroup( qualityGroup )
	     .done();

    /**
     * Shares the 0 to 64 byte range of qualityMinCentral; its default of 15 sits below the central
     * default of 20.
     */
    public final ByteKey qualityMinRegion =((ByteKeyBuilder)
		 Keys.newByteKey( this, "qualityMinRegion" ).defaultsTo( (byte) 15 ))
	     .minMax( (byte) 0, (byte) 64)
	     .labelled( "Minimum neighborhood quality")
	     .withOptionKey( "min-neighborhood-quality")
	     .describedAs( "Minimum average quality score for the region around the central nucleotide")
	     .inGroup( qualityGroup )
	     .done();

    /**
     * Hidden, with no default or label set here; other code reaches it through getGeneticCodeKey.
     */
    public final GeneticCodeKey geneticCode = ((GeneticCodeKeyBuilder)
		 Keys.newGeneticCodeKey( this, "geneticCode" )
		 .withOptionKey( "genetic-code" )
		 .describedAs( "Genetic code used for annotating variants with amino acid changes" )
		 .inGroup( ParameterGroup.HIDDEN ) )
		 .done();

    /**
     * Hidden offset limited to 0 to 1000 with default 50, applied to the regions selected through
     * maskingTrack.
     */
    public final IntegerKey maskingRegionExtensionOffset = ((IntegerKeyBuilder)
		 Keys.newIntegerKey( this, "maskingRegionExtensionOffset" ).defaultsTo( 50 ) )
	     .minMax( 0, 1000 )
	     .labelled( "Masking region extension offset" )
	     .withOptionKey( "masking-region-extension-offset" )
	     .describedAs( "Extension of the regions in which we call variants when we use" +
			 " a target track for masking. This ensures that we do not 'cut off' larger" +
			 " events that lie right at the boundary." )
	     .inGroup( ParameterGroup.HIDDEN )
	     .done();

	/**
	 * Both output switches sit in OUTPUT_OPTIONS; validateInner rejects the combination in which
	 * both are off.
	 */
	public final BooleanKey createTrack =((BooleanKeyBuilder)
			 Keys.newBooleanKey( this, "createTrack" ).defaultsTo( true ) )
		     .withOptionKey( "create-track" )
		     .labelled( "Create track" )
		     .describedAs( "Create a track of variants, useful for further analysis" )
		     .inGroup( ParameterGroup.OUTPUT_OPTIONS )
		     .done();

	/**
	 * Off by default, so the default setup yields only a track and still passes validateInner.
	 */
	public final BooleanKey createTable =((BooleanKeyBuilder)
			 Keys.newBooleanKey( this, "createTable" ).defaultsTo( false ) )
		     .withOptionKey( "create-table" )
		     .labelled( "Create annotated table" )
		     .describedAs( "Create table with annotated variants" )
		     .inGroup( ParameterGroup.OUTPUT_OPTIONS )
		     .done();

    /**
     * Every key the class lists, resets or records must appear here: getKeyObjects, getKeys,
     * setToDefault and enrichHistoryEntry all work from this container, so a key field left out is
     * invisible to each of them.
     */
    protected KeyContainer keys = new KeyContainer(
	    maximumCoverage,
	    maskingTrack,
	    ignoreBrokenPairs,
	    ignoreNonSpecificMatches,
	    minimumIgnoreReadLength,
	    minimumCoverage,
	    minimumCount,
	    minimumFrequency,
	    useQualityFilter,
	    qualityRadius,
	    qualityMinCentral,
	    qualityMinRegion,
	    useDirectionFilter,
	    directionFrequency,
	    useRelativeReadDirectionFilter,
	    relativeReadDirectionSignificance,
	    useReadPositionFilter,
	    readPositionSignificance,
	    usePyroFilter,
	    pyroFilterLength,
	    pyroFilterMaximumFrequency,
	    optimizeWrites,
	    useHomoFilter,
	    homoFilterLength,
	    geneticCode,
	    maskingRegionExtensionOffset,
	    createTrack,
	    createTable
    );

    /**
     * Registers history conditions for dependent keys; they mirror the rules in the key checker's
     * isEnabled, and the two places must be changed together.
     */
    public CombinedVariantParameters(AlgoParameters parameters) {
		super(parameters);

		// Depends on an enum value rather than a boolean switch, so it needs its own anonymous
		// class instead of SimpleHistoryConditional.
		conditionalMap.put(minimumIgnoreReadLength, new HistoryConditional() {
			@Override
			public boolean include() {
				return (ignoreNonSpecificMatches.get() == IgnoreNonSpecificType.REGION);
			}
		});

		// Each detail key is recorded only while its own switch is on; with usePyroFilter false,
		// for example, both pyro keys are skipped.
		conditionalMap.put(qualityMinCentral, new SimpleHistoryConditional(useQualityFilter));
		conditionalMap.put(qualityMinRegion, new SimpleHistoryConditional(useQualityFilter));

		conditionalMap.put(directionFrequency, new SimpleHistoryConditional(useDirectionFilter));
		conditionalMap.put(readPositionSignificance, new SimpleHistoryConditional(useReadPositionFilter));
		conditionalMap.put(relativeReadDirectionSignificance, new SimpleHistoryConditional(useRelativeReadDirectionFilter));

		conditionalMap.put(pyroFilterLength, new SimpleHistoryConditional(usePyroFilter));
		conditionalMap.put(pyroFilterMaximumFrequency, new SimpleHistoryConditional(usePyroFilter));

		// Same test as SimpleHistoryConditional(useQualityFilter), written as an anonymous class.
		conditionalMap.put(qualityRadius, new HistoryConditional() {
			@Override
			public boolean include() {
				return useQualityFilter.get();
			}
		});

	}

    /**
     * Ordered by each key's name string rather than by object identity, so two keys with equal
     * names would share one entry. It is initialized with the other fields, before the constructor
     * body fills it.
     */
    private Map<Key<?>, HistoryConditional> conditionalMap = new TreeMap<Key<?>, HistoryConditional>(new Comparator<Key<?>>(){

	@Override
	public int compare(Key<?> key1, Key<?> key2) {
	    return key1.getKey().compareTo(key2.getKey());
	}
    });

    /**
     * Includes its key in history exactly when the given boolean switch is currently true.
     */
    private static class SimpleHistoryConditional implements HistoryConditional {
	private BooleanKey key;

	public SimpleHistoryConditional(BooleanKey key) {
	    this.key = key;
	}

	@Override
	public boolean include() {
	    return key.get();
	}
    }

    /**
     * Adds the masking tracks as referred objects, then a label and value entry for each key whose
     * condition holds and whose group is not under HIDDEN. For example, with useQualityFilter
     * false, useQualityFilter itself is recorded but qualityRadius, qualityMinCentral and
     * qualityMinRegion are skipped.
     */
    public void enrichHistoryEntry( HistoryEntry entry, ApplicationContext applicationContext ) {
		// The masking track is optional, so the object list may be absent; the lookup is repeated
		// to obtain the list itself.
		if ( maskingTrack.getClcObjects( applicationContext ) != null ) {
			List<ClcObject> objects =  maskingTrack.getClcObjects( applicationContext );
			// toArray with a presized array gives the ClcObject[] that addReferredObjects takes.
			entry.addReferredObjects( objects.toArray( new ClcObject[ objects.size() ] ) );
		}

		for ( Key<? extends Object> key : keys.getKeys() ) {

			// Keys without an entry in conditionalMap are always eligible; a present condition
			// that returns false skips the key.
			if (conditionalMap.get(key) != null && !conditionalMap.get(key).include()) {
				continue;
			}

			// Hidden keys such as optimizeWrites, useHomoFilter and geneticCode never reach the
			// history, whatever their condition says.
			if ( !key.getGroup().isDescendantOf( ParameterGroup.HIDDEN ) ) {
				// Pairs the key's short description with its user-facing value string.
				entry.addParameterEntry( key.getShortDescription(), key.getUserString() );
			}
		}
	}
    public Key<Boolean> getCreateTableKey() {
    	return createTable;
    }

    public Key<Boolean> getCreateTrackKey() {
    	return createTrack;
    }

    /**
     * Resets only the keys listed in the container.
     */
    public void setToDefault() {
		keys.setToDefault();
    }

    public GeneticCodeKey getGeneticCodeKey() {
    	return geneticCode;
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
	 * Posts one inconsistency naming both keys when createTrack and createTable are both false;
	 * every other combination passes.
	 */
	protected void validateInner( ParameterValidationHandler validatorHandler,
			ApplicationContext applicationContext,
			Activity activity ) throws InterruptedException {
		if(!createTrack.get()&&!createTable.get()){
			validatorHandler.postInconsistentParameters("At least track or annotated table must be selected", createTrack, createTable);
		}
	}

	@Override
	public KeyChecker createKeyChecker( final ApplicationContext applicationContext ) {
		// Caching checker bound to this instance's AlgoParameters; its methods read the outer key
		// fields through the enclosing instance.
		return new CachingKeyChecker( getAlgoParameters() ) {
			// Matches keys by identity against this instance's fields; any key not tested here,
			// including each governing switch, is enabled. The rules match the conditions in
			// conditionalMap.
			@Override
			public boolean isEnabled( Key<?> key,
					AlgoInputSelection input,
					Activity activity ) throws InterruptedException {
				// Enabled only for REGION; READ and NONE disable it.
				if ( key == minimumIgnoreReadLength ) {
					return ignoreNonSpecificMatches.get() == IgnoreNonSpecificType.REGION;
				}
				if ( key == pyroFilterLength ) {
					return usePyroFilter.get();
				}
				if ( key == pyroFilterMaximumFrequency ) {
					return usePyroFilter.get();
				}
				if ( key == directionFrequency ) {
					return useDirectionFilter.get();
				}
				if ( key == readPositionSignificance ) {
					return useReadPositionFilter.get();
				}
				if ( key == relativeReadDirectionSignificance ) {
					return useRelativeReadDirectionFilter.get();
				}
				if ( key == qualityRadius ) {
					return useQualityFilter.get();
				}
				if ( key == qualityMinCentral || key == qualityMinRegion ) {
					return useQualityFilter.get();
				}
				// Default for all remaining keys.
				return true;
			}

			// Runs the outer parameter validation first; then, only when maskingTrack is among the
			// keys being checked and the input is known, compares each selected mask with the
			// input's genome.
			@Override
			public void validate( Collection<? extends Key<?>> keys,
					AlgoInputSelection input,
					ParameterValidationHandler handler,
					Activity activity ) throws InterruptedException {
				CombinedVariantParameters.this.validate( handler, applicationContext, activity );
				if ( keys.contains( maskingTrack ) ) {
					// Without known input there is no mapping to compare against, so the genome
					// check is skipped.
					if ( input.isInputKnown() ) {
						List<ClcObject> masks = maskingTrack.getClcObjects( applicationContext );
						for( ClcObject maskobject : masks ) {
							// Null entries in the mask list are skipped.
							if ( maskobject != null ) {
								// The cast relies on allowedTypes limiting maskingTrack to
								// FeatureTrack objects.
								Track<?> mask = (Track<?>) maskobject;
								if ( mask != null ) {
									// Precondition: the first input object is a ReadMappingObject,
									// otherwise the cast fails; only this first input is compared,
									// even when several are selected.
									ReadMappingObject mapping = (ReadMappingObject) input.getAllInput()[ 0 ];
									// Builds a Genome from the mapping's sequence mapping so it
									// can be compared with the track's genome.
									Genome mappingGenome = Genome.fromReadMapping( mapping.asSequenceMapping() );
									if ( !mask.getGenome().isCompatible( mappingGenome ) ) {
										// One inconsistency is posted per incompatible mask, so
										// two mismatching tracks produce two messages.
										handler.postInconsistentParameters(
												StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES,
												maskingTrack );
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
