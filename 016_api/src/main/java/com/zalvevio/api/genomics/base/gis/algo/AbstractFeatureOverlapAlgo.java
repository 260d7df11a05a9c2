/*
 * Builds a new feature track from an input feature track one chromosome at a time. A
 * TrackOverlapIterator runs over the input and the parameter tracks, and for each item the
 * subclass's processFeature creates a replacement feature or returns null to drop it. Variation
 * parameter tracks are read through VariationInfoConversionTrack. Each chromosome's kept features
 * form a tracklet added to a track builder, which is finished with the input's track type. The
 * builder is registered with a TemporaryObjectManager and is disposed through it unless the track
 * was finished. calculate passes createTrack and the counters to calculateDo.
 */
package com.zalvevio.api.genomics.base.gis.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.variation.conversion.VariationInfoConversionTrack;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A base class for feature overlap algos that have multiple listed feature
 * tracks as input and a single Feature track as output
 */
public abstract class AbstractFeatureOverlapAlgo extends AbstractTrackOverlapAlgo {

    /**
     * Counts input features that processFeature dropped; reset to 0 at the start of each
     * createTrack run.
     */
    int filterCount = 0;
    /**
     * Counts features added to the output over all chromosomes of the current run.
     */
    int resultCount = 0;

    public AbstractFeatureOverlapAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
    }

    public AbstractFeatureOverlapAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    /**
     * Matches the ClcObject-taking method reference in calculate; the cast assumes a FeatureTrack
     * input.
     */
    private FeatureTrack createTrack(ClcObject inputTrack, Activity activity) throws InterruptedException, AlgoException {
        return createTrack((FeatureTrack) inputTrack, activity);
    }

    /**
     * Uses getParameterTracks with a window flank size of 0.
     */
    protected FeatureTrack createTrack(FeatureTrack inputTrack, Activity activity) throws InterruptedException, AlgoException {
        activity.setCurrentActivity("Retrieving parameters");
        List<Track<?>> parameterTracks = getParameterTracks();
        return createTrack(inputTrack, parameterTracks, 0, activity);
    }

    protected FeatureTrack createTrack(FeatureTrack inputTrack, List<Track<?>> parameterTracks, int windowFlankSize, Activity activity) throws InterruptedException, AlgoException {
        // Holds the track builder while the track is built; disposeAll in the finally block
        // disposes whatever is still registered.
        TemporaryObjectManager tom = new TemporaryObjectManager();

        try {
            FeatureTrackBuilder trackBuilder =
                    FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder(
                            AlgoOutputNamingTools.createExtraTaggedName(inputTrack.getName(), getOutputTag()),
                            inputTrack.getGenome());
            tom.registerCleanupable(trackBuilder);

            long genomeLength = inputTrack.getGenome().getLength();
            Set<Chromosome> chromosomes = inputTrack.getGenome().getChromosomes();
            filterCount = 0;
            resultCount = 0;
            long chromosomeProgress = 0;
            for (Chromosome chr : chromosomes) {
                activity.setCurrentActivity("Processing chromosome " + chr.getName());
                activity.checkStop();

                List<TrackCursor<?>> paramCursors = new ArrayList<>();
                for (Track<?> paramTrack : parameterTracks) {
                    Track<?> paramSource = paramTrack;
                    // Variation tracks are cast to FeatureTrack and read through a
                    // VariationInfoConversionTrack wrapper; other track types are used as they
                    // are.
                    if (paramTrack.getTrackType().equals(FeatureTrackType.VARIATION)) {
                        paramSource = new VariationInfoConversionTrack((FeatureTrack) paramTrack);
                    }
                    paramCursors.add(paramSource.getTracklet(chr).getCursor());
                }

                TrackCursor<Feature> mainCursor = inputTrack.getTracklet(chr).getCursor();
                TrackOverlapIterator<Feature> oit = new TrackOverlapIterator<>(windowFlankSize, mainCursor, paramCursors);

                FeatureTrackletBuilder trackletBuilder =
                        FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chr);
                while (oit.hasNext()) {
                    TrackOverlapElement<Feature> next = oit.next();
                    TrackItem<Feature> nextItem = next.getItem();
                    checkStop();
                    // Progress counts finished chromosomes plus the current item's start, e.g.
                    // after a 100,000-long first chromosome an item at 2,000 reports 102,000 of
                    // genomeLength.
                    activity.setProgress(chromosomeProgress + nextItem.getStart(), genomeLength);
                    Feature resVariant = processFeature(nextItem, next.getOverlappingItems());
                    // Identity check: returning the input's own feature throws AssertionError,
                    // which escapes the catch (Exception) but still runs the finally cleanup.
                    if (resVariant == nextItem.get()) {
                        throw new AssertionError("The algo should create new variants. Never modify existing ones!");
                    }
                    // A null result drops the item and only counts it in filterCount.
                    if (resVariant != null) {
                        trackletBuilder.add(resVariant);
                        resultCount++;
                    } else {
                        filterCount++;
                    }
                }
                // Advanced only after the loop, so inside the loop it holds only the lengths of
                // the preceding chromosomes.
                chromosomeProgress += chr.getLength();
                activity.setProgress(chromosomeProgress, genomeLength);

                // This chromosome's cursors are closed before the next chromosome opens new ones.
                oit.closeAllCursors();

                // One finished tracklet per chromosome, added in the iteration order of the
                // genome's chromosome set.
                trackBuilder.add(trackletBuilder.finish());
            }
            activity.setProgress(1d);

            // The output keeps the input's track type; the cast assumes it is a FeatureTrackType.
            FeatureTrack newTrack = trackBuilder.finish((FeatureTrackType) inputTrack.getTrackType());
            // Deregistering after a successful finish keeps disposeAll from disposing the builder
            // of the returned track; on any earlier failure the builder is still registered and
            // gets disposed.
            tom.deregisterCleanupable(trackBuilder);
            return newTrack;
        } catch (InterruptedException e) {
            // InterruptedException and AlgoException pass through unchanged; any other Exception
            // is wrapped in AlgoException.
            throw e;
        } catch (Exception e) {
            if (e instanceof AlgoException) {
                throw (AlgoException) e;
            }
            throw new AlgoException(e);
        } finally {
            tom.disposeAll();
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Counters go to calculateDo as suppliers and are read when it calls them, not at this
        // call.
        calculateDo(handler, this::createTrack, () -> filterCount, () -> resultCount, getTrackOutputChannel());
    }

    @Override
    protected boolean mentionFilteredItems() {
        return true;
    }

    protected abstract ChannelDescription<FeatureTrack> getTrackOutputChannel();

    /**
     * Subclass hook: returns a new Feature to keep, or null to drop the item.
     */
    public abstract Feature processFeature(TrackItem<Feature> nextItem, List<Iterator<TrackItem<?>>> overlappingItems) throws AlgoException;

    /**
     * Keys are the label, a space and the track name, e.g. trackName T1 gives Frequency T1;
     * dbxrefs are put into a new HashSet and skipped when null or empty.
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

}
