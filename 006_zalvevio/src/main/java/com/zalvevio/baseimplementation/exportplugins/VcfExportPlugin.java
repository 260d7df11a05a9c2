/*
 * Exports variant tracks, plus at most one CNV, fusion, inversion and long-indel feature track, to
 * VCF against a reference symbol track chosen in the parameters. getParameters builds the VCF
 * parameter object and keeps it in a field that doExport and the excluded-chromosome lookup later
 * read, so it must run before doExport. checkParametersAndInput and doExport both classify the
 * selected objects through VcfExportInputs. The check reports that class's problem strings, while
 * the export hands the sorted tracks to VcfWriter. The writer shares this plugin's log and warning
 * collections, which getLogs and getWarnings hand out as read-only copies.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoTools;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.baseimplementation.formats.vcf.VcfWriter;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Export plugin to VCF.
 *
 */
public class VcfExportPlugin extends ExportPlugin implements WarningAble
{

    public static final String CLASS_KEY = "vcf";
    public static final String PLUGIN_GROUP = "genomics";
    /**
     * Set by getParameters and read by doExport and getEnforceMinPloidyExcludedChromosomes, so
     * getParameters has to be called before either of them.
     */
    private VcfExportAlgoParameters vcfExportAlgoParameters;
    private static final String NAME = "VCF";
    /**
     * Reported through VcfExportInputs, prefixed with "VCF: ", when no input falls into any
     * accepted track category.
     */
    public static final String MISSING_VALID_TRACKS_MESSAGE = "Missing valid input track.";

    /**
     * Passed by reference to each VcfWriter; nothing in this class clears it, so entries from
     * successive exports accumulate in order.
     */
    private List<String> logEntries = new ArrayList<>();
    /**
     * A set, so a repeated warning text is kept once; it also receives the message of an
     * AlgoException caught in doExport.
     */
    private Set<String> logWarnings = new HashSet<>();
    
    @Override
    public double getVersion()
    {
        return 2.4;
    }

    @Override
    public String getClassKey()
    {
        return CLASS_KEY;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * Collects every problem rather than stopping at the first: an unresolvable reference track,
     * key-checker validations, and the classification problems from VcfExportInputs. Only a
     * parameters object of the wrong class throws.
     */
    @Override
    public void checkParametersAndInput( ClcObject[] input, ExportAlgoParameters parameters, Target<String> problems )
    {
        if (!(parameters instanceof VcfExportAlgoParameters))
        {
            throw new IllegalStateException( getName()+" export algo was provided with an invalid parameters object");
        }
        VcfExportAlgoParameters vcf = (VcfExportAlgoParameters) parameters;

        if (vcf.referenceTrack.getClcObject(getApplicationContext()) == null)
        {
            problems.put(String.format("%s: Selected reference sequence track is not valid. Please select another track.",getName()));
        }

        Collection<AlgoParameterValidationBean> validations = AlgoTools.getKeyCheckerValidations( vcf, Arrays.asList(input),
                getApplicationContext() );
        for (AlgoParameterValidationBean validation : validations)
        {
            // Because of the grouping, a Missing result on the output destination key and every
            // Warning, whatever its keys, are not reported; all other validation results become
            // problem strings.
            if (( validation.getKeyIDs().contains( vcf.outputDestination.getUniqueKey()) &&
                    validation.getValidationType()== ParameterValidationType.Missing) ||
                    validation.getValidationType() == ParameterValidationType.Warning)
                continue;

            problems.put( AlgoTools.getUserReadableValidationString( validation, vcf.getKeyObjects() ) );
        }

        // Re-resolves the reference track and classifies the inputs the same way doExport does, so
        // the problems found here match the sorting the export will use.
        SymbolTrack referenceSymbolTrack = (SymbolTrack) vcf.referenceTrack.getClcObject(getApplicationContext());
        VcfExportInputs inputs = new VcfExportInputs(referenceSymbolTrack, input);
        for( String problem : inputs.problems )
        {
            problems.put(problem);
        }
    }

    /**
     * Returns true only when the array is non-empty and every type is a VariantTrack, FeatureTrack
     * or SymbolTrack subtype; for example {VariantTrack, FeatureTrack} passes, while adding any
     * other class fails the whole array.
     */
    @Override
    public boolean canExport( Class<?>[] objectTypes )
    {
        if( Null.isEmpty( objectTypes ) )
            return false;

        // Only VariantTracks, FeatureTracks and SymbolTracks supported
        for( Class<?> type : objectTypes )
        {
            if( !VariantTrack.class.isAssignableFrom( type) && !FeatureTrack.class.isAssignableFrom( type) && !SymbolTrack.class.isAssignableFrom( type) )
                return false;
        }
        return true;
    }

    @Override
    public ChannelDescription<Tabular> canExport()
    {
        String name = "Variants, CNVs, fusions, and inversions";
        return new ChannelDescription<Tabular>(name, name, Tabular.class, "input-elements");
    }

    /**
     * Accepts a file by its .vcf extension or, failing that, when content sniffing identifies it
     * as VCF, so a VCF file with another extension still passes.
     */
    protected ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter( new String[] { "vcf" }, "VCF (.vcf)" )
        {
            @Override
            public boolean accept( File f )
            {
                boolean vcf = super.accept( f );
                return vcf || FileFormatSniffer.guessFileFormat( f ) == ImportExportFileFormat.vcf;
            }
        };
    }

    /**
     * Stores the created object as well as returning it, because doExport later reads its values
     * from the field rather than from its own arguments.
     */
    @Override
    public ExportAlgoParameters getParameters( AlgoParameters parameters )
    {
        VcfExportAlgoParameters ret = new VcfExportAlgoParameters( parameters, true );
        vcfExportAlgoParameters = ret;
        return ret;
    }

    @Override
    public boolean doExport( ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties,
            Activity act ) throws IOException, PersistenceException, ExportException
    {
        SymbolTrack referenceTrack = (SymbolTrack) vcfExportAlgoParameters.referenceTrack.getClcObject( 
                getApplicationContext() );

        // Classification problems are not consulted here; the tracks are used as VcfExportInputs
        // sorted them, and a category with zero or several tracks reaches the writer as null.
        VcfExportInputs inputs = new VcfExportInputs( referenceTrack, objects );

        // Built before the setter chain because it needs the chromosome derivation track resolved;
        // it is empty when ploidy enforcement is off.
        final Set<Chromosome> enforceMinPloidyExcludedChromosomes = getEnforceMinPloidyExcludedChromosomes();
        
        VcfExportAlgoParameters.VcfWriterParameters vcfWriterParameters = new VcfExportAlgoParameters.VcfWriterParameters(); // do not like these different parameter objects
        // Copies each algo parameter's current value into the writer's own parameter object
        // through chained setters.
        vcfWriterParameters.setEnforcePloidy(vcfExportAlgoParameters.enforcePloidyBoolean.get())
                .setEnforceMinPloidy(vcfExportAlgoParameters.enforceMinPloidyInteger.get())
                .setAlleleFractionThreshold(vcfExportAlgoParameters.enforceMinPloidyAllelefractionThreshold.get())
                .setRemoveAllelesBelowFractionThreshold( vcfExportAlgoParameters.removeAllelesBelowFractionThreshold.get() )
                .setEnforceMinPloidyExcludedChromosomes(enforceMinPloidyExcludedChromosomes)
                .setEnforceMaxPloidy( vcfExportAlgoParameters.enforceMaxPloidyInteger.get())
                .setComplexRepresent(vcfExportAlgoParameters.complexRepresent.get())
                .setExportNoCallRecords( vcfExportAlgoParameters.exportNoCallRecords.get())
                .setExportAnnotations( vcfExportAlgoParameters.exportAnnotations.get())
                .setMaxIndelLength( vcfExportAlgoParameters.maxIndelLength.get());
        
        try
        {
            // The writer receives the shared log and warning collections, so whatever it records
            // shows up in getLogs and getWarnings after the call.
            VcfWriter vcfWriter = new VcfWriter( vcfWriterParameters, act, logEntries, logWarnings );
            vcfWriter.write( inputs.variantTracks, inputs.fusionTrack, inputs.cnvTrack, inputs.inversionTrack, inputs.longIndelsTrack,
                    inputs.emptyFeatureTracks, referenceTrack, null, null, stream );
            return true;
        } catch( AlgoException e )
        {
            // An AlgoException becomes a warning and a false return instead of propagating; an
            // IOException or the other declared exceptions still reach the caller.
            logWarnings.add("Export failed - " + e.getMessage());
            act.setCurrentActivity("Algo exception");
            return false;
        }
    }

    @Override
    public Optional<String> getHelpID()
    {
        return Optional.of( "Export_in_VCF_format" );
    }

    /**
     * Turns chromosome names from the chromosome selection into Chromosome objects of the
     * derivation track's genome; a listed name that matches no chromosome there is dropped.
     * Example: selection [chrX, chrZ] over a genome with chr1 to chrX yields only chrX.
     */
    private Set<Chromosome> getEnforceMinPloidyExcludedChromosomes()
    {
        Set<Chromosome> enforceMinPloidyExcludedChromosomes = new HashSet<>();
        if (vcfExportAlgoParameters.enforcePloidyBoolean.get())
        {
            ClcObjectKey chromosomeDerivationKey = vcfExportAlgoParameters.chromosomeSelection.getChromosomeDerivationKey();
            final Track< ? > chromosomeDerivationTrack = (Track< ? >) chromosomeDerivationKey.getClcObject( getApplicationContext() );
            final List<String> excludedChromosomesByName = vcfExportAlgoParameters.chromosomeSelection.getAll();
            for( Chromosome chromosome : chromosomeDerivationTrack.getGenome().getChromosomes() )
            {
                if( excludedChromosomesByName.contains( chromosome.getName() ) )
                    enforceMinPloidyExcludedChromosomes.add( chromosome );
            }
        }
        
        return enforceMinPloidyExcludedChromosomes;
    }
    
    /**
     * The copy follows HashSet iteration order, not the order in which warnings were added.
     */
    @Override
    public List<String> getWarnings() 
    {
        // return a shallow copy, since the entries are immutable, but the list can be added to
        return Collections.unmodifiableList( new ArrayList<String>(logWarnings) );
    }
    
    /**
     * Unlike warnings, log entries keep their insertion order and any duplicates.
     */
    @Override
    public List<String> getLogs() 
    {
        // return a shallow copy, since the entries are immutable, but the list can be added to
        return Collections.unmodifiableList( new ArrayList<String>(logEntries) );
    }

    /**
     * Sorts the selected objects into the track roles VcfWriter takes and records, as
     * user-readable strings, every reason the selection cannot be exported rather than rejecting
     * it outright.
     */
    private static class VcfExportInputs
    {
        public final List<String> problems = new ArrayList<>();
        public final List<VariantTrack> variantTracks = new ArrayList<>();
        /**
         * Each single-track field is null when its category received zero tracks or more than one.
         */
        public final FeatureTrack cnvTrack;
        public final FeatureTrack fusionTrack;
        public final FeatureTrack inversionTrack;
        public final FeatureTrack longIndelsTrack;
        /**
         * Empty feature tracks are never sorted by feature type; they are kept apart and passed to
         * the writer as a list.
         */
        public final List<FeatureTrack> emptyFeatureTracks = new ArrayList<>();

        private static final String INCOMPATIBLE_GENOMES = "track differs in chromosome sets or lengths from reference sequence track. Please select a track with a compatible genome.";

        public VcfExportInputs(SymbolTrack referenceSymbolTrack, ClcObject [] inputs)
        {
            final List<FeatureTrack> cnvTracks = new ArrayList<>();
            final List<FeatureTrack> fusionTracks = new ArrayList<>();
            final List<FeatureTrack> inversionTracks = new ArrayList<>();
            final List<FeatureTrack> longIndelsTracks = new ArrayList<>();

            // Objects that are neither VariantTrack nor FeatureTrack, such as a SymbolTrack that
            // canExport admits, fall through both branches and are ignored.
            for (ClcObject inputObject : inputs)
            {
                if (inputObject instanceof VariantTrack)
                {
                    VariantTrack variantTrack = (VariantTrack) inputObject;
                    // An incompatible genome is reported, but the track is still added, so the
                    // lists stay complete even when problems exist.
                    if( !variantTrack.getGenome().isCompatible( referenceSymbolTrack.getGenome() ) )
                        problems.add( problem(variantTrack, INCOMPATIBLE_GENOMES ) );
                    variantTracks.add( variantTrack );
                }
                else if( inputObject instanceof FeatureTrack)
                {
                    FeatureTrack featureTrack = (FeatureTrack) inputObject;
                    if( !featureTrack.getGenome().isCompatible( referenceSymbolTrack.getGenome() ) )
                        problems.add( problem( featureTrack, INCOMPATIBLE_GENOMES ) );
                    
                    if( TrackTools.isEmpty( featureTrack ))
                    {
                        emptyFeatureTracks.add( featureTrack );
                    }
                    else
                    {
                        Set<String> types = featureTrack.getFeatureTrackType().getFeatureTypes();
                        // The first matching category wins, in the order CNV, fusion, inversion,
                        // long indel; a track whose types include both DELETION and FUSION is
                        // therefore counted only as a CNV track.
                        if( types.contains(FeatureTypes.AMPLIFICATION ) || types.contains(FeatureTypes.DELETION ) )
                        {
                            cnvTracks.add(featureTrack);
                        }
                        else if( types.contains(FeatureTypes.FUSION ))
                        {
                            fusionTracks.add(featureTrack);
                            
                            // Only fusion tracks are scanned feature by feature for a Filter
                            // annotation.
                            if( !hasFusionFilterAnnotation(featureTrack) )
                            {
                                problems.add( problem(featureTrack, " fusion track is not a valid track (required filter field is missing). Please select another track." ));
                            }
                        }
                        else if( types.contains(FeatureTypes.INVERSION ))
                        {
                            inversionTracks.add(featureTrack);
                        }
                        else if( types.contains(FeatureTypes.LONG_INDEL ))
                        {
                            longIndelsTracks.add(featureTrack);
                        }
                        else
                            problems.add( problem(featureTrack, "track is not a valid variant, fusion, CNV or inversion annotation track. Please select another track." ) );
                    }
                }
            }
            // Empty feature tracks count as valid input here, so a selection of just one empty
            // track avoids the missing-track message.
            if ( variantTracks.size() + fusionTracks.size() + cnvTracks.size() + inversionTracks.size() + longIndelsTracks.size() + emptyFeatureTracks.size() == 0)
                problems.add( problem(MISSING_VALID_TRACKS_MESSAGE));

            // More than one track of a kind is reported here, and singleTrackOrNull then leaves
            // that field null.
            if (fusionTracks.size() > 1 )
                problems.add( problem("Please select at most one fusion track to export."));

            if (cnvTracks.size() > 1 )
                problems.add( problem("Please select at most one CNV track to export."));

            if (inversionTracks.size() > 1 )
                problems.add( problem("Please select at most one inversion track to export."));

            if (longIndelsTracks.size() > 1 )
                problems.add( problem("Please select at most one long InDels track to export."));
        
            cnvTrack = singleTrackOrNull(cnvTracks);
            fusionTrack = singleTrackOrNull(fusionTracks);
            inversionTrack = singleTrackOrNull(inversionTracks);
            longIndelsTrack = singleTrackOrNull(longIndelsTracks);
        }
        
        /**
         * Example: a track named T with message M gives "VCF: T M".
         */
        private static String problem(ClcObject object, String message )
        {
            return "VCF: "+object.getName()+" "+message;
        }

        private static String problem(String message )
        {
            return "VCF: "+message;
        }
        
        /**
         * Returns null both for an empty list and for a list of two or more, so the value alone
         * does not tell these cases apart.
         */
        private static FeatureTrack singleTrackOrNull( List<FeatureTrack> featureTracks )
        {
            return featureTracks.size()==1 ? featureTracks.get(0) : null;
        }
        
        /**
         * True when at least one feature on some chromosome has a Filter annotation holding one or
         * more values; a null or empty annotation array does not count, and a track with no
         * features gives false.
         */
        private static boolean hasFusionFilterAnnotation(FeatureTrack featureTrack)
        {
            boolean hasFusionFilterAnnotation = false;
            for (Chromosome chromosome : featureTrack.getGenome() )
            {
                TrackCursor<Feature> cursor = featureTrack.getTracklet( chromosome ).getCursor();
                while (cursor.hasNext())
                {
                    Object[] objs = cursor.next().get().getAnnotation( "Filter" );
                    if (objs != null && objs.length >= 1)
                    {
                        hasFusionFilterAnnotation = true;
                        break;
                    }
                }
            }
            return hasFusionFilterAnnotation;
        }
    }

    @Override
    public String getDescription()
    {
        return "Export variant, fusion or CNV tracks to Variant Call Format";
    }
}
