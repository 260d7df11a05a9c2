/*
 * Answers variant queries at single-base granularity. Each requested range gets exactly one
 * ResultPart, which is marked complete. Its getResult asks the FeatureSource for features of type
 * "Variant" between start and end and decodes them through the tracklet's shared mapper, so
 * callers receive unmodifiable Variants. The handler gets the part at once, after progress has
 * been set to done.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

// implementation of TrackSession for the variants of a FeatureSource.
public class VariantFeatureSourceTrackSession
    extends AbstractTrackSession<Iterator<Variant>>
    implements VariantTrackSession {

    /**
     * The feature type filter passed to every source query, limiting results to variant features.
     */
    private static final Set<String> FEATURE_TYPES = CreateSet.of("Variant");

    private final FeatureSource variantFeatureSource;

    public VariantFeatureSourceTrackSession(Executor exec,FeatureSource variantFeatureSource,Tracklet<?> tracklet) {        
        // Granularity is fixed to ONE; the raw cast lets a tracklet of any element type reach the
        // base constructor.
        super((Tracklet) tracklet,Granularity.ONE,exec);
        this.variantFeatureSource = variantFeatureSource;
    }

    /**
     * Nothing is released here; the session holds only the source reference.
     */
    public void close() {
    }

    protected final void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<Iterator<Variant>> handler,Executor executor) {    
        ResultPart<Iterator<Variant>> rp = new ResultPart<Iterator<Variant>> () {
                public Iterator<Variant> getResult() {
                    // The query runs on each getResult call, not when getData runs, so every call
                    // returns a new iterator over the range.
                    Iterator<Feature> featureIterator = variantFeatureSource.getFeatureIterator(FEATURE_TYPES,start,end);
                    return VariantFeatureContainerTracklet.featureToVariantMappedIterator(featureIterator);
                }

                public int getStart() {
                    return start;
                }

                public int getEnd() {
                    return end;
                }

                public boolean isComplete() {
                    return true; // one per base
                }               
            };
        // No work happens before the handler call, so progress is reported as complete at once.
        activity.setProgress(1.0);
        handler.handleResult(rp);
    }
}
