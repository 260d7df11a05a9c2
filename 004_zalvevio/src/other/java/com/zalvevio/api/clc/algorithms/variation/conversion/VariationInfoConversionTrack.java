/*
 * Presents a feature track as a variant track over the same genome and under the same name. For
 * each requested chromosome it builds a VariationInfoConversionTracklet around the feature track's
 * tracklet. A copy made through createObjectInner wraps the same feature track instance. The table
 * model and the track-list selection listener methods throw UnsupportedOperationException.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.function.Consumer;

public class VariationInfoConversionTrack extends AbstractTrack<Variant> implements VariantTrack {

    private static final long serialVersionUID = 1L;
    private final FeatureTrack featureTrack;

    public VariationInfoConversionTrack(FeatureTrack featureTrack) {
        // Genome and name are read from the wrapped track once, here, rather than on each request.
        super(featureTrack.getGenome(), VariantTrackType.INSTANCE);
        this.featureTrack = featureTrack;
        setName(featureTrack.getName());
    }

    @Override
    public String getTypeName() {
        return "Variation Info Conversion Track";
    }

    @Override
    public String getClassKey() {
        // Fixed key string, separate from the display name returned by getTypeName.
        return "VariationInfoConversionTrack";
    }

    @Override
    public VariantTracklet getTracklet(Chromosome chromosome) {
        // A new tracklet is built on every call, wrapping the feature track's tracklet for that
        // chromosome together with this track.
        return new VariationInfoConversionTracklet(this.featureTrack.getTracklet(chromosome), this);
    }

    @Override
    public VariantTableModel getTableModel() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Track<Variant> createObjectInner(Activity activity) throws InterruptedException {
        // The copy shares the wrapped feature track rather than copying it.
        return new VariationInfoConversionTrack(featureTrack);
    }

    public void addTrackListSelectionListener(Consumer<TrackListSelectionEvent> trackListSelectionEventConsumer) {
        throw new UnsupportedOperationException();
    }

    public void removeTrackListSelectionListener(Consumer<TrackListSelectionEvent> trackListSelectionEventConsumer) {
        throw new UnsupportedOperationException();
    }
}
