/*
 * Merges the features of all input tracks on one chromosome into a single tracklet, as one unit of
 * parallel work. doWork reads each input track's tracklet for the chromosome and streams their
 * features in sorted order through a priority queue. Consecutive features of equal type and
 * strand-insensitive region are folded into one feature that collects their annotations, names and
 * origin track names. The finished tracklet stays registered with the shared temporary object
 * manager until flushResults hands it to the shared merged-track builder, so flushResults must
 * follow a completed doWork.
 */
package com.zalvevio.genomics.base.gis.merge;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

final class MergeAnnotationTracklets extends WorkItem {
    static final String ORIGIN_TRACK_ANNOTATION_KEY = "Origin tracks";
    static final String NAMES_ANNOTATION_KEY = "Origin names";

    private final MergeAnnotationTracksAlgo.MergeAnnotationTracksState state;
    private final Chromosome chr;
    /**
     * Set by doWork and read by flushResults; it stays null until doWork completes, which makes
     * flushResults throw.
     */
    private FeatureTracklet mergedTracklet = null;

    public MergeAnnotationTracklets(MergeAnnotationTracksAlgo.MergeAnnotationTracksState state,
                                    Chromosome chr) {
        this.state = state;
        this.chr = chr;
    }

    @Override
    protected void doWork() throws InterruptedException {
        // The index of each tracklet in inputTracklets matches its track's index in the state's
        // list, and later serves as inputFeatureTrackId.
        final List<FeatureTrack> inputTracks = state.getInputTracks();
        final List<FeatureTracklet> inputTracklets = new ArrayList<FeatureTracklet>(inputTracks.size());
        for (FeatureTrack featureTrack : inputTracks) {
            inputTracklets.add(featureTrack.getTracklet(chr));
        }

        FeatureTrackletBuilder mergedTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chr);
        // Registered with the shared manager while it is filled and deregistered only after finish
        // returns, so an interrupted or failed merge leaves it registered.
        state.tom.registerCleanupable(mergedTrackletBuilder);

        mergeTracklets(state, mergedTrackletBuilder, inputTracklets);
        mergedTracklet = mergedTrackletBuilder.finish();

        state.tom.deregisterCleanupable(mergedTrackletBuilder);

        // The tracklet stays registered until flushResults passes it to the merged track builder
        // and deregisters it.
        state.tom.registerClcObject(mergedTracklet);

    }

    /**
     * Performs a k-way merge. The queue holds features read ahead from all cursors and yields the
     * smallest by FeatureAndCursor ordering, so mergeable features from different tracks leave it
     * back to back, lower track index first. The current output feature absorbs these until a
     * non-mergeable feature arrives; it is then completed and added to the builder.
     */
    private void mergeTracklets(MergeAnnotationTracksAlgo.MergeAnnotationTracksState state, FeatureTrackletBuilder mergedTrackletBuilder, List<FeatureTracklet> inputTracklets) throws InterruptedException {
        final Activity act = state.getChildActivity();
        final PriorityQueue<FeatureAndCursor> featureAndCursors = new PriorityQueue<FeatureAndCursor>();
        int totalFeatures = 0;
        int inputFeatureTrackId = 0;
        for (FeatureTracklet tracklet : inputTracklets) {
            checkStop();

            // Sum of tracklet lengths, used as the denominator of the progress fraction.
            totalFeatures += tracklet.getLength();

            final TrackCursor<Feature> cursor = tracklet.getCursor();
            if (cursor.hasNext()) {
                final FeatureAndCursor featureAndCursor = new FeatureAndCursor(cursor.next().get(), cursor, inputFeatureTrackId);
                featureAndCursors.add(featureAndCursor);
                // Reads ahead from the same cursor, so the queue holds more than just this track's
                // first feature.
                featureAndCursor.addEnough(featureAndCursors);
            }

            inputFeatureTrackId++;
        }

        // State of the output feature being built: curOriginFeature is the input feature it was
        // copied from, curFeatureTrackName that feature's track, curSeenAnnotations the key-value
        // pairs already copied into it, and curOriginTracks the tracks of features merged into it.
        Feature curFeature = null;
        Feature curOriginFeature = null;
        String curFeatureTrackName = null;
        Set<ClcKeyValue> curSeenAnnotations = null;
        boolean curFeatureHasMerged = false;
        int seenFeatures = 0;
        Set<String> curOriginTracks = new HashSet<String>();

        while (!featureAndCursors.isEmpty()) {
            act.checkStop();
            // Progress is set before counting the current feature, so it stays below 1 until the
            // final setProgress after the loop.
            act.setProgress((double) seenFeatures / totalFeatures);
            seenFeatures++;

            FeatureAndCursor minFeatureAndCursor = featureAndCursors.remove();
            final Feature minFeature = minFeatureAndCursor.feature;

            // Reading ahead from the removed feature's cursor keeps that track represented in the
            // queue while it has features left.
            minFeatureAndCursor.addEnough(featureAndCursors);

            // Example: track 0 has gene A and track 1 gene B over the same region. A starts
            // curFeature; B then merges, renaming it to "A (merged)", copying A's and then B's
            // annotations, adding B as an origin name and putting track 1's name into
            // curOriginTracks.
            if (curFeature != null && mergeableFeatures(minFeature, curFeature)) {
                // The origin feature's annotations are copied only on the first merge; the seen
                // set then keeps pairs shared by several merged features from being added twice.
                if (!curFeatureHasMerged) {
                    curFeature.setName(curFeature.getName() + " (merged)");
                    mergeAnnotations(curSeenAnnotations, curFeature, curOriginFeature);
                    curFeatureHasMerged = true;
                }
                mergeAnnotations(curSeenAnnotations, curFeature, minFeature);
                curFeature.addAnnotation(NAMES_ANNOTATION_KEY, minFeature.getName());
                curOriginTracks.add(inputTracklets.get(minFeatureAndCursor.inputFeatureTrackId).getTrack().getName());
            } else {
                if (curFeature != null) {
                    // Track names are added only now and come from a set, so a track contributing
                    // several merged features is listed once; the feature's own track name was
                    // already added when it was created.
                    for (String trackName : curOriginTracks) {
                        if (!trackName.equals(curFeatureTrackName)) {
                            curFeature.addAnnotation(ORIGIN_TRACK_ANNOTATION_KEY, trackName);
                        }
                    }
                    // An unmerged feature has not yet received its origin's annotations, so they
                    // are copied here before it is output.
                    if (!curFeatureHasMerged) {
                        mergeAnnotations(curSeenAnnotations, curFeature, curOriginFeature);
                    }

                    mergedTrackletBuilder.add(curFeature);
                }

                // A new Feature copying only name, region and type, so the origin track and origin
                // name annotations come first and the origin's own annotations are added later.
                curFeature = new Feature(minFeature.getName(), minFeature.getRegion(), minFeature.getType());

                curFeatureTrackName = inputTracklets.get(minFeatureAndCursor.inputFeatureTrackId).getTrack().getName();
                curFeature.addAnnotation(ORIGIN_TRACK_ANNOTATION_KEY, curFeatureTrackName);
                curFeature.addAnnotation(NAMES_ANNOTATION_KEY, curFeature.getName());

                curOriginFeature = minFeature;
                curOriginTracks = new HashSet<String>();
                curFeatureHasMerged = false;
                curSeenAnnotations = new HashSet<ClcKeyValue>();
            }
        }

        // Flushes the last feature the same way as the else branch, since no following feature
        // triggers that flush.
        if (curFeature != null) {
            for (String trackName : curOriginTracks) {
                if (!trackName.equals(curFeatureTrackName)) {
                    curFeature.addAnnotation(ORIGIN_TRACK_ANNOTATION_KEY, trackName);
                }
            }
            if (!curFeatureHasMerged) {
                mergeAnnotations(curSeenAnnotations, curFeature, curOriginFeature);
            }

            mergedTrackletBuilder.add(curFeature);
        }

        act.setProgress(1.0);
    }

    /**
     * Copies each annotation of fromFeature not yet in seenAnnotations and records it, so a pair
     * present in several merged features appears once; annotations added directly with
     * addAnnotation are not in the set.
     */
    private static void mergeAnnotations(Set<ClcKeyValue> seenAnnotations, Feature toFeature, Feature fromFeature) {
        NoRemovalIterator<ClcKeyValue> fromIt = fromFeature.getAnnotationIterator();
        while (fromIt.hasNext()) {
            ClcKeyValue keyValue = fromIt.next();
            if (!seenAnnotations.contains(keyValue)) {
                toFeature.addAnnotation(keyValue.getKey(), keyValue.getValue());
                seenAnnotations.add(keyValue);
            }
        }
    }

    /**
     * True for features of equal type whose regions the strand-insensitive comparator ranks equal;
     * both the queue ordering and the merge decision use this test.
     */
    public static boolean mergeableFeatures(Feature a, Feature b) {
        return a.getType().equals(b.getType()) && FeatureTools.STRAND_INSENSITVE_REGION_COMPARATOR.compare(a, b) == 0;
    }

    /**
     * Orders by region, then by FeatureTools.START_POS_COMPARATOR as the tie-break.
     */
    public static int compareFeatures(Feature a, Feature b) {
        int comparison = compareRegions(a.getRegion(), b.getRegion());
        if (comparison != 0) {
            return comparison;
        }
        return FeatureTools.START_POS_COMPARATOR.compare(a, b);
    }

    /**
     * Orders regions by the minimum of their first position, then by interval count, then interval
     * by interval after sorting copies of both interval lists. Example: two regions starting at
     * 100, one with two intervals and one with three, compare as 2 - 3 = -1, so the one with fewer
     * intervals comes first.
     */
    private static int compareRegions(Region a, Region b) {
        if (a.equals(b)) {
            return 0;
        }
        int comparison = a.getFirstPos().getMin() - b.getFirstPos().getMin();
        if (comparison != 0) {
            return comparison;
        }
        Iterator<Interval> aIt = a.getIntervalIterator();
        List<Interval> aIntervals = new ArrayList<Interval>();
        while (aIt.hasNext()) {
            aIntervals.add(aIt.next());
        }
        Iterator<Interval> bIt = b.getIntervalIterator();
        List<Interval> bIntervals = new ArrayList<Interval>();
        while (bIt.hasNext()) {
            bIntervals.add(bIt.next());
        }
        comparison = aIntervals.size() - bIntervals.size();
        if (comparison != 0) {
            return comparison;
        }

        final Comparator<Interval> intervalComparator = new Comparator<Interval>() {
            @Override
            public int compare(Interval a, Interval b) {
                return compareIntervals(a, b);
            }
        };
        Collections.sort(aIntervals, intervalComparator);
        Collections.sort(bIntervals, intervalComparator);
        // The sizes are equal at this point, so the minimum is their common size.
        for (int i = 0 ; i < Math.min(aIntervals.size(), bIntervals.size()) ; i++) {
            comparison = compareIntervals(aIntervals.get(i), bIntervals.get(i));
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Orders by first position, then by last position, each compared by minimum and then by
     * maximum.
     */
    private static int compareIntervals(Interval a, Interval b) {
        int comparison = comparePositions(a.getFirstPos(), b.getFirstPos());
        if (comparison != 0) {
            return comparison;
        }
        return comparePositions(a.getLastPos(), b.getLastPos());
    }

    private static int comparePositions(Position a, Position b) {
        int comparison = a.getMin() - b.getMin();
        if (comparison != 0) {
            return comparison;
        }
        return a.getMax() - b.getMax();
    }

    /**
     * Queue entry pairing a read feature with the cursor it came from; all entries from one
     * tracklet share that cursor, so reading through any of them advances the same stream.
     */
    private static class FeatureAndCursor implements Comparable<FeatureAndCursor> {
        public final Feature feature;
        public final TrackCursor<Feature> cursor;
        public final int inputFeatureTrackId;
        /**
         * Tie-breaker among mergeable features of the same track, one greater than the entry it
         * was created from.
         */
        public final int featureIdInCursor;

        public FeatureAndCursor(Feature feature, TrackCursor<Feature> cursor, int inputFeatureTrackId) {
            this(feature, cursor, inputFeatureTrackId, 0);
        }

        public FeatureAndCursor(Feature feature, TrackCursor<Feature> cursor, int inputFeatureTrackId, int featureIdInCursor) {
            this.feature = feature;
            this.cursor = cursor;
            this.inputFeatureTrackId = inputFeatureTrackId;
            this.featureIdInCursor = featureIdInCursor;
        }

        /**
         * Reads the next feature, then keeps reading while the latest feature read starts at the
         * same minimum position as the first one; the first feature with a different start is
         * still queued. Example: with remaining starts 50, 50, 80, 90 it queues 50, 50 and 80 and
         * leaves 90 on the cursor.
         */
        public void addEnough(PriorityQueue<FeatureAndCursor> priorityQueue) {
            if (cursor.hasNext()) {
                FeatureAndCursor newFeatureAndCursor = createNext();
                priorityQueue.add(newFeatureAndCursor);
                int newMinPos = newFeatureAndCursor.feature.getRegion().getFirstPos().getMin();
                while (cursor.hasNext() && newFeatureAndCursor.feature.getRegion().getFirstPos().getMin() == newMinPos) {
                    newFeatureAndCursor = newFeatureAndCursor.createNext();
                    priorityQueue.add(newFeatureAndCursor);
                }
            }
        }

        /**
         * Returns null when the cursor is exhausted; addEnough checks hasNext first, so it never
         * queues null.
         */
        public FeatureAndCursor createNext() {
            if (cursor.hasNext()) {
                return new FeatureAndCursor(cursor.next().get(), cursor, inputFeatureTrackId, featureIdInCursor + 1);
            }
            return null;
        }

        @Override
        public int compareTo(FeatureAndCursor o) {
            if (mergeableFeatures(feature, o.feature)) {
                int comparison = inputFeatureTrackId - o.inputFeatureTrackId;
                if (comparison != 0) {
                    return comparison;
                }
                return featureIdInCursor - o.featureIdInCursor;
            }
            return compareFeatures(feature, o.feature);
        }
    }

    /**
     * Must run after doWork; hands the tracklet to the shared track builder and removes it from
     * the manager, so it is no longer registered when disposeAll runs.
     */
    @Override
    protected void flushResults() {
        if (mergedTracklet == null) {
            throw new IllegalStateException("No merged tracklet to flush");
        }
        state.addMergedTracklet(mergedTracklet);
        state.tom.deregisterClcObject(mergedTracklet);
    }
}
