package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps a variant only while fewer control reads than the threshold carry its alternative symbols.
 * Kept variants get control count, coverage and frequency annotations, and dropped ones are
 * returned as null.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class ControlVariationFilter extends AbstractVariantOverlapAlgo {

    public static final String NAME = "Remove Variants Present in Control Reads";
    public static final String NAME_KEY = "control_variation_filter_name";
    public static long serialId = 132444731865916L;

    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL = new ChannelDescription( "Variant Track", "Variant Track", VariantTrack.class, "input-track-control-variation", Multiplicity.ONE );
    public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL = new ChannelDescription( "Annotated Variant Track", "Annotated Variant Track", VariantTrack.class, "refined-track-control-variation" );

    /**
     * The source for mapping information. This is set in the calculate() method.
     */
    List<ClcObject> controlTracks;

    /**
     * Each worker thread gets its own cache, so the threads never share the match lists and
     * alignments being reloaded. A cache reloads only when its thread moves to another chromosome.
     */
    ThreadLocal<ControlCache> threadCaches = new ThreadLocal<ControlCache>() {
        @Override
        protected ControlCache initialValue()
        {
            return new ControlCache();
        }
    };

    /**
     * Create a new instance.
     * 
     * @param context
     *            the application context applying to this algorithm
     * @param localizable
     *            the localizable passed on to the algorithm
     */
    public ControlVariationFilter( ApplicationContext context, ClcLocalizable localizable )
    {
        super( context, localizable );
        addInputChannel( INPUT_CHANNEL.createDefaultInputChannel() );
        addOutputChannel( OUTPUT_CHANNEL.createDefaultOutputChannel() );
    }

    /**
     * Create a new instance.
     * 
     * @param context
     *            the application context applying to this algorithm
     */
    public ControlVariationFilter( ApplicationContext context )
    {
        this( context, null );
    }

    protected ControlVariationFilterParameters createParameters( AlgoParameters parameters )
    {
        return new ControlVariationFilterParameters( parameters );
    }

    /**
     * @return the channel description of the output channel of this
     *         algorithm, intended for an annotated track object
     */
    protected ChannelDescription<VariantTrack> getTrackOutputChannel()
    {
        return OUTPUT_CHANNEL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calculate( OutputHandler outputHandler, CallableExecutor executor ) throws AlgoException, InterruptedException
    {
        // Retrieve the stuff we might need from the parameter track
        try {
            // The control tracks are read once, before streaming starts. processVariant depends on
            // this field being set, and a null list stops the run with an AlgoException.
            controlTracks = createParameters( getParameters() ).parameterTrack.getClcObjects( getApplicationContext() );
            if( controlTracks == null ) {
                throw new AlgoException( "Could not get mapping track" );
            }
        } catch( AlgoException e ) {
            throw asAlgoException( e );
        }

        super.calculate( outputHandler, executor );

    }

    /**
     * Entry i of gisObjectsList is looked up in the cache with the same index i. It must therefore
     * come from the same control track as cache entry i.
     */
    public Variant processVariant( TrackItem<Variant> variantTrackItem, List<Iterator<TrackItem<?>>> gisObjectsList )
    {
        // Copy the variant
        Variant variant = variantTrackItem.get().createObject();

        Chromosome chromosome = variantTrackItem.getTracklet().getChromosome();
        // Reload this thread's cache if the chromosome has changed since last read
        ControlCache cache = threadCaches.get();
        if( !cache.matchesChromosome( chromosome ) ) {
            cache.load( chromosome, controlTracks );
        }

        final byte[] altSymbols = variant.getSequenceAlteration().getAlternativeSymbols();
        // The variant is handled as an insertion when its span is empty or shorter than its
        // alternative symbols. For example, start 10, end 11 and alternative "AG" count as an
        // insertion. Null alternative symbols count as length 0.
        boolean variantIsAlignedAsInsertion = variantTrackItem.getEnd() == variantTrackItem.getStart() || variantTrackItem.getEnd() - variantTrackItem.getStart() < (altSymbols == null? 0 : altSymbols.length);
        
        // For each alignment, get the 'alignment' coordinate of the variant's
        // start
        // and end. The difference in matching positions must also be
        // returned to compare with the actual size of the variant. For each of
        // these, calculate the coordinates of the opposite ends and
        // match to the corresponding sequence. If both match then count it...
        int controlHits = 0;
        int coverage = 0;
        // Coverage counts the reads that cover the whole variant interval. controlHits counts
        // those among them whose every covering child shows the alternative symbols.
        for( int alignmentNum = 0; alignmentNum < gisObjectsList.size(); ++alignmentNum ) {
            Iterator<TrackItem<?>> alignmentIterator = gisObjectsList.get( alignmentNum );
            while( alignmentIterator.hasNext() ) {
                ScatteredLocalAlignment localAlignment = (ScatteredLocalAlignment)alignmentIterator.next().get();
                int matchNumber = cache.getMatchList( alignmentNum ).getMatchNumber( localAlignment );
                DoubleInt alignmentPositions = getAlignmentRange( cache.getGlobalAlignment( alignmentNum ),
                    variantTrackItem.getStart(), variantTrackItem.getEnd(), variantIsAlignedAsInsertion );

                if( isCovered( cache.getGlobalAlignment( alignmentNum ), matchNumber, alignmentPositions.n1,
                    alignmentPositions.n2 ) ) {
                    coverage++;
                    if( matchesControl( cache.getGlobalAlignment( alignmentNum ), cache.getMatchList( alignmentNum ),
                        localAlignment, altSymbols, alignmentPositions.n1, alignmentPositions.n2 ) ) {
                        controlHits++;
                    }
                }
            }
        }

        boolean keepVariant = false;

        Integer controlHitsObject = controlHits;
        // The frequency is a percentage, so 3 hits out of 12 covering reads give 25.0. The
        // division is done in double, so zero coverage yields NaN rather than an exception.
        Double frequencyObject = 100.0 * controlHits / coverage;

        // The comparison is strict: with threshold 2, a variant with 1 hit is kept and one with 2
        // hits is dropped.
        if( controlHits < createParameters( getParameters() ).threshold.get() ) {
            keepVariant = true;
        }

        if( keepVariant ) {
            variant.addAnnotation( "Control count", controlHitsObject );
            variant.addAnnotation( "Control coverage", coverage );
            variant.addAnnotation( "Control frequency", frequencyObject );
            return variant;
        }
        return null;
    }
    
    /**
     * Returns true if the interval is covered by the read and every covering
     * child of the read matches the variant's alternative symbols.
     */
    boolean matchesControl( GlobalAlignment ga, MatchList matchList, ScatteredLocalAlignment mask, byte[] altSymbols,
            int childLeft, int childRight )
    {

        /*
         * We are going to find all places in the control reads that align
         * with the variant's alignment coordinates.
         */
        int matchNumber = matchList.getMatchNumber( mask );
        // A read with no covering child fails at once. Otherwise every covering child is checked
        // in turn, and the first mismatch rejects the read.
        int controlIndex = ga.findCoveringChild( false, matchNumber, childLeft, childRight, 0 );
        if( controlIndex < 0 ) {
            // If the variant interval is not covered at all, then
            // return false
            return false;
        }
        while( controlIndex >= 0 ) {
            boolean match = matchesAt( ga, mask.getBasicSequence(), matchNumber, controlIndex, altSymbols, childLeft,
                childRight );
            if( !match ) {
                return false;
            }
            // Find next control
            controlIndex = ga.findCoveringChild( false, matchNumber, childLeft, childRight, controlIndex + 1 );
        }
        return true;
    }

    /**
     * Return true if the Variant's alt symbols occur at this position. This
     * helper method compares the sequence of a read with the variant
     * nucleotides by retrieving nucleotide at each control read's child
     * interval.
     */
    boolean matchesAt( GlobalAlignment ga, BasicSequence sequence, int matchNumber, int controlIndex,
            byte[] symbolIndexes, int childLeft, int childRight )
    {

        // There is one slot for each alignment column in [childLeft, childRight), and gap columns
        // hold -1. childRight equal to childLeft gives an empty array.
        byte[] controlSymbolIndexes = new byte[childRight - childLeft];
        for( int i = childLeft; i < childRight; ++i ) {
            int position = ga.getMatchPosition( false, matchNumber, controlIndex, i );
            if( position < 0 ) { // A gap
                controlSymbolIndexes[i - childLeft] = -1;
            } else {
                byte symbol = sequence.getSymbolIndexAt( position );
                controlSymbolIndexes[i - childLeft] = symbol;
            }
        }

        int nGap = countGaps( controlSymbolIndexes );
        // The goal leaves as many gaps as the length difference still allows. For example, 3
        // columns holding 2 gaps against 1 alternative symbol give goal 0 and a compacted length
        // of 1. When the alternative is longer than the columns, the goal exceeds nGap, the array
        // comes back unchanged, and the length check below fails.
        if( symbolIndexes.length != controlSymbolIndexes.length && nGap > 0 ) {
            controlSymbolIndexes = compactSymbols( controlSymbolIndexes, nGap,
                nGap - (controlSymbolIndexes.length - symbolIndexes.length) );
        }

        if( symbolIndexes.length != controlSymbolIndexes.length ) {
            return false;
        }

        // Compare populated symbol indexes
        for( int i = 0; i < symbolIndexes.length; ++i ) {
            if( controlSymbolIndexes[i] != symbolIndexes[i] ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Helper method to count gaps in a byte array of symbol indexes.
     */
    int countGaps( byte[] symbolIndexes )
    {
        int n = 0;
        for( byte symbol : symbolIndexes ) {
            if( symbol == -1 ) {
                n++;
            }
        }
        return n;
    }

    /**
     * From a byte array with symbol indexes and a number of gaps, we remove
     * gaps until the number of gaps equals nGapGoal. All symbols are moved to
     * the left and the remaining gaps are put at the end. The array is
     * returned unchanged if it has fewer gaps than nGapGoal.
     */
    byte[] compactSymbols( byte[] aligned, int nGap, int nGapGoal )
    {
        // A negative goal is clamped to 0, so at most nGap gaps are removed.
        if( nGap < nGapGoal )
            return aligned;
        if( nGapGoal < 0 ) {
            nGapGoal = 0;
        }
        int length = aligned.length;
        // For example, [A,-1,C,-1] with nGap 2 and goal 1 becomes [A,C,-1] of length 3. Symbols
        // keep their order, and the remaining gaps are moved to the end.
        byte[] compact = new byte[length - (nGap - nGapGoal)];

        int n = 0;
        for( byte i : aligned ) {
            if( i != -1 ) {
                compact[n++] = i;
            }
        }
        for( int i = n; i < compact.length; ++i ) {
            compact[i] = -1;
        }
        return compact;
    }

    /**
     * Returns true if the interval childStart to childEnd is fully covered by
     * one or more child intervals for this match and alignment.
     */
    boolean isCovered( GlobalAlignment ga, int matchNumber, int childStart, int childEnd )
    {

        return ga.findCoveringChild( false, matchNumber, childStart, childEnd, 0 ) >= 0;
    }

    /**
     * Translates the start and end positions of the variant into alignment
     * coordinates of the global alignment.
     * 
     * NB transformation is dependent on whether the variant was aligned as a
     * delete or as an insert.
     */
    DoubleInt getAlignmentRange( GlobalAlignment ga, int start, int end, boolean variantAlignedAsInsert )
    {
        int childLeft;
        int childRight;

        // The rounding flags passed for start and end are swapped between the insertion case and
        // the other case.
        if( variantAlignedAsInsert ) {
            // Child left is the pivotpos to the left of start, and
            // childright is the pivotpos to the right
            childLeft = ga.getAlignmentPositionMain( false, start, false );
            childRight = ga.getAlignmentPositionMain( false, end, true );
        } else {
            childLeft = ga.getAlignmentPositionMain( false, start, true );
            childRight = ga.getAlignmentPositionMain( false, end, false );
        }

        return new DoubleInt( childLeft, childRight );
    }

    /**
     * {@inheritDoc}
     */
    protected String getOutputTag()
    {
        return "CTRL";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return getString( NAME_KEY, NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey()
    {
        return "filter_against_control_reads";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion()
    {
        return 1.6;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter( AlgoParameters val )
    {
        return (createParameters( val ));
    }

    /**
     * Holds, for one chromosome, the match list and global alignment of each control track, in the
     * same order as controlTracks. matchesChromosome is false until the first load.
     */
    private static class ControlCache {

        private Chromosome chromosome = null;
        private ArrayList<MatchList> matchLists = new ArrayList<MatchList>();
        private ArrayList<GlobalAlignment> globalAlignments = new ArrayList<GlobalAlignment>();

        public boolean matchesChromosome( Chromosome chrom )
        {
            return chromosome != null && chromosome.equals( chrom );
        }

        public void load( Chromosome chrom, List<ClcObject> tracks )
        {
            this.matchLists.clear();
            this.globalAlignments.clear();
            matchLists.ensureCapacity( tracks.size() );
            globalAlignments.ensureCapacity( tracks.size() );

            for( ClcObject clcObj : tracks ) {
                // Every control object must be a MatchTrack. Any other type fails with a
                // ClassCastException.
                MatchTrack track = (MatchTrack)clcObj;
                MatchList matchList = track.getTracklet( chrom ).asMatchList();
                matchLists.add( matchList );
                globalAlignments.add( matchList.getGlobalAlignment() );
            }

            this.chromosome = chrom;
        }

        public MatchList getMatchList( int alignmentNumber )
        {
            return matchLists.get( alignmentNumber );
        }

        public GlobalAlignment getGlobalAlignment( int alignmentNumber )
        {
            return globalAlignments.get( alignmentNumber );
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static AlgoException asAlgoException( AlgoException e ) {
        return e;
    }
}
