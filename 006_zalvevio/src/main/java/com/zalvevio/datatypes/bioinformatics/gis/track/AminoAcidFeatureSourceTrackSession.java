/*
 * Gives a track session at granularity ONE that delivers amino acid sequences for a range as a
 * lazy iterator. getData hands the handler a complete part at once, on the calling thread, and
 * progress is set to done first. Each getResult call queries the feature source for "Amino acid"
 * features in the range and maps them through the tracklet.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AminoAcidTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

public class AminoAcidFeatureSourceTrackSession extends
        AbstractTrackSession<Iterator<AminoAcidSequence>> implements
        AminoAcidTrackSession {

    /**
     * Must match the feature type the tracklet gives its stored features, or the query finds none.
     */
    private static final Set<String> FEATURE_TYPES = CreateSet.of("Amino acid");

    private final FeatureSource variantFeatureSource;
    private AminoAcidFeatureContainerTracklet tracklet;

    public AminoAcidFeatureSourceTrackSession(final Executor exec, final FeatureSource variantFeatureSource, final AminoAcidFeatureContainerTracklet tracklet) {
        super(tracklet, Granularity.ONE, exec);
        this.variantFeatureSource = variantFeatureSource;
        this.tracklet = tracklet;
    }

    @Override
    protected final void getData(final int start, final int end, final Activity activity,
            final TrackSessionDataHandler<Iterator<AminoAcidSequence>> handler, final Executor executor) {
        final ResultPart<Iterator<AminoAcidSequence>> rp = new ResultPart<Iterator<AminoAcidSequence>>() {

            @Override
            public Iterator<AminoAcidSequence> getResult() {
                final Iterator<Feature> featureIterator = variantFeatureSource.getFeatureIterator(FEATURE_TYPES, start, end);
                return tracklet.featureToAminoAcidMappedIterator(featureIterator);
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
        activity.setProgress(1.0);
        handler.handleResult(rp);
    }

    @Override
    public void close() {
    }
}
