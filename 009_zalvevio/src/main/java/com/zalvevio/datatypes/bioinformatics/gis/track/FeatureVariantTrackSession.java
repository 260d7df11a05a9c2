/*
 * Serves variants for a region by asking a FeatureSource for features of one fixed type set. Each
 * feature is converted through VariantFeatureContainerTracklet.featureToVariantMappedIterator.
 * getData hands over one complete ResultPart covering the requested region, and the source is
 * queried again on every getResult call.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.VariantTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

public class FeatureVariantTrackSession extends AbstractTrackSession<Iterator<Variant>> implements VariantTrackSession {
    private final FeatureSource featureSource;

    /**
     * Single-element type set built once when the class loads and passed to every feature query.
     */
    private static final Set<String> featureTypes = CreateSet.of(decode(""));

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        // Five-entry key that repeats along the string; each character is XORed with the entry at
        // its position modulo 5.
        int[] key = {50, 53, 40, 43, 77};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    public FeatureVariantTrackSession(Executor executor, FeatureSource featureSource, Tracklet<?> tracklet) {
        super(tracklet, Granularity.ONE, executor);
        this.featureSource = featureSource;
    }

    @Override
    protected final void getData(final int regionStart, final int regionEnd, Activity activity, TrackSessionDataHandler<Iterator<Variant>> handler, Executor executor) {
        ResultPart<Iterator<Variant>> result = new ResultPart<Iterator<Variant>>() {
            public boolean isComplete() {
                return true;
            }

            public int getStart() {
                return regionStart;
            }

            public int getEnd() {
                return regionEnd;
            }

            // Returns an Iterator rather than an Iterable, so one getResult call can be traversed
            // only once; calling getResult again runs a new query.
            public Iterator<Variant> getResult() {
                return VariantFeatureContainerTracklet.featureToVariantMappedIterator(featureSource.getFeatureIterator(featureTypes, regionStart, regionEnd));
            }
        };

        // Progress is set to complete before the handler is called, because the part needs no
        // further loading.
        activity.setProgress(1);
        handler.handleResult(result);
    }

    public void close() {
    }
}
