/*
 * Presents a FeatureSource as a track whose data for a range is an iterator over the features
 * whose names are in a fixed set. A request builds one complete result part and hands it to the
 * consumer on the calling thread. The iterator is obtained only when the consumer calls getResult.
 * Closing releases nothing.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

class FeatureTrackSession extends AbstractTrackSession<Iterator<Feature>> {

    //--- Fields ---------------------------------------------------------------------------------

    protected final Set<String> names;
    /**
     * The source is queried with the name set on every getResult call.
     */
    protected final FeatureSource featureSource;

    //--- Construction ---------------------------------------------------------------------------

    public FeatureTrackSession(Executor      executor,
                               FeatureSource featureSource,
                               Set<String>   names,
                               Tracklet<?>   tracklet) {
        super(tracklet, Granularity.ONE, executor);
        this.featureSource = featureSource;
        this.names         = names;
    }

    public FeatureTrackSession(Executor      executor,
                               FeatureSource featureSource,
                               String        name,
                               Tracklet<?>   tracklet) {
        // A single name is wrapped in a one-element set so that both constructors share one path.
        this(executor, featureSource, CreateSet.of(name), tracklet);
    }

    //--- TrackSession ---------------------------------------------------------------------------

    @Override
    protected final void getData(
            final int start, final int end,
            Activity activity,
            TrackSessionDataHandler<Iterator<Feature>> dataConsumer,
            Executor executor) {

        // Computed inline; the executor is not used.
        ResultPart<Iterator<Feature>> resultPart = new ResultPart<Iterator<Feature>>() {
            @Override
            public Iterator<Feature> getResult() {
                // The source is asked again on each call; nothing is cached in the part.
                return featureSource.getFeatureIterator(names, start, end);
            }

            @Override
            public int getStart() {
                return start;
            }

            @Override
            public int getEnd() {
                return end;
            }

            @Override
            public boolean isComplete() {
                // The one part covers the whole request, so it is marked complete.
                return true;
            }
        };
        activity.setProgress(1.0);
        // The consumer receives the part before getData returns.
        dataConsumer.handleResult(resultPart);
    }

    @Override
    public void close() {
    }

}
