/*
 * Builds one statistical comparison track per input track by walking each chromosome, pairing
 * every input item with the overlapping items of the parameter tracks, and letting a subclass turn
 * each pairing into a new item or drop it. calculate hands createTrack and two count suppliers to
 * the base class's calculateDo, which calls createTrack once per input and then reads the
 * suppliers for status messages. The counts live in fields that createTrack resets at its start,
 * so each status message covers the most recent track only. Kept items are gathered per chromosome
 * into tracklets, and the track is finished without p-value correction.
 */
package com.zalvevio.api.genomics.base.gis.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class that pair up items on chromosomes.
 */
abstract class AbstractStatisticalComparisonOverlapAlgo extends AbstractTrackOverlapAlgo {
    public AbstractStatisticalComparisonOverlapAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Number of items for which processItem returned null during the latest createTrack call.
     */
    private int filterCount;

    /**
     * Number of items kept during the latest createTrack call; filterCount plus resultCount equals
     * the number of input items seen.
     */
    private int resultCount;

    /**
     * Channel that calculate passes to calculateDo as the output channel for the new tracks.
     */
    protected abstract ChannelDescription<StatisticalComparisonTrack> getTrackOutputChannel();

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        // The suppliers read the fields only when called, which calculateDo does after createTrack
        // has finished for that input.
        calculateDo(handler, this::createTrack, ()->filterCount , ()->resultCount, getTrackOutputChannel());
    }

    @Override
    protected boolean mentionFilteredItems() {
        return true;
    }

    /**
     * Matches the CreateTrack callback shape; parameter tracks are resolved again for every input
     * track, and the overlap iterator gets a flank size of 0.
     */
    protected StatisticalComparisonTrack createTrack(ClcObject inputTrack, Activity activity)  throws InterruptedException, AlgoException {                
        activity.setCurrentActivity("Retrieving parameters");
        List<Track<?>> parameterTracks = getParameterTracks();
        return createTrack((StatisticalComparisonTrack)inputTrack, parameterTracks, 0, activity);
    }

    /**
     * For each chromosome, opens one cursor per parameter track plus one on the input tracklet,
     * runs them through a TrackOverlapIterator and feeds every input item with its overlapping
     * items to processItem. Non-null results are collected into a tracklet for that chromosome,
     * and all tracklets go into a builder named after the input plus the output tag.
     */
    protected StatisticalComparisonTrack createTrack(StatisticalComparisonTrack inputTrack, List<Track<?>> parameterTracks, int windowFlankSize, Activity activity) throws InterruptedException, AlgoException {
        try {
            StatisticalComparisonTrackFactory trackFactory = StatisticalComparisonTrackFactory.INSTANCE;
            // The output keeps the input's genome and expression view, so its tracklets can be
            // built for the same chromosomes.
            StatisticalComparisonTrackBuilder trackBuilder = trackFactory.createStatisticalComparisonTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(inputTrack.getName(), getOutputTag()), inputTrack.getGenome(), ExpressionView.View.valueOfName(inputTrack.getView()));
            long genomeLength = inputTrack.getGenome().getLength();
            Set<Chromosome> chromosomes = inputTrack.getGenome().getChromosomes();
            // Reset per call so the counts read by calculateDo never add up across input tracks.
            filterCount  = 0;
            resultCount = 0;
            Activity parentActivity = activity;
            // Above 500 chromosomes, per-chromosome progress and messages go through a wrapper
            // that keeps only the stop checks, while overall progress is still set on the original
            // activity.
            if(chromosomes.size() > 500) {
                // with many chromosomes, use an activity that only keeps the stop checks
                parentActivity = new NullActivityWithCheckStop(activity);
            }
            long chromosomeLengthCounter = 0;
            for (Chromosome chr : chromosomes) {
                activity.checkStop();
                chromosomeLengthCounter += chr.getLength();
                // Each chromosome gets a share equal to its length over the genome length, e.g. a
                // 50,000,000 base chromosome in a 3,000,000,000 base genome gets about 0.0167,
                // split evenly between item processing and tracklet building.
                Activity chromosomeActivity = parentActivity.getChildActivity((double)chr.getLength()/genomeLength);
                Activity itemActivity = chromosomeActivity.getChildActivity(0.5);
                Activity trackletActivity = chromosomeActivity.getChildActivity(0.5);
                
                chromosomeActivity.setCurrentActivity("Processing chromosome "+ chr.getName());
                // Cursors are added in parameterTracks order.
                List<TrackCursor<?>> paramCursors = new ArrayList<>();
                for (Track<?> paramTrack : parameterTracks) {
                    paramCursors.add(paramTrack.getTracklet(chr).getCursor());
                }
                TrackCursor<StatisticalComparisonTrackItem> mainCursor = inputTrack.getTracklet(chr).getCursor();
                mainCursor.hasNext(); // move cursor to first item
                TrackOverlapIterator<StatisticalComparisonTrackItem> overlapIterator = new TrackOverlapIterator<>(windowFlankSize, mainCursor, paramCursors);
                int chromosomeResultCount = 0;
                List<StatisticalComparisonTrackItem> trackletBuilder = CreateList.of();
                while(overlapIterator.hasNext()) {
                    TrackOverlapElement<StatisticalComparisonTrackItem> next = overlapIterator.next();
                    TrackItem<StatisticalComparisonTrackItem> nextItem = next.getItem();
                    checkStop();
                    // Progress follows the item's start, e.g. an item starting at 25,000 on a
                    // 100,000 base chromosome reports 0.25.
                    itemActivity.setProgress((double)nextItem.getStart()/chr.getLength());
                    
                    StatisticalComparisonTrackItem resItem = processItem(nextItem, next.getOverlappingItems());  
                    // Compares by identity: processItem must return a fresh item or null, never
                    // the input item object itself.
                    if(resItem == nextItem.get()) {
                        throw new AssertionError("The algo should create new features. Never modify existing ones!");
                    }
                    // A null result means the item is filtered out of the output.
                    if(resItem != null) {
                        trackletBuilder.add(resItem);
                        resultCount++;
                        chromosomeResultCount++;
                    } else {
                        filterCount++;
                    }
                }
                // Cursors are closed before the next chromosome opens new ones.
                overlapIterator.closeAllCursors();
                
                // The collected items and their count build this chromosome's tracklet, with its
                // own half of the chromosome progress.
                StatisticalComparisonTracklet tracklet = trackFactory.createStatisticalComparisonTracklet(chr, trackletBuilder.iterator(), chromosomeResultCount, trackletActivity);
                trackBuilder.add(tracklet);
                // Overall progress is the cumulative length of chromosomes done over the genome
                // length.
                activity.setProgress(chromosomeLengthCounter,genomeLength);
            }
            activity.setProgress(1.0);
            return trackBuilder.finishWithoutPvalueCorrection();
        } catch(InterruptedException e) {
            throw e;
        } catch(Exception e) {
            // An AlgoException is rethrown as is; any other exception is wrapped in a new
            // AlgoException.
            if(e instanceof AlgoException) {
                throw (AlgoException)e; // rethrow, so it's not wrapped again.
            }
            throw new AlgoException(e);
        }
    }

    /**
     * Receives one input item and iterators over overlapping parameter items; returns a new item
     * to keep, or null to filter the item out.
     */
    public abstract StatisticalComparisonTrackItem processItem(TrackItem<StatisticalComparisonTrackItem> item, List<Iterator<TrackItem<?>>> corresponingParamItems);
}
