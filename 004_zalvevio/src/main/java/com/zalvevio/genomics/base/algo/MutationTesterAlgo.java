package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.ByteArrayKey;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MapOfLongCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.mutationtestertool.MutationTesterToolParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compare mappings with known mutations from a track to determine which regions
 * are likely to contain a given mutation.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class MutationTesterAlgo extends Algo
{
    static public long serialVersionUID = -5736518597984204578L;

    //--- constants ---
    private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    private static final TrackFactory trackFactory = FactoryManager.getInstance ().getTrackFactory ();

    //--- channel declarations ---
    public static final ChannelDescription<MatchTrack> readTracksChannel = 
            new ChannelDescription<MatchTrack> ( "Read Tracks", "Sample Read Tracks", 
                                                 MatchTrack.class, "input-mutation-tester-mapping-tracks" );

    public static final ChannelDescription<VariantTrack> overviewChannel =
            new ChannelDescription<VariantTrack> ("Mutation Track Overview", "Mutation Track Overview",
                                                  VariantTrack.class, "mutation-overview-variant-track");

    public static final ChannelDescription<VariantTrack> detailedChannel =
            new ChannelDescription<VariantTrack> ("Mutation Track Detailed", "Mutation Track Detailed", 
                                                  VariantTrack.class, "mutation-detailed-variant-track");

    /**
     * Constructor for {@link com.zalvevio.genomics.base.algo.MutationTesterAlgo}.
     * Adds channel declarations.
     */
    public MutationTesterAlgo (final ApplicationContext applicationContext)
    {
        super (applicationContext);
        addInputChannel( readTracksChannel.createDefaultInputChannel() );
        addOutputChannel( overviewChannel.createDefaultOutputChannel() );
        addOutputChannel( detailedChannel.createDefaultOutputChannel() );
    }

    @Override
    public void alignParametersToChannelUse( final Set<? extends ChannelDescription<?>> usedChannels,
                                             final Target<String> errors )
    {
        final MutationTesterToolParameters parameters = new MutationTesterToolParameters( getParameters() );

        // The output flags follow the connected channels, so an unconnected output is never built.
        if ( usedChannels.contains( detailedChannel ) )
            parameters.createIndividualTracks.put( true );
        else
            parameters.createIndividualTracks.put( false );

        if ( usedChannels.contains( overviewChannel ) )
            parameters.createOverviewTrack.put( true );
        else
            parameters.createOverviewTrack.put( false );
    }

    @Override
    public void calculate (final OutputHandler handler, final CallableExecutor executor) throws AlgoException, InterruptedException
    {
        final MutationTesterToolParameters parameters = new MutationTesterToolParameters( getParameters() );

        //--- initialize tools ---
        final KnownEndIterator inputIt = getInputObjectsIteratorProvider().iterator();
        // The order of inputObjects sets the index shared by the track builders, the tracklet
        // builders and each pileup's readIndex.
        final List<ClcObject> inputObjects = new ArrayList<ClcObject> ( inputIt.getElementCount() );
        while ( inputIt.hasNext() )
            inputObjects.add( (ClcObject) inputIt.next() );
        final int inputCount = inputObjects.size();

        final VariantTrack variantTrack = getVariantTrack();
        final Genome commonGenome = variantTrack.getGenome();
        final Set<Chromosome> chromosomes = commonGenome.getChromosomes();

        final long totalVariants = countVariants( variantTrack );

        final boolean createIndividualTracks = parameters.createIndividualTracks.get();
        final boolean createOverview = parameters.createOverviewTrack.get();

        //--- allocate temporary objects mounted on the cleanup manager ---
        final TemporaryObjectManager cleanupManager = new TemporaryObjectManager();
        try
        {
            final VariantTrackBuilder[] variantTrackBuilders;
            variantTrackBuilders =
                    createIndividualTracks ?
                    createTrackBuilders( inputObjects, commonGenome, " (MutationTest)" ) :
                    null;

            final VariantTrackBuilder overviewTrackBuilder;
            // The builders are registered so that the finally block disposes them if a later
            // step fails.
            cleanupManager.registerCleanupables( variantTrackBuilders );

            overviewTrackBuilder =
                    createOverview ?
                    trackFactory.createVariantTrackBuilder( variantTrack.getName() + " (MutationTest overview)", commonGenome ) :
                    null;
            cleanupManager.registerCleanupable( overviewTrackBuilder );

            final int numChromosomes = chromosomes.size();
            long variantCount = 0;
            final Activity activity = getActivity();
            // Chromosomes are addressed by index in the variant track's genome. Each mapping's own
            // chromosome is matched to it later by compatibility.
            for ( int i = 0; i < numChromosomes; i++ )
            {
                //--- iterate over tracks ---
                final Chromosome chromosome = commonGenome.chromosome( i );

                final VariantTrackletBuilder[] variantTrackletBuilders;
                variantTrackletBuilders =
                        createIndividualTracks ?
                        createTrackletBuilders( inputCount, chromosome ) :
                        null;

                final VariantTrackletBuilder overviewTrackletBuilder;
                cleanupManager.registerCleanupables( variantTrackletBuilders );

                overviewTrackletBuilder =
                        createOverview ?
                        trackFactory.createVariantTrackletBuilder( chromosome ) :
                        null;
                cleanupManager.registerCleanupable( overviewTrackletBuilder );

                activity.setCurrentActivity( "Looking for mutations in " + chromosome.getName() );
                // The per-chromosome status is posted only for genomes with fewer than 40
                // chromosomes. The activity text is updated either way.
                if ( numChromosomes < 40 )
                    handler.postStatus( "Now examining chromosome: " + chromosome.getName(), this );

                final TrackCursor variantCursor = variantTrack.getTracklet( chromosome ).getCursor();
                while ( variantCursor.hasNext() )
                {
                    final Variant originalVariant = (Variant) variantCursor.next().get();
                    variantCount++;

                    //--- compute all pileups for this variant ---
                    final List<AllelePileup> pileups = collectPileups( originalVariant, inputObjects, parameters, chromosome );

                    //--- add appropriate version of variant to the trackletBuilders ---
                    if ( createIndividualTracks )
                    {
                        for ( final AllelePileup pileup : pileups )
                        {
                            final Variant readMappingVariant = buildMappingVariant( originalVariant, pileup, parameters );

                            // readIndex is the input's position in inputObjects, so each pileup's
                            // variant goes to its own input's tracklet.
                            variantTrackletBuilders[pileup.getReadIndex ()].add( readMappingVariant );
                        }
                    }
                    if ( createOverview )
                    {
                        final Variant overviewVariant = originalVariant.createObject();
                        annotateVariant( overviewVariant, pileups, parameters );

                        overviewTrackletBuilder.add( overviewVariant );
                    }
                    // The division is done in double so the ratio is not truncated, e.g. 250 of
                    // 1000 gives 0.25.
                    activity.setProgress( (double) variantCount / totalVariants );
                }

                if ( createIndividualTracks )
                {
                    for ( int j = 0; j < inputCount; j++ )
                    {
                        final VariantTrackletBuilder tb = variantTrackletBuilders[j];
                        // The finished tracklet is handed to the track builder. It is deregistered
                        // so the final cleanup does not dispose it.
                        variantTrackBuilders[j].add( tb.finish() );
                        cleanupManager.deregisterCleanupables( tb );
                    }
                }
                if ( createOverview )
                {
                    overviewTrackBuilder.add( overviewTrackletBuilder.finish() );
                    cleanupManager.deregisterCleanupable( overviewTrackletBuilder );
                }
            }
            if ( createIndividualTracks )
            {
                final List<VariantTrack> outputList = new LinkedList<VariantTrack>();
                for ( int i = 0; i < inputCount; i++ )
                {
                    // Output track i belongs to input i, and its history refers to that input.
                    final VariantTrack vtNew = variantTrackBuilders[i].finish();

                    vtNew.startNoUndoBlock();
                    final HistoryEntry he = new HistoryEntry( getName(), getApplicationContext() );
                    he.addReferredObject( inputObjects.get( i ) );
                    parameters.enrichHistoryEntry( he );
                    vtNew.addHistory( he );
                    vtNew.endNoUndoBlock();

                    outputList.add( vtNew );
                }

                post( detailedChannel, handler, outputList );
            }

            if ( createOverview )
            {
                final VariantTrack vtNew = overviewTrackBuilder.finish();
                vtNew.startNoUndoBlock();
                final HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects( vtNew, this );

                parameters.enrichHistoryEntry( he );
                vtNew.addHistory( he );
                vtNew.endNoUndoBlock();

                post( overviewChannel, handler, vtNew );
            }

            // The track builders are disposed only after their tracks are finished and posted. The
            // finally block covers the failure paths.
            cleanupManager.disposeCleanupable( overviewTrackBuilder );
            cleanupManager.disposeCleanupables( variantTrackBuilders );

            handler.postStatus( "Total number of variant positions examined: " + variantCount, this );
        }
        finally
        {
            cleanupManager.disposeAll();
        }
    }

    private VariantTrackletBuilder[] createTrackletBuilders( final int inputCount,
                                                             final Chromosome chromosome )
    {
        final VariantTrackletBuilder[] trackletBuilders = new VariantTrackletBuilder[inputCount];
        for ( int i = 0; i < inputCount; i++ )
            trackletBuilders[i] = trackFactory.createVariantTrackletBuilder( chromosome );
        return trackletBuilders;
    }

    private VariantTrackBuilder[] createTrackBuilders( final List<ClcObject> inputObjects, 
                                                       final Genome commonGenome, 
                                                       final String trackNameSuffix )
    {
        final VariantTrackBuilder[] trackBuilders = new VariantTrackBuilder[inputObjects.size()];

        for ( int i = 0; i < inputObjects.size(); i++ )
        {
            // A trailing "(reads)" in any case is removed, e.g. "Liver(Reads)" becomes "Liver
            // (MutationTest)".
            trackBuilders[i] = trackFactory.createVariantTrackBuilder(
                    inputObjects.get (i).getName ().replaceAll ("(?i)\\(reads\\)$", "") + trackNameSuffix,
                    commonGenome);
        }
        return trackBuilders;
    }
    
    /**
     * collects the allele pileups associated with the given variant.
     * <p>
     * The list contains one pileup per input object.
     *
     * @param variant
     * @param mappingList
     * @param parameters
     * @param chromosome
     * @return The computed allele pileups for the given variant and mapping
     *         list.
     * @throws InterruptedException
     */
    List<AllelePileup> collectPileups (
                                       final Variant variant,
                                       final List<ClcObject> mappingList, 
                                       final MutationTesterToolParameters parameters,
                                       final Chromosome chromosome
                                       ) throws InterruptedException
    {
        final List<AllelePileup> pileups = new ArrayList<AllelePileup> ();

        // There is one pileup per input, in input order, so the list index equals each pileup's
        // readIndex.
        for ( int mappingIndex = 0; mappingIndex < mappingList.size(); mappingIndex++ )
        {
            final AllelePileup pileup =
                    createPileup( variant, mappingList, mappingIndex, parameters, chromosome );

            pileups.add( pileup );
        }
        return pileups;
    }

    private long countVariants (
                                final VariantTrack variantTrack
                                )
    {
        long totalVariants = 0;
        for ( final Chromosome chromosome : variantTrack.getGenome().getChromosomes() )
            totalVariants += variantTrack.getTracklet( chromosome ).getVariantCount();
        return totalVariants;
    }

    /**
     * for a single mapping, compute the pileup for a variant.
     *
     * @param variant
     * @param mappingList
     * @param listIndex
     * @param parameters
     * @param chromosome
     * @return The computed allele pileup for the given variant and mapping.
     */
    private AllelePileup createPileup ( final Variant variant,
                                        final List<ClcObject> mappingList, final int listIndex,
                                        final MutationTesterToolParameters parameters, final Chromosome chromosome ) throws InterruptedException
    {

        // A one-element sublist yields the genome of this mapping alone.
        final ReadMappingTools.ReadMappingAndGenome readMappingAndGenome =
                ReadMappingTools.asReadMappingAndGenome( mappingList.subList( listIndex, listIndex + 1 ) );
        final ReadMapping readMapping = readMappingAndGenome.readMapping;
        final AllelePileup pileup = new AllelePileup ( null, listIndex, mappingList.get (listIndex).getName(),
                                                       parameters.includePartiallyCoveringReads.get () );

        // The variant's chromosome is translated to this mapping's genome. checkParametersAndInput
        // reports inputs whose genomes are not compatible.
        final Chromosome compatibleChromosome =
                readMappingAndGenome.genome.getCompatibleChromosome( chromosome );
        final MatchList matchList = readMapping.getMatchList( readMappingAndGenome.genome.indexOf( compatibleChromosome ) );

        return pileupMatches( variant, listIndex, mappingList.get (listIndex).getName(), matchList, parameters );
    }

    /**
     * Compute and set coverage, detection, zygosity and frequency annotations
     * on the variant for each input with an allele pileup present, using the
     * current parameters.
     * <p>
     * {@code <sampleName> zygosity} The zygosity in the sample <br>
     * {@code <sampleName> frequency} The allele frequency in the sample
     *
     * @param variant
     * @param pileupList
     * @param parameters
     */
    void annotateVariant( final Variant variant,
                          final List<AllelePileup> pileupList, final MutationTesterToolParameters parameters )
    {
        final int minCoverage = parameters.minRequiredCoverage.get ();
        final double minFrequency = parameters.minRequiredFrequency.get ();
        for ( final AllelePileup pileup : pileupList )
        {
            //--- some calculations ---
            final int coverage = pileup.getCoverage();
            // referenceCount counts reads that carry the variant's own allele. "detection" is yes
            // when its frequency reaches the threshold.
            final ByteArrayKey referenceAllele = alleleKey( variant );
            final int referenceCount = pileup.getCount( referenceAllele );
            final int mfaaCount = pileup.getCount( pileup.mostFrequentAlternative( referenceAllele ) );
            final double referenceFrequency = frequencyPercent( referenceCount, coverage );
            final double mfaaFrequency = frequencyPercent( mfaaCount, coverage );
            final boolean isSufficientCoverage = isCoverageAtLeast( coverage, minCoverage );
            final boolean referenceExceedsThreshold = isFrequencyAtLeast( referenceFrequency, minFrequency );
            final Zygosity zygosity = zygosityOf(
                                                 referenceExceedsThreshold, isSufficientCoverage,
                                                 isFrequencyAtLeast( mfaaFrequency, minFrequency ) );
            variant.addAnnotation( pileup.getSampleName() + " coverage", isSufficientCoverage ? "yes" : "no" );
            variant.addAnnotation( pileup.getSampleName() + " detection", referenceExceedsThreshold ? "yes" : "no" );
            variant.addAnnotation( pileup.getSampleName() + " frequency", referenceFrequency );
            variant.addAnnotation( pileup.getSampleName() + " zygosity", zygosity.toString() );
        }
    }

    private boolean isFrequencyAtLeast( final double frequency, final double threshold )
    {
        return frequency >= threshold;
    }

    private boolean isCoverageAtLeast( final int coverage, final int threshold )
    {
        return coverage >= threshold;
    }

    private Zygosity zygosityOf( final boolean isDetected, final boolean isSufficientCoverage, final boolean isAltFreqAboveThreshold7 )
    {
        // The result is Unknown unless both coverage and detection pass. Then it is Heterozygous
        // when the most frequent other allele also reaches the threshold, and Homozygous
        // otherwise. E.g. with a 20% threshold, 60% for the variant and 35% for another allele
        // give Heterozygous.
        if ( isSufficientCoverage && isDetected )
        {
            if ( isAltFreqAboveThreshold7 )
                return Zygosity.Heterozygous;
            else
                return Zygosity.Homozygous;
        }
        else
            return Zygosity.Unknown;
    }

    @Override
    public void checkParametersAndInput (final Target<String> errors)
    {
        super.checkParametersAndInput (errors);

        VariantTrack variantTrack = null;
        try
        {
            variantTrack = getVariantTrack();
        } catch (AlgoException e)
        {
            errors.put ("Could not get variant track: " + e.getMessage());
            // The remaining checks need the variant track, so validation stops here without it.
            return;
        }

        if ( !ReadMappingTools.definesReadMapping( getInputObjectsIteratorProvider() ) )
        {
            errors.put ("Cannot mix reference mappings with de-novo results");
            return;
        }

        //--- check that reference and model genome are compatible ---
        final KnownEndIterator iter = getInputObjectsIteratorProvider().iterator ();
        while (iter.hasNext ())
        {
            final ClcObject inputObject = (ClcObject) iter.next ();
            final ReadMappingTools.ReadMappingAndGenome readMappingAndGenome =
                    ReadMappingTools.asReadMappingAndGenome( Arrays.asList( inputObject ) );

            final Genome mainGenome = variantTrack.getGenome();
            // One error is reported for each incompatible input.
            if ( !mainGenome.isCompatible( readMappingAndGenome.genome ) )
                errors.put( StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES );
        }
    }

    /**
     * builds a pileup using the matches in matchList. parameters determine the
     * treatment of paired and non-unique matches.
     *
     * @param variant The variant whose positions define the target area of
     *            overlap considered.
     * @param listIndex the index of the match list in its input object group
     * @param readMappingName the name of the read mapping
     * @param matchList the match list to compute a pileup from
     * @param parameters parameters determining filtering of matches to use.
     * @return an allele pileup accumulating the matches of matchList.
     * @throws InterruptedException
     */
    AllelePileup pileupMatches( final Variant variant, final int listIndex, final String readMappingName,
                                final MatchList matchList, final MutationTesterToolParameters parameters ) throws InterruptedException
    {
        //--- initialization ---
        final SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
        final SequenceAlterationType alterationType = sequenceAlteration.getType();

        final GlobalAlignment globalAlignment = matchList.getGlobalAlignment();
        final boolean pairedFilter = parameters.ignoreBrokenPairs.get ();
        final boolean uniqueFilter = parameters.ignoreNonSpecificMatches.get ();
        final boolean includePartiallyCovering = parameters.includePartiallyCoveringReads.get ();

        final int variantStart = sequenceAlteration.getStart();
        final int variantEnd = sequenceAlteration.getEnd();
        final int alignStart, alignEnd;
        // The target region in alignment coordinates. Insertions and replacements pass the flags
        // as false then true; all other types pass them in the reverse order.
        if ( alterationType == SequenceAlterationType.INSERTION ||
                alterationType == SequenceAlterationType.REFERENCE_INSERTION )
        {
            alignStart = globalAlignment.getAlignmentPositionMain( false, variantStart, false );
            alignEnd = globalAlignment.getAlignmentPositionMain( false, variantEnd, true );
        }
        else if ( alterationType == SequenceAlterationType.REPLACEMENT )
        {
            alignStart = globalAlignment.getAlignmentPositionMain( false, variantStart, false );
            alignEnd = globalAlignment.getAlignmentPositionMain( false, variantEnd, true );
        }
        else
        {
            // all other alteration types
            alignStart = globalAlignment.getAlignmentPositionMain( false, variantStart, true );
            alignEnd = globalAlignment.getAlignmentPositionMain( false, variantEnd, false );
        }

        final MatchIntersection matchIter = MatchListIntersections.alignRangeWithTailsAndHeads(
                                                                                               MatchListSession.forMatchList( matchList, globalAlignment ), alignStart, alignEnd );

        final AllelePileup target =
                new AllelePileup( variant, listIndex, readMappingName,
                                  includePartiallyCovering );
        // Each found match contributes at most one unit of coverage to the pileup. The inner loop
        // walks its child alignments and combines them into one observation set.
        while ( matchIter.findMatch( UnalignedEnds.EXCLUDE ) )
        {
            checkStop();

            ReadAlleleObservation singleMergedObservation = null;
            Set<ReadAlleleObservation> partialObservations = null;
            // includeReads starts true. So a match whose children are all filtered out still calls
            // addObservations with two nulls, which adds nothing.
            boolean includeReads = true;
            while ( matchIter.findChildInCurrentMatch( UnalignedEnds.EXCLUDE ) )
            {
                final ScatteredLocalAlignment currentMatch = matchIter.currentMatch();

                //--- apply filters ---
                if ( pairedFilter && hasPairedEndOnly( currentMatch ) )
                    continue;

                // Filtered children are skipped without touching includeReads. They neither
                // contribute to the match nor veto it.
                if ( uniqueFilter && hasMultipleMatches( currentMatch ) )
                    continue;

                //--- check if the match might overlap the variantSite ---
                final GlobalCursor gCursor = matchIter.currentChildGlobalCursor( UnalignedEnds.EXCLUDE );
                final boolean isReversedMatch = gCursor.matchIsReversed();
                // The child's overlap class decides whether it merges into the single observation
                // (class 1) or is kept as a partial (classes 2 to 4).
                final int overlapClass = classifyOverlap( alignStart, alignEnd,
                                                          gCursor.alignStart(), gCursor.alignEnd(),
                                                          globalAlignment.getMainStart( true ), globalAlignment.getMainEnd( true ),
                                                          matchIter.currentMatchWrapMode(), alterationType );
                final Pair<byte[], Long> readSegment;

                if ( alterationType == SequenceAlterationType.INSERTION ||
                        alterationType == SequenceAlterationType.REFERENCE_INSERTION )
                {
                    // The variant's main coordinates are passed here, not alignStart/alignEnd,
                    // because readAlleleSequence compares main positions. Insertions and
                    // replacements keep boundary insertions; all other types skip them.
                    readSegment =
                            readAlleleSequence( gCursor, matchIter.currentMatchWrapMode(), variantStart, variantEnd, false );
                }
                else if ( alterationType == SequenceAlterationType.REPLACEMENT )
                {
                    readSegment =
                            readAlleleSequence( gCursor, matchIter.currentMatchWrapMode(), variantStart, variantEnd, false );
                }
                else
                {
                    // all other alteration types
                    readSegment =
                            readAlleleSequence( gCursor, matchIter.currentMatchWrapMode(), variantStart, variantEnd, true );
                }

                final ReadAlleleObservation newObservation =
                        new ReadAlleleObservation( alterationType,
                                                   new ByteArrayKey( readSegment.left() ), readSegment.right(),
                                                   isReversedMatch, overlapClass );

                // A new child is checked against the merged full observation when the child is
                // itself full, or when partials are included. Otherwise it is checked against
                // every earlier partial. A partial child with partials excluded is not checked and
                // is dropped below.
                if ( singleMergedObservation != null
                        && ( overlapClass == 1 || includePartiallyCovering ) )
                {
                    // This is an assignment, not an "and": the flag was true to get here, because
                    // any false value has already broken out of the loop.
                    includeReads = singleMergedObservation.matchesObservation( newObservation );
                }
                else if ( partialObservations != null && includePartiallyCovering )
                {
                    for ( final ReadAlleleObservation partialObservation : partialObservations )
                    {
                        includeReads = partialObservation.matchesObservation( newObservation );
                        if ( !includeReads )
                            break;
                    }
                }

                // a conflicting observation discards all reads of the current match
                if ( !includeReads )
                {
                    // One disagreeing child discards the whole match. Nothing from its earlier
                    // children reaches the pileup.
                    break;
                }

                // Fully overlapping children are folded into one observation. However many of them
                // agree, the match adds one count to one allele.
                if ( overlapClass == 1 )
                {
                    if ( singleMergedObservation == null )
                    {
                        singleMergedObservation = newObservation;
                    }
                    else
                        singleMergedObservation.merge( newObservation );
                }
                else if ( includePartiallyCovering )
                {
                    if ( partialObservations == null )
                        partialObservations = new HashSet<ReadAlleleObservation>();
                    // ReadAlleleObservation does not override equals, so every partial child is
                    // kept, even when its bytes repeat.
                    partialObservations.add( newObservation );
                }
            }

            if ( includeReads )
            {
                // Either argument may be null. A match that has only partial children becomes a
                // pending group in the pileup.
                target.addObservations( singleMergedObservation, partialObservations );
            }
        }

        return target;
    }

    /** 
     * collects the read residues aligned to the main positions from alignStart
     * up to alignEnd together with their summed quality. If no residue is
     * found, the allele is the gap symbol -1 with the lower quality of the
     * neighbouring residues.
     *
     * @param globalCursor The cursor of the match.
     * @param wrapMode Which part of the genome the match is in.
     * @param alignStart The first main position of the allele.
     * @param alignEnd The main position after the allele.
     * @param skipBoundaryInsertions whether residues inserted at the start or
     *            end position are left out of the allele.
     * @return The allele bytes and the summed quality, or null quality if the
     *         match has no quality scores.
     */
    private static Pair<byte[], Long>
            readAlleleSequence
                              (
                              final GlobalCursor globalCursor,
                              final Wrap wrapMode,
                              final int alignStart,
                              final int alignEnd,
                              final boolean skipBoundaryInsertions
                              )
    {
        final List<Byte> base = new ArrayList<Byte> ();
        long qualitySum = 0;
        // These hold the quality of the nearest residue outside the allele on each side. They keep
        // their initial value when no residue lies on that side, and they are used only when the
        // allele comes out empty.
        byte leftQuality = 64;
        byte rightQuality = 64;

        // The loop below ends when the cursor ends or reaches a wrap point, so it reads only the
        // part of the match selected here.
        globalCursor.moveTo( wrapMode );
        do
        {
            if ( globalCursor.matchPosition() >= 0 )
            {
                //get the main position of the reference cursor
                final int mainPositionEncoded = globalCursor.mainPosition();
                // A negative encoded main position is decoded by bitwise complement, e.g. -6
                // becomes 5. The sign stays in mainPositionEncoded, and the branches below use it
                // to tell an inserted residue at a main position from the main residue itself.
                final int mainPosition = mainPositionEncoded < 0 ? ~mainPositionEncoded : mainPositionEncoded;

                int mainAncestorPosition;
                // In TAIL mode, main positions past the main length are folded back, e.g. 105 with
                // length 100 becomes 5. This lets them compare against the variant's coordinates.
                if ( wrapMode == Wrap.TAIL )
                    mainAncestorPosition = wrapPosition( mainPosition, globalCursor.mainLength() );
                else
                    mainAncestorPosition = mainPosition;

                // Residues before the allele only update leftQuality. The last one seen is the
                // nearest neighbour.
                if ( mainAncestorPosition < alignStart )
                {
                    leftQuality = globalCursor.matchQuality();
                }
                else if ( mainAncestorPosition == alignStart && mainPositionEncoded < 0 )
                {
                    // An inserted residue at the first position of the allele. With
                    // skipBoundaryInsertions it only updates the left neighbour quality; otherwise
                    // it becomes the first byte of the allele.
                    if ( skipBoundaryInsertions )
                        leftQuality = globalCursor.matchQuality();
                    else
                    {
                        base.add( globalCursor.matchResidue() );
                        qualitySum += globalCursor.matchQuality();
                    }
                }
                else if ( alignStart <= mainAncestorPosition && mainAncestorPosition < alignEnd )
                {
                    base.add( globalCursor.matchResidue() );
                    qualitySum += globalCursor.matchQuality();
                }
                else if ( mainAncestorPosition == alignEnd && mainPositionEncoded < 0 )
                {
                    // An inserted residue at the end position. When boundary insertions are
                    // skipped it supplies the right quality and ends the scan. Otherwise it joins
                    // the allele and the scan goes on, since more insertions may follow at the
                    // same position.
                    if ( skipBoundaryInsertions )
                    {
                        rightQuality = globalCursor.matchQuality();
                        break;
                    }

                    base.add( globalCursor.matchResidue() );
                    qualitySum += globalCursor.matchQuality();
                }
                else if ( mainAncestorPosition >= alignEnd )
                {
                    // The first residue at or past the end supplies rightQuality and stops the
                    // scan. The cursor moves forward, so no later residue can fall inside the
                    // allele.
                    rightQuality = globalCursor.matchQuality();
                    break;
                }
            }
        }
        while ( globalCursor.next() && !globalCursor.isAtWrapPoint() );

        //--- no residues observed: use the gap symbol with the neighbouring quality ---
        if ( base.size() == 0 )
        {
            // A read with no residue in the range, as for a deletion, is keyed by the gap symbol
            // -1. This is the same key alleleKey uses for deletions, so such reads count toward a
            // known deletion. Its quality is the smaller neighbour quality, e.g. 30 and 25 give
            // 25.
            base.add( (byte) -1 );
            qualitySum = Math.min( leftQuality, rightQuality );
        }

        final byte[] byteArray = new byte[base.size()];
        for ( int i = 0; i < base.size(); i++ )
            byteArray[i] = base.get( i );

        // The quality is null when the match has no quality scores. ReadAlleleObservation then
        // sets its length to 0, and no quality is accumulated for that read.
        return Pair.of( byteArray, globalCursor.matchHasQualityScores() ? qualitySum : null );
    }

    /**
     * returns coord if coord is less than len, otherwise coord - len.
     * @param coord
     * @param len
     * @return The position wrapped into the range of len.
     */
    static final int wrapPosition( int coord, int len )
    {
        // Subtracts len only once, e.g. coord 105 with len 100 gives 5. Values of 2*len or more
        // stay out of range.
        return coord < len ? coord : coord - len;
    }

    private static boolean hasMultipleMatches( final 
                                               ScatteredLocalAlignment currentMatch )
    {
        return 1 < currentMatch.getMultiMatchCount();
    }

    private static boolean hasPairedEndOnly( final 
                                             ScatteredLocalAlignment currentMatch )
    {
        // True for a match that carries paired-end annotation but is not itself a
        // PairedEndLocalAlignment. Such matches are skipped when ignoreBrokenPairs is set.
        return ! ( currentMatch instanceof PairedEndLocalAlignment ) &&
                PairedEndInfoTools.hasPairedEndAnnotation( currentMatch );
    }

    /**
     * classifies how a match overlaps the variant: 1 fully overlapping, 2
     * starting before the variant start, 3 ending after the variant end, 4
     * otherwise.
     */
    private int classifyOverlap( final int alignStart, final int alignEnd,
                                 final int matchStart, final int matchEnd,
                                 final int mainStart, final int mainEnd,
                                 final Wrap wrapMode, final SequenceAlterationType alterationType )
    {

        final int realMatchStart, realMatchEnd;
        // TAIL matches are shifted back into main coordinates by mainEnd, e.g. a start of 1050
        // with mainEnd 1000 becomes 50.
        if ( wrapMode == Wrap.TAIL )
        {
            realMatchStart = matchStart - mainEnd;
            realMatchEnd = matchEnd - mainEnd;
        }
        else
        {
            realMatchStart = matchStart;
            realMatchEnd = matchEnd;
        }

        final boolean fullyOverlapping;
        if ( alterationType == SequenceAlterationType.INSERTION ||
                alterationType == SequenceAlterationType.REFERENCE_INSERTION ||
                alterationType == SequenceAlterationType.REPLACEMENT )
        {
            // For insertions and replacements the read must extend strictly beyond both ends of
            // the region, unless it reaches the main start or end. E.g. for region 10..12 it needs
            // a start of at most 9 and an end of at least 13.
            if ( ( realMatchStart < alignStart || realMatchStart <= mainStart )
                    && ( realMatchEnd > alignEnd || realMatchEnd >= mainEnd ) )
                fullyOverlapping = true;
            else
                fullyOverlapping = false;
        }
        else
        {
            // Other alteration types accept a read that exactly spans the region.
            if ( realMatchStart <= alignStart
                    && realMatchEnd >= alignEnd )
                fullyOverlapping = true;
            else
                fullyOverlapping = false;
        }

        final int overlapCategory;

        // The order matters. A read that starts before the region but is not fully overlapping
        // gets class 2, even if it also ends after the region.
        if ( fullyOverlapping )
            overlapCategory = 1;
        else if ( realMatchStart < alignStart )
            overlapCategory = 2;
        else if ( realMatchEnd > alignEnd )
            overlapCategory = 3;
        else
            overlapCategory = 4;

        return overlapCategory;
    }

    /**
     * build a variant from the given variant. Reports the statistics from the
     * most frequent allele and the alternative allele.
     *
     * @param originalVariant
     * @param pileup
     * @param parameters
     * @return The created variant.
     */
    Variant buildMappingVariant( final Variant originalVariant,
                                 final AllelePileup pileup, final MutationTesterToolParameters parameters )
    {
        final SequenceAlteration sequenceAlteration = originalVariant.getSequenceAlteration();

        final MappingVariant variant =
                new MappingVariant( sequenceAlteration, originalVariant.getLinkageGroup() );


        // The original annotations are copied before the MFAA annotations are added.
        copyAnnotations( originalVariant, variant );

        //--- calculate important numbers and store important variant properties ---
        final int minRequiredCoverage = parameters.minRequiredCoverage.get ();
        final double minRequiredFrequency = parameters.minRequiredFrequency.get ();

        final ByteArrayKey referenceAlleleBytes = alleleKey( originalVariant );
        final int referenceCount = pileup.getCount( referenceAlleleBytes );
        final ByteArrayKey mfaaBytes = pileup.mostFrequentAlternative( referenceAlleleBytes );
        final int mfaaCount = pileup.getCount( mfaaBytes );
        final int coverage = pileup.getCoverage();

        final int forwardCount = pileup.getForwardCount( referenceAlleleBytes );
        final int reverseCount = pileup.getReverseCount( referenceAlleleBytes );

        final int mfaaForwardCount = pileup.getForwardCount( mfaaBytes );
        final int mfaaReverseCount = pileup.getReverseCount( mfaaBytes );

        final Double equallyWeightedAverageQuality =
                pileup.averageQuality( referenceAlleleBytes );

        // The counts used here come from getters that resolve pending groups, so the pileup must
        // be complete by this point.
        final Double referenceFrequency = frequencyPercent( referenceCount, coverage );
        final Double mfaaFrequency = frequencyPercent( mfaaCount, coverage );

        final Double mfaaForwardReverseBalance = strandBalance( mfaaForwardCount, mfaaReverseCount );
        final Double mfaaAverageQuality = pileup.averageQuality( mfaaBytes );

        final boolean isSufficientCoverage = isCoverageAtLeast( coverage, minRequiredCoverage );
        final boolean isAboveMinimumFrequency = isFrequencyAtLeast( referenceFrequency, minRequiredFrequency );
        final boolean isAboveMinimumFrequencyForMfaa = isFrequencyAtLeast( mfaaFrequency, minRequiredFrequency );
        final Zygosity zygosity = zygosityOf(
                                             isAboveMinimumFrequency, isSufficientCoverage,
                                             isAboveMinimumFrequencyForMfaa );

        //--- fill in the properties, both non-standard and standard ---
        variant.setCount( referenceCount );
        variant.setCoverage( coverage );
        variant.setForwardCount( forwardCount );
        variant.setReverseCount( reverseCount );
        variant.setAverageQuality( equallyWeightedAverageQuality );
        variant.setFrequency( referenceFrequency );
        variant.setZygosity( zygosity );

        variant.addAnnotation( "Most frequent alternative allele (MFAA)", alleleString( mfaaBytes ) );
        variant.addAnnotation( "MFAA count", mfaaCount );
        variant.addAnnotation( "MFAA frequency", mfaaFrequency );
        variant.addAnnotation( "MFAA forward read count", mfaaForwardCount );
        variant.addAnnotation( "MFAA reverse read count", mfaaReverseCount );
        variant.addAnnotation( "MFAA forward/reverse balance", mfaaForwardReverseBalance );
        variant.addAnnotation( "MFAA average quality", mfaaAverageQuality );

        return variant;
    }

    /**
     * copy annotations from one variant to another.
     * @param fromVariant The variant from which to copy annotations.
     * @param toVariant The variant to which to copy annotations.
     */
    private void
            copyAnnotations
                           ( final Variant fromVariant, final Variant toVariant )
    {
        final NoRemovalIterator annotationIt = fromVariant.getAnnotationIterator();
        while ( annotationIt.hasNext() )
        {
            final ClcKeyValue keyValue = (ClcKeyValue) annotationIt.next();
            toVariant.addAnnotation( keyValue.getKey(), keyValue.getValue() );
        }
    }

    private ByteArrayKey alleleKey( final Variant origin )
    {
        // empty alleles and deletions are keyed by the gap symbol -1
        if ( origin.getSequenceAlteration().getAlternativeSymbols().length == 0
                && origin.getSequenceAlteration().getReferenceSymbols().length == 0 )
        {
            return new ByteArrayKey( new byte[]{ -1 } );
        }
        else
        {
            // The key is the variant's alternative symbols, i.e. the mutation being tested, or the
            // gap symbol -1 for deletions. Callers' "reference" counts are therefore reads that
            // carry this allele.
            return origin.getSequenceAlteration().getType().equals( SequenceAlterationType.DELETION ) ?
                    new ByteArrayKey( new byte[]{ -1 } ) :
                    new ByteArrayKey( origin.getSequenceAlteration().getAlternativeSymbols() );
        }
    }

    /**
     * compute the fraction of the smaller strand among forward and reverse
     * counts. returns null if a count is missing or both are zero.
     *
     * @param forward
     * @param reverse
     * @return The forward/reverse balance, at most 0.5.
     */
    private Double strandBalance ( final Integer forward,
                                   final Integer reverse )
    {
        if ( forward == null || reverse == null || forward + reverse == 0 )
            return null;
        else
        {
            // The result is the minor strand's share, from 0 to 0.5. Both 3 forward with 7 reverse
            // and 7 forward with 3 reverse give 0.3.
            final double ratio = forward / ( (double) forward + reverse );
            return ratio > 0.5 ? 1 - ratio : ratio;
        }
    }

    /**
     * get the variant track from parameters.
     */
    private VariantTrack getVariantTrack () throws AlgoException
    {
        final MutationTesterToolParameters parameters = (MutationTesterToolParameters) getInterpreter( getParameters() );
        final VariantTrack variantTrack;
        variantTrack = (VariantTrack) parameters.variantTrack.getClcObject( getApplicationContext() );

        if ( variantTrack == null )
            throw new AlgoException( "No variant track" );

        return variantTrack;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter (
                                                        final AlgoParameters source
                                                        )
    {
        return new MutationTesterToolParameters( source );
    }

    /**
     * {@inheritDoc}
     *
     * @return The name of the calculation
     */
    @Override
    public String getName ()
    {
        return "Identify Known Mutations from Mappings";
    }

    /**
     * {@inheritDoc}
     *
     * @return The key for identifying the calculation
     */
    @Override
    public String getClassKey ()
    {
        return "mutation_tester_tool";
    }

    @Override
    public double getVersion ()
    {
        return 1.1;
    }

    /**
     * compute the frequency percentage represented by the count. returns zero
     * if coverage is zero.
     *
     * @param count
     * @param coverage
     * @return The frequency represented.
     */
    private double frequencyPercent( final int count, final int coverage )
    {
        // The result is a percentage from 0 to 100, e.g. 7 of 20 gives 35.0. Zero coverage gives
        // 0, which still counts as detected when the threshold is 0 or less.
        return coverage != 0 ?
                ( ( 100.0 * count ) / coverage ) :
                0;
    }

    private static String alleleString( final ByteArrayKey bytes )
    {
        String result = "";
        if ( bytes != null )
        {
            final byte[] byteArray = bytes.getByteArray();
            result = convertAlleleBytes( byteArray, 0, byteArray.length );
        }

        return result;
    }

    /**
     * convert the given bytes to a DNA sequence strings. Zero length strings
     * are replaced with "-".
     *
     * @param bytes The bytes to convert.
     * @param start The position to begin the conversion.
     * @param length The length of the allele.
     * @return The string representation of the bytes
     */
    private static String convertAlleleBytes( final byte[] bytes, final int start,
                                              final int length )
    {
        final String result = AlphabetTools.convertToString( bytes, start, length, dnaAlphabet );
        // An empty conversion is shown as "-".
        return result.length() == 0 ?
                "-" :
                result;
    }

    //--- private classes ---

    /**
     * stores information about a read at a given position. Information about the
     * allele, the number of supporting forward and reverse reads and the summed
     * quality over all bases of the allele.
     * <p>
     * The overlapClass field has the following values:
     * <ol>
     * <li>Fully overlapping
     * <li>Starts before boundary
     * <li>Ends after boundary
     * <li>Contained in boundary
     * </ol>
     */
    private static final class ReadAlleleObservation
    {
        private final ByteArrayKey key;

        private final SequenceAlterationType type;

        private int overlapClass;

        private Long qualitySum;

        private Integer length;

        private Integer forwardCount;

        private Integer reverseCount;

        /**
         * Constructor for ReadAlleleObservation.
         *
         * @param type the type of the sequence alteration
         * @param key the byte array key containing the observed allele bytes
         * @param quality the summed quality associated with the allele
         *            observation
         * @param isReversed whether the read is reversed; null if unknown
         * @param overlapClass the overlap class (1-4)
         */
        ReadAlleleObservation( final SequenceAlterationType type, 
                               final ByteArrayKey key, 
                               final Long quality, 
                               final Boolean isReversed, 
                               final int overlapClass )
        {
            this.type = type;
            this.overlapClass = overlapClass;
            this.key = key;

            qualitySum = quality;
            // length counts only bases that carry quality. Without quality it is 0, but it is
            // never used as a divisor then, because scaledQuality returns null first.
            length = quality != null ? key.getByteArray().length : 0;
            forwardCount = null;
            reverseCount = null;
            if ( isReversed != null )
            {
                if ( isReversed )
                    reverseCount = 1;
                else
                    forwardCount = 1;
            }
        }

        /**
         * Strand counts grow by one per merged observation, whatever count the other holds.
         * Quality is summed only when both sides have it; if either lacks it, this quality is left
         * unchanged.
         */
        void merge( final ReadAlleleObservation other )
        {
            if ( getQualitySum() != null && other.getQualitySum() != null )
                addQuality( other.getQualitySum(), other.getLength() );

            if ( other.getForwardCount() != null )
                incrementForward();

            if ( other.getReverseCount() != null )
                incrementReverse();
        }

        void incrementForward()
        {
            if ( forwardCount == null )
                forwardCount = 1;
            else
                forwardCount++;
        }

        int getOverlapClass()
        {
            return overlapClass;
        }

        Integer getForwardCount()
        {
            return forwardCount;
        }

        Integer getReverseCount()
        {
            return reverseCount;
        }

        Long getQualitySum()
        {
            return qualitySum;
        }

        /**
         * return the length of the allele.
         * @return the length of the allele
         */
        Integer getLength()
        {
            return length;
        }

        /**
         * return the scaled quality for len
         *
         * @return the scaled quality for len
         */
        Long scaledQuality( final int len )
        {
            // Integer division giving the per-base average times len, e.g. a sum of 90 over length
            // 3 scaled to 2 gives 60.
            return qualitySum == null ? null : ( len * qualitySum / length );
        }

        /**
         * return the length clamped to len.
         *
         * @param len
         * @return The length clamped to len.
         */
        Integer clampedLength( final int len )
        {
            return Math.min( length, len );
        }

        public void addQuality( final Long quality, final Integer len )
        {
            if ( qualitySum == null )
            {
                qualitySum = quality;
                length = len;
            }
            else
            {
                qualitySum += quality;
                length += len;
            }
        }

        void incrementReverse()
        {
            if ( reverseCount == null )
                reverseCount = 1;
            else
                reverseCount++;
        }

        byte[] getKeyBytes()
        {
            return key.getByteArray();
        }

        /**
         * returns true if the given observation matches this observation with
         * this observation as the primary observation.
         *
         * @param other The observation to test.
         * @return True if the given observation partially matches this
         *         observation.
         */
        boolean matchesObservation( final ReadAlleleObservation other )
        {
            // When the other observation is full, its exact allele is tested against this
            // observation's class rules. Otherwise both classes are taken into account.
            if ( other.getOverlapClass() == 1 )
                return matchesBytes( other.getKeyBytes() );
            else
                return matchesBytesWithClass( other.getKeyBytes(), other.getOverlapClass() );
        }

        /**
         * returns true if the given allele matches this observation according
         * to this observation's overlap class.
         *
         * @param allele The bytes to test.
         * @return True if the given allele partially matches this
         *         observation.
         */
        boolean matchesBytes( final byte[] allele )
        {
            final boolean result;

            // allele is a candidate full allele. A class 2 read covers the start, so the candidate
            // must begin with the read bytes. Class 3 must end with them, and class 4 must contain
            // them. E.g. read bytes AC of class 2 match ACGT.
            if ( overlapClass == 1 )
                result = Arrays.equals( allele, getKeyBytes() );
            else if ( overlapClass == 2 )
                result = startsWith( allele, getKeyBytes() );
            else if ( overlapClass == 3 )
                result = endsWith( allele, getKeyBytes() );
            else if ( overlapClass == 4 )
                result = containsSubsequence( allele, getKeyBytes() );
            else
                result = true;

            return result;
        }

        /**
         * returns true if the given allele and groupOverlapClass matches this
         * observation. may be inexact. this is appropriate if groupOverlapClass > 1.
         *
         * @param allele The bytes to test.
         * @param groupOverlapClass the overlap class of the given allele.
         * @return True if the given allele partially matches this
         *         observation and overlap class.
         */
        boolean matchesBytesWithClass( final byte[] allele, final int groupOverlapClass )
        {
            final boolean result;

            if ( overlapClass == 1 )
            {
                // This observation is full, so the other's partial bytes must be the matching
                // prefix, suffix or inner part of this key.
                if ( groupOverlapClass == 2 )
                    result = startsWith( getKeyBytes(), allele );
                else if ( groupOverlapClass == 3 )
                    result = endsWith( getKeyBytes(), allele );
                else if ( groupOverlapClass == 4 )
                    result = containsSubsequence( getKeyBytes(), allele );
                else
                    result = true;
            }
            else
            {
                // Two partials from the same side agree when either one is a prefix (or suffix) of
                // the other, e.g. AC and ACG. Partials from different sides are not compared and
                // are accepted.
                if ( overlapClass == 2 && groupOverlapClass == 2 )
                    result = startsWith( getKeyBytes(), allele ) || startsWith( allele, getKeyBytes() );
                else if ( overlapClass == 3 && groupOverlapClass == 3 )
                    result = endsWith( getKeyBytes(), allele ) || endsWith( allele, getKeyBytes() );
                else
                    result = true;
            }

            return result;
        }

        private boolean startsWith( final byte[] allele, final byte[] bytes )
        {
            // An empty pattern always matches, and a pattern longer than the allele never does.
            // The same holds for endsWith and containsSubsequence.
            if ( allele.length < bytes.length )
                return false;
            for ( int i = 0; i < bytes.length; i++ )
            {
                if ( allele[i] != bytes[i] )
                    return false;
            }
            return true;
        }

        private boolean endsWith( final byte[] allele, final byte[] bytes )
        {
            if ( allele.length < bytes.length )
                return false;
            for ( int i = 1; i <= bytes.length; i++ )
            {
                if ( allele[allele.length - i] != bytes[bytes.length - i] )
                    return false;
            }
            return true;
        }

        private boolean containsSubsequence( final byte[] allele, final byte[] bytes )
        {
            if ( allele.length < bytes.length )
                return false;
            // A brute-force scan over every offset, e.g. GT is found in ACGTA at offset 2.
            for ( int k = 0; k <= allele.length - bytes.length; k++ )
            {
                boolean containsSequence = true;
                for ( int j = 0; j < bytes.length; j++ )
                {
                    if ( allele[j + k] != bytes[j] )
                    {
                        containsSequence = false;
                        break;
                    }
                }
                if ( containsSequence )
                    return true;
            }
            return false;
        }
    }

    /**
     * The AllelePileup implements summing of alleles present in a given variant
     * position from one or more matches and of alleles present from one or more
     * {@link ReadAlleleObservation}s.
     * <p>
     * The basic use is to fill the pileup by repeatedly invoking
     * {@link #addCount(byte[])}, {@link #addForwardCount(byte[], Integer)} and
     * {@link #addReverseCount(byte[], Integer)} to add to the different tallies
     * associated with a given allele. The method {@link #incrementCoverage()} is
     * called to increase the number of observations that have been made. The
     * counts stored and observations made can be obtained as counts, frequencies
     * and qualities using the getters of this class.
     * <p>
     * The class also implements adding observations piecemeal such that parts
     * of a single variants may come from unlinked observations. Observations as
     * represented as instances of {@link ReadAlleleObservation} and are added
     * to the pileup using
     * {@link #addObservations(ReadAlleleObservation, Set)}. Reads must be added
     * in groups due to the inexact prefix, suffix and subsequence matching used
     * to merge observations from partially covering reads that slightly differ.
     * 
     * @see ReadAlleleObservation
     */
    static final class AllelePileup
    {
        private final MapOfCounts<ByteArrayKey> baseCounts;
        private final MapOfCounts<ByteArrayKey> forwardCounts;
        private final MapOfCounts<ByteArrayKey> reverseCounts;
        
        private final MapOfLongCounts<ByteArrayKey> qualitySums;
        private final MapOfLongCounts<ByteArrayKey> qualityLengths;

        private final int readIndex;
        private final String sampleName;
        private final boolean includePartiallyCovering;

        private boolean resolved;
        private int coverage;
        private Set<Set<ReadAlleleObservation>> pendingGroups = null;
        private byte[] alternativeAllele = null;

        /**
         * Constructor for AllelePileup.
         * 
         * @param variant optional - if present, its alternative allele is
         *            also tested against partially covering reads
         * @param sampleIndex the index of the sample affiliated with the
         *            pileup.
         * @param sampleName the name of the sample
         * @param includePartiallyCovering whether partially covering reads are
         *            included
         */
        AllelePileup( final Variant variant, 
                      final int sampleIndex, 
                      final String sampleName, 
                      final boolean includePartiallyCovering )
        {
            readIndex = sampleIndex;
            this.sampleName = sampleName;
            baseCounts = MapOfCounts.<ByteArrayKey> createEmpty();
            qualitySums = MapOfLongCounts.<ByteArrayKey> createEmpty();
            qualityLengths = MapOfLongCounts.<ByteArrayKey> createEmpty();
            forwardCounts = MapOfCounts.<ByteArrayKey> createEmpty();
            reverseCounts = MapOfCounts.<ByteArrayKey> createEmpty();

            this.includePartiallyCovering = includePartiallyCovering;
            resolved = false;
            pendingGroups = new HashSet<Set<ReadAlleleObservation>>();
            coverage = 0;
            // A pileup built without a variant never tests partial groups against an alternative
            // allele.
            if ( variant != null )
                alternativeAllele = variant.getSequenceAlteration().getAlternativeSymbols();
        }

        /**
         * Return the index of the input object that produced this allele pileup
         *
         * @return The index of this read mapping in this read mapping list.
         */
        int getReadIndex()
        {
            return readIndex;
        }

        /**
         * Return the name of the read mapping.
         *
         * @return The name of the read mapping.
         */
        String getSampleName()
        {
            return sampleName;
        }

        /**
         * 
         * @param key The allele key.
         * @return The average quality score for all bases with the given allele.
         */
        Double
               averageQuality ( final ByteArrayKey key )
        {
            // Returns null when the allele has no recorded quality length, as for reads without
            // quality scores.
            return qualityLengths.get (key) == 0 ? null : (double) qualitySums.get (key) / qualityLengths.get (key);
        }

        /**
         * Return the number of times a variant position has been covered.
         * 
         * The coverage is the number of times incrementCoverage has been called.
         * 
         * @return the total number of times a variant position has been covered.
         */
        int getCoverage()
        {
            // Every getter resolves pending groups first. Groups added after the first getter call
            // are never counted, so all observations must be added before anything is read.
            resolveGroups();
            return coverage;
        }

        /**
         * Return the tally for reads bearing the allele in the forward
         * direction.
         * 
         * The tally is 0 if the forwardCounts does not contain an entry for the
         * allele or if forwardCounts is null.
         * 
         * @param key The allele key.
         * @return 0 or the number of times an allele has been tallied in the
         *         forward direction.
         */
        int getForwardCount( final ByteArrayKey key )
        {
            resolveGroups();
            return forwardCounts != null && forwardCounts.contains( key ) ? 
                    forwardCounts.get( key ) : 0;
        }

        /**
         * Return 0 or the tally for reads bearing the allele in the
         * reverse direction.
         * 
         * The tally is 0 if the reverseCounts does not contain an entry for the
         * allele or if reverseCounts is null.
         * 
         * @param key The allele key.
         * @return 0 or the number of times an allele has been tallied in the
         *         reverse direction.
         */
        int getReverseCount( final ByteArrayKey key )
        {
            resolveGroups();
            return reverseCounts != null && reverseCounts.contains( key ) ? 
                    reverseCounts.get( key ) : 0;        
        }

        /**
         * Return the allele which has been observed or tallied most often in this
         * pileup, excluding that given as minuend.
         * 
         * @param minuend The allele to exclude from the most frequent allele.
         * @return The most frequent allele other than the given minuend.
         */
        ByteArrayKey mostFrequentAlternative( final ByteArrayKey minuend )
        {
            resolveGroups();

            final Map<ByteArrayKey, Double> frequencyMap = baseCounts.asFrequencies();
            ByteArrayKey result = null;
            double frequency = 0.0;
            for ( final Map.Entry<ByteArrayKey, Double> entry : frequencyMap.entrySet() )
            {
                final Double entryFrequency = entry.getValue();
                final ByteArrayKey entryKey = entry.getKey();

                // The strict comparison keeps the first entry on ties, in the map's iteration
                // order. The method returns null when no other allele has a positive frequency;
                // alleleString turns that null into an empty string.
                if ( entryFrequency > frequency && minuend.compareTo( entryKey ) != 0 )
                {
                    frequency = entryFrequency;
                    result = entryKey;
                }
            }            

            return result;
        }

        int getCount( final ByteArrayKey allele )
        {
            resolveGroups();
            return baseCounts.get( allele );
        }
        
        void addQualityLength( final byte[] alleleAllele, final Long qualityLength )
        {
            if ( qualityLength != null )
                qualityLengths.add( new ByteArrayKey( alleleAllele ), qualityLength );
        }

        void addQualitySum( final byte[] alleleAllele, final Long qualitySum )
        {
            if ( qualitySum != null )
                qualitySums.add( new ByteArrayKey( alleleAllele ), qualitySum );
        }

        /**
         * Add one to the count of the given allele.
         * 
         * @param allele The allele to add to the pileup.
         */
        void addCount( final byte[] allele )
        {
            baseCounts.add( new ByteArrayKey( allele ), 1 );
        }

        /**
         * Add a forward tally for the given allele.
         * 
         * @param alleleAllele The allele to add to the forward tally.
         * @param count The number to add to the forward tally.
         */
        void addForwardCount( final byte[] alleleAllele, final Integer count )
        {
            if ( count != null )
            {
                forwardCounts.add( new ByteArrayKey( alleleAllele ), count );
            }
        }

        /**
         * Add a reverse tally for the given allele.
         * 
         * @param alleleAllele The allele to add to the reverse tally.
         * @param count The number to add to the reverse tally.
         */
        void addReverseCount( final byte[] alleleAllele, final Integer count )
        {
            if ( count != null )
            {
                reverseCounts.add( new ByteArrayKey( alleleAllele ), count );
            }
        }

        /**
         * Increment the count of observations made.
         */
        void incrementCoverage()
        {
            coverage++;
        }

        /**
         * Add a fully covering observation, merged with the partially covering
         * ones if these are included. Without a fully covering observation, the
         * partially covering ones are kept as a group to be resolved later.
         */
        void addObservations
                            ( final ReadAlleleObservation single,
                              final Set<ReadAlleleObservation> partials )
        {
            if ( single != null )
            {
                if ( includePartiallyCovering && partials != null )
                    for ( final ReadAlleleObservation partial : partials )
                        single.merge( partial );

                // A full observation counts once toward coverage and once toward its own allele.
                // Partials merged into it add only strand counts and quality.
                incrementCoverage();
                addCount( single.getKeyBytes() );
                addQualitySum( single.getKeyBytes(), single.scaledQuality( single.getKeyBytes().length ) );

                // Quality and length are both scaled to the key length, so averageQuality returns
                // a per-base mean. E.g. 200 over 4 bases for a 2-byte key records 100 over 2, an
                // average of 50.
                addQualityLength( single.getKeyBytes(), single.clampedLength( single.getKeyBytes().length ).longValue() );
                addForwardCount( single.getKeyBytes(), single.getForwardCount() );
                addReverseCount( single.getKeyBytes(), single.getReverseCount() );
            }
            else
            {
                if ( includePartiallyCovering && partials != null )
                    pendingGroups.add( partials );
            }
        }

        private void resolveGroups()
        {
            // Runs at most once, and only when partials are included. Each pending group adds one
            // to coverage but may add a count to several alleles, so allele counts can sum to more
            // than the coverage.
            if ( includePartiallyCovering && ! resolved )
            {
                for ( final Set<ReadAlleleObservation> group : pendingGroups )
                {
                    // The candidate alleles are those already counted from fully covering reads,
                    // plus the variant's alternative allele below.
                    for ( final Iterator<?> baseIt = baseCounts.iterator(); baseIt.hasNext(); )
                    {
                        final Map.Entry<?, ?> baseEntry = (Map.Entry<?, ?>) baseIt.next();
                        final byte[] groupAllele = ( (ByteArrayKey) baseEntry.getKey() ).getByteArray();
                        addGroup( groupAllele, group );
                    }
                    // The alternative allele is tried only while no read carries it. Once a group
                    // has added it, later groups meet it in the loop above instead.
                    if ( alternativeAllele != null && baseCounts.get( new ByteArrayKey( alternativeAllele ) ) == 0 )
                        addGroup( alternativeAllele, group );

                    incrementCoverage();
                }

                resolved = true;
            }
        }

        private void addGroup( final byte[] groupAllele, final Set<ReadAlleleObservation> group )
        {
            boolean shouldAdd = true;
            for ( final ReadAlleleObservation groupObservation : group )
            {
                if ( !groupObservation.matchesBytes( groupAllele ) )
                    shouldAdd = false;
            }
            if ( shouldAdd )
            {
                addCount( groupAllele );

                Long totalQuality = 0L;
                Long totalLength = 0L;
                for ( final ReadAlleleObservation groupObservation : group )
                {
                    addForwardCount( groupAllele, groupObservation.getForwardCount() );
                    addReverseCount( groupAllele, groupObservation.getReverseCount() );

                    if ( groupObservation.getQualitySum() != null )
                    {
                        totalQuality += groupObservation.getQualitySum();
                        totalLength += groupObservation.getLength().longValue();
                    }
                }

                // A group's quality is scaled to the allele length when its reads cover more bases
                // than the allele has. E.g. a total of 120 over 4 bases for a 2-base allele adds
                // 60 over length 2. Otherwise it is added as observed.
                if ( totalLength > groupAllele.length )
                {
                    addQualitySum( groupAllele, totalQuality * groupAllele.length / totalLength );
                    addQualityLength( groupAllele, Long.valueOf( groupAllele.length ) );
                }
                else if ( totalLength > 0 )
                {
                    addQualitySum( groupAllele, totalQuality );
                    addQualityLength( groupAllele, totalLength );
                }
            }
        }
    }
}
