/*
 * Serves the graphlets of one tracklet at single-base granularity by reading stored features in a
 * requested range and decoding each into a graphlet. Each request is answered at once with one
 * complete result whose iterable reads the feature source lazily.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.GraphletTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

public class GraphletFeatureSourceTrackSession extends AbstractTrackSession<Iterable<Graphlet>> implements GraphletTrackSession {

    protected final Set<String> featureTypes;

    protected final FeatureSource featureSource;

    public GraphletFeatureSourceTrackSession(Executor exec, FeatureSource featureSource, Set<String> featureTypes, Tracklet<?> tracklet) {
        super((Tracklet) tracklet, Granularity.ONE, exec);
        this.featureSource = featureSource;
        this.featureTypes = featureTypes;
    }


    public String getValueFormatString() {
        // Uses the track's "item format" property as a String, falling back to "%,.2f".
        return (String)getTracklet().getTrack().getTrackProperty("item format", String.class, "%,.2f");
    }

    protected final void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<Iterable<Graphlet>> handler, Executor executor) {

        ResultPart<Iterable<Graphlet>> rp = new ResultPart<Iterable<Graphlet>> () {

            @SuppressWarnings("unchecked")
			public Iterable<Graphlet> getResult() {
                // Each call to iterator() queries the source again for the configured feature
                // types between start and end and decodes features as they are reached, so the
                // result can be iterated more than once and holds no graphlets itself.
                return new Iterable<Graphlet>() {
                    public Iterator<Graphlet> iterator() {
                        return IteratorTools.getMappedIterator( featureSource.getFeatureIterator(featureTypes, start, end), new Mapper<Feature,Graphlet>() {
                            public Graphlet getMappingOf( Feature feature ) {
                                return GraphletFeatureContainerTracklet.fromSerializedFeature( feature );
                            }
                        });
                    }
                };
            }

            public int getStart() {
                return start;
            }

            public int getEnd() {
                return end;
            }

            // This one part covers the whole requested range, so it is reported complete.
            public boolean isComplete() {
                return true;
            }
        };

        // Progress reaches 1.0 before the handler gets the result, since decoding waits until
        // iteration.
        activity.setProgress(1.0);
        handler.handleResult(rp);
    }

    public void close() {
    }


}
