/*
 * Extracts from read mapping tracks the reads that overlap annotation tracks named in the
 * parameters, producing either a new read track or sequence lists for each input. The selected
 * output channel sets the output mode in alignParametersToChannelUse, and calculate later reads
 * that mode to pick a branch and a channel. checkParametersAndInput rejects inputs that are not
 * read mappings, overlap tracks that are not annotation tracks, and genomes that are not
 * compatible. The filtering itself is delegated to MatchTrackTask and ReadExtractionTask. The
 * nested iterators turn the items of several tracklets into ranges ordered by start:
 * TrackletRangeIterator interleaves them through a heap, and MergedRangeIterator merges
 * overlapping ones into disjoint ranges.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Extracts the reads of read mapping tracks that overlap with the annotations of other tracks. The extracted
 * reads are output either as new read tracks or as sequence lists, depending on the selected output mode.
 */
@NonExclusive(minThreads=1,maxThreads=1)
public class ExtractOverlappingReadsAlgo extends Algo {

    public static long serialVersionUID = 1542603690430348384L;

    /**
     * The algorithm takes one input channel and has two output channels;
     * alignParametersToChannelUse allows only one output channel to be selected at a time.
     */
    public static final ChannelDescription<MatchTrack> readsTrackChannel = new ChannelDescription<>( "Reads track", "Reads track", MatchTrack.class, "input-extract-overlapping-reads" );
    public static final ChannelDescription<MatchTrack> refinedReadsTrackChannel = new ChannelDescription<>( "Refined Reads Track", "Refiner reads track", MatchTrack.class, "refined-extract-overlapping-reads" );
    public static final ChannelDescription<NucleotideSequenceList> sequenceListChannel = new ChannelDescription<>( "Sequence List", "Extract sequence list", NucleotideSequenceList.class, "extract-sequences" );

    public ExtractOverlappingReadsAlgo( ApplicationContext _application )
    {
        super(_application);
        addInputChannel( readsTrackChannel.createDefaultInputChannel() );
        addOutputChannel( refinedReadsTrackChannel.createDefaultOutputChannel() );
        addOutputChannel( sequenceListChannel.createDefaultOutputChannel() );
    }

    @Override
    public void alignParametersToChannelUse(final Set<? extends ChannelDescription<?>> selectedOutputChannels, Target<String> errors) {

        // Selecting both outputs adds an error and leaves the mode unchanged; selecting neither
        // also leaves the mode as it was.
        if ( selectedOutputChannels.contains( refinedReadsTrackChannel ) && selectedOutputChannels.contains( sequenceListChannel ) )
            errors.put( "Only one type of result can be output" );
        else
        {
            // The mode is written through a new interpreter over getParameters(); calculate reads
            // it back through another interpreter over the same parameters.
            ExtractReadsBasedOnOverlapParameters interpreter = createParameters( getParameters() );
            if ( selectedOutputChannels.contains( refinedReadsTrackChannel ) )
                interpreter.setOutputMode( ExtractReadsBasedOnOverlapParameters.OutputMode.TRACK );
            else if ( selectedOutputChannels.contains( sequenceListChannel ) )
                interpreter.setOutputMode( ExtractReadsBasedOnOverlapParameters.OutputMode.LIST );
        }

    }

    @Override
    public void checkParametersAndInput( Target<String> errors )
    {

        // The genome of the first read mapping becomes the reference, and every later read mapping
        // is checked against it; each input that is not a MatchTrack adds its own error.
        KnownEndIterator iter = getInputObjectsIterator();
        Genome commonGen = null;
        // With no input the loop never runs and commonGen stays null, so the genome check on
        // overlap tracks below is skipped.
        if ( !iter.hasNext() )
            errors.put( "There must be at least one input" );
        while ( iter.hasNext() )
        {
            ClcObject obj = (ClcObject)iter.next();
            if ( !(obj instanceof MatchTrack) )
            {
                errors.put( "Inputs must be read mappings" );
            }
            else
            {
                MatchTrack track = (MatchTrack)obj;
                if ( commonGen == null)
                    commonGen = track.getGenome();

                if ( !( commonGen.isCompatible(track.getGenome()) ) )
                    errors.put( StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES );
            }
        }

        ExtractReadsBasedOnOverlapParameters params = createParameters( getParameters() );
        List<ClcObject> tracks = params.getOverlapTracks( getApplicationContext() );
        if (!tracks.isEmpty())
        {
            for (Object obj : tracks)
            {
                // Only feature, variant and statistical comparison tracks count as annotation
                // tracks; each other object adds one error.
                if (!(obj instanceof FeatureTrack) && !(obj instanceof VariantTrack) && !(obj instanceof StatisticalComparisonTrack))
                    errors.put("Overlapping inputs must be annotation tracks");
                else
                {
                   // This check runs only when at least one read mapping was found to supply a
                   // genome.
                   if (commonGen != null && !(commonGen.isCompatible(((Track)obj).getGenome())))
                       errors.put("Overlapping annotation tracks must have genomes that are compatible with the input");
                }
            }
        }

    }

    /**
     * Every parameter read in this class goes through this method, so a subclass can override it
     * to return a subclass of the parameters type.
     */
    protected ExtractReadsBasedOnOverlapParameters createParameters( AlgoParameters params )
    {
        return new ExtractReadsBasedOnOverlapParameters( params );
    }

    /**
     * Each object gets exactly one history entry, built from the object and this algorithm, and
     * added between startNoUndoBlock and endNoUndoBlock.
     */
    private void addHistoryEntries( List<? extends ClcObject> objects )
    {
        for ( ClcObject obj : objects )
        {
            obj.startNoUndoBlock();
            obj.addHistory( AlgoHistoryTools.createEnrichedEntry( obj, this ) );
            obj.endNoUndoBlock();
        }
    }

    @Override
    public void calculate( OutputHandler outputHandler, CallableExecutor executor ) throws AlgoException, InterruptedException
    {

        List<Track<?>> overlapTracks = getOverlapTracks();
        List<MatchTrack> outputTracks = new ArrayList<>();
        List<NucleotideSequenceList> outputLists = new ArrayList<>();

        KnownEndIterator iter = getInputObjectsIterator();
        Activity activity = getActivity();

        activity.setCurrentActivity("Extracting overlapping reads");

        // All inputs are collected first so that the track count is known before the progress of
        // each track is split.
        List<MatchTrack> readsTracks = new ArrayList<>();
        while ( iter.hasNext() )
            readsTracks.add((MatchTrack)iter.next());

        ExtractReadsBasedOnOverlapParameters params = createParameters( getParameters() );
        // inIntervalMatches is true only for the IN_REGION overlap type; every other type passes
        // false.
        boolean inIntervalMatches = params.getOverlapType() == ExtractReadsBasedOnOverlapParameters.OverlapType.IN_REGION;
        boolean pairMatches = params.isPairedMatches();
        boolean singleMatches = params.isSingleMatches();
        boolean brokenPairMatches = params.isBrokenPairMatches();
        boolean selectUnique = params.isUniqueMatches();
        boolean selectMultiple = params.isMultiMatches();
        boolean selectPerfect = params.isPerfectMatches();
        boolean selectNonPerfect = params.isNonperfectMatches();
        boolean selectSpliced = params.isSplicedMatches();
        boolean selectNonspliced = params.isNonSplicedMatches();

        ExtractReadsBasedOnOverlapParameters.OutputMode outputMode = params.getOutputMode();

        for ( MatchTrack readsTrack : readsTracks )
        {

            // Each reads track gets an equal share of the progress, for example 0.25 each with
            // four tracks.
            Activity currentActivity = activity.getChildActivity( 1.0/ readsTracks.size() );

            // TRACK mode yields one new track per input, while LIST mode can add several lists per
            // input; any other mode produces no output and only sets progress to 1.
            if ( outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.TRACK )
            {
                MatchTrack newTrack = extractOverlapping( readsTrack, overlapTracks, currentActivity, inIntervalMatches, pairMatches, brokenPairMatches, singleMatches, selectUnique, selectMultiple, selectPerfect, selectNonPerfect, selectSpliced, selectNonspliced );
                outputTracks.add( newTrack );
            }
            else if ( outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.LIST )
            {
                List<NucleotideSequenceList> newLists = ReadExtractionTask.create( readsTrack, overlapTracks, currentActivity, inIntervalMatches, pairMatches, brokenPairMatches, singleMatches, selectUnique, selectMultiple, selectPerfect, selectNonPerfect, selectSpliced, selectNonspliced ).run();
                outputLists.addAll( newLists );
            }

        }

        // History is added only after every track has been processed, just before the results are
        // posted on the channel that matches the mode.
        try
        {
            if ( outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.TRACK )
            {
                addHistoryEntries( outputTracks );
                post( refinedReadsTrackChannel, outputHandler, outputTracks );
            }
            else if ( outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.LIST )
            {
                addHistoryEntries( outputLists );
                post( sequenceListChannel, outputHandler, outputLists );
            }
        }
        catch ( AlgoException e )
        {
            // passThrough returns the same exception, so it is rethrown unchanged.
            throw passThrough( e );
        }

        activity.setProgress( 1.0 );

    }

    /**
     * Restricts extraction to one region on one chromosome by building a temporary GENE track that
     * holds a single feature there. Every chromosome of the reads genome that is compatible with
     * chr receives that tracklet, and all others receive empty tracklets. A null region makes the
     * tracklet on chr empty too, so the overlap track then holds no features at all.
     */
    public static MatchTrack extractInRegion( MatchTrack readsTrack, Chromosome chr, Region region, Activity activity, boolean inIntervalMatches, boolean pairedMatches, boolean brokenPairMatches, boolean singleMatches, boolean selectUnique, boolean selectMultiple, boolean selectPerfect, boolean selectNonperfect, boolean selectSpliced, boolean selectNonspliced ) throws InterruptedException
    {
        FeatureTracklet overlapTracklet;
        if ( region != null )
        {
            Feature f = new Feature( "Overlapper", region, FeatureTypes.GENE );
            overlapTracklet = FactoryManager.getInstance().getTrackFactory().createFeatureTracklet( chr, f );
        }
        else
        {
            overlapTracklet = FactoryManager.getInstance().getTrackFactory().createFeatureTracklet( chr );
        }

        // The builder uses the reads track's genome, so the temporary track has exactly one
        // tracklet for each chromosome of that genome.
        FeatureTrackBuilder builder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder( "overlap track", readsTrack.getGenome() );
        for( Chromosome chromosome : readsTrack.getGenome().getChromosomes() )
        {
            if ( chromosome.isCompatible( chr ))
                builder.add( overlapTracklet );
            else
                builder.add( FactoryManager.getInstance().getTrackFactory().createFeatureTracklet(chromosome) ); // empty tracklets
        }
        Track<?> overlapTrack = builder.finish( FeatureTrackType.GENE );

        return extractOverlapping( readsTrack, CreateList.of(overlapTrack), activity, inIntervalMatches, pairedMatches, brokenPairMatches, singleMatches, selectUnique, selectMultiple, selectPerfect, selectNonperfect, selectSpliced, selectNonspliced );

    }

    /**
     * Builds a MatchTrackTask from the same arguments and runs it on the calling thread; the
     * result is the filtered read track.
     */
    public static MatchTrack extractOverlapping(MatchTrack readsTrack, List<Track<?>> tracksToOverlap, Activity activity, boolean inIntervalMatches, boolean pairedMatches, boolean brokenPairMatches, boolean singleMatches, boolean selectUnique, boolean selectMultiple, boolean selectPerfect, boolean selectNonperfect, boolean selectSpliced, boolean selectNonspliced) throws InterruptedException
    {
        MatchTrackTask task = MatchTrackTask.create( readsTrack, tracksToOverlap, activity, inIntervalMatches, pairedMatches, brokenPairMatches, singleMatches, selectUnique, selectMultiple, selectPerfect, selectNonperfect, selectSpliced, selectNonspliced );
        return task.run();
    }

    private List<Track<?>> getOverlapTracks()
    {
        ExtractReadsBasedOnOverlapParameters params = createParameters( getParameters() );
        // The raw cast does not check the elements; non-track entries are caught as errors in
        // checkParametersAndInput.
        List<Track<?>> ret = (List) params.getOverlapTracks( getApplicationContext() );
        return ret;
    }

    @Override
    public String getName() {
        return "Extract Reads";
    }

    @Override
    public String getClassKey() {
        return "extract_overlapping_reads";
    }

    @Override
    public double getVersion() {
            return 1.2;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter( AlgoParameters params ) {
        return createParameters(params);
    }

    /**
     * Yields disjoint ranges in start order by merging any ranges that overlap or touch. For
     * example, [1,5], [3,8] and [10,12] come out as [1,8] and [10,12]. [1,5] and [5,7] merge into
     * [1,7], because a start equal to the current end does not split them, while [1,5] and [6,7]
     * stay separate.
     */
    public static class MergedRangeIterator implements Iterator<Range>
    {

        private TrackletRangeIterator rangeIterator;

        /**
         * current is the merged range that next() returns next, and it is null once the input is
         * exhausted.
         */
        private Range current = null;

        /**
         * upcoming holds the first range of the following group, which was already read from
         * rangeIterator while current was being closed.
         */
        private Range upcoming = null;

        public MergedRangeIterator( List<Tracklet<?>> tracklets )
        {
            rangeIterator = new TrackletRangeIterator( tracklets );
            // The constructor primes current, so hasNext works before the first call to next.
            advance();
        }

        public boolean hasNext() {
            return ( current != null );
        }

        public Range next() {
            if ( !hasNext() )
                throw new NoSuchElementException();
            Range ret = current;
            advance();
            return ret;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        // Merges overlapping ranges into current; the first range that starts after it is kept as upcoming
        private void advance()
        {
            // Tracing [1,5], [3,8], [10,12]: current becomes [1,5] and then [1,8]; 10 > 8 closes
            // the group, and [10,12] becomes upcoming.
            current = upcoming;
            upcoming = null;
            while( rangeIterator.hasNext() )
            {
                Range next = rangeIterator.next();
                // The merge is only correct if rangeIterator returns ranges in nondecreasing start
                // order; a later range with a smaller start would just widen current.
                if ( current != null && next.start > current.end )
                {
                    // upcoming was cleared above, so mergeInto simply creates a new range here.
                    upcoming = mergeInto( upcoming, next.start, next.end );
                    return;
                }
                else
                {
                    current = mergeInto( current, next.start, next.end );
                }
            }
        }

        /**
         * A null range starts a new range; otherwise the result is the smallest range that covers
         * both.
         */
        private static Range mergeInto( Range range, int start, int end )
        {
            if ( range == null )
                return new Range(start, end);
            else
                return range.union( start, end );
        }

    }

    /**
     * Merges the items of several tracklets into a single stream of ranges, always taking the
     * pending range with the smallest start from a heap. Each tracklet's cursor is read one item
     * at a time, and only when that item's first range is taken from the heap.
     */
    public static class TrackletRangeIterator implements Iterator<Range>
    {

        /**
         * For each cursor that still has items, exactly one entry in the heap carries that cursor;
         * entries with a null cursor only hold ranges.
         */
        private final PriorityQueue<HeapEntry> pending = new PriorityQueue<HeapEntry>();

        public TrackletRangeIterator( List<Tracklet<?>> tracklets )
        {
            for( Tracklet<?> t : tracklets )
                enqueueCursor( t.getCursor() );
        }

        public boolean hasNext()
        {
            return ( pending.size() != 0 );
        }

        public Range next()
        {
            return pollNext();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Precondition: hasNext() is true. The cursor of the taken entry is refilled before
         * returning, so the heap again holds that cursor's next item.
         */
        private Range pollNext()
        {
            HeapEntry entry = pending.poll();
            enqueueCursor( entry.cursor );
            return entry.range;
        }

        // Only the first interval of a feature carries the cursor, so the cursor advances once per item
        private void enqueueCursor( TrackCursor<?> cursor )
        {
            if( cursor == null || !cursor.hasNext() )
                return;
            TrackItem<?> item = cursor.next();
            // A feature gives one range per interval of its region, and the region must have at
            // least one interval. For example, intervals [10,20] and [40,50] add [10,20] with the
            // cursor and [40,50] without it.
            if( item.get() instanceof Feature )
            {
                Region region = ((Feature)item.get()).getRegion();
                Iterator<Interval> iter = region.getIntervalIterator();

                pending.add( new HeapEntry( Range.fromInterval(iter.next()), cursor) );
                while( iter.hasNext() )
                    pending.add( new HeapEntry( Range.fromInterval(iter.next()), null ) );
            }
            else
            {
                // Items that are not features give a single range from the item's start and end.
                pending.add( new HeapEntry( new Range(item.getStart(), item.getEnd()), cursor) );
            }
        }

        private class HeapEntry implements Comparable<HeapEntry>
        {

            public final Range range;
            public final TrackCursor<?> cursor;

            public HeapEntry( Range range, TrackCursor<?> cursor )
            {
                this.range = range;
                this.cursor = cursor;
            }

            public int compareTo( HeapEntry other )
            {
                // Entries are ordered by start only; entries with equal starts come out in no
                // fixed order.
                return range.start - other.range.start;
            }

        }

    }

    /**
     * Returns its argument unchanged and typed as T, which lets callers write throw
     * passThrough(e).
     */
    private static <T extends Exception> T passThrough( T e )
    {
        return e;
    }

    /**
     * An immutable pair of positions; the constructor rejects start > end, so every Range has
     * start <= end.
     */
    public static final class Range
    {

        public final int start;

        public final int end;

        public Range( int start, int end )
        {
            if ( start > end )
                throw new IllegalArgumentException( "start must be <= end" );
            this.start = start;
            this.end = end;
        }

        public Range union( int newStart, int newEnd )
        {
            // The union also covers any gap between the two ranges: [1,2].union(5,6) gives [1,6],
            // and [3,8].union(1,5) gives [1,8].
            return new Range( Math.min(newStart, this.start), Math.max(newEnd, this.end) );
        }

        @Override
        public String toString()
        {
            return String.format( "[%d,%d]", start, end );
        }

        public static Range fromInterval( Interval interval )
        {
            // The range spans from the lowest possible first position of the interval to the
            // highest possible last position.
            return new Range( interval.getFirstPos().getMin(), interval.getLastPos().getMax() );
        }

    }
}
