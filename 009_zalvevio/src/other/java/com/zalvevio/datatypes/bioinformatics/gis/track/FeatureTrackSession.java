/*
 * Serves a track of features from a feature source, limited to a set of names and a position
 * range. getData runs in the caller's thread and delivers one complete part. That part queries the
 * source for a fresh feature iterator on each getResult call, so no features are read until the
 * handler asks. close holds no resources to release.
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
    protected final FeatureSource featureSource;
    protected final Set<String> names;
    public FeatureTrackSession(Executor executor, FeatureSource featureSource, Set<String> names, Tracklet<?> tracklet) {
        super(tracklet, Granularity.ONE, executor);
        this.featureSource = featureSource;
        this.names = names;
    }

    /**
     * Convenience form for a single name, which is wrapped in a set by CreateSet.of.
     */
    public FeatureTrackSession(Executor executor, FeatureSource featureSource, String name, Tracklet<?> tracklet) {
        this(executor,featureSource, CreateSet.of(name),tracklet);
    }

    /**
     * Final, so subclasses cannot change this delivery. The executor argument is ignored, and the
     * handler is called before this method returns.
     */
    @Override
    protected final void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<Iterator<Feature>> handler, Executor executor) {
        final ResultPart<Iterator<Feature>> part = new ResultPart<Iterator<Feature>>() {
            @Override
            public Iterator<Feature> getResult() {
                // Names and range are fixed when the part is created; each call starts a new query
                // with them.
                return featureSource.getFeatureIterator(names,start,end);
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
                return true;
            }
        };
        activity.setProgress(1);
        handler.handleResult(part);
    }

    public void close() {}

}
