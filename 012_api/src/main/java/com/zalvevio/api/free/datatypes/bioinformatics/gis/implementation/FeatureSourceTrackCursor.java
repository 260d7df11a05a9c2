/*
 * Walks the features of one or more types from a feature source in ascending start order, wrapping
 * each as a track item for the tracklet. A single type uses the source's sorted iterator directly.
 * Several types are merged by a lazily built iterator that yields the smallest pending start each
 * time. The iterator and the element count are created on first use and reused afterwards, so the
 * cursor can be traversed only once.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.FeatureTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class FeatureSourceTrackCursor implements TrackCursor<Feature> {

    final Tracklet<Feature> tracklet;
    final FeatureSource fs;
    final Set<String> featureTypes;

    public FeatureSourceTrackCursor(FeatureSource fs, Set<String> featureTypes, Tracklet<Feature> tracklet) {
        this.fs = fs;
        this.tracklet = tracklet;
        this.featureTypes = featureTypes;
    }

    /**
     * Shorthand for a cursor over one feature type.
     */
    public FeatureSourceTrackCursor(FeatureSource fs, String featureType, Tracklet<Feature> tracklet) {
        this(fs, CreateSet.of(featureType), tracklet);

    }

    /**
     * Cached result of getElementCount, null until first asked.
     */
    Integer elementCount = null;

    private Iterator<Feature> sortedIterator = null;

    /**
     * Built on the first call, then shared by hasNext and next.
     */
    private Iterator<Feature> getSortedIterator() {
        if (sortedIterator == null) {
            if(featureTypes.size()==1){
                sortedIterator = getFeatureSource().getSortedIterator(featureTypes.iterator().next());
            }else{
                // Merges the sorted iterators of all feature types by start position
                sortedIterator = new Iterator<Feature>() {

                    // next holds the pending head of each type's iterator and is null once that
                    // iterator is exhausted. Both arrays follow the iteration order of
                    // featureTypes.
                    Feature[] next = new Feature[featureTypes.size()];
                    Iterator<Feature>[] sortedIterators =
                            (Iterator<Feature>[]) Array.newInstance(Iterator.class, featureTypes.size());
                    private boolean initialized = false;

                    // Runs on the first hasNext or next, so source iterators open only when
                    // reading starts.
                    private void initialize(){
                        int ix = 0;
                        for(String featureType : featureTypes){
                            Iterator<Feature> sortedIterator = getFeatureSource().getSortedIterator(featureType);
                            sortedIterators[ix] = sortedIterator;
                            if(sortedIterator.hasNext()){
                                next[ix]=sortedIterator.next();
                            }
                            ix++;
                        }
                        initialized=true;
                    }
                    public boolean hasNext() {
                        if(!initialized)
                            initialize();
                        for(int i=0; i<next.length; i++){
                            if(next[i]!=null)
                                return true;
                        }
                        return false;
                    }

                    public Feature next() {
                        if(!initialized)
                            initialize();

                        // Picks the smallest start, and ties go to the lower index because the
                        // comparison is strict. For example, heads starting at 5, 3 and 3 select
                        // index 1.
                        int minStartPos = Integer.MAX_VALUE;
                        int iteratorIndex = -1;
                        for(int i=0; i<next.length; i++){
                            Feature f = next[i];
                            if(f==null)
                                continue;
                            if(f.getRegion().getFirstPos().getMin()<minStartPos){
                                iteratorIndex=i;
                                minStartPos = f.getRegion().getFirstPos().getMin();
                            }
                        }
                        // Every head is null, so all types are exhausted.
                        if(iteratorIndex==-1)
                            throw new NoSuchElementException();
                        Feature res = next[iteratorIndex];
                        // Only the chosen iterator advances, which refills its head.
                        next[iteratorIndex] =
                                sortedIterators[iteratorIndex].hasNext()?sortedIterators[iteratorIndex].next():null;
                        return res;
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
                
            }
        }
        return sortedIterator;
    }

    FeatureSource getFeatureSource() {
        return fs;
    }

    /**
     * Adds up each type's count from the source and caches the total.
     */
    public int getElementCount() {
        if (elementCount == null) {
            FeatureSource s = getFeatureSource();
            int count = 0;
            for(String featureType : featureTypes){
            	count += s.getFeatureCount(featureType);
            }
            elementCount = count;
        }
        return elementCount;
    }

    public boolean hasNext() {
        return getSortedIterator().hasNext();
    }

    /**
     * On the merged path, reading past the end throws NoSuchElementException.
     */
    public TrackItem<Feature> next() {
        Feature f = getSortedIterator().next();
        return new FeatureTrackItem(f, getTracklet());
    }

    private Tracklet<Feature> getTracklet() {
        return tracklet;
    }

    /**
     * The cursor holds no resources of its own.
     */
    public void close() {
    }
}
