/*
 * Builds an expression track from an input expression track chromosome by chromosome. A
 * TrackOverlapIterator pairs each input feature with overlapping items from the parameter tracks,
 * and the subclass's processFeature returns a new feature to keep or null to drop it. Kept
 * features fill a per-chromosome feature tracklet, which is read back as an iterator to create the
 * expression tracklet added to the output. calculate hands createTrack and the two counters to
 * calculateDo. The counters are instance fields reset by each createTrack, so they describe only
 * the latest run.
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
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractExpressionOverlapAlgo extends AbstractTrackOverlapAlgo {

    /**
     * Counts input features that processFeature dropped by returning null; reset to 0 at the start
     * of each createTrack run.
     */
    int filterCount = 0;
    /**
     * Counts features written to the output over all chromosomes of the current run.
     */
    int resultCount = 0;

    public AbstractExpressionOverlapAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
    }

    public AbstractExpressionOverlapAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    /**
     * Matches the ClcObject-taking method reference used in calculate; the cast assumes the input
     * is an ExpressionTrack.
     */
    private ExpressionTrack createTrack(ClcObject inputTrack, Activity activity) throws InterruptedException, AlgoException {
        return createTrack((ExpressionTrack) inputTrack, activity);
    }

    /**
     * Uses the tracks from getParameterTracks with a window flank size of 0.
     */
    protected ExpressionTrack createTrack(ExpressionTrack inputTrack, Activity activity) throws InterruptedException, AlgoException {
        activity.setCurrentActivity("Retrieving parameters");
        List<Track<?>> parameterTracks = getParameterTracks();
        return createTrack(inputTrack, parameterTracks, 0, activity);
    }

    protected ExpressionTrack createTrack(ExpressionTrack inputTrack, List<Track<?>> parameterTracks, int windowFlankSize, Activity activity) throws InterruptedException, AlgoException {

        try {
            ExpressionTrackBuilder trackBuilder =
                    FactoryManager.getInstance().getTrackFactory().createExpressionTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(inputTrack.getName(), getOutputTag()), inputTrack.getGenome(), ExpressionView.View.valueOfName(inputTrack.getView()));

            long genomeLength = inputTrack.getGenome().getLength();
            Set<Chromosome> chromosomes = inputTrack.getGenome().getChromosomes();
            filterCount = 0;
            resultCount = 0;

            @SuppressWarnings({"unchecked", "rawtypes"}) Activity parentActivity = activity;
            // With more than 500 chromosomes, the per-chromosome child activities are created from
            // a NullActivityWithCheckStop wrapper instead of from activity itself; overall
            // progress is still set on activity after each chromosome.
            if (chromosomes.size() > 500) {
                parentActivity = new NullActivityWithCheckStop(activity);
            }

            long chrLengthCounter = 0;
            for (Chromosome chr : chromosomes) {
                activity.checkStop();
                chrLengthCounter += chr.getLength();
                // Each chromosome gets its fraction of the genome length, e.g. 50,000,000 of
                // 200,000,000 gives 0.25, split evenly between the overlap pass (chrAct1) and
                // building the expression tracklet (chrAct2).
                Activity ca = parentActivity.getChildActivity(chr.getLength() / (double) genomeLength);
                Activity chrAct1 = ca.getChildActivity(0.5);
                Activity chrAct2 = ca.getChildActivity(0.5);

                activity.setCurrentActivity("Processing chromosome " + chr.getName());

                // Cursors are collected in the order of parameterTracks, one per track for this
                // chromosome.
                List<TrackCursor<?>> paramCursors = new ArrayList<>();
                for (Track<?> paramTrack : parameterTracks) {
                    paramCursors.add(paramTrack.getTracklet(chr).getCursor());
                }

                TrackCursor<Feature> mainCursor = inputTrack.getTracklet(chr).getCursor();
                mainCursor.hasNext(); // called only for its effect on the cursor; the result is ignored

                TrackOverlapIterator<Feature> oit = new TrackOverlapIterator<>(windowFlankSize, mainCursor, paramCursors);

                FeatureTrackletBuilder trackletBuilder =
                        FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chr);
                // Per-chromosome count of written features, later passed to
                // createExpressionTracklet.
                int chromosomeResultCount = 0;
                while (oit.hasNext()) {
                    TrackOverlapElement<Feature> next = oit.next();
                    TrackItem<Feature> nextItem = next.getItem();
                    checkStop();
                    // Chromosome progress is the current item's start over the chromosome length,
                    // e.g. 25,000 on a 100,000-long chromosome gives 0.25.
                    chrAct1.setProgress((double) nextItem.getStart() / chr.getLength());
                    Feature resFeature = processFeature(nextItem, next.getOverlappingItems());
                    // Identity check: returning the input's own feature object throws
                    // AssertionError, which is an Error and so passes the catch (Exception) below
                    // unwrapped.
                    if (resFeature == nextItem.get()) {
                        throw new AssertionError("The algo should create new features. Never modify existing ones!");
                    }
                    // A null result drops the item and only counts it in filterCount.
                    if (resFeature != null) {
                        trackletBuilder.add(resFeature);
                        resultCount++;
                        chromosomeResultCount++;
                    } else {
                        filterCount++;
                    }

                }
                // This chromosome's cursors are closed once all its items are consumed, before the
                // next chromosome opens new ones.
                oit.closeAllCursors();

                FeatureTracklet featureTracklet = trackletBuilder.finish();
                // The finished feature tracklet is read back through its cursor so the features
                // reach createExpressionTracklet as an Iterator, together with the per-chromosome
                // count and chrAct2.
                Iterator<Feature> featureIterator = new FeatureCursorIterator(featureTracklet.getCursor());
                ExpressionTracklet expressionTracklet = FactoryManager.getInstance().getTrackFactory().createExpressionTracklet(chr, featureIterator, chromosomeResultCount, chrAct2);
                trackBuilder.add(expressionTracklet);
                // chrLengthCounter was increased at the top of this iteration, so it already
                // includes this chromosome, e.g. 150 of 200 after three chromosomes of length 50.
                activity.setProgress(chrLengthCounter, genomeLength);
            }

            activity.setProgress(1d);

            return trackBuilder.finish();
        } catch (InterruptedException e) {
            // InterruptedException and AlgoException are rethrown unchanged, so cancellation and
            // algorithm errors keep their type; any other Exception is wrapped in AlgoException.
            throw e;
        } catch (Exception e) {
            if (e instanceof AlgoException) {
                throw (AlgoException) e;
            }
            throw new AlgoException(e);
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // The counters are handed over as suppliers, so their values are read when calculateDo
        // calls them, not when calculate starts.
        calculateDo(handler, this::createTrack, () -> filterCount, () -> resultCount, getTrackOutputChannel());
    }

    @Override
    protected boolean mentionFilteredItems() {
        return true;
    }

    protected abstract ChannelDescription<ExpressionTrack> getTrackOutputChannel();

    /**
     * Subclass hook: gets one input item and a list of iterators over overlapping items, and must
     * return a new Feature to keep or null to drop the item.
     */
    public abstract Feature processFeature(TrackItem<Feature> nextItem, List<Iterator<TrackItem<?>>> overlappingItems) throws AlgoException;

    /**
     * Annotation keys are the label, a space and the track name, e.g. trackName T1 gives Count T1;
     * dbxrefs are put into a new HashSet.
     */
    protected void copyValuesPrefixedWithTrackName(Variant destination, Variant source, String trackName) {
        // Dbxrefs are stored as the annotation "dbXrefs " + track name
        if (source.getDbXrefs() != null && source.getDbXrefs().size() > 0) {
            destination.addAnnotation("dbXrefs " + trackName, new HashSet<>(source.getDbXrefs()));
        }
        // Only mapping variants carry count, coverage and frequency
        if (source instanceof MappingVariant sourceMapping) {
            if (sourceMapping.getCount() != null) {
                destination.addAnnotation("Count " + trackName, sourceMapping.getCount());
            }
            if (sourceMapping.getCoverage() != null) {
                destination.addAnnotation("Coverage " + trackName, sourceMapping.getCoverage());
            }
            if (sourceMapping.getFrequency() != null) {
                destination.addAnnotation("Frequency " + trackName, sourceMapping.getFrequency());
            }
        }
    }

    /**
     * Adapts a feature cursor to Iterator<Feature> by unwrapping each TrackItem with get; remove
     * is unsupported.
     */
    private static class FeatureCursorIterator implements Iterator<Feature> {

        private final TrackCursor<Feature> cursor;

        public FeatureCursorIterator(TrackCursor<Feature> cursor) {
            this.cursor = cursor;
        }

        @Override
        public boolean hasNext() {
            return cursor.hasNext();
        }

        @Override
        public Feature next() {
            TrackItem<Feature> next = cursor.next();
            return next.get();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
