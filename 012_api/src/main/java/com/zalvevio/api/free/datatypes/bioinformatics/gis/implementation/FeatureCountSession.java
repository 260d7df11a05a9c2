/*
 * Counts features per bucket of the session granularity for a requested range. getData opens a
 * feature session at granularity ONE over the rounded range and wraps the caller's handler. Each
 * delivered feature part runs on the executor under a lock on a shared synchronized map. That task
 * updates the map from bucket start to count through updateBucket2Count, then passes a copy to the
 * caller as a CountResultPart. getMaxCount asks for the whole track once and caches the largest
 * bucket total.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.FeatureTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;

public class FeatureCountSession extends AbstractCountTrackSession {

    /**
     * Cache for getMaxCount. It stays null until first computed and is never reset.
     */
    private Integer maxCount = null;

    /**
     * fses is not stored, because getData creates its own feature session from the tracklet.
     */
    public FeatureCountSession(Tracklet<Feature> tracklet, Granularity granularity,
    		Executor executor, FeatureTrackSession fses) {
        super(tracklet, granularity, executor);
    }

    /**
     * Adds the features of one part into bucket2Count, keyed by bucket start. Container-backed
     * parts are queried bucket by bucket. Other parts are used only once complete and are walked
     * feature by feature.
     */
    private void updateBucket2Count(ResultPart<Iterator<Feature>> result,
            SortedMap<Integer, Integer> bucket2Count, Activity activity)
            throws InterruptedException {
        Granularity granularity = getGranularity();

        SortedMap<Integer, Integer> res = bucket2Count;

        final int start = result.getStart();
        final int end = result.getEnd();

        // Incomplete parts that have no container are ignored until a complete part arrives.
        if(!result.isComplete() && !(result instanceof FeatureContainerResultPart))
            return;

        if(result instanceof FeatureContainerResultPart){
            FeatureContainer fc = ((FeatureContainerResultPart)result).getContainer();
            int featuresLeft = fc.getFeatureCount();
            Set<String> featureTypes = fc.getFeatureTypes();

            // Rounded bounds 0 and 100 at level 10 give 10 buckets. offset is the first bucket
            // start.
            int intervalLength = (granularity.ceil(end)-granularity.floor(start))/granularity.level;
            int offset = granularity.floor(start);

            Iterator<Feature> it = null;
            boolean sortedIterator = false;
            // With a single type, the first feature of the sorted iterator gives the earliest
            // start, which lets the loop skip buckets that lie before it.
            if(featureTypes.size()==1){
                it = fc.getSortedIterator(featureTypes.iterator().next());
                sortedIterator = true;
            }else{
                it = fc.getIterator();
            }
            Feature next = null;
            if(it.hasNext()){
                // A ConcurrentModificationException here is swallowed and leaves next null, which
                // makes the loop query every bucket.
                try{
                    next = it.next();
                }catch(ConcurrentModificationException e){};
            }
            for(int i=0; i<intervalLength; i++){
                activity.checkStop();
                activity.setProgress(i/(double)intervalLength);

                int featureCount = 0;
                // A bucket is queried only while features remain. On the sorted path it must also
                // end at or after the first start. For example, with offset 0, level 10 and the
                // first start at 35, buckets ending at 10, 20 and 30 are skipped, and the bucket
                // ending at 40 is queried.
                if(featuresLeft>0 && (!sortedIterator || (next==null) || next.getRegion().getFirstPos().getMin()<=offset+(i+1)*granularity.level))
                    featureCount = fc.getFeatureCount(featureTypes, offset+i*granularity.level, offset+(i+1)*granularity.level);
                // featuresLeft becomes the count from the next bucket start to the track end. Once
                // it reaches zero, every later bucket is skipped.
                if(featuresLeft>0 && featureCount>0)
                    featuresLeft = fc.getFeatureCount(featureTypes, offset+(i+1)*granularity.level, getLength());
                // Only non-zero buckets are stored, which keeps the map sparse.
                if(featureCount>0)
                    res.put(granularity.floor(start)+i*granularity.level, featureCount);
            }

            return;
        }
        
        int lastPos = start;

        Integer lastKey = null;
        Integer lastVal = null;

        // The last stored bucket may have been counted from an earlier part. Its count is zeroed,
        // counting restarts at lastKey, and afterwards the larger of the old and new values is
        // kept, so overlapping features are not counted twice.
        if(!res.isEmpty()){
            lastKey = res.lastKey();
            lastVal = res.get(lastKey);
            res.put(lastKey, 0);
            lastPos = lastKey;
        }

        Iterator<Feature> it = null;
        if(result instanceof FeatureContainerResultPart){
            FeatureContainer fc = ((FeatureContainerResultPart)result).getContainer();
            Set<String> featureTypes = fc.getFeatureTypes();
            it = fc.getIterator(featureTypes, lastPos, end, 0);
        }else{
            it = result.getResult();
        }
        while (it.hasNext()) {
            activity.checkStop();

            Feature next = it.next();

            int startPos = next.getRegion().getFirstPos().getMin();
            int endPos = next.getRegion().getLastPos().getMax();

            // Features ending before lastPos were already counted by an earlier part.
            if(endPos<lastPos)
                continue;

            // Start and end may arrive in either order.
            int minPos = Math.min(startPos, endPos);
            int maxPos = Math.max(startPos, endPos);

            // A zero-length feature adds one to the bucket at floor(pos). It also adds one to the
            // bucket at floor(pos-1) when that differs. Each position must lie between 0 and the
            // track length.
            if (maxPos == minPos) {
                if (minPos >= 0 && minPos < getLength()) {
                    Integer oldVal = res.get(granularity.floor(minPos));
                    res.put(granularity.floor(minPos), oldVal == null ? 1 : oldVal + 1);
                }
                if (minPos - 1 >= 0 && minPos - 1 < getLength()
                        && granularity.floor(minPos - 1) != granularity.floor(minPos)) {
                    Integer oldVal = res.get(granularity.floor(minPos - 1));
                    res.put(granularity.floor(minPos - 1), oldVal == null ? 1 : oldVal + 1);
                }
            } else {
                // With level 10, floor(minPos) 20 and maxPos 45, this adds one to keys 20, 30 and
                // 40.
                for (int pos = granularity.floor(minPos); pos < maxPos; pos += granularity.level) {
                    Integer oldVal = res.get(pos);
                    res.put(pos, oldVal == null ? 1 : oldVal + 1);
                }
            }
        }
        if(lastKey!=null){
            int newVal = res.get(lastKey);
            if(newVal<lastVal)
                res.put(lastKey, lastVal);
        }
        activity.setProgress(1.0);
    }

    /**
     * Results and failures reach handler only through the wrapper. Progress is split 90% to
     * fetching and 10% to counting.
     */
    @Override
    protected void getData(final int start, final int end, Activity activity,
            final TrackSessionDataHandler<int[]> handler, final Executor executor) {

        Granularity granularity = getGranularity();
        Activity featureAct = activity.getChildActivity(0.9);
        final Activity countAct = activity.getChildActivity(0.1);

        final SortedMap<Integer, Integer> bucket2Count = Collections
                .synchronizedSortedMap(new TreeMap<Integer, Integer>());

        final TrackSessionDataHandler<Iterator<Feature>> wrapper =
                new TrackSessionDataHandler<Iterator<Feature>>() {

            public void handleException(TrackDataAccessException exception) {
                handler.handleException(exception);
            }

            public void handleResult(final ResultPart<Iterator<Feature>> result) {
                Runnable command = new Runnable() {

                    public void run() {
                        synchronized (bucket2Count) {
                            try {

                                // Only a complete part that covers the whole requested range
                                // clears the map and reports progress. Other parts add to the
                                // existing counts silently.
                                Activity act = NullActivity.INSTANCE;
                                if (result.isComplete() && result.getStart() <= start
                                        && end <= result.getEnd()) {
                                    bucket2Count.clear();
                                    act = countAct;
                                }

                                updateBucket2Count(result, bucket2Count, act);

                                // Copying means later updates to bucket2Count do not change parts
                                // already handed out.
                                SortedMap<Integer, Integer> res = Collections
                                        .synchronizedSortedMap(new TreeMap<Integer, Integer>());
                                res.putAll(bucket2Count);

                                handler.handleResult(new CountResultPart(
                                        granularity.floor(start), Math.min(getLength(), granularity.ceil(end)),
                                        result.isComplete(), res, getGranularity()));

                            } catch (TrackDataAccessException e) {
                                handler.handleException(e);
                            } catch (InterruptedException e) {
                                // Interruption is reported to the handler instead of being
                                // rethrown.
                                handler.handleException(TrackDataAccessException.interrupted(e));
                            }
                        }
                    }
                };
                executor.execute(command);
            }
        };

        try {
            // A failure to create or query the session goes through the wrapper to handler.
            FeatureTrackSession fses = (FeatureTrackSession) getTracklet().createTrackSession(executor,
                	Granularity.ONE);
            fses.getData(granularity.floor(start), 
            		Math.min(getLength(), granularity.ceil(end)), featureAct, wrapper);
        } catch (TrackDataAccessException e) {
            wrapper.handleException(e);
        }
    }

    /**
     * Computed once. Later calls only set progress and return the cached value.
     */
    public int getMaxCount(Activity activity) throws InterruptedException {
        if (maxCount == null) {

            CountResultPart resultPart = 
            	(CountResultPart) getResultPart(0, getLength(), activity);
            Granularity granularity = getGranularity();

            int max = 0;
            SortedMap<Integer, Integer> pos2count = resultPart.getPos2Count();
            synchronized(pos2count){
                int bucket;
                int oldBucket = 0;
                int bucketCount = 0;
                for(Iterator<Map.Entry<Integer, Integer>> it = pos2count.entrySet().iterator(); it.hasNext();){
                    Map.Entry<Integer, Integer> next = it.next();
                    Integer pos = next.getKey();
                    Integer count = next.getValue();
                    // Counts are grouped by key divided by level, and the largest group sum wins.
                    // For example, {0:3, 10:5, 20:2} at level 10 gives 5.
                    bucket=pos/granularity.level;
                    if(bucket!=oldBucket){
                        max=Math.max(max, bucketCount);
                        bucketCount=0;
                    }
                    bucketCount+=count;
                }
                max=Math.max(max, bucketCount);
            }            
            this.maxCount=max;
        }
        activity.setProgress(1);
        return maxCount;
    }

    /**
     * Never triggers computation, and is null until getMaxCount has completed once.
     */
    public Integer getMaxCountIfKnown() {
    	return maxCount;
    }

    @Override
    public void close() {
    }
}
