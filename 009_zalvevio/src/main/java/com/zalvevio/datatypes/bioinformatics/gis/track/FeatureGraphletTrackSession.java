/*
 * Serves graphlets for a region by asking a FeatureSource for the features named in featureNames
 * and converting each with GraphletFeatureContainerTracklet.fromSerializedFeature. getData gives
 * the handler one complete ResultPart for the requested region. The source is queried only when a
 * caller iterates that result, and each call to iterator() runs a new query. getValueFormatString
 * reads a String-typed property from the session's track.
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

public class FeatureGraphletTrackSession extends AbstractTrackSession<Iterable<Graphlet>> implements GraphletTrackSession {
    protected final FeatureSource featureSource;
    protected final Set<String> featureNames;

    private static final String[] STRINGS = { decode(""), decode("") };

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        // Same repeating five-entry XOR as the other decoders in this package, but with its own
        // key.
        int[] key = {55, 33, 26, 50, 121};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Uses Granularity.ONE and hands the executor to the superclass; the source and names are kept
     * for later queries.
     */
    public FeatureGraphletTrackSession(Executor executor, FeatureSource featureSource, Set<String> featureNames, Tracklet<?> tracklet) {
        super(tracklet, Granularity.ONE, executor);
        this.featureSource = featureSource;
        this.featureNames = featureNames;
    }

    public String getValueFormatString() {
        // The two constants are passed as the property's first and third arguments, with
        // String.class fixing the expected type.
        return (String) getTracklet().getTrack().getTrackProperty(STRINGS[1], String.class, STRINGS[0]);
    }

    /**
     * Reports the whole region as one complete part without waiting on the source; the anonymous
     * part captures regionStart and regionEnd, which is why they are final.
     */
    @Override
    protected final void getData(final int regionStart, final int regionEnd, Activity activity, TrackSessionDataHandler<Iterable<Graphlet>> handler, Executor executor) {
        ResultPart<Iterable<Graphlet>> result = new ResultPart<Iterable<Graphlet>>() {
            public boolean isComplete() {
                return true;
            }

            public int getStart() {
                return regionStart;
            }

            public int getEnd() {
                return regionEnd;
            }

            public Iterable<Graphlet> getResult() {

                // Each call to iterator() starts a new source query, so the result can be
                // traversed more than once.
                return new Iterable<Graphlet>() {
                    public Iterator<Graphlet> iterator() {
                        Iterator<Feature> featureIterator = featureSource.getFeatureIterator(featureNames, regionStart, regionEnd);
                        // Each feature from the source becomes one graphlet through the mapper.
                        return IteratorTools.getMappedIterator(featureIterator, new Mapper<Feature, Graphlet>() {
                            public Graphlet getMappingOf(Feature feature) {
                                return GraphletFeatureContainerTracklet.fromSerializedFeature(feature);
                            }
                        });
                    }
                };
            }
        };

        // Progress is marked complete before the handler receives the result, since no work is
        // left to report.
        activity.setProgress(1);
        handler.handleResult(result);
    }

    public void close() {
    }
}
