/*
 * Merges the features of several annotation tracks on one chromosome into a single tracklet.
 * doWork reads each input tracklet through a cursor and feeds its features into a priority queue
 * whose ordering places features of equal type and strand-insensitive region next to each other.
 * mergeTracklets then folds each run of such features into one output feature that records its
 * origin tracks, origin names and the union of their annotations. The tracklet builder is
 * registered with the shared MergeState's temporaries while it is filled and is deregistered after
 * finish. flushResults then hands the finished tracklet to the shared track builder, so it needs a
 * completed doWork.
 */
package com.zalvevio.genomics.base.gis;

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

final class ChromosomeMergeItem extends WorkItem {

    private final MergeAnnotationTracks.MergeState mergeState;
    private final Chromosome chromosome;
    /**
     * Set only by doWork after the builder finishes; it is null until then, and flushResults
     * rejects that.
     */
    private FeatureTracklet mergedTracklet = null;
    
    
    public ChromosomeMergeItem(MergeAnnotationTracks.MergeState mergeState, Chromosome chromosome) {
        super();
        this.mergeState = mergeState;
        this.chromosome = chromosome;
    }

    @Override
    protected void doWork() throws InterruptedException {
        final List<FeatureTrack> allTracks = mergeState.getTracks();
        // Tracklets keep the order of the tracks, so a CursorEntry index maps back to its track
        // through tracklets.get(index).
        List<FeatureTracklet> tracklets = new ArrayList<FeatureTracklet>(allTracks.size());
        for (FeatureTrack t : allTracks) {
            tracklets.add(t.getTracklet(chromosome));
        }
        FeatureTrackletBuilder bld = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chromosome);
        // Registering the builder lets the run's temporaries dispose of it if merging stops or
        // fails before finish; once it has finished it is deregistered, so later cleanup leaves it
        // alone.
        mergeState.registerBuilder(bld);
        mergeTracklets(mergeState, bld, tracklets);
        mergedTracklet = bld.finish();        
        mergeState.deregisterCleanup(bld);
        
    }


    /**
     * Runs a k-way merge: each queue entry carries a feature and the cursor it came from, and
     * removing an entry reads more features from that cursor into the queue. The feature being
     * built (lastPut) goes to the builder only when the next removed feature cannot merge with it,
     * and once more after the queue drains.
     */
    private void mergeTracklets(
        final MergeAnnotationTracks.MergeState mergeState,
    final FeatureTrackletBuilder builder, 
    final List<FeatureTracklet> tracklets
        ) throws InterruptedException {
        // A child activity weighted by this chromosome's share, so the progress of all work items
        // adds up within the parent's range.
        Activity a = mergeState.nextActivity(); 
        PriorityQueue<CursorEntry> q = new PriorityQueue<CursorEntry>();
        int size = 0;
        int index = 0;
        for (FeatureTracklet t : tracklets) {
            checkStop();
            // size sums the tracklet lengths and serves as the progress divisor; it is not the
            // number of features.
            size += t.getLength();
            TrackCursor<Feature> c = t.getCursor();
            if (c.hasNext()) {
                // Seeds the queue with the first feature of each non-empty cursor; index records
                // which tracklet the entry came from.
                CursorEntry e = new CursorEntry(c.next().get(), c, index);
                q.add(e);
                e.enqueueNext(q);
            }
            index++;
        }
        Feature lastPut = null;
        Feature lastRead = null;
        String lastTrackName = null;
        // Holds the annotations already copied into lastPut, so a key-value pair found in several
        // merged sources is added once.
        Set<ClcKeyValue> transferred = null;
        // True once lastPut has absorbed a further feature; it decides whether the name gets its
        // suffix and whether lastRead's annotations were already copied.
        boolean wasMerged = false;
        int current = 0;
        Set<String> trackNames = new HashSet<String>();
        while(!q.isEmpty()) {
            a.checkStop();
            a.setProgress(current/size);
            current++;
            CursorEntry e = q.remove();
            Feature next = e.feature;
            // Refills the queue from the same cursor before the comparison, so the following
            // features of that track are already queued.
            e.enqueueNext(q);
            // A feature that cannot be merged closes the current group: lastPut is completed and
            // written, then a new group starts from next.
            if (lastPut == null || !isMergeable(next, lastPut)) {   
                if (lastPut != null) {
                    // Tracks that joined after the first are added as further "Origin tracks"
                    // values; the first track was recorded when the group started.
                    for (String name : trackNames) {
                        if (!name.equals(lastTrackName)) {
                            lastPut.addAnnotation("Origin tracks", name);
                        }
                    }
                    // A lone feature has not had its annotations copied yet; in a merged group
                    // they were copied at the first merge.
                    if (!wasMerged) {
                        copyAnnotations(transferred, lastPut, lastRead);
                    }
                    builder.add(lastPut);
                }
                // Builds a new Feature from only the name, region and type instead of reusing
                // next, so every annotation passes through the transferred set.
                lastPut = new Feature(next.getName(), next.getRegion(), next.getType());
                lastTrackName = tracklets.get(e.index).getTrack().getName();
                lastPut.addAnnotation("Origin tracks", lastTrackName);
                lastPut.addAnnotation("Origin names", lastPut.getName());
                lastRead = next;
                trackNames = new HashSet<String>();
                wasMerged = false;
                transferred = new HashSet<ClcKeyValue>();
            } else {
                // At the first merge the name gains " (merged)", e.g. "geneA" becomes "geneA
                // (merged)", and the first feature's annotations are copied before those of next.
                if (!wasMerged) {
                    lastPut.setName(lastPut.getName() + " (merged)");
                    copyAnnotations(transferred, lastPut, lastRead);
                    wasMerged = true;
                }
                copyAnnotations(transferred, lastPut, next);
                lastPut.addAnnotation("Origin names", next.getName());
                // trackNames is a set, so a track that gives several features to one group is
                // listed once.
                trackNames.add(tracklets.get(e.index).getTrack().getName());
            }
        }
        // Writes the last group, which the loop never closes because no later feature arrives.
        if (lastPut != null) {
            for (String name : trackNames) {
                if (!name.equals(lastTrackName)) {
                    lastPut.addAnnotation("Origin tracks", name);
                }
            }
            if (!wasMerged) {
                copyAnnotations(transferred, lastPut, lastRead);
            }
            builder.add(lastPut);
        }
        a.setProgress(1.0);
    }
    
    
    /**
     * Copies each annotation of source into target unless an equal ClcKeyValue is already in
     * transferred, and records it there; one set serves all sources of an output feature.
     */
    private static void copyAnnotations(Set<ClcKeyValue> transferred, Feature target, 
    Feature source) {
        NoRemovalIterator<ClcKeyValue> annos = source.getAnnotationIterator();
        while (annos.hasNext()) {
            ClcKeyValue anno = annos.next();
            if (!transferred.contains(anno)) {
                target.addAnnotation(anno.getKey(), anno.getValue());
                transferred.add(anno);
            }
        }
    }
    
    
    /**
     * Two features merge only when their types are equal and the strand-insensitive region
     * comparator finds their regions equal; names and annotations play no part.
     */
    public static boolean isMergeable(Feature a, Feature b) {
        return a.getType().equals(b.getType()) &&
            FeatureTools.STRAND_INSENSITVE_REGION_COMPARATOR.compare(a, b) == 0;
    }
    
    /**
     * Orders features by region and uses the start-position comparator only to break ties between
     * regions that compareRegions treats as equal.
     */
    public static int compareFeatures(Feature a, Feature b) {
        int rCmp = compareRegions(a.getRegion(), b.getRegion());
        if (rCmp != 0) {
            return rCmp;
        }
        return FeatureTools.START_POS_COMPARATOR.compare(a, b);
    }

    
    /**
     * Orders regions by the minimum of their first position, then by interval count, then interval
     * by interval on sorted lists. For example, a region starting at 10 with one interval sorts
     * before one starting at 10 with two, since the count difference is 1 - 2 = -1.
     */
    private static int compareRegions(Region a, Region b) {
        if (a.equals(b)) {
            return 0;
        }
        int minCmp = a.getFirstPos().getMin() - b.getFirstPos().getMin();
        if (minCmp != 0) {
            return minCmp;
        }
        Iterator<Interval> i = a.getIntervalIterator();
        List<Interval> iintr = new ArrayList<Interval>();
        while(i.hasNext()) {
            iintr.add(i.next());
        }
        i = b.getIntervalIterator();
        List<Interval> jintr = new ArrayList<Interval>();
        while(i.hasNext()) {
            jintr.add(i.next());
        }
        int intrCmp = iintr.size() - jintr.size();
        if (intrCmp != 0) {
            return intrCmp;
        }
        Comparator<Interval> intervalCmp = new Comparator<Interval>() {
            @Override
            public int compare(Interval ii, Interval jj) {
                return compareIntervals(ii, jj);
            }
        };
        // Sorting makes the pairwise comparison independent of the order in which each region's
        // iterator yields its intervals.
        Collections.sort(iintr, intervalCmp);
        Collections.sort(jintr, intervalCmp);
        for (int x = 0; x < Math.min(iintr.size(), jintr.size()); x++) {
            int xCmp = compareIntervals(iintr.get(x), jintr.get(x));
            if (xCmp != 0) {
                return xCmp;
            }
        }
        return 0;
    }

    
    /**
     * Compares intervals by their first positions and, on a tie, by their last positions.
     */
    private static int compareIntervals(Interval ii, Interval jj) {
        int min = comparePositions(ii.getFirstPos(), jj.getFirstPos());
        if (min != 0) {
            return min;
        }
        return comparePositions(ii.getLastPos(), jj.getLastPos());
    }

    
    /**
     * Compares positions by min, then max; e.g. min 5, max 7 against min 5, max 9 gives 7 - 9 =
     * -2.
     */
    private static int comparePositions(Position a, Position b) {
        int min = a.getMin() - b.getMin();
        if (min != 0) {
            return min;
        }
        return a.getMax() - b.getMax();
    }

    

    /**
     * Adds the merged tracklet to the output track; it must run after doWork has completed, or
     * mergedTracklet is still null and an IllegalStateException is thrown.
     */
    @Override
    protected void flushResults() {
        if (mergedTracklet == null) {
            throw new IllegalStateException("No merged tracklet to flush");
        }
        mergeState.addTracklet(mergedTracklet);
    }
    
    /**
     * One queued feature, with the cursor it was read from, the index of its tracklet, and depth,
     * which advance sets one higher than the entry it is called on.
     */
    private static class CursorEntry implements Comparable<CursorEntry> {
        
        public final Feature feature;
        public final TrackCursor<Feature> cursor;
        public final int index;
        public final int depth;
        
        public CursorEntry(Feature feature, TrackCursor<Feature> cursor, int index) {
            this(feature, cursor, index, 0);
        }
        
        public CursorEntry(Feature feature, TrackCursor<Feature> cursor, int index, int depth) {
            this.feature = feature;
            this.cursor = cursor;
            this.index = index;
            this.depth = depth;
        }
        
        /**
         * Queues the cursor's next feature, then keeps reading while the last feature read starts
         * at the same minimum position as the first one read here. The first feature with a
         * different start is queued as well and ends the loop.
         */
        public void enqueueNext(PriorityQueue<CursorEntry> q) {
            if (cursor.hasNext()) {
                CursorEntry e = advance();
                q.add(e);
                int minPos = e.feature.getRegion().getFirstPos().getMin();
                while(cursor.hasNext()) {
                    if (e.feature.getRegion().getFirstPos().getMin() == minPos) {
                        e = e.advance();
                        q.add(e); 
                    } else {
                       break; 
                    }
                }                
            }
        }
        
        /**
         * Returns an entry for the cursor's next feature with depth one higher, or null once the
         * cursor is exhausted.
         */
        public CursorEntry advance() {
            if (cursor.hasNext()) {
                return new CursorEntry(
                    cursor.next().get(), cursor, index, depth+1);
            } else {
                return null;
            }            
        }

        @Override
        public int compareTo(CursorEntry comp) {
            // Mergeable features are ordered by tracklet index, then depth, so a group leaves the
            // queue in input-track order; all other pairs use compareFeatures.
            if (isMergeable(feature, comp.feature)) {
                int indexCmp = index - comp.index;
                if (indexCmp != 0) {
                    return indexCmp;
                }
                return depth - comp.depth;
            } else {
                return compareFeatures(feature, comp.feature);
            }
        }
        
    }
    

    
}
