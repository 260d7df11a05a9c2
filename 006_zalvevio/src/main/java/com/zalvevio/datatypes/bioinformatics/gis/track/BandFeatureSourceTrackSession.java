/*
 * Answers cytoband range queries for a BandFeatureContainerTracklet at granularity ONE. Each
 * request produces a single complete result part. That part's iterator reads "Cytoband" features
 * in the range from the feature source and maps them back to cytobands through the tracklet.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BandTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

class BandFeatureSourceTrackSession extends AbstractTrackSession<Iterator<Cytoband>> implements BandTrackSession {
    /**
     * Only features of this type are queried. It matches the type name the tracklet gives the
     * features it writes.
     */
    private static final Set<String> FEATURE_TYPES = CreateSet.of("Cytoband");

    private final FeatureSource cytobandFeatureSource;
    private BandFeatureContainerTracklet tracklet;

    public BandFeatureSourceTrackSession(Executor exec, FeatureSource cytobandFeatureSource, BandFeatureContainerTracklet tracklet) {
        super(tracklet, Granularity.ONE, exec);
        this.cytobandFeatureSource = cytobandFeatureSource;
        this.tracklet = tracklet;
    }

    protected void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<Iterator<Cytoband>> handler, Executor executor) {
        // The query runs inside getResult, so each call to getResult builds a fresh iterator over
        // the range.
        ResultPart<Iterator<Cytoband>> rp = new ResultPart<Iterator<Cytoband>>() {

            public Iterator<Cytoband> getResult() {
                Iterator<Feature> featureIterator = cytobandFeatureSource.getFeatureIterator(FEATURE_TYPES, start, end);
                return tracklet.featureToCytobandMappedIterator(featureIterator);
            }

            public int getStart() {
                return start;
            }

            public int getEnd() {
                return end;
            }

            // The whole range is answered in this one part, so it is always reported as complete.
            public boolean isComplete() {
                return true;
            }
        };
        // Progress is set to done before the result part reaches the handler.
        activity.setProgress(1);
        handler.handleResult(rp);
    }

    public void close() {
        // NOOP
    }

}
