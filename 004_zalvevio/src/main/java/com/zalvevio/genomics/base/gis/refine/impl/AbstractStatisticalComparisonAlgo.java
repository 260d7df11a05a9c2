/*
 * Builds one new statistical comparison track for each input track by running every reference
 * item, together with the overlapping items from the parameter tracks, through the subclass's
 * processItem. calculate walks the inputs one at a time and calls createResultTrack, which in turn
 * calls filterTrack. It then copies the input's classifications and a history entry onto the
 * result and posts that result to the output handler. filterTrack clears the shared resultCount
 * and filteredCount fields on each call, so the status lines report only the track just built.
 * After the loop, all results are sent together to the subclass's output channel.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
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
import com.zalvevio.api.genomics.base.gis.algo.AbstractTrackOverlapAlgo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractStatisticalComparisonAlgo extends AbstractTrackOverlapAlgo {

    /**
     * Number of items kept by processItem during the most recent filterTrack call; it is cleared
     * at the start of each call.
     */
    private int resultCount;
    /**
     * Number of items dropped because processItem returned null during the most recent filterTrack
     * call.
     */
    private int filteredCount;

    public AbstractStatisticalComparisonAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Channel that receives the list of every result track once all inputs are done.
     */
    protected abstract ChannelDescription<StatisticalComparisonTrack> getOutputChannel();

    @SuppressWarnings("unchecked")
    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        Activity mainActivity = getActivity();
        // Each element is cast again to StatisticalComparisonTrack below, so an input of any other
        // track type fails with a ClassCastException.
        KnownEndIterator<Track> inputTracks = (KnownEndIterator<Track>) getInputObjectsIterator();

        List<StatisticalComparisonTrack> results = new ArrayList<>();

        while(inputTracks.hasNext()) {
            // Every input gets an equal share of the main progress: with 4 inputs, each child
            // covers 0.25.
            Activity activity = mainActivity.getChildActivity(1 / (double) getInputObjectsCount());

            StatisticalComparisonTrack referenceTrack = (StatisticalComparisonTrack) inputTracks.next();

            activity.checkStop();

            // The whole of this input's child activity goes to building the filtered track.
            StatisticalComparisonTrack resultTrack = createResultTrack(referenceTrack, activity.getChildActivity(1));

            // The classification and history edits are made inside a no-undo block, which
            // endNoUndoBlock closes after the history is added.
            resultTrack.startNoUndoBlock();
            activity.setCurrentActivity("Adding classifiations");

            Map<String, String> classifications = referenceTrack.getClassifications();
            for(Map.Entry<String, String> classification : classifications.entrySet()) {
                resultTrack.putClassification(classification.getKey(), classification.getValue());
            }

            resultTrack.addHistory(getHistoryEntry(resultTrack, referenceTrack));
            resultTrack.endNoUndoBlock();

            activity.setProgress(1.0);

            outputHandler.postOutputObjects(CreateList.of(resultTrack), this);
            results.add(resultTrack);

            // These counts come from the filterTrack call for this input only, because that call
            // clears both fields first.
            outputHandler.postStatus("Number of items filtered: " + Integer.toString(filteredCount), this);
            outputHandler.postStatus("Number of items in the result: " + Integer.toString(resultCount), this);
            activity.setProgress(1.0);
        }

        // With no inputs, an empty list is posted here.
        postToChannel(getOutputChannel(), results);

        mainActivity.setProgress(1.0);
    }

    /**
     * Fetches the parameter tracks and filters with overlap type 0; a subclass can override this
     * to change either one.
     */
    protected StatisticalComparisonTrack createResultTrack(StatisticalComparisonTrack input, Activity activity) throws InterruptedException, AlgoException {

        activity.setCurrentActivity("Retrieving parameters");
        List<Track<?>> parameterTracks = getParameterTracks();

        return filterTrack(input, parameterTracks, 0, activity);
    }

    protected StatisticalComparisonTrack filterTrack(StatisticalComparisonTrack input, List<Track<?>> parameterTracks, int overlapType, Activity activity) throws InterruptedException, AlgoException {

        try{
            StatisticalComparisonTrackFactory statisticalComparisonTrackFactory = StatisticalComparisonTrackFactory.INSTANCE;
            StatisticalComparisonTrackBuilder statisticalComparisonTrackBuilder = statisticalComparisonTrackFactory.createStatisticalComparisonTrackBuilder(
                    AlgoOutputNamingTools.createExtraTaggedName(input.getName(), getOutputTag()),
                    input.getGenome(), ExpressionView.View.valueOfName(input.getView()));

            // The genome length is the denominator for progress: a 50-unit chromosome in a
            // 200-unit genome gets a 0.25 child activity.
            long length = input.getGenome().getLength();
            long fracDone = 0;
            Set<Chromosome> chromosomes = input.getGenome().getChromosomes();

            filteredCount = 0;
            resultCount = 0;

            Activity masterActivity = activity;

            // With many chromosomes, per-chromosome progress is not reported
            if(chromosomes.size() > 500) {
                masterActivity = new NullActivityWithCheckStop(activity);
            }

            for(Chromosome chromosome : chromosomes) {

                activity.checkStop();

                // The chromosome's length is added before it is processed, so the progress set at
                // the end of the loop counts this chromosome as done.
                fracDone += (long) chromosome.getLength();

                Activity chromosomeActivity = masterActivity.getChildActivity((double) chromosome.getLength() / (double) length);
                Activity itemActivity = chromosomeActivity.getChildActivity(0.5);
                // Each chromosome's share is split evenly between scanning its items and building
                // its tracklet.
                Activity trackletActivity = chromosomeActivity.getChildActivity(0.5);

                chromosomeActivity.setCurrentActivity("Processing chromosome " + chromosome.getName());

                List<TrackCursor<?>> cursors = new ArrayList<>();

                // One cursor per parameter track on this chromosome, added in the same order as
                // parameterTracks.
                for(Track<?> track : parameterTracks) {
                    Tracklet<?> tracklet = track.getTracklet(chromosome);
                    cursors.add(tracklet.getCursor());
                }

                TrackCursor<StatisticalComparisonTrackItem> cursor = input.getTracklet(chromosome).getCursor();
                cursor.hasNext();

                // Yields each reference item of the chromosome together with the overlapping items
                // from the parameter cursors.
                TrackOverlapIterator<StatisticalComparisonTrackItem> iter = new TrackOverlapIterator<StatisticalComparisonTrackItem>(overlapType, cursor, cursors);
                int itemCount = 0;
                List<StatisticalComparisonTrackItem> items = CreateList.of();

                while(iter.hasNext()) {

                    TrackOverlapElement<StatisticalComparisonTrackItem> overlapElement = iter.next();
                    TrackItem<StatisticalComparisonTrackItem> feature = overlapElement.getItem();

                    checkStop();

                    // Item progress is the item's start position over the chromosome length, for
                    // example 0.5 at start 5000 on a 10000-long chromosome.
                    itemActivity.setProgress((double) feature.getStart() / (double) chromosome.getLength());

                    StatisticalComparisonTrackItem newFeature = processItem(feature, overlapElement.getOverlappingItems());
                    // processItem must return a new object or null; returning the reference
                    // instance raises an AssertionError, which is an Error and so is not caught by
                    // catch(Exception) below.
                    if(newFeature == feature.get()) {
                        throw new AssertionError("The algo should create new features. Never modify existing ones!");
                    }

                    if(newFeature != null) {
                        items.add(newFeature);
                        ++resultCount;
                        ++itemCount;
                    }else{
                        ++filteredCount;
                    }
                }

                // All cursors are closed once the chromosome scan ends and before the tracklet is
                // built.
                iter.closeAllCursors();

                // itemCount holds the number of items kept on this chromosome only, and it is
                // passed along with the iterator over those items.
                StatisticalComparisonTracklet tracklet = statisticalComparisonTrackFactory.createStatisticalComparisonTracklet(chromosome, items.iterator(), itemCount, trackletActivity);
                statisticalComparisonTrackBuilder.add(tracklet);
                // Progress is cumulative: after chromosomes totalling 120 of a 200-long genome, it
                // reports 120 of 200.
                activity.setProgress(fracDone, length);
            }

            activity.setProgress(1.0);
            return statisticalComparisonTrackBuilder.finishWithoutPvalueCorrection();

        } catch(InterruptedException e) {
            throw e;
        } catch(Exception e) {
            if(e instanceof AlgoException) {
                throw (AlgoException) e;
            }else{
                throw new AlgoException(e);
            }
        }

    }

    /**
     * Must return a new item to keep, or null to drop the reference item; returning the reference
     * item itself triggers the AssertionError in filterTrack.
     */
    public abstract StatisticalComparisonTrackItem processItem(TrackItem<StatisticalComparisonTrackItem> referenceItem, List<Iterator<TrackItem<?>>> overlappingIterators);
}
